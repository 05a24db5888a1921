/*
 * Wraps one private SharedPreferences file for two uses. Feature switches are read with the
 * default declared on their enum constant, and raw string and int values are read or written under
 * any key. serverSettings and userSettings take sorted snapshots of the switches and of everything
 * stored. The same class answers the engine's device question about the proximity sensor through
 * SensorManager.
 */
package app.call;

import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Map;
import java.util.TreeMap;

/**
 * The app's settings: the feature switches of this label (SettingKey, each with its default) and
 * the values the app keeps (call id, contacts view, ...), all in one preferences file that
 * CountryCodes shares. It also answers the engine's questions about the device.
 */
public class AppSettings implements IConfigurationStorage {
    /** The one preferences file of the app's settings. */
    static final String PREFERENCES = "app_settings";

    /**
     * The feature switches; a stored value under the switch's name overrides the default.
     */
    public enum SettingKey {
        /**
         * The boolean in parentheses is used only while no value is stored under the constant's
         * name.
         */
        buy_credit(true),
        caller_id(true),
        forgot_password(true),
        forgot_username(true),
        show_LargeContactAvatars(true),
        show_SmallContactAvatars(true),
        show_balance(true),
        show_customdialog(false),
        show_mobile_top_up(true),
        sign_up(true),
        sms(true),
        sort_history(true);

        private final boolean defaultValue;

        SettingKey(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private final Context context;
    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app. AppUserControl opens the same name, so its
        // log-on keys share this file.
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isEnabled(SettingKey key) {
        // The constant's name is the stored key, so renaming a constant drops its stored value
        // back to the default.
        return preferences.getBoolean(key.name(), key.defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply changes memory at once and writes to disk in the background; flush below forces
        // the write.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * The label's feature switches with the value each has now.
     */
    public Map<String, Object> serverSettings() {
        // TreeMap sorts the switches by name. Each value is the current effective one, stored or
        // default.
        Map<String, Object> settings = new TreeMap<String, Object>();
        for (SettingKey key : SettingKey.values()) {
            settings.put(key.name(), isEnabled(key));
        }
        return settings;
    }

    /**
     * Every value the app has stored, switches that were changed included.
     */
    public Map<String, Object> userSettings() {
        // The copy is sorted by key and detached from later writes. Values keep their stored
        // types, so Boolean, String and Integer may be mixed.
        return new TreeMap<String, Object>(preferences.getAll());
    }

    /**
     * Waits until every stored value is on disk.
     */
    public void flush() {
        preferences.edit().commit();
    }

    /**
     * The name of the device's proximity sensor, "" when it has none.
     */
    @Override
    public String IConfigurationStorageGetDeviceInfoProximitySensorName() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getSystemService may return null. That case gives "" just like a device without a
        // proximity sensor.
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
        return sensor != null ? sensor.getName() : "";
    }
}
