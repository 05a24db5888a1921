/*
 * Opens TLS connections over the shared stream machinery. The base class connects a plain socket
 * and calls secure. secure wraps that socket in an SSLSocket, checks the server certificate
 * against the server name and completes the handshake before anything is reported as connected.
 * The report hooks then map each result onto the Ssl callback.
 */
package sockets;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS connections for the engine, keyed by its reference. The engine's service name is the TLS
 * server name: it is sent as SNI and the server certificate must be valid for it.
 */
public class SslConnections extends StreamConnections<SslConnections.Callback> {

    /** Results of one TLS connection. */
    public interface Callback {
        void onSslConnected(int ref, String remoteIp, int remotePort);

        void onSslData(int ref, byte[] data, int length);

        /** The connection ended: closed by the remote side, or lost (exceptionOccurred). */
        void onSslClosed(int ref, boolean exceptionOccurred);

        /** Connecting or the TLS handshake failed. */
        void onSslConnectionError(int ref, String error, boolean exceptionOccurred);
    }

    private static final SslConnections instance = new SslConnections();

    private SslConnections() {
        super("SslConnections");
    }

    public static SslConnections getInstance() {
        return instance;
    }

    public void connect(int ref, String host, int port, String sslServiceName, Callback callback) {
        open(ref, host, port, sslServiceName, callback);
    }

    @Override
    Socket secure(Socket plain, String host, int port, String serviceName) throws IOException {
        // A null or empty service name falls back to the host, so the host is then both the name
        // the certificate must match and the SNI that is sent.
        String serverName = (serviceName == null || serviceName.isEmpty()) ? host : serviceName;
        // autoClose is true, so closing the TLS socket also closes the plain socket under it; the
        // base class only ever closes the outermost socket it holds.
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, serverName, port, true);
        SSLParameters parameters = ssl.getSSLParameters();
        // HTTPS endpoint identification makes the handshake fail unless the certificate is valid
        // for serverName.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        try {
            // A name that SNIHostName rejects leaves the server names unset, while the certificate
            // check above still applies.
            parameters.setServerNames(Collections.singletonList(new SNIHostName(serverName)));
        }
        catch (IllegalArgumentException e) {
            // An IP address is no server name: no SNI then.
        }
        ssl.setSSLParameters(parameters);
        // The handshake runs here on the writer thread, so a handshake failure ends in
        // reportConnectFailed and not in a closed report from the reader.
        ssl.startHandshake();
        return ssl;
    }

    @Override
    void reportConnected(int ref, Callback callback, String remoteIp, int remotePort) {
        callback.onSslConnected(ref, remoteIp, remotePort);
    }

    @Override
    void reportData(int ref, Callback callback, byte[] data, int length) {
        callback.onSslData(ref, data, length);
    }

    @Override
    void reportClosed(int ref, Callback callback, boolean lost, String reason) {
        // The reason text is dropped: only whether the end was a loss reaches the callback.
        callback.onSslClosed(ref, lost);
    }

    @Override
    void reportConnectFailed(int ref, Callback callback, String error) {
        // exceptionOccurred is always true, because the base class calls this only from its catch
        // of a connect or handshake exception.
        callback.onSslConnectionError(ref, error, true);
    }
}
