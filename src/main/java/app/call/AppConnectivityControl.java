/*
 * Bridges the native Connections layer to Android networking. Connections asks, through the
 * IConnections methods, for TCP, UDP and SSL sockets, DNS lookups, web requests, mail and network
 * facts, and the on* callbacks hand the results back to it. connectionsByRef records the protocol
 * of each system reference so that send, cancel, stop and the test-host switch reach the matching
 * socket singleton. Start calls add entries; close callbacks, TCP and SSL errors, cancels and
 * stop() remove them. start() seeds the cached types and registers a broadcast receiver and a
 * phone-state listener that keep the link flags, cellular type and signal level current; stop()
 * undoes this and closes tracked sockets.
 */
package app.call;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Connections.Connections;
import solredor.JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import app.contacts.ConnectionType;
import app.contacts.ErrorType;

import diagnostics.CrashReporter;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import logging.Logger;
import logging.ThreadGuard;
import app.util.ResourceUtils;
import sockets.DnsQueries;
import sockets.SslConnections;
import sockets.TcpConnections;
import sockets.UdpConnections;
import telephony.NetworkInfoUtil;
import webrequest.WebRequestCallback;
import webrequest.WebRequests;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import shared.MobileVoip.AppLog;
import shared.MobileVoip.AppLog.LogSource;
import shared.MobileVoip.MobileApplication;

public class AppConnectivityControl implements IAppConnectivityControl {
    /**
     * start() sets this from the "CallRescueEnabled" setting. In this class it is only read by the
     * UDP branch of IConnectionsCancelConnection, which logs it.
     */
    private boolean callRescueEnabled = false;
    private Context context;
    /**
     * Last known link states. They are written by manageConnection, refreshNetworkStates,
     * IConnectionsIsDataConnectionAvailable and the broadcast receiver. manageConnection compares
     * against them to tell a fresh connect from a repeated CONNECTED event.
     */
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;
    /**
     * True from start() until the receiver handles its first Wi-Fi-enabled event or a Wi-Fi or
     * mobile connectivity event. While it is set, a new connection only updates the flags and no
     * reconnect is requested.
     */
    private boolean startupPhase = false;
    /**
     * Set by onCallStarted and onCallEnded; here it only appears in the availability log line.
     */
    private boolean callActive = false;
    /**
     * Set when the first UDP packet is received or sent during an active call. Cleared when a UDP
     * connection closes, is cancelled or reports an error.
     */
    private boolean audioReceived = false;
    private boolean audioSent = false;
    /**
     * Cache of the current link kind. start() fills it through toConnectionType, and every
     * getConnectionType call overwrites it with a fresh reading.
     */
    private ConnectionType connectionType;
    /**
     * Decimal text of a TelephonyManager network type, such as "13" for NETWORK_TYPE_LTE.
     * getCellularNetworkType fills it lazily if start() has not run.
     */
    private String cellularNetworkType;
    private AppUserControl uiCallbacks;
    private AppCallListener connectionCallbacks;
    private ConnectionMonitor connectionMonitor;
    private MobileDataStateListener phoneStateListener;
    /**
     * Network type of the active network at start(), or -1 when none was connected or connecting.
     */
    private int lastNetworkType;
    /**
     * Raw map from Integer system reference to Protocol. An entry exists from a Start call until
     * the connection is closed, fails over TCP or SSL, is cancelled, or stop() clears the map. A
     * reference that is not in the map makes send and cancel do nothing.
     */
    private HashMap connectionsByRef;
    /**
     * Only the TCP and SSL start methods set this, so setTestHostEnabled can abort the most recent
     * of those connections and never a UDP one.
     */
    private int lastSystemReference;
    /**
     * When true, new TCP and SSL starts connect to a fixed host and port instead of the requested
     * target. UDP starts ignore it.
     */
    private boolean testHostEnabled;
    /**
     * When true, received UDP data is dropped before it reaches Connections; sending and the
     * first-packet bookkeeping still run.
     */
    private boolean udpDisabled;
    /**
     * Signal level written by MobileDataStateListener. It is 0 until the first signal update
     * arrives.
     */
    private int signalStrength;
    /**
     * acquireWifiLock takes one of two paths: it holds this lock while Wi-Fi is the active link,
     * or it switches Wi-Fi off and sets wifiDisabledByUs. restoreWifi reverses whichever was done.
     */
    private WifiManager.WifiLock wifiLock;
    private boolean wifiDisabledByUs;
    /**
     * Mail senders by system reference. An entry is added only when the sender thread started, and
     * removed by IConnectionsCancelMail or when the sender reports its result.
     */
    Map mailSendersByRef = new HashMap<>();

    /**
     * Tells which socket singleton owns a system reference: TcpConnections, UdpConnections or
     * SslConnections.
     */
    enum Protocol {
        eTcp, eUdp, eSsl
    }

    /**
     * Only stores the context and defaults. No receiver or listener is registered until start()
     * runs.
     */
    public AppConnectivityControl(Context context) {
        this.connectionType = ConnectionType.connectionTypeUnknown;
        this.phoneStateListener = null;
        this.connectionsByRef = new HashMap();
        this.udpDisabled = false;
        this.wifiLock = null;
        this.wifiDisabledByUs = false;
        this.context = context;
    }

    /**
     * Maps a ConnectivityManager type to a ConnectionType under CLock. Example: TYPE_MOBILE_HIPRI
     * gives connectionTypeCellular, TYPE_BLUETOOTH gives connectionTypeNoInternet, and a type not
     * listed here keeps connectionTypeUnknown. Its only caller is start().
     */
    private ConnectionType toConnectionType(int networkType) {
        ConnectionType t = ConnectionType.connectionTypeUnknown;
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            switch (networkType) {
                case ConnectivityManager.TYPE_WIFI:
                    t = ConnectionType.connectionTypeWiFi;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    t = ConnectionType.connectionTypeCellular;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_DUMMY:
                    t = ConnectionType.connectionTypeNoInternet;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    t = ConnectionType.connectionTypeEthernet;
                    break;
            }
            return t;
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Undoes acquireWifiLock. When a lock object exists, it is released if still held and dropped,
     * and the Wi-Fi radio is left as it is. Only when no lock exists, and this class switched
     * Wi-Fi off, is Wi-Fi switched back on.
     */
    @Override
    public void restoreWifi() {
        ThreadGuard.enter();
        try {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
                wifiLock = null;
            }
            else {
                // wifiDisabledByUs is cleared once Wi-Fi is re-enabled, so a second restoreWifi
                // call does nothing.
                if (this.wifiDisabledByUs) {
                    ThreadGuard.info("Wifi was disabled by us. Enabling wifi...");
                    final WifiManager wm = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wm.setWifiEnabled(true);
                    this.wifiDisabledByUs = false;
                }
            }
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * @return NETWORK_TYPE_UNKNOWN (0), NETWORK_TYPE_GPRS (1), NETWORK_TYPE_EDGE (2),
     * NETWORK_TYPE_UMTS (3), NETWORK_TYPE_CDMA (4), NETWORK_TYPE_EVDO_0 (5),
     * NETWORK_TYPE_EVDO_A (6), NETWORK_TYPE_1XRTT (7), NETWORK_TYPE_HSDPA (8),
     * NETWORK_TYPE_HSUPA (9), NETWORK_TYPE_HSPA (10), NETWORK_TYPE_IDEN (11),
     * NETWORK_TYPE_EVDO_B (12), NETWORK_TYPE_LTE (13), NETWORK_TYPE_EHRPD (14),
     * NETWORK_TYPE_HSPAP (15)
     */
    private String getNativeNetworkType() {
        // The only caller is start(), which passes the result to setCellularType; the same CLock
        // is already held there.
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            final TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);

            // getNetworkType needs READ_PHONE_STATE. Without it the type is reported as
            // NETWORK_TYPE_UNKNOWN. The code is kept as decimal text, e.g. NETWORK_TYPE_LTE gives
            // "13".
            String nativeCellularNetworkType = Integer.toString(ResourceUtils.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ? telephonyManager.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN);

            ThreadGuard.trace(this, "Native Network Type: %s", nativeCellularNetworkType);
            return nativeCellularNetworkType;
        }
        finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Routes a NetworkInfo to the matching link flag. Only TYPE_WIFI and TYPE_MOBILE change state;
     * every other type is ignored. The crash-report line records the flags as they were before the
     * update.
     */
    private void handleNetworkInfo(final NetworkInfo networkInfo) {
        final NetworkInfo.State eState = networkInfo.getState();
        final NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
        final String sTypeName = networkInfo.getTypeName();
        final String sSubtypeName = networkInfo.getSubtypeName();
        final int iType = networkInfo.getType();
        final String sExtraInfo = networkInfo.getExtraInfo();
        switch (iType) {
        case ConnectivityManager.TYPE_WIFI: {
            CrashReporter.log("[" + this.getClass().getName() + "::handleConnection()] -= STATUS CHANGED =- WIFI -> type: " + sTypeName + "(" + sSubtypeName + "), " + "Network state: " + eState + "/" + detailedState + ", " + "Extra info: " + sExtraInfo + ", " + "Wifi connected: " + this.wifiConnected + ", Mobile connected: " + this.mobileConnected);
            // Example: wifiConnected is false and the info reads CONNECTED/CONNECTED, so
            // manageConnection returns true and, outside a call and after startup, requests a
            // reconnect first.
            this.wifiConnected = this.manageConnection(this.wifiConnected, eState, detailedState, iType);
            break;
        }
        case ConnectivityManager.TYPE_MOBILE: {
            CrashReporter.log("[" + this.getClass().getName() + "::handleConnection()] -= STATUS CHANGED =- MOBILE -> type: " + sTypeName + "(" + sSubtypeName + "), " + "Network state: " + eState + "/" + detailedState + ", " + "Extra info: " + networkInfo.getExtraInfo() + ", " + "Wifi connected: " + this.wifiConnected + ", Mobile connected: " + this.mobileConnected);
            this.mobileConnected = this.manageConnection(this.mobileConnected, eState, detailedState, iType);
            break;
        }
        }
    }

    /**
     * Sets wifiConnected or mobileConnected to true from the radio states and never sets either to
     * false. It returns true if either one was set. Its caller ignores the return value and then
     * clears flags from the active NetworkInfo.
     */
    private boolean refreshNetworkStates() {
        boolean bConnected = false;
        final WifiManager wifiManager = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
        int iWifiState = WifiManager.WIFI_STATE_UNKNOWN;
        int iCellularState = TelephonyManager.DATA_UNKNOWN;
        if (wifiManager != null) {
            iWifiState = wifiManager.getWifiState();
            switch (iWifiState) {
            // WIFI_STATE_ENABLED means the radio is on, not that a network has been joined, so
            // wifiConnected can become true with no Wi-Fi link.
            case WifiManager.WIFI_STATE_ENABLED:
                this.wifiConnected = true;
                bConnected = true;
                break;
            }
        }
        if (telephonyManager != null) {
            iCellularState = telephonyManager.getDataState();
            switch (iCellularState) {
            case TelephonyManager.DATA_CONNECTED:
                this.mobileConnected = true;
                bConnected = true;
                break;
            }
        }
        Logger.debug("CONNECTION", "[isConnectionAvailable()] bConnected: " + bConnected + ", wifiState: " + wifiStateName(iWifiState) + ", mobileState: " + dataStateName(iCellularState));
        return bConnected;
    }

    /**
     * Returns the new value of one link flag from an event for that link. Going up needs the flag
     * false and both state and detailed state CONNECTED. Going down needs the flag true and state
     * DISCONNECTED. Any other combination, such as CONNECTING, SUSPENDED or a repeated CONNECTED,
     * returns the flag unchanged. The callers assign the result back to the field for networkType.
     */
    private boolean manageConnection(final boolean isConnected, final NetworkInfo.State state, final NetworkInfo.DetailedState detailState, final int networkType) {
        boolean bIsConnected = isConnected;
        Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] bConnected: " + bIsConnected + ", state: " + state + ", iType: " + networkType + ", m_bWifiConnected: " + this.wifiConnected + ", m_bMobileConnected: " + this.mobileConnected);
        if (!bIsConnected && state == NetworkInfo.State.CONNECTED && detailState == NetworkInfo.DetailedState.CONNECTED) {
            // A reconnect is requested only when BaseActivity.isActive() is false, which the UDP
            // handlers log as no active call. During a call the flag is just marked up and the
            // sockets deal with the change.
            if (!BaseActivity.isActive()) {
                if (this.startupPhase) {
                    switch (networkType) {
                    case ConnectivityManager.TYPE_MOBILE: {
                        this.mobileConnected = true;
                        break;
                    }
                    case ConnectivityManager.TYPE_WIFI: {
                        this.wifiConnected = true;
                        break;
                    }
                    }
                    Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] Skip ReConnect -> Startup phase, m_bWifiConnected: " + this.wifiConnected + ", m_bMobileConnected: " + this.mobileConnected);
                }
                else {
                    // This is the only place a network change asks Connections to reconnect. It
                    // runs under CLock like the other calls into Connections.
                    CLock.getInstance().myLock();
                    Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] Try to ReConnect");
                    Connections.getInstance().ReconnectRequest();
                    CLock.getInstance().myUnlock();
                }
            }
            bIsConnected = true;
        }
        else if (bIsConnected && state == NetworkInfo.State.DISCONNECTED) {
            bIsConnected = false;
            // This switch only logs when the other link is still up. The result is false for both
            // types either way, and no socket is closed here.
            switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE: {
                if (this.wifiConnected) {
                    Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - [TYPE_MOBILE] IGNORE Close Connection");
                    bIsConnected = false;
                    break;
                }
                break;
            }
            case ConnectivityManager.TYPE_WIFI: {
                if (this.mobileConnected) {
                    Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - [TYPE_WIFI] IGNORE Close Connection");
                    break;
                }
                break;
            }
            }
        }
        return bIsConnected;
    }

    /**
     * e.g.: -1 DATA_UNKNOWN 0 DATA_DISCONNECTED 1 DATA_CONNECTING 2 DATA_CONNECTED 3
     * DATA_SUSPENDED
     */
    private String dataStateName(int iState) {
        // Text for a TelephonyManager data state, used only in refreshNetworkStates' log line. A
        // value not listed below gives an empty string.
        String sState = "";
        switch (iState) {
        case TelephonyManager.DATA_CONNECTED:
            sState = "DATA_CONNECTED";
            break;
        case TelephonyManager.DATA_DISCONNECTED:
            sState = "DATA_DISCONNECTED";
            break;
        case TelephonyManager.DATA_UNKNOWN:
            sState = "DATA_UNKNOWN";
            break;
        case TelephonyManager.DATA_CONNECTING:
            sState = "DATA_CONNECTING";
            break;
        case TelephonyManager.DATA_SUSPENDED:
            sState = "DATA_SUSPENDED";
            break;
        }
        return sState;
    }

    /**
     * Stores the link kind under CLock and writes it to the connectivity event log. Only start()
     * calls it; getConnectionType writes the field directly.
     */
    private void setConnectionType(ConnectionType eConnectionType) {
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            AppLog.EventLog.log(LogSource.Connectivity, "conn type: " + eConnectionType.toString());
            this.connectionType = eConnectionType;
            ThreadGuard.trace(this, "m_eInternetConnectionType: %d", eConnectionType.getValue());
        }
        finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Stores the cellular type under CLock and writes it to the event log. It is called from
     * start() and from every data-connection change the phone listener reports.
     */
    private void setCellularType(String sConnectionType) {
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            AppLog.EventLog.log(LogSource.Connectivity, "cellular type: " + sConnectionType);
            this.cellularNetworkType = sConnectionType;
            ThreadGuard.trace(this, "m_sNativeCellularNetworkType: %s", sConnectionType);
        }
        finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    private String wifiStateName(int iState) {
        String sState;
        // Any value that is not one of the four named states, WIFI_STATE_UNKNOWN included, maps to
        // "WIFI_STATE_UNKNOWN".
        switch (iState) {
        case WifiManager.WIFI_STATE_DISABLED:
            sState = "WIFI_STATE_DISABLED";
            break;
        case WifiManager.WIFI_STATE_DISABLING:
            sState = "WIFI_STATE_DISABLING";
            break;
        case WifiManager.WIFI_STATE_ENABLED:
            sState = "WIFI_STATE_ENABLED";
            break;
        case WifiManager.WIFI_STATE_ENABLING:
            sState = "WIFI_STATE_ENABLING";
            break;
        default:
            sState = "WIFI_STATE_UNKNOWN";
            break;
        }
        return sState;
    }

    /**
     * Builds one MediaConnection statistics message with target, port, protocol, status, reason, a
     * fixed platform value and the call id, then sends and releases it. Release comes last, so the
     * builder must not be touched after it. Every caller holds CLock around this call.
     */
    private void sendConnectionLog(String sTargetAddress, int iPortNr, String sProtocol, String sStatus, String sReason) {
        Logger.debug("CONNECTION", "SendKvdmLogging > sReason: " + sReason);
        final Resources res = this.context.getResources();
        final KeyValueDataMessageBuilder kvdm = KeyValueDataMessageBuilder.Create(res.getString(R.string.StatisticsBuilderCategorie_MediaConnection));
        // The call id comes from the app settings, and "Missing Call Id" is used when none is
        // stored.
        String sUniqueCallId = MobileApplication.instance.settings.getString("UNIQUECALLID", "Missing Call Id");
        kvdm.Add(res.getString(R.string.StatisticsBuilderKey_IpAddress), sTargetAddress);
        kvdm.Add(res.getString(R.string.StatisticsBuilderKey_Port), iPortNr);
        kvdm.Add(res.getString(R.string.StatisticsBuilderKey_Protocol), sProtocol);
        kvdm.Add(res.getString(R.string.StatisticsBuilderKey_Status), sStatus);
        kvdm.Add(res.getString(R.string.StatisticsBuilderKey_Reason), sReason);
        kvdm.Add(res.getString(R.string.StatisticsBuilderKey_Platform), 3);
        kvdm.Add(res.getString(R.string.StatisticsBuilderKey_UniqueId), sUniqueCallId);
        kvdm.Send();
        kvdm.Release();
    }
    /**
     * Undoes start(): it unregisters the broadcast receiver, stops the phone listener with
     * LISTEN_NONE, and closes each tracked connection through its protocol's singleton. Mail
     * senders, DNS queries and web requests are not touched here.
     */
    public void stop() {
        if (this.connectionMonitor != null) {
            this.context.unregisterReceiver(this.connectionMonitor);
        }
        if (this.phoneStateListener != null) {
            ((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            // The map is read during the loop and cleared once afterwards, not entry by entry.
            Iterator it = this.connectionsByRef.keySet().iterator();
            while (it.hasNext()) {
                int iSystemReference = (Integer)it.next();
                Protocol eProtocol = (Protocol)this.connectionsByRef.get(iSystemReference);
                switch (eProtocol) {
                case eTcp:
                    TcpConnections.getInstance().close(iSystemReference);
                    break;

                case eUdp:
                    UdpConnections.getInstance().close(iSystemReference, "Connection stopped (ref: " + iSystemReference + ")");
                    break;

                case eSsl:
                    SslConnections.getInstance().close(iSystemReference);
                    break;
                }
            }

            // After this, sends and cancels for the closed references find no protocol and do
            // nothing.
            this.connectionsByRef.clear();
        }
        finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Closes a tracked connection and removes its entry. A reference that is not tracked does
     * nothing. It returns true in every case. For UDP the socket layer receives the caller's
     * reason; TCP and SSL close without one.
     */
    @Override
    public boolean IConnectionsCancelConnection(int iSystemReference, String sReason) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IConnectionsCancelConnection - iSystemReference=%d, sReason=%s", iSystemReference, sReason);
            // A null protocol here means the reference already closed, failed or was never
            // started, and the log shows "null".
            final Protocol protocol = (Protocol)this.connectionsByRef.get(iSystemReference);
            AppLog.EventLog.log(LogSource.VCCB, "IConnectionsCancelConnection > " + protocol + ", ref: " + iSystemReference + ", reason: " + sReason);
            if (protocol != null) {
                switch (protocol) {
                case eTcp:
                    TcpConnections.getInstance().close(iSystemReference);
                    this.connectionsByRef.remove(iSystemReference);
                    break;

                case eUdp:
                    Logger.error("Connectivity", "[AppConnectivityControl::IConnectionsCancelConnection] > UDP SOCKET WILL BE CLOSED??? -> m_bCallRescueEnabled: " + this.callRescueEnabled + ", " + "Call Active: " + BaseActivity.isActive() + ", " + "iSystemReference: " + iSystemReference + ", " + "sReason: " + sReason);
                    UdpConnections.getInstance().close(iSystemReference, sReason);
                    this.connectionsByRef.remove(iSystemReference);
                    break;

                case eSsl:
                    SslConnections.getInstance().close(iSystemReference);
                    this.connectionsByRef.remove(iSystemReference);
                    break;

                default:
                    this.connectionsByRef.remove(iSystemReference);
                    break;
                }
            }
        }
        finally {
            ThreadGuard.exit();
        }
        return true;
    }

    /**
     * Cancels a lookup started by IConnectionsDnsQuery. Whether a result callback can still follow
     * depends on DnsQueries.
     */
    @Override
    public void IConnectionsCancelDnsQuery(int iSystemReference) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);
            AppLog.EventLog.log(LogSource.VCCB, "IConnectionsCancelDnsQuery > ref: " + iSystemReference);
            DnsQueries.getInstance().cancel(iSystemReference);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Cancels the sender if one is tracked and removes its entry.
     */
    @Override
    public void IConnectionsCancelMail(int iSystemReference) {
        ThreadGuard.enter();
        try {
            final MailSender request = (MailSender)this.mailSendersByRef.get(iSystemReference);
            if (request != null) {
                request.cancel();
            }
            // The remove runs even when no sender exists, so a repeated or unknown reference is
            // harmless.
            this.mailSendersByRef.remove(iSystemReference);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    @Override
    public void IConnectionsCancelWebRequest(int iSystemReference) {
        ThreadGuard.enter();
        try {
            WebRequests.getInstance().cancel(iSystemReference);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Starts an asynchronous lookup with this object as listener, so the outcome arrives at
     * onDnsSuccess or onDnsError under the same reference. It returns true without waiting for the
     * result.
     */
    @Override
    public boolean IConnectionsDnsQuery(int iIndex, String sTargetName) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iIndex, sTargetName);
            AppLog.EventLog.log(LogSource.VCCB, "IConnectionsDnsQuery > ref: " + iIndex);
            Logger.debug("AppConControl", "[AppConnectivityControl::IConnectionsDnsQuery] ref: " + iIndex + ", sTargetName: " + sTargetName);
            DnsQueries.getInstance().query(iIndex, sTargetName, this);
        }
        finally {
            ThreadGuard.exit();
        }
        return true;
    }

    /**
     * Passes through whatever text DnsQueries builds from the system's DNS servers.
     */
    @Override
    public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
        ThreadGuard.enter();
        try {
            return DnsQueries.getInstance().getDnsServerIpAddresses();
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Recomputes the link kind through getConnectionType, which also refreshes the cached field,
     * and returns its numeric value.
     */
    @Override
    public int IConnectionsGetCurrentInternetConnectionType() {
        ThreadGuard.enter();
        try {
            return this.getConnectionType().getValue();
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Returns the cached cellular type. It is filled from TelephonyManager on first use if start()
     * has not set it yet.
     */
    @Override
    public String IConnectionsGetCurrentNativeCellularNetworkType() {
        ThreadGuard.enter();
        try {
            return this.getCellularNetworkType();
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * These NetworkInfoUtil lookups add nothing but ThreadGuard tracing; each reads fresh values
     * from the context on every call.
     */
    @Override
    public String IConnectionsGetCurrentNetworkCountryIso() {
        ThreadGuard.enter();
        try {
            return NetworkInfoUtil.getNetworkCountryIso(this.context);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryOperator() {
        ThreadGuard.enter();
        try {
            return NetworkInfoUtil.getNetworkOperator(this.context);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    @Override
    public String IConnectionsGetCurrentSimCountryIso() {
        ThreadGuard.enter();
        try {
            return NetworkInfoUtil.getSimCountryIso(this.context);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    @Override
    public String IConnectionsGetCurrentSimCountryOperator() {
        ThreadGuard.enter();
        try {
            return NetworkInfoUtil.getSimOperator(this.context);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * BSSID and SSID come from NetworkInfoUtil; what they return without the needed permissions is
     * decided there.
     */
    @Override
    public String IConnectionsGetCurrentWifiBssid() {
        ThreadGuard.enter();
        try {
            return NetworkInfoUtil.getWifiBssid(this.context);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    @Override
    public String IConnectionsGetCurrentWifiSsid() {
        ThreadGuard.enter();
        try {
            return NetworkInfoUtil.getWifiSsid(this.context);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Returns the level last stored by the phone listener, 0 to 4, and does not query the
     * platform.
     */
    @Override
    public int IConnectionsGetSignalStrength() {
        ThreadGuard.enter();
        try {
            return this.getSignalStrength();
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Reads the background state kept by MobileApplication.instance.
     */
    @Override
    public boolean IConnectionsIsAppInBackground() {
        ThreadGuard.enter();
        try {
            return MobileApplication.instance.isInBackground();
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Returns isConnected() of the active network. Without an active network it falls back to the
     * Wi-Fi NetworkInfo, and then to the mobile one. The flags are raised by refreshNetworkStates
     * and then cleared from the chosen info. Example: with no ConnectivityManager the state stays
     * DISCONNECTED and the name "-- NO INTERNET --", so both flags become false and the result is
     * false.
     */
    @Override
    public boolean IConnectionsIsDataConnectionAvailable() {
        boolean bConnected = false;
        NetworkInfo.State eState = NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailedState = NetworkInfo.DetailedState.DISCONNECTED;
        String sTypeName = "-- NO INTERNET --";
        ThreadGuard.enter();
        try {
            // Runs first so that the DISCONNECTED check below can lower a flag it may have just
            // raised.
            refreshNetworkStates();
            final ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    eState = networkInfo.getState();
                    detailedState = networkInfo.getDetailedState();
                    sTypeName = networkInfo.getTypeName();
                    bConnected = networkInfo.isConnected();
                }
                else {
                    Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ActiveNetworkInfo is NOT available, try alternative");
                    final NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    final NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // Wi-Fi wins whenever its NetworkInfo exists, even if disconnected; in that
                    // case the mobile info is not consulted and the result is false.
                    if (wifiNetworkInfo != null) {
                        eState = wifiNetworkInfo.getState();
                        detailedState = wifiNetworkInfo.getDetailedState();
                        sTypeName = wifiNetworkInfo.getTypeName();
                        bConnected = wifiNetworkInfo.isConnected();
                    }
                    else if (mobileNetworkInfo != null) {
                        eState = mobileNetworkInfo.getState();
                        detailedState = mobileNetworkInfo.getDetailedState();
                        sTypeName = mobileNetworkInfo.getTypeName();
                        bConnected = mobileNetworkInfo.isConnected();
                    }
                }
            }
            else {
                Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ConnectivityManager is NOT available");
            }
            // Platform type names are "WIFI" and "MOBILE". Example: a disconnected Wi-Fi info
            // clears only wifiConnected, and mobileConnected keeps its refreshed value.
            if (eState == NetworkInfo.State.DISCONNECTED) {
                if (sTypeName.contains("WIFI")) {
                    this.wifiConnected = false;
                }
                else if (sTypeName.contains("MOBILE")) {
                    this.mobileConnected = false;
                }
                else {
                    this.wifiConnected = false;
                    this.mobileConnected = false;
                }
            }
            Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] online: " + bConnected + "(" + this.callActive + ") , connectionType: " + sTypeName + ", state: " + eState + ", detailed state: " + detailedState);
        }
        finally {
            ThreadGuard.exit();
        }
        return bConnected;
    }

    /**
     * Roaming state comes from NetworkInfoUtil.
     */
    @Override
    public boolean IConnectionsIsRoaming() {
        ThreadGuard.enter();
        try {
            return NetworkInfoUtil.isRoaming(this.context);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Hands the data to the socket that owns the reference and returns 0 without waiting for the
     * send. An untracked reference drops the data silently. iDataLength is not passed on: the
     * whole byData array goes to the socket, so callers must pass an array sized to the payload.
     */
    @Override
    public int IConnectionsSendData(int iSystemReference, byte[] byData, int iDataLength) {

        final Protocol protocol = (Protocol)this.connectionsByRef.get(iSystemReference);
        if (protocol != null) {
            switch (protocol) {
            case eTcp:
                TcpConnections.getInstance().send(iSystemReference, byData);
                break;

            case eUdp:
                UdpConnections.getInstance().send(iSystemReference, byData);
                break;

            case eSsl:
                SslConnections.getInstance().send(iSystemReference, byData);
                break;
            }
        }
        return 0;
    }

    /**
     * Each mail runs on its own MailSender thread. It returns false only when that thread cannot
     * start, and then the sender is not tracked, so it cannot be cancelled and reports nothing.
     */
    @Override
    public boolean IConnectionsStartMail(int iSystemReference, String toAdress, String subject, String text) {
        boolean success = true;
        ThreadGuard.enter();
        try {
            final MailSender request = new MailSender(iSystemReference, toAdress, subject, text);
            if (request.start()) {
                // The sender is tracked only after its thread started. IConnectionsCancelMail and
                // notifyResult both look it up here.
                this.mailSendersByRef.put(iSystemReference, request);
                success = true;
            }
            else {
                success = false;
            }
        }
        finally {
            ThreadGuard.exit();
        }
        return success;
    }

    /**
     * Records the protocol and starts an asynchronous SSL connect with this object as listener, so
     * results arrive at onSslConnected, onSslConnectionError, onSslClosed and onSslData.
     * lastSystemReference lets setTestHostEnabled abort this connection later. It returns true in
     * every case.
     */
    @Override
    public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName) {
        ThreadGuard.enter();
        try {
            this.lastSystemReference = iSystemReference;
            ThreadGuard.trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
            AppLog.EventLog.log(LogSource.VCCB, String.format(Locale.US, "IConnectionsStartSslConnection ref: %d", iSystemReference));
            // The entry is added before connect, so a close or error callback that arrives during
            // or right after connect finds the entry and removes it.
            this.connectionsByRef.put(iSystemReference, Protocol.eSsl);
            // In test-host mode the caller's address and port are replaced, but the service name
            // and reference are kept.
            if (this.testHostEnabled) {
                SslConnections.getInstance().connect(iSystemReference, "microsoft.com", 1, sSSlServiceName, this);
            }
            else {
                SslConnections.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
            }

        }
        finally {
            ThreadGuard.exit();
        }
        return true;
    }

    /**
     * Same flow as the SSL start, with results at onTcpConnected, onTcpConnectionError,
     * onTcpConnectionClosed and onTcpData.
     */
    @Override
    public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
            AppLog.EventLog.log(LogSource.VCCB, String.format(Locale.US, "IConnectionsStartTcpConnection ref:%d", iSystemReference));
            this.lastSystemReference = iSystemReference;
            this.connectionsByRef.put(iSystemReference, Protocol.eTcp);
            if (this.testHostEnabled) {
                TcpConnections.getInstance().connect(iSystemReference, "google.com", 1, this);
            }
            else {
                TcpConnections.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);
            }

        }
        finally {
            ThreadGuard.exit();
        }
        return true;
    }

    /**
     * Registers the reference as UDP and connects. isMediaConnection is passed through and
     * returned in each UDP callback, where it decides whether statistics are sent. This start
     * leaves lastSystemReference alone and is never redirected to the test host.
     */
    @Override
    public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr, boolean isMediaConnection) {
        Logger.debug("AppConControl", "IConnectionsStartUdpConnection, ref: " + iSystemReference);
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
            final String sEvent = "IConnectionsStartUdpConnection, ref: " + iSystemReference;
            AppLog.EventLog.log(LogSource.VCCB, sEvent);
            this.connectionsByRef.put(iSystemReference, Protocol.eUdp);
            UdpConnections.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this, isMediaConnection);
        }
        finally {
            ThreadGuard.exit();
        }
        return true;
    }

    /**
     * Starts a GET whose callback, on the web-request thread, forwards the response to Connections
     * under the same system reference. Any exception in the callback is printed and swallowed, so
     * Connections then gets no result. It returns false only when WebRequests.get itself throws.
     */
    @Override
    public boolean IConnectionsStartWebRequest(int iSystemReference, String sUrl) {
        ThreadGuard.enter();
        try {
            WebRequests.getInstance().get(iSystemReference, sUrl, new WebRequestCallback() {
                @Override
                public void onResult(int iResultReference, int iHttpErrorCode, String sError, byte[] sData, int iDataLength, String sUrl) {
                    ThreadGuard.enter();
                    try {
                        // Connections receives an empty array instead of null; iDataLength is
                        // passed through unchanged.
                        byte[] sDataZeroTerminated = sData;
                        if (sDataZeroTerminated == null) {
                            sDataZeroTerminated = new byte[0];
                        }
                        Logger.debug("WEBREQUESTRESULT", "Url: " + sUrl + ", " + "iHttpErrorCode: " + iHttpErrorCode + ", " + "sError: " + sError);
                        // uiCallbacks comes from setListeners. If it is still null, the throw is
                        // caught below and Connections is not notified.
                        uiCallbacks.sendWebRequestLogging(sUrl, "iHttpErrorCode: " + iHttpErrorCode, sError, "IConnectionsStartWebRequest.IWebRequestResult");
                        CLock.getInstance().myLock();
                        Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, sDataZeroTerminated, iDataLength, sUrl);
                        CLock.getInstance().myUnlock();
                    }
                    catch (final Throwable ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        ThreadGuard.exit();
                    }
                }
            });
        }
        catch (final Throwable ex) {
            Logger.exception("MobileVoip", "", ex);
            return false;
        }
        finally {
            ThreadGuard.exit();
        }
        return true;
    }

    @Override
    public boolean IConnectionsStartWebRequestDomainFrontPost(int iSystemReference, boolean iDomainFrontedPath, List sDomainFrontWebUrls, String sHttpUrl, byte[] byData) {
        boolean bStartSuccess = false;
        ThreadGuard.enter();
        ThreadGuard.exit();
        return bStartSuccess;
    }

    /**
     * Same flow as the GET variant, but the body bytes are posted and the result is not sent to
     * uiCallbacks.
     */
    @Override
    public boolean IConnectionsStartWebRequestPost(int iSystemReference, String sUrl, byte[] byData) {
        ThreadGuard.enter();
        try {
            Logger.debug("WebRequest", this.getClass().getName() + ".IConnectionsStartWebRequest() > call Get() -> sUrl: " + sUrl + ", iSystemReference: " + iSystemReference);
            WebRequests.getInstance().post(iSystemReference, sUrl, byData, new WebRequestCallback() {
                @Override
                public void onResult(final int iResultReference, final int iHttpErrorCode, final String sError, byte[] sData, final int iDataLength, final String sUrl) {
                    ThreadGuard.enter();
                    try {
                        byte[] sDataZeroTerminated = sData;
                        if (sDataZeroTerminated == null) {
                            sDataZeroTerminated = new byte[0];
                        }
                        // Inside the callback, this is the anonymous callback object, so the
                        // logged class name is the callback's, not AppConnectivityControl.
                        Logger.debug("WebRequest", this.getClass().getName() + ".IWebRequestResult() > call ConnectionResultWebResponseData() -> baseUrl: " + sUrl + ", iHttpErrorCode: " + iHttpErrorCode + ", " + "iSystemReference: " + iSystemReference);
                        Logger.debug("WEBREQUESTRESULT", "Url: " + sUrl + ", iHttpErrorCode: " + iHttpErrorCode + ", sError: " + sError);
                        CLock.getInstance().myLock();
                        Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, sDataZeroTerminated, iDataLength, sUrl);
                        CLock.getInstance().myUnlock();
                    }
                    catch (final Throwable ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        ThreadGuard.exit();
                    }
                }
            });
        }
        catch (final Throwable ex) {
            Logger.exception("MobileVoip", "", ex);
            return false;
        }
        finally {
            ThreadGuard.exit();
        }
        return true;
    }

    /**
     * The map entry stays in place, because the connection now carries data until it closes or
     * fails.
     */
    @Override
    public void onSslConnected(final int iSystemReference, String sRemoteIpAddress, int iRemotePortNr) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);
            AppLog.EventLog.log(LogSource.Connectivity, String.format(Locale.US, "IAsyncSslConnectionConnected ref:%d", iSystemReference));
            Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference, sRemoteIpAddress, iRemotePortNr);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Removes the entry and reports an SSL error as a close with connectionLostError. TCP errors,
     * in contrast, go through ConnectionResultTcpSslConnectionError.
     */
    @Override
    public void onSslConnectionError(final int iSystemReference, String sError, boolean bExceptionOccured) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
            AppLog.EventLog.log(LogSource.Connectivity, String.format(Locale.US, "IAsyncSslConnectionError ref:%d", iSystemReference));
            this.connectionsByRef.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, ErrorType.connectionLostError.getValue(), sError.toString());
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Removes the entry, reports the close, then counts one SSL-close analytics event when the
     * application instance exists.
     */
    @Override
    public void onSslClosed(final int iSystemReference, boolean bExceptionOccured) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d, bExceptionOccured=%d", iSystemReference, bExceptionOccured ? 1 : 0);
            AppLog.EventLog.log(LogSource.Connectivity, String.format(Locale.US, "IAsyncSslConnectionClosed ref:%d", iSystemReference));
            // Example: bExceptionOccured false gives eNoError with an empty reason; true gives
            // connectionLostError with "Connection lost".
            ErrorType eErrorType = ErrorType.eNoError;
            String sReason = "";
            if (bExceptionOccured) {
                eErrorType = ErrorType.connectionLostError;
                sReason = "Connection lost";
            }
            this.connectionsByRef.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, eErrorType.getValue(), sReason);
            final MobileApplication app = MobileApplication.instance;
            if (app != null) {
                app.getAnalytics().trackEvent(this.context.getResources().getString(R.string.AnalyticsCategories_ActiveCall), this.context.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedSSL), this.context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Like the SSL variant, it forwards to the shared TCP/SSL connected result and keeps the
     * entry.
     */
    @Override
    public void onTcpConnected(final int iSystemReference, String sRemoteIpAddress, int iRemotePortNr) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
            AppLog.EventLog.log(LogSource.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionConnected ref: %d", iSystemReference));
            Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference, sRemoteIpAddress, iRemotePortNr);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * A TCP close is always reported as eNoError with an empty reason; failures arrive through
     * onTcpConnectionError instead.
     */
    @Override
    public void onTcpConnectionClosed(final int iSystemReference) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);
            AppLog.EventLog.log(LogSource.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionClosed ref: %d", iSystemReference));
            this.connectionsByRef.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, ErrorType.eNoError.getValue(), "");
            final MobileApplication app = MobileApplication.instance;
            if (app != null) {
                app.getAnalytics().trackEvent(this.context.getResources().getString(R.string.AnalyticsCategories_ActiveCall), this.context.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedTCP), this.context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        }
        finally {
            ThreadGuard.exit();
        }
    }


    /**
     * Removes the entry and reports through the error result, unlike the SSL error path, which
     * reports a close.
     */
    @Override
    public void onTcpConnectionError(final int iSystemReference, String sError) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
            AppLog.EventLog.log(LogSource.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionError ref:%d", iSystemReference));
            this.connectionsByRef.remove(iSystemReference);
            // The second argument is passed as 0 and the error type is connectionLostError,
            // whatever sError says.
            Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, ErrorType.connectionLostError.getValue(), sError.toString());
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Data callbacks take neither CLock nor ThreadGuard and forward each chunk straight to
     * Connections. TCP and SSL share one result method.
     */
    @Override
    public void onTcpData(int iSystemReference, byte[] byData, int iDataLength) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, byData, iDataLength);
    }

    @Override
    public void onSslData(int iSystemReference, byte[] byData, int iDataLength) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, byData, iDataLength);
    }

    /**
     * Removes the entry, counts a UDP-close analytics event, sends a statistics message for media
     * connections during an active call, and resets both audio flags.
     */
    @Override
    public void onUdpClosed(int iSystemReference, InetAddress targetAddress, int iPortNr, String reason, boolean isMediaConnection) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);
            AppLog.EventLog.log(LogSource.Connectivity, "IAsyncUdpConnectionClosed ref: " + iSystemReference);
            this.connectionsByRef.remove(iSystemReference);
            final MobileApplication app = MobileApplication.instance;
            if (app != null) {
                app.getAnalytics().trackEvent(this.context.getResources().getString(R.string.AnalyticsCategories_ActiveCall), this.context.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedUDP), this.context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
            // Statistics are sent only for media sockets while BaseActivity.isActive() is true;
            // other UDP closes are only logged.
            if (isMediaConnection && BaseActivity.isActive()) {
                CLock.getInstance().myLock();
                sendConnectionLog(targetAddress.getHostAddress(), iPortNr, "UDP", "Not Connected", "Connection Closed, " + reason);
                CLock.getInstance().myUnlock();
            }
            // Reset so that the next media connection's first packets are reported again.
            this.audioReceived = false;
            this.audioSent = false;
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * The map entry is untouched here; only a statistics message is sent, and only for media
     * sockets during an active call.
     */
    @Override
    public void onUdpConnected(int iSystemReference, InetAddress targetAddress, int iPortNr, boolean isMediaConnection, boolean bReconnected) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);
            AppLog.EventLog.log(LogSource.Connectivity, "IAsyncUdpConnectionConnected ref: " + iSystemReference);
            if (isMediaConnection && BaseActivity.isActive()) {
                CLock.getInstance().myLock();
                // Example: reference 7 reconnected gives "UDP socket ready -> reconnected (ref:
                // 7)". Without a reconnect the suffix is empty, giving "UDP socket ready  (ref:
                // 7)" with two spaces.
                sendConnectionLog(targetAddress.getHostAddress(), iPortNr, "UDP", "Connected", "UDP socket ready " + (bReconnected ? "-> reconnected" : "") + " (ref: " + iSystemReference + ")");
                CLock.getInstance().myUnlock();
            }
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Unlike close and error, a cancellation sends statistics without checking
     * BaseActivity.isActive(). It resets both audio flags and leaves the map entry as it is.
     */
    @Override
    public void onUdpConnectionCancelled(int iSystemReference, InetAddress targetAddress, int iPortNr, boolean isMediaConnection, String sReason) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IAsyncUdpConnectionCancelled - iSystemReference=%d, sReason: %s", iSystemReference, sReason);
            AppLog.EventLog.log(LogSource.Connectivity, "IAsyncUdpConnectionCancelled ref: " + iSystemReference + ", reason: " + sReason);
            // Cancellations on ports 123 and 80 are not sent as statistics. Example: reason
            // "timeout" on reference 5 gives "timeout(ref: 5)", with no space before the bracket.
            if (isMediaConnection && iPortNr != 123 && iPortNr != 80) {
                CLock.getInstance().myLock();
                sendConnectionLog(targetAddress.getHostAddress(), iPortNr, "UDP", "Cancelled", sReason + "(ref: " + iSystemReference + ")");
                CLock.getInstance().myUnlock();
            }
            this.audioReceived = false;
            this.audioSent = false;
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Sends "Not Connected" statistics for media sockets during an active call and resets the
     * audio flags. The map entry is left as it is.
     */
    @Override
    public void onUdpConnectionError(int iSystemReference, InetAddress targetAddress, int iPortNr, String sError, boolean isMediaConnection) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
            AppLog.EventLog.log(LogSource.Connectivity, "IAsyncUdpConnectionError ref: " + iSystemReference + "error: " + sError);
            if (isMediaConnection && BaseActivity.isActive()) {
                CLock.getInstance().myLock();
                sendConnectionLog(targetAddress.getHostAddress(), iPortNr, "UDP", "Not Connected", "Connection Error, " + sError);
                CLock.getInstance().myUnlock();
            }
            this.audioReceived = false;
            this.audioSent = false;
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Called for every received packet, without CLock or ThreadGuard. The first-packet bookkeeping
     * runs only during an active call. Forwarding to Connections depends only on udpDisabled.
     */
    @Override
    public void onUdpData(int iSystemReference, byte[] byData, int iDataLength, InetAddress targetAddress, int iPortNr, boolean isMediaConnection, boolean firstPackage) {
        if (BaseActivity.isActive()) {
            // firstPackage is decided by the UDP layer. Here it sets audioReceived and, for media
            // sockets, sends one "Connected" statistics message with the packet size.
            if (firstPackage) {
                this.audioReceived = true;
                Logger.debug("CONNECTION", "[IAsyncUdpConnectionData] First audio package received on: " + targetAddress.getHostAddress() + "[" + iPortNr + "] " + "(MediaConneciton: " + isMediaConnection + ", ref: " + iSystemReference + ")");
                if (isMediaConnection && BaseActivity.isActive()) {
                    CLock.getInstance().myLock();
                    sendConnectionLog(targetAddress.getHostAddress(), iPortNr, "UDP", "Connected", "(Socket) First package received after audio setup (ref: " + iSystemReference + "), size: " + iDataLength);
                    CLock.getInstance().myUnlock();
                }
            }
        }
        else if (firstPackage) {
            Logger.debug("CONNECTION", "[IAsyncUdpConnectionSendData] First audio package received but NO ACTIVE CALL, on: " + targetAddress.getHostAddress() + "[" + iPortNr + "] " + "(MediaConnection: " + isMediaConnection + ", ref: " + iSystemReference + ")");
        }
        // With UDP disabled, incoming packets still update the flags above but never reach
        // Connections.
        if (!this.udpDisabled) {
            Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, byData, iDataLength);
        }
    }

    /**
     * Only bookkeeping for outgoing packets: it sets audioSent on the first packet during an
     * active call, sends statistics for media sockets, and logs every send while active. Nothing
     * is forwarded to Connections.
     */
    @Override
    public void onUdpDataSent(int iSystemReference, int iDataLength, InetAddress targetAddress, int iPortNr, boolean isMediaConnection, boolean firstPackage) {
        if (BaseActivity.isActive()) {
            if (firstPackage) {
                this.audioSent = true;
                Logger.debug("CONNECTION", "[IAsyncUdpConnectionSendData] First audio package send, on: " + targetAddress.getHostAddress() + "[" + iPortNr + "] " + "(MediaConnection: " + isMediaConnection + ", ref: " + iSystemReference + ")");
                if (isMediaConnection && BaseActivity.isActive()) {
                    CLock.getInstance().myLock();
                    sendConnectionLog(targetAddress.getHostAddress(), iPortNr, "UDP", "Connected", "(Socket) First package send after audio setup (ref: " + iSystemReference + "), size: " + iDataLength);
                    CLock.getInstance().myUnlock();
                }
            }
            Logger.debug("CONNECTION", "IAsyncUdpConnectionSendData - iSystemReference=" + iSystemReference + ", iDataLength=" + iDataLength);
        }
        else if (firstPackage) {
            Logger.debug("CONNECTION", "[IAsyncUdpConnectionSendData] First audio package send but NO ACTIVE CALL, on: " + targetAddress.getHostAddress() + "[" + iPortNr + "] " + "(MediaConnection: " + isMediaConnection + ", ref: " + iSystemReference + ")");
        }
    }

    /**
     * Forwards the resolved host and every address to Connections, along with the address count.
     */
    @Override
    public void onDnsSuccess(final int iSystemReference, String sHostName, String[] sIpAddress) {
        ThreadGuard.enter();
        try {
            // The trace reads sIpAddress[0], so a success callback must carry at least one
            // address.
            ThreadGuard.trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddress[0]);
            AppLog.EventLog.log(LogSource.Connectivity, "IDnsSucces ( ref: " + iSystemReference + ")");
            Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, sIpAddress, sIpAddress.length);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Forwards the host and error text to Connections under the query's reference.
     */
    @Override
    public void onDnsError(int iSystemReference, String sHostName, String sError) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IDnsError - iSystemReference=%d, sHostName=%s sError=%s", iSystemReference, sHostName, sError);
            AppLog.EventLog.log(LogSource.Connectivity, "IDnsError ->  ref: " + iSystemReference + ", sError: " + sError);
            Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName, sError);
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Keeps wifiConnected and mobileConnected in step with system broadcasts. Through
     * manageConnection, it asks Connections to reconnect when a network comes up after startup
     * and outside an active call.
     */
    private class ConnectionMonitor extends BroadcastReceiver
    {
        /**
         * Does nothing while BaseActivity.isActive() is true, so the flags are not updated during
         * a call. "android.net.wifi.STATE_CHANGE" is registered but falls through to the final
         * log-only branch. Any exception, including one from missing extras, clears both flags.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()]");
            try {
                final BaseBundle extras = intent.getExtras();
                final String action = intent.getAction();
                Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] => ACTION: " + action);
                // Outside a call, the three branches below are the only places startupPhase is
                // cleared.
                if (!BaseActivity.isActive()) {
                    // Only WIFI_STATE_ENABLED is handled. Disabling, disabled and unknown states
                    // change neither the flags nor startupPhase.
                    if (action != null && action.contains("android.net.wifi.WIFI_STATE_CHANGED")) {
                        if (extras.containsKey("wifi_state")) {
                            final int state = extras.getInt("wifi_state");
                            switch (state) {
                            case WifiManager.WIFI_STATE_ENABLED: {
                                final ConnectivityManager connectivityManager = (ConnectivityManager)AppConnectivityControl.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                // The active network may still be mobile when Wi-Fi turns on, so
                                // handleNetworkInfo updates whichever flag matches its type. With
                                // no active network, Wi-Fi is marked down.
                                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                if (networkInfo != null) {
                                    AppConnectivityControl.this.handleNetworkInfo(networkInfo);
                                }
                                else {
                                    Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO NETWORK INFO AVAILABLE?? -- state: " + state);
                                    AppConnectivityControl.this.wifiConnected = false;
                                }
                                // Cleared only after handleNetworkInfo has run. The first event
                                // after start() therefore still counts as startup and records the
                                // flags without asking for a reconnect.
                                AppConnectivityControl.this.startupPhase = false;
                                break;
                            }
                            }
                        }
                        else {
                            Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO NETWORK INFO AVAILABLE?? --");
                        }
                    }
                    else if (action != null && action.contains("android.net.conn.CONNECTIVITY_CHANGE")) {
                        // A noConnectivity broadcast clears both flags without going through
                        // manageConnection, and it leaves startupPhase as it is.
                        if (extras.containsKey("noConnectivity") && extras.getBoolean("noConnectivity")) {
                            Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (noConnectivity) => NETWORK IS DISCONNECTED!");
                            AppConnectivityControl.this.wifiConnected = false;
                            AppConnectivityControl.this.mobileConnected = false;
                        }
                        else if (extras.containsKey("networkType")) {
                            if (extras.getInt("networkType") == ConnectivityManager.TYPE_WIFI) {
                                Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Wifi)");
                                final NetworkInfo networkInfo = (NetworkInfo)extras.get("networkInfo");
                                if (networkInfo != null) {
                                    AppConnectivityControl.this.handleNetworkInfo(networkInfo);
                                }
                                else {
                                    AppConnectivityControl.this.wifiConnected = false;
                                    AppConnectivityControl.this.mobileConnected = false;
                                }
                                AppConnectivityControl.this.startupPhase = false;
                            }
                            else if (extras.getInt("networkType") == ConnectivityManager.TYPE_MOBILE) {
                                Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Mobile)");
                                final NetworkInfo networkInfo = (NetworkInfo)extras.get("networkInfo");
                                if (networkInfo != null) {
                                    AppConnectivityControl.this.handleNetworkInfo(networkInfo);
                                }
                                else {
                                    AppConnectivityControl.this.wifiConnected = false;
                                    AppConnectivityControl.this.mobileConnected = false;
                                }
                                AppConnectivityControl.this.startupPhase = false;
                            }
                        }
                    }
                    else {
                        Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] DO NOTHING -> Socket will take care?");
                    }
                }
            }
            catch (final Exception ex) {
                // Marks both links down on any failure, so the next CONNECTED event counts as a
                // fresh connect.
                AppConnectivityControl.this.wifiConnected = false;
                AppConnectivityControl.this.mobileConnected = false;
                Logger.error("CONNECTION", "[AppConnectivityControl::ConnectionMonitor::onReceive] Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Recomputes the link kind from the active network on every call and overwrites the cached
     * field. Example: a connected Ethernet network gives connectionTypeUnknown here, while
     * toConnectionType in start() gives connectionTypeEthernet. A network that is present but not
     * connected, or absent, gives connectionTypeNoInternet.
     */
    @Override
    public ConnectionType getConnectionType() {
        final ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            this.connectionType = ConnectionType.connectionTypeNoInternet;
            return this.connectionType;
        }
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI: {
                    this.connectionType = ConnectionType.connectionTypeWiFi;
                    break;
                }
                case ConnectivityManager.TYPE_MOBILE: {
                    this.connectionType = ConnectionType.connectionTypeCellular;
                    break;
                }
                // Connected types other than Wi-Fi and mobile all map to Unknown in this method.
                default: {
                    this.connectionType = ConnectionType.connectionTypeUnknown;
                    break;
                }
                }
                Logger.debug("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] ============== --> Type: " + networkInfo.getTypeName() + "(sub: " + networkInfo.getSubtypeName() + "), " + "State: " + networkInfo.getState() + ", " + "details: " + networkInfo.getDetailedState() + ", " + "reason: " + networkInfo.getReason() + ", " + "extra: " + networkInfo.getExtraInfo() + " =====================");
            }
            else {
                this.connectionType = ConnectionType.connectionTypeNoInternet;
            }
        }
        else {
            this.connectionType = ConnectionType.connectionTypeNoInternet;
        }
        Logger.debug("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] m_eInternetConnectionType = " + this.connectionType);
        return this.connectionType;
    }

    /**
     * Once the value is set, only setCellularType changes it; this getter never re-reads
     * TelephonyManager.
     */
    @Override
    public String getCellularNetworkType() {
        // Without READ_PHONE_STATE, or with no TelephonyManager, the cache becomes the text of
        // NETWORK_TYPE_UNKNOWN.
        if (this.cellularNetworkType == null) {
            final TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
            this.cellularNetworkType = Integer.toString(telephonyManager == null || ResourceUtils.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ? TelephonyManager.NETWORK_TYPE_UNKNOWN : telephonyManager.getNetworkType());
        }
        return this.cellularNetworkType;
    }

    /**
     * Returns the level cached by the phone listener.
     */
    public int getSignalStrength() {
        return this.signalStrength;
    }

    /**
     * These only toggle callActive. The reconnect and statistics decisions use
     * BaseActivity.isActive() instead.
     */
    @Override
    public void onCallStarted() {
        this.callActive = true;
    }

    @Override
    public void onCallEnded() {
        this.callActive = false;
    }

    /**
     * Asks Connections for a fast reconnect only when a data connection is available. The
     * availability check also refreshes the link flags, and the log call refreshes the cached
     * connection type.
     */
    @Override
    public void onFastReconnect() {
        ThreadGuard.enter();
        try {
            if (this.IConnectionsIsDataConnectionAvailable()) {
                AppLog.EventLog.log(LogSource.Connectivity, "FastReconnect issued, type:" + this.getConnectionType());
                CLock.getInstance().myLock();
                Connections.getInstance().SetFastReconnect();
                CLock.getInstance().myUnlock();
            }
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * On Wi-Fi it creates and acquires a Wi-Fi lock. Otherwise, if the Wi-Fi radio is on, it
     * switches the radio off and records that, so restoreWifi can switch it back on. Pair every
     * call with restoreWifi.
     */
    @Override
    public void acquireWifiLock() {
        ThreadGuard.enter();
        try {
            final WifiManager wm = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Uses a fresh getConnectionType reading, so the cached field is updated as a side
            // effect.
            if (this.getConnectionType() == ConnectionType.connectionTypeWiFi) {
                wifiLock = wm.createWifiLock("wifilock");
                wifiLock.acquire();
            }
            else {
                ThreadGuard.trace("Currently not connected through Wifi. Wifi is %s", wm.isWifiEnabled() ? "enabled" : "disabled");
                if (wm.isWifiEnabled()) {
                    ThreadGuard.info("Disabling Wifi....");
                    wm.setWifiEnabled(false);
                    this.wifiDisabledByUs = true;
                }
            }
        }
        finally {
            ThreadGuard.exit();
        }
    }

    /**
     * Affects only the forwarding of received UDP data in onUdpData.
     */
    @Override
    public void setUdpDisabled(boolean disabled) {
        this.udpDisabled = disabled;
    }

    /**
     * uiCallbacks is used for web-request logging and mail toasts. connectionCallbacks is stored
     * here but not read in this class.
     */
    public void setListeners(AppCallListener appCallListener, AppUserControl uiCallbacks) {
        this.connectionCallbacks = appCallListener;
        this.uiCallbacks = uiCallbacks;
    }

    /**
     * Enabling aborts the most recent TCP or SSL connection and drops its entry, so the next TCP
     * or SSL start uses the test host. A UDP reference is left open. Disabling only clears the
     * flag; connections opened during test mode stay open.
     */
    public void setTestHostEnabled(boolean enabled) {
        if (enabled) {
            final Protocol protocol = (Protocol)this.connectionsByRef.get(this.lastSystemReference);
            if (protocol != null) {
                switch (protocol) {
                case eTcp:
                    TcpConnections.getInstance().abort(this.lastSystemReference);
                    this.connectionsByRef.remove(this.lastSystemReference);
                    break;

                case eUdp:
                    break;

                case eSsl:
                    SslConnections.getInstance().abort(this.lastSystemReference);
                    this.connectionsByRef.remove(this.lastSystemReference);
                    break;
                }
            }
        }
        // The flag is set after the abort, so only start calls that come later are redirected.
        this.testHostEnabled = enabled;
    }

    /**
     * Seeds the cached connection and cellular types, sets startupPhase, then registers the
     * connectivity receiver and the phone listener, and reads the call-rescue setting. An
     * exception is logged and the remaining steps are skipped, so stop() may then find some of the
     * monitors missing.
     */
    public void start() {
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as present, so its type is cached right
            // away.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                this.setConnectionType(this.toConnectionType(networkInfo.getType()));
                this.setCellularType(this.getNativeNetworkType());
                this.lastNetworkType = networkInfo.getType();
            }
            else {
                this.setConnectionType(ConnectionType.connectionTypeNoInternet);
                this.setCellularType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
                this.lastNetworkType = -1;
            }
            // While this is true, manageConnection records a fresh CONNECTED state in the flags
            // instead of calling ReconnectRequest. The first Wi-Fi-enabled or connectivity
            // broadcast clears it.
            this.startupPhase = true;
            this.connectionMonitor = new ConnectionMonitor();
            final IntentFilter connectionFilter = new IntentFilter();
            connectionFilter.addAction("android.net.wifi.STATE_CHANGE");
            connectionFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            connectionFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.context.registerReceiver(this.connectionMonitor, connectionFilter, Context.RECEIVER_EXPORTED);
            }
            else {
                this.context.registerReceiver(this.connectionMonitor, connectionFilter);
            }
            // Keeps cellularNetworkType current by storing the reported network type on every
            // data-connection state change, and signalStrength on every signal change.
            this.phoneStateListener = new MobileDataStateListener();
            ((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            // A missing setting counts as 1, so call rescue is on by default.
            this.callRescueEnabled = (MobileApplication.instance.settings.getInt("CallRescueEnabled", 1) == 1);
            Logger.debug("Connectivity", "[AppConnectivityControl::Start] m_bCallRescueEnabled: " + this.callRescueEnabled);
        }
        catch (final Exception ex) {
            Logger.error("CONNECTION", "Exception occured: " + ex.getMessage());
        }
        finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Its helpers only build log text; state reaches the outer object through setCellularType and
     * the signalStrength field.
     */
    private class MobileDataStateListener extends PhoneStateListener {
        /**
         * TelephonyManager.DATA_DISCONNECTED: 0, TelephonyManager.DATA_CONNECTING (in use): 1,
         * TelephonyManager.DATA_CONNECTED: 2, TelephonyManager.DATA_SUSPENDED: 3,
         * anything else: DATA_UNKNOWN
         */
        private String dataStateName(int iState) {
            // Starts at "DATA_UNKNOWN", so values that are not listed map to it.
            String sState = "DATA_UNKNOWN";
            switch (iState) {
            case TelephonyManager.DATA_CONNECTED:
                sState = "DATA_CONNECTED";
                break;
            case TelephonyManager.DATA_DISCONNECTED:
                sState = "DATA_DISCONNECTED";
                break;
            case TelephonyManager.DATA_CONNECTING:// Data connection is activating,
                                                  // posting a request to the network.
                sState = "DATA_CONNECTING";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                sState = "DATA_SUSPENDED";
                break;
            case TelephonyManager.DATA_UNKNOWN:
                sState = "DATA_UNKNOWN";
                break;
            }
            return sState;
        }

        /**
         * Maps a TelephonyManager network type to "2G", "3G", "4G" or "Unknown".
         */
        private String networkGeneration(int iNetworkType) {
            // Unlisted types, including newer ones that have no case here, log as "Unknown". Their
            // number is still stored unchanged as the cellular type.
            String sGeneration = "Unknown";
            switch (iNetworkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                sGeneration = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                sGeneration = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                sGeneration = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                sGeneration = "Unknown";
                break;
            }
            return sGeneration;
        }

        /**
         * Example: NETWORK_TYPE_LTE while connected logs "mob conn type: 4G (13) , state:
         * DATA_CONNECTED" and stores "13". The data state only goes to the logs; it is not stored.
         */
        @Override
        public void onDataConnectionStateChanged(final int iState, int iNetworkType) {
            AppLog.EventLog.log(LogSource.Connectivity, "mob conn type: " + networkGeneration(iNetworkType) + " (" + iNetworkType + ") " + ", state: " + dataStateName(iState));
            CrashReporter.log("[MobileDataNetworkTypeListener::sNativeCellularNetworkType()] -= MOBILE STATUS CHANGED =- state: " + dataStateName(iState));
            CLock.getInstance().myLock();
            ThreadGuard.enter();
            try {
                super.onDataConnectionStateChanged(iState, iNetworkType);
                // The raw number is stored, not the generation label, so
                // IConnectionsGetCurrentNativeCellularNetworkType returns, for example, "13".
                String nativeCellularNetworkType = Integer.toString(iNetworkType);
                ThreadGuard.trace(this, "Changed => Native Network Type: %s", nativeCellularNetworkType);
                AppConnectivityControl.this.setCellularType(nativeCellularNetworkType);
            }
            finally {
                ThreadGuard.exit();
                CLock.getInstance().myUnlock();
            }
        }

        /**
         * Keeps signalStrength at the platform's signal level, 0 (none or unknown) to 4 (great).
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength strength) {
            AppConnectivityControl.this.signalStrength = strength.getLevel();
        }
    }

    /**
     * Sends one mail request on its own thread by opening the system share chooser. It reports the
     * outcome to Connections at most once, through notifyResult, unless it is cancelled first.
     */
    class MailSender implements Runnable {
        /**
         * Guards thread and cancelled between the mail thread, start() and cancel().
         */
        private final Object lock = new Object();
        private int reference;
        private String toAdress;
        private String subject;
        private String body;
        private boolean cancelled = false;
        private Thread thread;

        public MailSender(final int iSystemReference, final String toAdress, final String subject, final String body) {
            this.reference = iSystemReference;
            this.toAdress = toAdress;
            this.subject = subject;
            this.body = body;
            this.thread = new Thread(this);
        }

        /**
         * Returns false when the thread cannot start. The thread field is then null, so
         * notifyResult could never report.
         */
        public boolean start() {
            try {
                synchronized (this.lock) {
                    this.thread.start();
                }
            }
            catch (Throwable e) {
                Logger.stackTrace("AsyncMail", e);
                synchronized (this.lock) {
                    // Clearing the thread here marks the sender as unable to report.
                    this.thread = null;
                    return false;
                }
            }
            return true;
        }

        /**
         * cancelled is set before thread.stop(). If stop throws, the catch logs it, and
         * notifyResult stays silent either way.
         */
        public void cancel() {
            try {
                synchronized (this.lock) {
                    this.cancelled = true;
                    this.thread.stop();
                    this.thread = null;
                }
            }
            catch (Throwable e) {
                Logger.stackTrace("AsyncMail", e);
            }
        }

        /**
         * Takes CLock first and then the sender lock. It reports an error or success only while
         * the sender is neither cancelled nor cleared, and then drops the map entry.
         */
        private void notifyResult(boolean bError, String sError) {
            CLock.getInstance().myLock();
            ThreadGuard.enter();
            try {
                synchronized (this.lock) {
                    // Example: cancel() ran first, so cancelled is true; nothing is reported and
                    // the entry was already removed by IConnectionsCancelMail.
                    if (this.thread != null && !this.cancelled) {
                        if (bError) {
                            Connections.getInstance().ConnectionMailResultError(reference, sError);
                        }
                        else {
                            Connections.getInstance().ConnectionMailResultOk(this.reference);
                        }
                        AppConnectivityControl.this.mailSendersByRef.remove(this.reference);
                    }
                }
            }
            catch (Throwable e) {
                Logger.stackTrace("AsyncMail", e);
            }
            finally {
                ThreadGuard.exit();
                CLock.getInstance().myUnlock();
            }
        }

        /**
         * Builds an ACTION_SEND intent with the address, subject and body, and opens it through a
         * chooser. Any throw outside the inner block is reported as an error with its text.
         */
        @Override
        public void run() {
            try {
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {this.toAdress});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, this.body);
                try {
                    final Resources res = AppConnectivityControl.this.context.getResources();
                    final Intent chooser = Intent.createChooser(emailIntent, res.getString(R.string.FeedbackActivity_TextSendMail));
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is
                    // not an Activity.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (BaseActivity.isIntentResolvable(AppConnectivityControl.this.context, chooser)) {
                        AppConnectivityControl.this.context.startActivity(chooser);
                    }
                    else {
                        AppConnectivityControl.this.uiCallbacks.showToast(res.getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    // This also runs when no app can take the chooser: the user sees a toast, and
                    // Connections is still told the mail succeeded.
                    this.notifyResult(false, "");
                }
                catch (final ActivityNotFoundException e) {
                    AppConnectivityControl.this.uiCallbacks.showToast(AppConnectivityControl.this.context.getResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
                    // Only an ActivityNotFoundException from startActivity turns a shown chooser
                    // into an error result.
                    this.notifyResult(true, e.toString());
                }
            }
            catch (Throwable e) {
                Logger.stackTrace("AsyncMail", e);
                this.notifyResult(true, e.toString());
            }
        }
    }
}
