/*
 * Gathers every callback the connection layer needs into one type: the engine's connection
 * requests, the results of DNS, TCP, SSL and UDP socket work, and the app's own Wi-Fi and cellular
 * handling. One implementing object can therefore be handed to all of these parties.
 */
package app.call;

import solredor.JavaVoipCommonCodebaseItf.Connections.IConnections;

import app.contacts.ConnectionType;
import sockets.DnsQueries;
import sockets.SslConnections;
import sockets.TcpConnections;
import sockets.UdpConnections;

/**
 * The app side of the engine's connections: the engine's IConnections requests, the results of
 * the sockets and DNS queries opened for them, and the app's own network handling. As the call
 * and media controls see it, it is their NetworkMonitor.
 */
public interface IAppConnectivityControl extends IConnections, NetworkMonitor, DnsQueries.Callback,
        TcpConnections.Callback, SslConnections.Callback, UdpConnections.Callback {

    /**
     * Restated from NetworkMonitor, which declares the same method, so one implementation serves
     * both views.
     */
    @Override
    ConnectionType getConnectionType();

    /** TelephonyManager network type as decimal text, e.g. "13" for LTE. */
    String getCellularNetworkType();

    /** Asks the engine for a fast reconnect when a data connection is available. */
    void onFastReconnect();

    /** Keeps Wi-Fi up during a call (a Wi-Fi lock), or turns it off when the call is not on Wi-Fi. */
    void acquireWifiLock();

    /** Undoes acquireWifiLock. */
    void restoreWifi();

    @Override
    void setUdpDisabled(boolean disabled);
}
