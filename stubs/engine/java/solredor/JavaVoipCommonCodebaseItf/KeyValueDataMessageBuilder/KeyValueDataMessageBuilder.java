// Stand-in for the native VoIP engine's statistics record builder (one key/value record sent to the provider).
package solredor.JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder;

import java.util.ArrayDeque;

import solredor.JavaVoipCommonCodebaseItf.Engine.Engine;
import solredor.JavaVoipCommonCodebaseItf.Engine.Line;

/**
 * Builds one statistics record ({@code STAT cat=... k.<key>=<value> ...}) and sends it on the signalling line.
 * Records sent while the line is down wait (at most 50) until it is up again.
 */
public class KeyValueDataMessageBuilder {
	private static final int MAX_WAITING = 50;
	private static final ArrayDeque<Line> m_cWaiting = new ArrayDeque<Line>();

	static {
		Engine.getInstance().AddLinkListener(link -> {
			if (link == Engine.Link.Up) {
				synchronized (m_cWaiting) {
					while (!m_cWaiting.isEmpty() && Engine.getInstance().Send(m_cWaiting.peekFirst())) {
						m_cWaiting.pollFirst();
					}
				}
			}
		});
	}

	private Line m_cRecord;

	private KeyValueDataMessageBuilder(String sCategory) {
		m_cRecord = new Line("STAT").put("cat", sCategory);
	}

	public static KeyValueDataMessageBuilder Create(String sCategory) {
		return new KeyValueDataMessageBuilder(sCategory);
	}

	public void Add(String sKey, String sValue) {
		if (m_cRecord != null) {
			m_cRecord.put("k." + sKey, sValue);
		}
	}

	public void Add(String sKey, int iValue) {
		if (m_cRecord != null) {
			m_cRecord.put("k." + sKey, iValue);
		}
	}

	/** Hands the record to the engine; it goes out on the engine thread. */
	public void Send() {
		final Line record = m_cRecord;
		if (record == null) {
			return;
		}
		Engine.getInstance().Post(() -> {
			if (!Engine.getInstance().Send(record)) {
				synchronized (m_cWaiting) {
					if (m_cWaiting.size() == MAX_WAITING) {
						m_cWaiting.pollFirst();
					}
					m_cWaiting.addLast(record);
				}
			}
		});
	}

	/** Frees the builder; it takes nothing more after this. */
	public void Release() {
		m_cRecord = null;
	}
}
