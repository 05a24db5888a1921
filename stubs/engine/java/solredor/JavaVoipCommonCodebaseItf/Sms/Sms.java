// Stand-in for the native VoIP engine's SMS service: SMS sent through the provider, with the account's SMS limits.
package solredor.JavaVoipCommonCodebaseItf.Sms;

import solredor.JavaVoipCommonCodebaseItf.Engine.Engine;
import solredor.JavaVoipCommonCodebaseItf.Engine.Line;
import solredor.JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

public class Sms {
	/** EError::callControlWrongState: not logged on. */
	public static final int WRONG_STATE = 1002;

	private static final Sms m_cInstance = new Sms();

	private volatile int m_iSendsLeftToday = -1;

	private Sms() {
		Engine engine = Engine.getInstance();
		engine.On("SMSRESULT", line -> {
			m_iSendsLeftToday = line.getInt("left", m_iSendsLeftToday);
			ErrorServerInfo.getInstance().Take(line);
			ISms listener = engine.GetSms();
			if (listener != null) {
				listener.ISmsResult(line.getInt("ref", -1), ISms.SmsResult.parse(line.get("result")), line.get("options"));
			}
		});
		engine.AddLinkListener(link -> {
			if (link == Engine.Link.Reset) {
				m_iSendsLeftToday = -1;
			}
		});
	}

	public static Sms getInstance() {
		return m_cInstance;
	}

	/** 0 = sent, iReference[0] = the reference of its ISmsResult; WRONG_STATE when not logged on. */
	public int SendSms(int[] iReference, String sNumber, String sText) {
		if (!UserAccount.getInstance().IsLoggedOn()) {
			return WRONG_STATE;
		}
		final int reference = Engine.getInstance().NewReference();
		iReference[0] = reference;
		final Line sms = new Line("SMS").put("ref", reference).put("nr", sNumber).put("text", sText)
				.put("callerid", UserAccount.getInstance().GetCallerId());
		Engine.getInstance().Post(() -> {
			ErrorServerInfo.getInstance().Clear();
			if (!Engine.getInstance().Send(sms)) {
				ISms listener = Engine.getInstance().GetSms();
				if (listener != null) {
					listener.ISmsResult(reference, ISms.SmsResult.Failed, "");
				}
			}
		});
		return 0;
	}

	/** The account's SMS limits (from the log-on answer; the sends left are updated by every SMS result). */
	public void SmsInfo(String sNumber, int[] iMaxTextLength, int[] iMaxTextParts, int[] iMaxSendsPerDay, int[] iSendsLeftToday) {
		Line account = UserAccount.getInstance().GetAccountData();
		iMaxTextLength[0] = account.getInt("smslength", 0);
		iMaxTextParts[0] = account.getInt("smsparts", 0);
		iMaxSendsPerDay[0] = account.getInt("smsperday", 0);
		int left = m_iSendsLeftToday;
		iSendsLeftToday[0] = left >= 0 && UserAccount.getInstance().IsLoggedOn() ? left : account.getInt("smsleft", 0);
	}
}
