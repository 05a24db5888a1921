// Stand-in for the native VoIP engine's diagnostic state register (section/key/value overview).
package solredor.JavaVoipCommonCodebaseItf.Overview;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Diagnostic values the app reports, by section and key. The engine sends the register with the device information at
 * log-on.
 */
public class StateRegister {
	public static final StateRegister instance = new StateRegister();

	private final Map<String, String> m_cValues = new LinkedHashMap<String, String>();

	private StateRegister() {
	}

	public synchronized void Set(String section, String key, String value) {
		m_cValues.put(section + "." + key, value == null ? "" : value);
	}

	/** A copy of all values, keyed "section.key". */
	public synchronized Map<String, String> GetAll() {
		return new LinkedHashMap<String, String>(m_cValues);
	}
}
