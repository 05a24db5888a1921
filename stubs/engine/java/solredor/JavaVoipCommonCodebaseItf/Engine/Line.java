// Stand-in for the native engine's signalling messages: one text line per message, shared with the provider stand-in.
package solredor.JavaVoipCommonCodebaseItf.Engine;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One message of the signalling line between engine and provider: {@code VERB key=value key=value ...}, values
 * URL-encoded (UTF-8), ended by a newline. Media datagrams use the same form.
 */
public class Line {
	public final String verb;
	private final Map<String, String> m_cValues = new LinkedHashMap<String, String>();

	public Line(String verb) {
		this.verb = verb;
	}

	public Line put(String key, Object value) {
		m_cValues.put(key, value == null ? "" : String.valueOf(value));
		return this;
	}

	public String get(String key) {
		String value = m_cValues.get(key);
		return value == null ? "" : value;
	}

	public boolean has(String key) {
		return m_cValues.containsKey(key);
	}

	public int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public long getLong(String key, long defaultValue) {
		try {
			return Long.parseLong(get(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getBool(String key) {
		return "1".equals(get(key)) || "true".equals(get(key));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(verb);
		try {
			for (Map.Entry<String, String> e : m_cValues.entrySet()) {
				sb.append(' ').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/** Parses one line (without its newline); null for an empty line. */
	public static Line parse(String text) {
		String[] parts = text.trim().split(" ");
		if (parts.length == 0 || parts[0].length() == 0) {
			return null;
		}
		Line line = new Line(parts[0]);
		try {
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				if (eq > 0) {
					line.m_cValues.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return line;
	}
}
