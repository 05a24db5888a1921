// Stand-in for the native VoIP engine's phone-to-phone call (call back): the provider calls A, then connects B.
package solredor.JavaVoipCommonCodebaseItf.Phone2PhoneControl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import solredor.JavaVoipCommonCodebaseItf.Engine.Engine;
import solredor.JavaVoipCommonCodebaseItf.Engine.Line;
import solredor.JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * StartCall sends CALLBACK; the provider reports each change of either side (CBUPDATE) and the end (CBEND), passed
 * on through the app's {@link IPhone2PhoneControl}.
 */
public class Phone2PhoneControl {
	/** EError::callControlWrongState: not logged on. */
	public static final int WRONG_STATE = 1002;

	private static final Phone2PhoneControl m_cInstance = new Phone2PhoneControl();

	private final Map<Integer, IPhone2PhoneControl.CallInformation> m_cCalls = new ConcurrentHashMap<Integer, IPhone2PhoneControl.CallInformation>();

	private Phone2PhoneControl() {
		Engine engine = Engine.getInstance();
		engine.On("CBUPDATE", line -> {
			int reference = line.getInt("ref", -1);
			IPhone2PhoneControl.CallInformation info = m_cCalls.get(reference);
			if (info == null) {
				return;
			}
			Side(info.ASideInfo, line, "a");
			Side(info.BSideInfo, line, "b");
			IPhone2PhoneControl listener = engine.GetPhone2PhoneControl();
			if (listener != null) {
				listener.IPhone2PhoneControlCallUpdate(reference, info);
			}
		});
		engine.On("CBEND", line -> {
			int reference = line.getInt("ref", -1);
			if (m_cCalls.remove(reference) == null) {
				return;
			}
			ErrorServerInfo.getInstance().Take(line);
			IPhone2PhoneControl listener = engine.GetPhone2PhoneControl();
			if (listener != null) {
				listener.IPhone2PhoneControlCallEnd(reference, IPhone2PhoneControl.EndCause.parse(line.getInt("cause", 0)),
						IPhone2PhoneControl.EndLocation.parse(line.getInt("location", 0)));
			}
		});
		engine.AddLinkListener(link -> {
			if (link == Engine.Link.Down || link == Engine.Link.Reset) {
				IPhone2PhoneControl listener = engine.GetPhone2PhoneControl();
				for (Integer reference : m_cCalls.keySet()) {
					m_cCalls.remove(reference);
					if (listener != null && link == Engine.Link.Down) {
						listener.IPhone2PhoneControlCallEnd(reference, IPhone2PhoneControl.EndCause.SystemFailure,
								IPhone2PhoneControl.EndLocation.Network);
					}
				}
			}
		});
	}

	public static Phone2PhoneControl getInstance() {
		return m_cInstance;
	}

	/** 0 = started, iReference[0] = its reference; WRONG_STATE when not logged on. */
	public int StartCall(int[] iReference, String sANumber, String sBNumber) {
		if (!UserAccount.getInstance().IsLoggedOn()) {
			return WRONG_STATE;
		}
		final int reference = Engine.getInstance().NewReference();
		IPhone2PhoneControl.CallInformation info = new IPhone2PhoneControl.CallInformation();
		info.ASideInfo.Nr = sANumber;
		info.BSideInfo.Nr = sBNumber;
		m_cCalls.put(reference, info);
		iReference[0] = reference;
		final Line callBack = new Line("CALLBACK").put("ref", reference).put("a", sANumber).put("b", sBNumber);
		Engine.getInstance().Post(() -> {
			ErrorServerInfo.getInstance().Clear();
			if (!Engine.getInstance().Send(callBack) && m_cCalls.remove(reference) != null) {
				IPhone2PhoneControl listener = Engine.getInstance().GetPhone2PhoneControl();
				if (listener != null) {
					listener.IPhone2PhoneControlCallEnd(reference, IPhone2PhoneControl.EndCause.SystemFailure,
							IPhone2PhoneControl.EndLocation.Network);
				}
			}
		});
		return 0;
	}

	/** Hangs up both sides; CBEND follows. */
	public int EndCall(int iReference) {
		if (!m_cCalls.containsKey(iReference)) {
			return WRONG_STATE;
		}
		final Line hangup = new Line("CBHANGUP").put("ref", iReference);
		Engine.getInstance().Post(() -> Engine.getInstance().Send(hangup));
		return 0;
	}

	/** The latest state of both sides; null for an unknown or ended call. */
	public IPhone2PhoneControl.CallInformation GetInformation(int iReference) {
		return m_cCalls.get(iReference);
	}

	private static void Side(IPhone2PhoneControl.SideInfo side, Line line, String prefix) {
		side.State = IPhone2PhoneControl.SideState.parse(line.getInt(prefix + "state", 0));
		side.ConnectedSecs = line.getInt(prefix + "secs", 0);
		if (line.has(prefix + "tariff")) {
			IPhone2PhoneControl.ChargeInfo charge = new IPhone2PhoneControl.ChargeInfo();
			charge.SetupCharge = line.getLong(prefix + "setup", 0);
			charge.Tariff = line.getLong(prefix + "tariff", 0);
			charge.Interval = line.getInt(prefix + "interval", 60);
			side.Charge = charge;
		}
	}
}
