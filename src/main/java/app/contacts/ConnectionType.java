/*
 * The connection kinds, each fixed to the integer the engine uses for it. getValue returns that
 * integer, so the numbers must stay as they are.
 */
package app.contacts;

/**
 * The kind of internet connection the device has, numbered as the engine's internet connection
 * type (IConnectionsGetCurrentInternetConnectionType returns getValue()).
 */
public enum ConnectionType {
    connectionTypeUnknown(0),
    connectionTypeNoInternet(1),
    connectionTypeWiFi(2),
    connectionTypeCellular(3),
    connectionTypeEthernet(4);

    private final int value;

    ConnectionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
