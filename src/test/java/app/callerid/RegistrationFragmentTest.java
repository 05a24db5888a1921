package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppDriver.click;
import static testsupport.AppDriver.lastDialog;
import static testsupport.AppDriver.tapDialogButton;
import static testsupport.AppDriver.waitUntil;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.UserState;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import standin.server.ProviderServer;
import testsupport.AppDriver;

/** "New user" on the Login page: the registration form creates an account at the provider, which is then logged on. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {

	/**
	 * Sets the text directly, with no key events, so only listeners that react to text changes or
	 * focus see it.
	 */
	private static void type(MainActivity main, int field, String text) {
		((TextView) main.findViewById(field)).setText(text);
	}

	@Test
	public void registersANewAccountThatIsLoggedOn() throws Exception {
		MainActivity main = AppDriver.start();
		main.findViewById(R.id.ButtonNewUser).performClick();
		// The registration page is built after the click, so its views are looked up only once
		// they exist.
		waitUntil(() -> main.findViewById(R.id.RegistrationButtonLabels) != null);
		main.findViewById(R.id.RegistrationButtonLabels).performClick();
		// The labels button first shows a dialog about choosing the provider; dismissing it leaves
		// the provider list on screen, where the test picks one by its text.
		waitUntil(() -> lastDialog().contains("Choose the provider"));
		tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
		click(main.findViewById(R.id.ListViewSelectLabel), "Jumblo");
		assertTrue(AppDriver.texts(main.findViewById(R.id.main_layout)).contains("Register with Jumblo"));

		type(main, R.id.RegistrationEditTextUserName, "newcomer");
		type(main, R.id.RegistrationEditTextPassword, "secret1");
		type(main, R.id.RegistrationEditTextRepeatPassword, "secret1");
		type(main, R.id.RegistrationEditTextEmail, "newcomer@example.org");
		TextView country = main.findViewById(R.id.textview_registration_country);
		// Focus goes into the country field before the text and then moves on to the phone number,
		// and only after that is the dialling prefix of the typed country, +31, checked.
		country.requestFocus();
		type(main, R.id.textview_registration_country, "Netherlands");
		main.findViewById(R.id.RegistrationEditTextPhoneNumber).requestFocus();
		assertEquals("+31", ((TextView) main.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix)).getText().toString());
		// The terms checkbox must be ticked before Register is used; the second test shows the
		// button starts disabled.
		main.findViewById(R.id.checkBoxTermsPolicy).performClick();
		main.findViewById(R.id.RegistrationButtonRegister).performClick();

		// The provider's answer comes asynchronously and is shown in a dialog naming the new
		// account.
		waitUntil(() -> lastDialog().contains("Your account newcomer has been created at Jumblo."));
		assertEquals("newcomer@example.org", ProviderServer.account("newcomer").email);
		// The provider stores the country as its dialling code without the plus sign.
		assertEquals("31", ProviderServer.account("newcomer").country);
		// Registering goes on to log on automatically; the test polls the user state until it
		// reaches LoggedOn.
		waitUntil(() -> MobileApplication.instance.userControl.getUserState() == UserState.LoggedOn);
		assertEquals("newcomer", MobileApplication.instance.userControl.getUserAccountInfo().sUserName);
	}

	@Test
	public void refusesInvalidInputAndOpensTermsPrivacyAndRatesInTheBrowser() throws Exception {
		AppDriver.installApp("browser", Intent.ACTION_VIEW, "https", null);
		AppDriver.installApp("browser", Intent.ACTION_VIEW, "http", null);
		MainActivity main = AppDriver.start();
		main.findViewById(R.id.ButtonNewUser).performClick();
		waitUntil(() -> main.findViewById(R.id.RegistrationButtonRegister) != null);
		View register = main.findViewById(R.id.RegistrationButtonRegister);
		// Disabled until the terms checkbox is ticked, which happens on the next line.
		assertTrue(!register.isEnabled());
		main.findViewById(R.id.checkBoxTermsPolicy).performClick();
		// Each row is user name, password, repeated password and the refusal shown: a three-letter
		// name is too short, the passwords differ, and then, with both fixed, the country is still
		// missing.
		String[][] refused = {{"abc", "secret1", "secret1", "Your user name must have at least 4 characters."},
				{"newcomer2", "secret1", "secret2", "The two passwords are not the same."},
				{"newcomer2", "secret1", "secret1", "Please select your country."}};
		for (String[] input : refused) {
			type(main, R.id.RegistrationEditTextUserName, input[0]);
			type(main, R.id.RegistrationEditTextPassword, input[1]);
			type(main, R.id.RegistrationEditTextRepeatPassword, input[2]);
			type(main, R.id.RegistrationEditTextEmail, "newcomer2@example.org");
			register.performClick();
			waitUntil(() -> lastDialog().contains(input[3]));
			// Dismisses the refusal so the next attempt starts with no dialog open.
			tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		}
		// None of the three attempts created the account.
		assertEquals(null, ProviderServer.account("newcomer2"));

		// Drops earlier started activities, so each check below reads the intent of the tap just
		// before it.
		Shadows.shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.textViewTerms).performClick();
		// The terms and privacy links use https and the rates link uses http, which is why a
		// browser is installed for both schemes.
		assertEquals("https://www.Jumblo.com/terms_of_use", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.textViewPolicy).performClick();
		assertEquals("https://www.Jumblo.com/privacy", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.RegistrationButtonRates).performClick();
		assertEquals("http://www.Jumblo.com/mobile_info/", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
	}
}
