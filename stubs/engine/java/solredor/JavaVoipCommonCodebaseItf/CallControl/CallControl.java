// Stand-in for the native VoIP engine's call control: outgoing VoIP calls through the provider, with media over UDP.
package solredor.JavaVoipCommonCodebaseItf.CallControl;

import java.util.concurrent.ScheduledFuture;

import solredor.JavaVoipCommonCodebaseItf.Engine.Engine;
import solredor.JavaVoipCommonCodebaseItf.Engine.Line;
import solredor.JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import solredor.JavaVoipCommonCodebaseItf.Media.IMedia;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * One VoIP call at a time. StartCall sends CALL; the provider answers RINGING, CONNECTED, CHARGE ..., END and TOTAL,
 * reported through the app's {@link ICallControl}. From RINGING on the engine keeps a UDP media connection to the
 * provider, sends a media packet every 200 ms and rates the echoed packets as playout quality (IMedia); the app's
 * microphone and speaker run from CONNECTED to the end.
 */
public class CallControl {
	/** EError::callControlWrongState. */
	public static final int WRONG_STATE = 1002;
	private static final int MEDIA_INTERVAL_MS = 200;
	private static final int QUALITY_PACKETS = 10;

	private static final CallControl m_cInstance = new CallControl();

	private volatile int m_iCall = -1;
	private volatile boolean m_bConnected;
	// Media: engine thread only.
	private int m_iMediaReference = -1;
	private ScheduledFuture<?> m_cMediaTimer;
	private int m_iSent;
	private int m_iReceived;
	private boolean m_bAudio;

	private CallControl() {
		Engine engine = Engine.getInstance();
		engine.On("RINGING", line -> {
			if (line.getInt("ref", -1) == m_iCall) {
				StartMedia();
				ICallControl listener = engine.GetCallControl();
				if (listener != null) {
					listener.Ringing(m_iCall);
				}
			}
		});
		engine.On("CONNECTED", line -> {
			if (line.getInt("ref", -1) == m_iCall) {
				m_bConnected = true;
				IMedia media = engine.GetMedia();
				if (media != null) {
					m_bAudio = true;
					media.IMediaStartMicrophoneAndSpeaker(0, 0, false);
					media.IMediaAudioMethodSwitched(1);
				}
				ICallControl listener = engine.GetCallControl();
				if (listener != null) {
					listener.Connected(m_iCall);
				}
			}
		});
		engine.On("CHARGE", line -> {
			ICallControl listener = engine.GetCallControl();
			if (listener != null) {
				listener.Charge(line.getInt("ref", -1), line.getLong("setup", 0), line.getLong("tariff", 0), line.getInt("interval", 60));
			}
		});
		engine.On("END", line -> {
			int reference = line.getInt("ref", -1);
			if (reference == m_iCall) {
				ErrorServerInfo.getInstance().Take(line);
				Ended(line.getInt("cause", 1), line.get("info"));
			}
		});
		engine.On("TOTAL", line -> {
			ICallControl listener = engine.GetCallControl();
			if (listener != null) {
				listener.TotalCharge(line.getInt("ref", -1), line.getBool("valid"), line.getLong("charge", 0), line.getInt("ms", 0));
			}
		});
		engine.AddLinkListener(link -> {
			if (link == Engine.Link.Down && m_iCall >= 0) {
				int reference = m_iCall;
				Ended(17, "");
				ICallControl listener = engine.GetCallControl();
				if (listener != null) {
					listener.TotalCharge(reference, false, 0, 0);
				}
			} else if (link == Engine.Link.Reset) {
				// A new app object took over (or the engine stopped): the old call is forgotten, nobody is told.
				if (m_cMediaTimer != null) {
					m_cMediaTimer.cancel(false);
					m_cMediaTimer = null;
				}
				engine.OnReference(m_iMediaReference, null);
				m_iMediaReference = -1;
				m_bAudio = false;
				m_iCall = -1;
				m_bConnected = false;
			}
		});
	}

	public static CallControl getInstance() {
		return m_cInstance;
	}

	/** 0 = call started, iReference[0] = its reference; WRONG_STATE when not logged on or a call is running. */
	public int StartCall(int[] iReference, String sNumber) {
		if (!UserAccount.getInstance().IsLoggedOn() || m_iCall >= 0 || sNumber == null) {
			return WRONG_STATE;
		}
		final int reference = Engine.getInstance().NewReference();
		m_iCall = reference;
		m_bConnected = false;
		iReference[0] = reference;
		final Line call = new Line("CALL").put("ref", reference).put("nr", sNumber).put("callerid", UserAccount.getInstance().GetCallerId());
		Engine.getInstance().Post(() -> {
			ErrorServerInfo.getInstance().Clear();
			if (!Engine.getInstance().Send(call) && m_iCall == reference) {
				Ended(17, "");
			}
		});
		return 0;
	}

	/** Hangs up; END (cause Normal) and TOTAL follow. */
	public int EndCall(int iReference) {
		if (iReference != m_iCall) {
			return WRONG_STATE;
		}
		final Line hangup = new Line("HANGUP").put("ref", iReference).put("cause", 1);
		Engine.getInstance().Post(() -> Engine.getInstance().Send(hangup));
		return 0;
	}

	/** The app's audio failed: the call is ended with SystemFailure, the options go to the provider as the reason. */
	public int AudioDeviceStopped(int iReference, String sOptions) {
		if (iReference != m_iCall) {
			return WRONG_STATE;
		}
		final Line hangup = new Line("HANGUP").put("ref", iReference).put("cause", 4).put("info", sOptions);
		Engine.getInstance().Post(() -> {
			StopMedia();
			Engine.getInstance().Send(hangup);
		});
		return 0;
	}

	public int SendDtmf(int iReference, String sDtmf) {
		if (iReference != m_iCall || !m_bConnected) {
			return WRONG_STATE;
		}
		final Line dtmf = new Line("DTMF").put("ref", iReference).put("digits", sDtmf);
		Engine.getInstance().Post(() -> Engine.getInstance().Send(dtmf));
		return 0;
	}

	private void Ended(int iCause, String sInfo) {
		int reference = m_iCall;
		StopMedia();
		m_iCall = -1;
		m_bConnected = false;
		ICallControl listener = Engine.getInstance().GetCallControl();
		if (listener != null) {
			listener.End(reference, iCause, sInfo);
		}
	}

	private void StartMedia() {
		final Engine engine = Engine.getInstance();
		if (m_iMediaReference >= 0 || engine.GetProviderAddress() == null) {
			return;
		}
		final int call = m_iCall;
		m_iMediaReference = engine.NewReference();
		m_iSent = 0;
		m_iReceived = 0;
		engine.OnReference(m_iMediaReference, line -> {
			if ("MEDIA".equals(line.verb) && line.getInt("ref", -1) == call) {
				m_iReceived++;
			}
		});
		engine.GetConnections().IConnectionsStartUdpConnection(m_iMediaReference, engine.GetProviderAddress(), engine.GetProviderPort(), true);
		m_cMediaTimer = engine.PostDelayed(new Runnable() {
			@Override
			public void run() {
				if (m_iMediaReference < 0) {
					return;
				}
				engine.SendDatagram(m_iMediaReference, new Line("MEDIA").put("ref", call).put("seq", m_iSent++));
				if (m_iSent % QUALITY_PACKETS == 0) {
					// The share of the round's packets the provider echoed back.
					IMedia media = engine.GetMedia();
					if (media != null && m_bAudio) {
						media.IMediaStreamPlayoutQuality(Math.min(10, m_iReceived * 10 / QUALITY_PACKETS));
					}
					m_iReceived = 0;
				}
				m_cMediaTimer = engine.PostDelayed(this, MEDIA_INTERVAL_MS);
			}
		}, 0);
	}

	private void StopMedia() {
		Engine engine = Engine.getInstance();
		if (m_cMediaTimer != null) {
			m_cMediaTimer.cancel(false);
			m_cMediaTimer = null;
		}
		if (m_iMediaReference >= 0) {
			engine.OnReference(m_iMediaReference, null);
			if (engine.GetConnections() != null) {
				engine.GetConnections().IConnectionsCancelConnection(m_iMediaReference, "call ended");
			}
			m_iMediaReference = -1;
		}
		if (m_bAudio) {
			m_bAudio = false;
			IMedia media = engine.GetMedia();
			if (media != null) {
				media.IMediaStopMicrophoneAndSpeaker();
			}
		}
	}
}
