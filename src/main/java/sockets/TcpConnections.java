/*
 * Plain TCP version of the shared stream connections. secure returns the socket unchanged, and the
 * hooks map each result onto the Tcp callback. A lost connection and a failed connect both arrive
 * as onTcpConnectionError.
 */
package sockets;

import java.net.Socket;

/**
 * Plain TCP connections for the engine, keyed by its reference.
 */
public class TcpConnections extends StreamConnections<TcpConnections.Callback> {

    /** Results of one TCP connection. */
    public interface Callback {
        void onTcpConnected(int ref, String remoteIp, int remotePort);

        void onTcpData(int ref, byte[] data, int length);

        /** The remote side closed the connection. */
        void onTcpConnectionClosed(int ref);

        /** Connecting failed or the connection broke. */
        void onTcpConnectionError(int ref, String error);
    }

    private static final TcpConnections instance = new TcpConnections();

    private TcpConnections() {
        super("TcpConnections");
    }

    public static TcpConnections getInstance() {
        return instance;
    }

    public void connect(int ref, String host, int port, Callback callback) {
        // No service name is passed, because secure here ignores it.
        open(ref, host, port, null, callback);
    }

    @Override
    Socket secure(Socket plain, String host, int port, String serviceName) {
        // With no wrapping, the connected report follows the TCP connect directly.
        return plain;
    }

    @Override
    void reportConnected(int ref, Callback callback, String remoteIp, int remotePort) {
        callback.onTcpConnected(ref, remoteIp, remotePort);
    }

    @Override
    void reportData(int ref, Callback callback, byte[] data, int length) {
        callback.onTcpData(ref, data, length);
    }

    @Override
    void reportClosed(int ref, Callback callback, boolean lost, String reason) {
        // When lost is true, reason holds the exception text; a clean remote close, with reason
        // empty, goes to onTcpConnectionClosed instead.
        if (lost) {
            callback.onTcpConnectionError(ref, reason);
        }
        else {
            callback.onTcpConnectionClosed(ref);
        }
    }

    @Override
    void reportConnectFailed(int ref, Callback callback, String error) {
        // Connect errors and broken connections share one callback; error is the exception's
        // toString.
        callback.onTcpConnectionError(ref, error);
    }
}
