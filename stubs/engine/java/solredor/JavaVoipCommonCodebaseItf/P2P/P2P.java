// Stand-in for the native VoIP engine's app-to-app (P2P) sessions: incoming sessions the provider starts.
package solredor.JavaVoipCommonCodebaseItf.P2P;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import solredor.JavaVoipCommonCodebaseItf.Engine.Engine;
import solredor.JavaVoipCommonCodebaseItf.Engine.Line;

/**
 * The provider offers an incoming session (P2PIN), may send information on it (P2PINFO) and ends it (P2PEND, e.g.
 * Missed or AcceptedOtherDevice). The app may end it itself (EndSession); that is reported as a rejected session.
 */
public class P2P {
	private static final P2P m_cInstance = new P2P();

	private static class Session {
		final String id;
		final IP2P.SessionType type;
		final String nr;
		final String name;

		Session(Line line) {
			id = line.get("sid");
			type = IP2P.SessionType.parse(line.getInt("type", 0));
			nr = line.get("nr");
			name = line.get("name");
		}
	}

	private final Map<Integer, Session> m_cSessions = new ConcurrentHashMap<Integer, Session>();

	private P2P() {
		Engine engine = Engine.getInstance();
		engine.On("P2PIN", line -> {
			int reference = engine.NewReference();
			Session session = new Session(line);
			m_cSessions.put(reference, session);
			IP2P listener = engine.GetP2P();
			if (listener != null) {
				listener.IP2PIncommingSession(reference, session.type, session.nr, session.name, line.get("info"));
			}
		});
		engine.On("P2PINFO", line -> {
			Integer reference = Find(line.get("sid"));
			IP2P listener = engine.GetP2P();
			if (reference != null && listener != null) {
				Session session = m_cSessions.get(reference);
				listener.IP2PSessionServerInformation(reference, session.type, session.nr, line.get("info"));
			}
		});
		engine.On("P2PEND", line -> {
			Integer reference = Find(line.get("sid"));
			if (reference == null) {
				return;
			}
			Session session = m_cSessions.remove(reference);
			IP2P.SessionResult result = IP2P.SessionResult.parse(line.get("result"));
			IP2P listener = engine.GetP2P();
			if (listener != null) {
				listener.IP2PCallStatistics(session.type, session.nr, session.name, result);
				listener.IP2PEndSession(reference, session.type, session.nr, result, line.get("info"));
			}
		});
		engine.AddLinkListener(link -> {
			if (link == Engine.Link.Down || link == Engine.Link.Reset) {
				IP2P listener = engine.GetP2P();
				for (Integer reference : m_cSessions.keySet()) {
					Session session = m_cSessions.remove(reference);
					if (listener != null && link == Engine.Link.Down) {
						listener.IP2PSessionError(reference, session.type, session.nr, 17, "Network failure");
					}
				}
			}
		});
	}

	public static P2P getInstance() {
		return m_cInstance;
	}

	/** Ends (rejects) a session; 0 = ended, 1 = unknown session. */
	public int EndSession(int iReference, String sInformation) {
		return End(iReference, IP2P.SessionResult.Reject, sInformation);
	}

	/** Ends a session with the given result (callResultBusy: the phone is busy). */
	public int EndSession(int iReference, IP2P.CallResult eCallResult, String sInformation) {
		return End(iReference, eCallResult == IP2P.CallResult.callResultBusy ? IP2P.SessionResult.Busy : IP2P.SessionResult.Reject,
				sInformation);
	}

	private int End(final int iReference, final IP2P.SessionResult eResult, String sInformation) {
		final Session session = m_cSessions.remove(iReference);
		if (session == null) {
			return 1;
		}
		final Line end = new Line("P2PEND").put("sid", session.id).put("result", eResult.name()).put("info", sInformation);
		Engine.getInstance().Post(() -> {
			Engine.getInstance().Send(end);
			IP2P listener = Engine.getInstance().GetP2P();
			if (listener != null) {
				listener.IP2PCallStatistics(session.type, session.nr, session.name, eResult);
			}
		});
		return 0;
	}

	private Integer Find(String sid) {
		for (Map.Entry<Integer, Session> e : m_cSessions.entrySet()) {
			if (e.getValue().id.equals(sid)) {
				return e.getKey();
			}
		}
		return null;
	}
}
