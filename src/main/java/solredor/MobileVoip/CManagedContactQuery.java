/*
 * Lazily created singleton that gives the contacts screen its content URI and its name and number
 * column names, reading each one from AvatarCache on every call, so it keeps no state of its own.
 */
package solredor.MobileVoip;

import android.net.Uri;

import avatar.AvatarCache;

/**
 * Table and column names of the phone numbers the contacts screen lists: one row per number, with
 * the contact's display name beside it. The same table today's contact loads read.
 */
public class CManagedContactQuery {
	private static CManagedContactQuery m_cInstance = null;

	private CManagedContactQuery() {
	}

	public static synchronized CManagedContactQuery getInstance() {
		if (m_cInstance == null)
			m_cInstance = new CManagedContactQuery();
		return m_cInstance;
	}

	public Uri getUri() {
		return AvatarCache.getInstance().contentUri();
	}

	public String getName() {
		return AvatarCache.getInstance().nameColumn();
	}

	public String getNumber() {
		return AvatarCache.getInstance().numberColumn();
	}
}
