/*
 * A bound service that gives Android's account framework the binder of an authenticator that never
 * acts. onCreate builds the Authenticator once, and onBind returns that instance's binder to every
 * client, so all framework calls reach the same object.
 */
package app.contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the account type ContactEnricher adds its account of (Android adds accounts
 * only of a type the app authenticates). The account has no sign-in: every request is answered
 * with nothing.
 */
public class AccountAuthenticatorService extends Service {

    /**
     * Every override returns null, whether the request is to add an account, confirm or update
     * credentials, fetch a token or its label, or check features. No result bundle is ever
     * produced here.
     */
    private static class Authenticator extends AbstractAccountAuthenticator {
        /**
         * The context handed up is the service itself.
         */
        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }
    }

    /**
     * Created in onCreate, which Android runs before any onBind, so onBind never finds it null.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
