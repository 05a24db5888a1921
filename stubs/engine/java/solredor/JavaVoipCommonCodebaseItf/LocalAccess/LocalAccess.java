// Stand-in for the native VoIP engine's Local Access service: a local number that reaches a destination cheaply.
package solredor.JavaVoipCommonCodebaseItf.LocalAccess;

import solredor.JavaVoipCommonCodebaseItf.Engine.Engine;
import solredor.JavaVoipCommonCodebaseItf.Engine.Line;
import solredor.JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * The provider hands out an access number in the SIM's country for a destination (LOCAL -> LOCALOK / LOCALERR). Country
 * codes are ISO 3166 numeric (528 NL, 826 GB, 840 US); the SIM is named by its MCC and MNC. The own number and the
 * wizard state are kept with the account at the provider.
 */
public class LocalAccess {
	public static final int RESULT_FAILED = 9000;
	public static final int RESULT_NOT_POSSIBLE = 9001;

	private static final LocalAccess m_cInstance = new LocalAccess();

	private volatile int m_iSimMnc = -1;
	private volatile int m_iCallIsoCountryCode = -1;
	private volatile int m_iRequest = -1;
	private volatile String m_sOwnNumber = null;
	private volatile Boolean m_bWizardCompleted = null;

	private LocalAccess() {
		Engine engine = Engine.getInstance();
		engine.On("LOCALOK", line -> {
			int reference = line.getInt("ref", -1);
			if (reference != m_iRequest) {
				return;
			}
			m_iRequest = -1;
			m_iCallIsoCountryCode = line.getInt("callcountry", -1);
			ILocalAccess listener = engine.GetLocalAccess();
			if (listener != null) {
				listener.ILocalAccessResultOk(reference, line.get("nr"));
			}
		});
		engine.On("LOCALERR", line -> {
			int reference = line.getInt("ref", -1);
			if (reference != m_iRequest) {
				return;
			}
			m_iRequest = -1;
			m_iCallIsoCountryCode = line.getInt("callcountry", -1);
			ErrorServerInfo.getInstance().Take(line);
			ILocalAccess listener = engine.GetLocalAccess();
			if (listener != null) {
				listener.ILocalAccessResultError(reference, ILocalAccess.ELocalAccessResult.parse(line.get("result")), line.get("text"));
			}
		});
		engine.AddLinkListener(link -> {
			if (link == Engine.Link.Reset) {
				m_iRequest = -1;
				m_iCallIsoCountryCode = -1;
				m_sOwnNumber = null;
				m_bWizardCompleted = null;
			} else if (link == Engine.Link.Down && m_iRequest >= 0) {
				int reference = m_iRequest;
				m_iRequest = -1;
				ILocalAccess listener = engine.GetLocalAccess();
				if (listener != null) {
					listener.ILocalAccessResultError(reference, ILocalAccess.ELocalAccessResult.NoQueryServerAvailable, "");
				}
			}
		});
	}

	public static LocalAccess getInstance() {
		return m_cInstance;
	}

	/** The SIM's mobile network code (MNC), -1 unknown. */
	public void SetSIMImsiOperatorCode(int iOperatorCode) {
		m_iSimMnc = iOperatorCode;
	}

	public boolean GetWizardCompleted() {
		Boolean completed = m_bWizardCompleted;
		return completed != null ? completed : UserAccount.getInstance().GetAccountData().getBool("wizard");
	}

	public void SetWizardCompleted() {
		m_bWizardCompleted = true;
		final Line line = new Line("ACCOUNTSET").put("wizard", 1);
		Engine.getInstance().Post(() -> Engine.getInstance().Send(line));
	}

	public String GetOwnNumber() {
		String own = m_sOwnNumber;
		return own != null ? own : UserAccount.getInstance().GetAccountData().get("own");
	}

	public void SetOwnNumber(String sNumber) {
		m_sOwnNumber = sNumber == null ? "" : sNumber;
		final Line line = new Line("ACCOUNTSET").put("own", m_sOwnNumber);
		Engine.getInstance().Post(() -> Engine.getInstance().Send(line));
	}

	public void CancelRequest(int iReference) {
		if (iReference == m_iRequest) {
			m_iRequest = -1;
			final Line line = new Line("LOCALCANCEL").put("ref", iReference);
			Engine.getInstance().Post(() -> Engine.getInstance().Send(line));
		}
	}

	/**
	 * Asks for an access number for the destination from the SIM's country (MCC) and network (MNC). 0 = sent (the answer
	 * comes as ILocalAccessResultOk/Error); 9000 = not logged on; 9001 = not possible for this number (fewer than six
	 * digits: short and service numbers).
	 */
	public int RequestLocalAccessNumber(int[] iReference, String sNumber, int iSimMcc, int iSimMnc) {
		if (!UserAccount.getInstance().IsLoggedOn()) {
			return RESULT_FAILED;
		}
		if (sNumber == null || sNumber.replaceAll("[^0-9]", "").length() < 6) {
			return RESULT_NOT_POSSIBLE;
		}
		final int reference = Engine.getInstance().NewReference();
		m_iRequest = reference;
		iReference[0] = reference;
		if (iSimMnc != -1) {
			m_iSimMnc = iSimMnc;
		}
		final Line line = new Line("LOCAL").put("ref", reference).put("nr", sNumber).put("mcc", iSimMcc).put("mnc", m_iSimMnc)
				.put("own", GetOwnNumber());
		Engine.getInstance().Post(() -> {
			ErrorServerInfo.getInstance().Clear();
			if (!Engine.getInstance().Send(line) && m_iRequest == reference) {
				m_iRequest = -1;
				ILocalAccess listener = Engine.getInstance().GetLocalAccess();
				if (listener != null) {
					listener.ILocalAccessResultError(reference, ILocalAccess.ELocalAccessResult.NoQueryServerAvailable, "");
				}
			}
		});
		return 0;
	}

	/** ISO 3166 numeric country of the last local access destination, -1 unknown. */
	public int GetCallIsoCountryCode() {
		return m_iCallIsoCountryCode;
	}

	/** ISO 3166 numeric country of the SIM as the provider knows it from the log-on, -1 unknown. */
	public int GetSIMIsoCountryCode() {
		return UserAccount.getInstance().GetAccountData().getInt("simcountry", -1);
	}
}
