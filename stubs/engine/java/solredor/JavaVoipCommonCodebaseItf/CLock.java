// Stand-in for the native VoIP engine's global lock (solredor.JavaVoipCommonCodebaseItf.CLock).
package solredor.JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The one process-wide lock around every call into the engine. Re-entrant on the same thread; an unlock by a thread
 * that does not hold it is ignored.
 */
public class CLock {
	private static final CLock m_cInstance = new CLock();
	private final ReentrantLock m_cLock = new ReentrantLock();

	private CLock() {
	}

	public static CLock getInstance() {
		return m_cInstance;
	}

	public void myLock() {
		m_cLock.lock();
	}

	public void myUnlock() {
		if (m_cLock.isHeldByCurrentThread()) {
			m_cLock.unlock();
		}
	}
}
