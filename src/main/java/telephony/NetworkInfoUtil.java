/*
 * Reads carrier, SIM, Wi-Fi and connectivity facts from the platform's system services through
 * static helpers that share no state. Each telephony getter fetches a TelephonyManager on every
 * call and turns a missing manager or a null answer into an empty string. The Wi-Fi getters go
 * through the application context's WifiManager and turn placeholder answers into empty text. The
 * two boolean checks fall back to false when their service is absent.
 */
package telephony;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Facts about the phone network, the SIM and Wi-Fi, read from the platform. Texts are empty when
 * the platform does not know them.
 */
public class NetworkInfoUtil {

    /**
     * No instances are made; every member is static.
     */
    private NetworkInfoUtil() {
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WifiInfo wifiInfo(Context context) {
        // The WifiManager is taken from the application context, not the given one. A missing
        // manager yields a null WifiInfo, which both Wi-Fi getters treat as unknown.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /**
     * Maps null to "" so callers never see null; an empty answer from the platform passes through
     * unchanged.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    /** ISO country code of the network the phone is registered on, e.g. "nl". */
    public static String getNetworkCountryIso(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? "" : text(tm.getNetworkCountryIso());
    }

    /** MCC+MNC of the network the phone is registered on, e.g. "20404". */
    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? "" : text(tm.getNetworkOperator());
    }

    /** ISO country code of the SIM. */
    public static String getSimCountryIso(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? "" : text(tm.getSimCountryIso());
    }

    /** MCC+MNC of the SIM's operator. */
    public static String getSimOperator(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? "" : text(tm.getSimOperator());
    }

    /** BSSID of the Wi-Fi access point, empty when not on Wi-Fi or not allowed to know. */
    public static String getWifiBssid(Context context) {
        WifiInfo info = wifiInfo(context);
        String bssid = info == null ? null : info.getBSSID();
        // Null and the fixed address 02:00:00:00:00:00 both come back as "", so callers only need
        // to test for emptiness.
        return bssid == null || bssid.equals("02:00:00:00:00:00") ? "" : bssid;
    }

    /** SSID of the Wi-Fi network without the platform's quotes, empty when unknown. */
    public static String getWifiSsid(Context context) {
        WifiInfo info = wifiInfo(context);
        String ssid = info == null ? null : info.getSSID();
        // The platform's WifiManager.UNKNOWN_SSID marker is reported as "", the same as having no
        // WifiInfo at all.
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        // Only a matching pair of outer quotes is removed. A quoted Home (six characters with its
        // quotes) gives Home, a bare pair of quotes gives an empty text, and a single quote
        // character or an unquoted name is returned as it is.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager tm = telephony(context);
        // False both when no TelephonyManager is available and when the platform reports no
        // roaming.
        return tm != null && tm.isNetworkRoaming();
    }

    /** True when the active network is connected. */
    public static boolean isConnected(Context context) {
        // A null context gives false here instead of reaching getSystemService.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo and so false; a network that exists but is
        // still connecting also gives false.
        return info != null && info.isConnected();
    }
}
