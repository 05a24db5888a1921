// Stand-in for the native VoIP engine's core: registration of the app's callbacks, start, and the signalling line.
package solredor.JavaVoipCommonCodebaseItf.Engine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.CallControl.CallControl;
import solredor.JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.Connections.Connections;
import solredor.JavaVoipCommonCodebaseItf.Connections.IConnections;
import solredor.JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import solredor.JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import solredor.JavaVoipCommonCodebaseItf.Media.IMedia;
import solredor.JavaVoipCommonCodebaseItf.Media.Media;
import solredor.JavaVoipCommonCodebaseItf.P2P.IP2P;
import solredor.JavaVoipCommonCodebaseItf.P2P.P2P;
import solredor.JavaVoipCommonCodebaseItf.Payment.IPayment;
import solredor.JavaVoipCommonCodebaseItf.Payment.Payment;
import solredor.JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import solredor.JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import solredor.JavaVoipCommonCodebaseItf.Sms.ISms;
import solredor.JavaVoipCommonCodebaseItf.Sms.Sms;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.JavaVoipCommonCodebaseItf.Vtp.Proxy;
import solredor.JavaVoipCommonCodebaseItf.Vtp.VtpProxies;

/**
 * The engine's core. The app hands in its callback objects (Set*), then calls Start(). The engine reaches the
 * provider only through the app's IConnections: a DNS query for the provider host (system property
 * {@code jumblo.provider}, default {@code localhost:45060}), one TCP line for signalling ({@link Line} messages) and,
 * per call, one UDP connection for media to the same address. Everything the engine does runs on its own thread
 * "engine" with CLock held; the callbacks into the app come from there.
 */
public class Engine {
	/** Link states reported to the engine's parts. */
	public enum Link {
		Connecting, Up, Down, NoInternet, Reset
	}

	public interface Handler {
		void Handle(Line line);
	}

	public interface LinkListener {
		void LinkChanged(Link link);
	}

	private static final Engine m_cInstance = new Engine();

	private volatile IConnections m_cConnections;
	private volatile IMedia m_cMedia;
	private volatile IUserAccount m_cUserAccount;
	private volatile ICallControl m_cCallControl;
	private volatile IP2P m_cP2P;
	private volatile IPhone2PhoneControl m_cPhone2Phone;
	private volatile ISms m_cSms;
	private volatile ILocalAccess m_cLocalAccess;
	private volatile IPayment m_cPayment;
	private volatile IConfigurationStorage m_cConfigurationStorage;

	private final ScheduledExecutorService m_cThread = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "engine");
		t.setDaemon(true);
		return t;
	});
	private final AtomicInteger m_cReferences = new AtomicInteger(1000);
	private final Map<String, Handler> m_cHandlers = new ConcurrentHashMap<String, Handler>();
	private final Map<Integer, Handler> m_cReferenceHandlers = new ConcurrentHashMap<Integer, Handler>();
	private final List<LinkListener> m_cLinkListeners = new CopyOnWriteArrayList<LinkListener>();

	private final String m_sHost;
	private final int m_iPort;

	// Link state: touched on the engine thread only.
	private IConnections m_cLinkConnections;
	private int m_iDnsReference = -1;
	private int m_iTcpReference = -1;
	private volatile boolean m_bUp;
	private volatile String m_sAddress;
	private int m_iAddressPort;
	private int m_iProxyIndex;
	private ScheduledFuture<?> m_cRetry;
	private ScheduledFuture<?> m_cPingTimeout;
	private final ByteArrayOutputStream m_cInput = new ByteArrayOutputStream();

	private Engine() {
		String provider = System.getProperty("jumblo.provider", "localhost:45060");
		int colon = provider.lastIndexOf(':');
		m_sHost = colon > 0 ? provider.substring(0, colon) : provider;
		m_iPort = colon > 0 ? Integer.parseInt(provider.substring(colon + 1)) : 45060;
		On("PONG", line -> {
			if (m_cPingTimeout != null) {
				m_cPingTimeout.cancel(false);
				m_cPingTimeout = null;
			}
		});
	}

	public static Engine getInstance() {
		return m_cInstance;
	}

	public void SetConnections(IConnections connections) {
		m_cConnections = connections;
	}

	public void SetMedia(IMedia media) {
		m_cMedia = media;
	}

	public void SetUserAccount(IUserAccount userAccount) {
		m_cUserAccount = userAccount;
	}

	public void SetCallControl(ICallControl callControl) {
		m_cCallControl = callControl;
	}

	public void SetP2P(IP2P p2p) {
		m_cP2P = p2p;
	}

	public void SetPhone2PhoneControl(IPhone2PhoneControl phone2Phone) {
		m_cPhone2Phone = phone2Phone;
	}

	public void SetSms(ISms sms) {
		m_cSms = sms;
	}

	public void SetLocalAccess(ILocalAccess localAccess) {
		m_cLocalAccess = localAccess;
	}

	public void SetPayment(IPayment payment) {
		m_cPayment = payment;
	}

	public void SetConfigurationStorage(IConfigurationStorage configurationStorage) {
		m_cConfigurationStorage = configurationStorage;
	}

	public IConnections GetConnections() {
		return m_cConnections;
	}

	public IMedia GetMedia() {
		return m_cMedia;
	}

	public IUserAccount GetUserAccount() {
		return m_cUserAccount;
	}

	public ICallControl GetCallControl() {
		return m_cCallControl;
	}

	public IP2P GetP2P() {
		return m_cP2P;
	}

	public IPhone2PhoneControl GetPhone2PhoneControl() {
		return m_cPhone2Phone;
	}

	public ISms GetSms() {
		return m_cSms;
	}

	public ILocalAccess GetLocalAccess() {
		return m_cLocalAccess;
	}

	public IPayment GetPayment() {
		return m_cPayment;
	}

	public IConfigurationStorage GetConfigurationStorage() {
		return m_cConfigurationStorage;
	}

	/**
	 * Starts the engine: Media's natives are initialised and the signalling line is opened through the registered
	 * IConnections. Calling it again with the same IConnections does nothing; with another IConnections (a new app
	 * object) the old line is dropped, every session is reset and the engine connects anew.
	 */
	public void Start() {
		Media.getInstance();
		// The parts register their message handlers when first made.
		UserAccount.getInstance();
		CallControl.getInstance();
		Sms.getInstance();
		P2P.getInstance();
		Phone2PhoneControl.getInstance();
		LocalAccess.getInstance();
		Payment.getInstance();
		Connections.getInstance();
		Post(() -> {
			if (m_cConnections == null || m_cConnections == m_cLinkConnections) {
				return;
			}
			if (m_cLinkConnections != null) {
				Drop("engine restarted", false);
				ReportLink(Link.Reset);
			}
			m_cLinkConnections = m_cConnections;
			Connect();
		});
	}

	/** Closes the signalling line and resets every session; Start() opens it again. */
	public void Stop() {
		Post(() -> {
			if (m_cLinkConnections != null) {
				Drop("engine stopped", false);
				ReportLink(Link.Reset);
				m_cLinkConnections = null;
			}
		});
	}

	/** A network came up: connect now if the line is down. */
	public void ReconnectRequest() {
		Post(() -> {
			if (m_cLinkConnections != null && !m_bUp && m_iDnsReference < 0 && m_iTcpReference < 0) {
				Connect();
			}
		});
	}

	/** The network may have changed: connect now if the line is down, else check it with a ping and reconnect if it is dead. */
	public void SetFastReconnect() {
		Post(() -> {
			if (m_cLinkConnections == null) {
				return;
			}
			if (!m_bUp) {
				if (m_iDnsReference < 0 && m_iTcpReference < 0) {
					Connect();
				}
			} else if (m_cPingTimeout == null && Send(new Line("PING"))) {
				m_cPingTimeout = PostDelayed(() -> {
					m_cPingTimeout = null;
					Drop("no answer to ping", true);
					Connect();
				}, 2000);
			}
		});
	}

	public boolean IsUp() {
		return m_bUp;
	}

	/** The provider's IP address the line is connected to (media goes to the same address), null while down. */
	public String GetProviderAddress() {
		return m_sAddress;
	}

	public int GetProviderPort() {
		return m_iAddressPort;
	}

	public int NewReference() {
		return m_cReferences.incrementAndGet();
	}

	public void On(String verb, Handler handler) {
		m_cHandlers.put(verb, handler);
	}

	public void AddLinkListener(LinkListener listener) {
		m_cLinkListeners.add(listener);
	}

	/** Routes the results of one of the engine's own connections (UDP data, web, mail) to a handler. */
	public void OnReference(int reference, Handler handler) {
		if (handler == null) {
			m_cReferenceHandlers.remove(reference);
		} else {
			m_cReferenceHandlers.put(reference, handler);
		}
	}

	/** Runs a task on the engine thread with CLock held. */
	public void Post(Runnable task) {
		m_cThread.execute(() -> RunLocked(task));
	}

	public ScheduledFuture<?> PostDelayed(Runnable task, long delayMs) {
		return m_cThread.schedule(() -> RunLocked(task), delayMs, TimeUnit.MILLISECONDS);
	}

	private static void RunLocked(Runnable task) {
		CLock.getInstance().myLock();
		try {
			task.run();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/** Sends one message on the signalling line; false while the line is down. Engine thread only. */
	public boolean Send(Line line) {
		if (!m_bUp) {
			return false;
		}
		byte[] data = (line.toString() + "\n").getBytes(StandardCharsets.UTF_8);
		m_cLinkConnections.IConnectionsSendData(m_iTcpReference, data, data.length);
		return true;
	}

	/** Sends one datagram on one of the engine's UDP connections. Engine thread only. */
	public void SendDatagram(int reference, Line line) {
		if (m_cLinkConnections != null) {
			byte[] data = line.toString().getBytes(StandardCharsets.UTF_8);
			m_cLinkConnections.IConnectionsSendData(reference, data, data.length);
		}
	}

	// ---- the line ----

	private void Connect() {
		if (m_cRetry != null) {
			m_cRetry.cancel(false);
			m_cRetry = null;
		}
		if (!m_cLinkConnections.IConnectionsIsDataConnectionAvailable()) {
			ReportLink(Link.NoInternet);
			RetryLater();
			return;
		}
		ReportLink(Link.Connecting);
		String knownAddress = VtpProxies.getInstance().LookupHost(m_sHost);
		if (knownAddress != null) {
			StartTcp(knownAddress, m_iPort);
			return;
		}
		m_iDnsReference = NewReference();
		if (!m_cLinkConnections.IConnectionsDnsQuery(m_iDnsReference, m_sHost)) {
			m_iDnsReference = -1;
			ReportLink(Link.Down);
			RetryLater();
		}
	}

	private void StartTcp(String address, int port) {
		m_sAddress = address;
		m_iAddressPort = port;
		m_iTcpReference = NewReference();
		m_cInput.reset();
		if (!m_cLinkConnections.IConnectionsStartTcpConnection(m_iTcpReference, address, port)) {
			LineFailed();
		}
	}

	/** The line could not be opened or was lost: try the next VTP proxy, else again later. */
	private void LineFailed() {
		boolean wasUp = m_bUp;
		m_bUp = false;
		m_iTcpReference = -1;
		m_sAddress = null;
		if (wasUp) {
			ReportLink(Link.Down);
		}
		List<Proxy> proxies = VtpProxies.getInstance().GetProxies();
		if (m_iProxyIndex < proxies.size()) {
			Proxy proxy = proxies.get(m_iProxyIndex++);
			StartTcp(proxy.getIPAddress(), proxy.getPort());
			return;
		}
		m_iProxyIndex = 0;
		if (!wasUp) {
			ReportLink(m_cLinkConnections.IConnectionsIsDataConnectionAvailable() ? Link.Down : Link.NoInternet);
		}
		RetryLater();
	}

	private void RetryLater() {
		if (m_cRetry == null) {
			int seconds = VtpProxies.getInstance().GetSetting("ReconnectSeconds", 5);
			m_cRetry = PostDelayed(() -> {
				m_cRetry = null;
				if (m_cLinkConnections != null && !m_bUp && m_iTcpReference < 0) {
					Connect();
				}
			}, seconds * 1000L);
		}
	}

	/** Closes the line; bReport: tell the engine's parts it went down. */
	private void Drop(String reason, boolean bReport) {
		if (m_iDnsReference >= 0) {
			m_cLinkConnections.IConnectionsCancelDnsQuery(m_iDnsReference);
			m_iDnsReference = -1;
		}
		if (m_iTcpReference >= 0) {
			m_cLinkConnections.IConnectionsCancelConnection(m_iTcpReference, reason);
			m_iTcpReference = -1;
		}
		if (m_cRetry != null) {
			m_cRetry.cancel(false);
			m_cRetry = null;
		}
		boolean wasUp = m_bUp;
		m_bUp = false;
		m_sAddress = null;
		if (wasUp && bReport) {
			ReportLink(Link.Down);
		}
	}

	private void ReportLink(Link link) {
		for (LinkListener listener : m_cLinkListeners) {
			listener.LinkChanged(link);
		}
	}

	// ---- results from the app's network layer (through Connections) ----

	public void OnDnsResult(int reference, String[] addresses, String error) {
		Post(() -> {
			if (reference != m_iDnsReference) {
				return;
			}
			m_iDnsReference = -1;
			if (addresses != null && addresses.length > 0) {
				// An IPv4 address first, if the name has one.
				String address = addresses[0];
				for (String a : addresses) {
					if (a.indexOf('.') > 0 && address.indexOf('.') < 0) {
						address = a;
					}
				}
				StartTcp(address, m_iPort);
			} else {
				LineFailed();
			}
		});
	}

	public void OnTcpConnected(int reference) {
		Post(() -> {
			if (reference == m_iTcpReference && !m_bUp) {
				m_bUp = true;
				m_iProxyIndex = 0;
				ReportLink(Link.Up);
			}
		});
	}

	public void OnTcpData(int reference, byte[] data) {
		Post(() -> {
			if (reference != m_iTcpReference) {
				return;
			}
			for (byte b : data) {
				if (b == '\n') {
					Line line = Line.parse(new String(m_cInput.toByteArray(), StandardCharsets.UTF_8));
					m_cInput.reset();
					Handler handler = line == null ? null : m_cHandlers.get(line.verb);
					if (handler != null) {
						handler.Handle(line);
					}
				} else {
					m_cInput.write(b);
				}
			}
		});
	}

	public void OnTcpClosed(int reference, String reason) {
		Post(() -> {
			if (reference == m_iTcpReference) {
				LineFailed();
			}
		});
	}

	/** A datagram, web response or mail result for one of the engine's own references. */
	public void OnReferenceResult(int reference, Line result) {
		Post(() -> {
			Handler handler = m_cReferenceHandlers.get(reference);
			if (handler != null && result != null) {
				handler.Handle(result);
			}
		});
	}
}
