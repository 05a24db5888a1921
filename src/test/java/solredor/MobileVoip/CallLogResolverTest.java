/*
 * Checks that CallLogResolver, once started on the application context, reads the call log and
 * hands the result to a callback, newest first and cut to the requested count. The callback puts
 * the array into a one-slot queue, and the test waits on it for up to ten seconds. Entries are
 * added with dates out of order, so the sort is what decides the result.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class CallLogResolverTest {

	@Test
	public void resolvesNewestCallsFirstUpToTheLimit() throws Exception {
		PhoneProviders.CallLogProvider log = PhoneProviders.callLog();
		// Dates 1000, 3000 and 2000 sort to Bob (3000), then the missed call (2000), then Ann
		// (1000), who falls outside the limit of two.
		PhoneProviders.addCall(log, "0201111111", "Ann", CallLog.Calls.OUTGOING_TYPE, 1000L, 30);
		PhoneProviders.addCall(log, "0202222222", "Bob", CallLog.Calls.INCOMING_TYPE, 3000L, 60);
		PhoneProviders.addCall(log, "0203333333", null, CallLog.Calls.MISSED_TYPE, 2000L, 0);

		CallLogResolver.instance.Start(RuntimeEnvironment.getApplication());
		BlockingQueue<CallLogResolver.Call[]> result = new ArrayBlockingQueue<>(1);
		// The last argument is the maximum number of calls to return.
		CallLogResolver.instance.ResolveCallsAsync((request, calls) -> result.add(calls), 2);

		CallLogResolver.Call[] calls = result.poll(10, TimeUnit.SECONDS);
		assertEquals(2, calls.length);
		assertEquals("Bob", calls[0].Name);
		assertEquals(CallLog.Calls.INCOMING_TYPE, calls[0].Type);
		assertEquals("0203333333", calls[1].PhoneNumber);
		// The missed call has no name but still resolves with its number and date.
		assertTrue(calls[1].Date.getTime() == 2000L);
	}
}
