/*
 * Declares four methods and no state. Implementations decide what call start, call end and
 * disabled UDP change.
 */
package app.call;

import app.contacts.ConnectionType;

/**
 * The network monitor as the call and media controls see it (AppConnectivityControl): the
 * current connection type, the calls that start and end, and the UDP disruption test.
 */
public interface NetworkMonitor {

    ConnectionType getConnectionType();

    void onCallStarted();

    void onCallEnded();

    /** While true, inbound UDP data is not passed to the engine. */
    void setUdpDisabled(boolean disabled);
}
