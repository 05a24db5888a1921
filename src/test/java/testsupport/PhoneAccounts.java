/*
 * Shadows AccountManager so that addAccountExplicitly succeeds only for account types the app's
 * package declares through an authenticator service. The check asks the package manager for the
 * package's services that answer ACTION_AUTHENTICATOR_INTENT. It reads the authenticator XML
 * resource named in each service's meta-data and compares the declared accountType. Only a match
 * passes the call on to Robolectric's ShadowAccountManager.
 */
package testsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * The phone's accounts as Android keeps them, for tests (@Config(shadows = PhoneAccounts.class)): an app adds an
 * account only of a type its own authenticator declares (a service for android.accounts.AccountAuthenticator whose
 * account-authenticator XML names the type); Robolectric's account manager takes any.
 */
@Implements(AccountManager.class)
public class PhoneAccounts extends ShadowAccountManager {
	/**
	 * Namespace of the android: attributes read from the authenticator XML.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	@Implementation
	@Override
	protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
		// An undeclared type returns false without calling the shadow, so the account is never
		// stored.
		return authenticates(account.type) && super.addAccountExplicitly(account, password, userdata);
	}

	private static boolean authenticates(String accountType) {
		Context app = RuntimeEnvironment.getApplication();
		Intent authenticator = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
		for (ResolveInfo service : app.getPackageManager().queryIntentServices(authenticator, PackageManager.GET_META_DATA)) {
			// A service with no meta-data, or without the authenticator key, gives 0 and is passed
			// over.
			int xml = service.serviceInfo.metaData == null ? 0 : service.serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME);
			if (xml != 0 && accountType.equals(declaredType(app, xml))) {
				return true;
			}
		}
		return false;
	}

	private static String declaredType(Context app, int xml) {
		try (XmlResourceParser parser = app.getResources().getXml(xml)) {
			int event = parser.next();
			// Skips to the first start tag; a document with none ends at END_DOCUMENT, where
			// getName is null, so null is returned.
			while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
			}
			if (!"account-authenticator".equals(parser.getName())) {
				return null;
			}
			int type = parser.getAttributeResourceValue(ANDROID, "accountType", 0);
			// accountType given as a string resource reference is resolved; a literal value is
			// used as written.
			return type != 0 ? app.getString(type) : parser.getAttributeValue(ANDROID, "accountType");
		} catch (Exception e) {
			// An unreadable resource fails the test instead of counting as undeclared.
			throw new AssertionError(e);
		}
	}
}
