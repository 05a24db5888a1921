/*
 * Checks how ContactResolver matches a dialled number against saved contacts. A number that is the
 * same once its international prefix is read outright beats contacts that only share its ending,
 * and otherwise the longest shared ending wins. The resolve helper waits up to ten seconds for the
 * asynchronous callback and joins the matches into one "name number;" string, so one assertion
 * covers both the set and the order.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class ContactResolverTest {

	/** The names of the contacts the number resolves to, in the resolver's order. */
	private static String resolve(String number) throws InterruptedException {
		// One slot is enough because each request calls back once.
		BlockingQueue<ContactResolver.Match[]> result = new ArrayBlockingQueue<>(1);
		ContactResolver.instance.ResolveContactAsync((request, matches) -> result.add(matches), number);
		StringBuilder names = new StringBuilder();
		for (ContactResolver.Match match : result.poll(10, TimeUnit.SECONDS))
			names.append(match.Name).append(' ').append(match.PhoneNumber).append(';');
		return names.toString();
	}

	@Test
	public void fullMatchesWinElseTheLongestEndMatches() throws Exception {
		PhoneProviders.ContactsProvider contacts = PhoneProviders.contacts();
		// 0031 and +31 give the same number here, so Ann's entry is a full match, while Ann Work's
		// only shares the trailing digits and is dropped.
		PhoneProviders.addContact(contacts, "Ann", false, "+31 20 111 1111");
		PhoneProviders.addContact(contacts, "Ann Work", false, "020 111 1111");
		// For +31612345678, Bo shares nine trailing digits, Cy's 12345678 shares eight and Cy's
		// 5678 shares four, so only Bo is returned.
		PhoneProviders.addContact(contacts, "Bo", false, "0612345678");
		PhoneProviders.addContact(contacts, "Cy", false, "12345678", "5678");
		PhoneProviders.addContact(contacts, "Di", false, "0201234567");
		PhoneProviders.addContact(contacts, "Ed", false, "020-1234567");
		// Started only after the contacts are seeded.
		ContactResolver.instance.Start(RuntimeEnvironment.getApplication());

		assertEquals("Ann +31 20 111 1111;", resolve("0031201111111"));
		assertEquals("Bo 0612345678;", resolve("+31612345678"));
		// one number saved for two contacts: both are matches
		assertEquals("Di 0201234567;Ed 020-1234567;", resolve("+31201234567"));
	}
}
