// Stand-in for the native VoIP engine's VTP transport feed (proxies, well-known hosts, client settings by silent push).
package solredor.JavaVoipCommonCodebaseItf.Vtp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Proxies are the addresses the engine tries when the provider host cannot be reached; a well-known host is used
 * instead of a DNS query for that name; client settings tune the engine (e.g. "ReconnectSeconds").
 */
public class VtpProxies {
	private static final VtpProxies m_cInstance = new VtpProxies();

	private final List<Proxy> m_cProxies = new CopyOnWriteArrayList<Proxy>();
	private final Map<String, String> m_cHosts = new ConcurrentHashMap<String, String>();
	private final Map<String, String> m_cSettings = new ConcurrentHashMap<String, String>();

	private VtpProxies() {
	}

	public static VtpProxies getInstance() {
		return m_cInstance;
	}

	public void AddProxies(Proxy[] proxies) {
		for (Proxy proxy : proxies) {
			boolean known = false;
			for (Proxy p : m_cProxies) {
				known |= p.getIPAddress().equals(proxy.getIPAddress()) && p.getPort() == proxy.getPort();
			}
			if (!known) {
				m_cProxies.add(proxy);
			}
		}
	}

	public void AddWellKnownHosts(Dns[] hosts) {
		for (Dns dns : hosts) {
			m_cHosts.put(dns.getHostName().toLowerCase(), dns.getIPAddress());
		}
	}

	public void SetClientSettings(Setting[] settings) {
		for (Setting setting : settings) {
			m_cSettings.put(setting.getName(), setting.getValue());
		}
	}

	public List<Proxy> GetProxies() {
		return new ArrayList<Proxy>(m_cProxies);
	}

	/** The address of a well-known host, else null. */
	public String LookupHost(String hostName) {
		return m_cHosts.get(hostName.toLowerCase());
	}

	public int GetSetting(String name, int defaultValue) {
		try {
			return Integer.parseInt(m_cSettings.get(name));
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
