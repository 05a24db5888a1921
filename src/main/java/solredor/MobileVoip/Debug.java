/*
 * One static helper that formats the message with String.format and logs it at debug level under
 * the owner's simple class name.
 */
package solredor.MobileVoip;

import android.util.Log;

/** Trace output of the older version's classes: one logcat line tagged with the owner's class. */
public class Debug {

	public static void Trace(Object owner, String format, Object... args) {
		Log.d(owner.getClass().getSimpleName(), String.format(format, args));
	}
}
