/*
 * Builds the list of ids sent for verification each time generate() is called. The installation id
 * is read from private preferences, or made and stored the first time, so later calls and later
 * starts return the same first element.
 */
package b2;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The identities this installation shows the server when a number is verified. The first is an
 * id made once per installation and kept in the app's own preferences, so it stays the same from
 * one start to the next; the device's Android id follows when the device has one.
 */
public class VerificationIdGenerator {
    private static final String PREFERENCES = "verification_identity";
    private static final String KEY_INSTALLATION_ID = "InstallationId";

    private final Context context;

    public VerificationIdGenerator(Context context) {
        this.context = context;
    }

    /**
     * Never empty: element 0 is the installation id.
     */
    public ArrayList generate() {
        ArrayList<String> ids = new ArrayList<String>();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String installationId = preferences.getString(KEY_INSTALLATION_ID, null);
        // An empty stored value counts as missing, so it is replaced too.
        if (installationId == null || installationId.isEmpty()) {
            installationId = UUID.randomUUID().toString();
            // commit() writes before returning, so the id is on disk by the time the caller sends
            // it.
            preferences.edit().putString(KEY_INSTALLATION_ID, installationId).commit();
        }
        ids.add(installationId);

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // With no Android id, the list holds just the installation id.
        if (androidId != null && !androidId.isEmpty()) {
            ids.add(androidId);
        }
        return ids;
    }
}
