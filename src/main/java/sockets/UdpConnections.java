/*
 * Manages connected UDP sockets per engine reference. connect registers a Conn, replacing any
 * earlier one; its writer resolves the host, opens the socket, reports connected and starts a
 * reader. send queues datagrams on the same writer and reports each one sent, and close queues the
 * final close after them. The reader re-creates a socket whose receive fails and gives up after
 * repeated failed re-creations. Conn's volatile flags coordinate the caller, writer and reader
 * threads, and every report runs under CLock through deliver.
 */
package sockets;

import solredor.JavaVoipCommonCodebaseItf.CLock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import logging.Logger;
import helpers.DaemonThreads;

/**
 * UDP sockets for the engine (the media stream among them), keyed by its reference. Each socket
 * is connected to the engine's host and port; one writer thread opens it and sends, one reader
 * thread receives. A socket that breaks while receiving is re-created (reported as connected with
 * reconnected true). Results go to the callback under CLock.
 */
public class UdpConnections {
    private static final String TAG = "UdpConnections";
    /**
     * The largest UDP payload over IPv4: 65535 minus a 20-byte IP header and an 8-byte UDP header;
     * a longer datagram would be truncated into this buffer.
     */
    private static final int MAX_DATAGRAM = 65507;
    /**
     * Counts consecutive failed re-creations since the last received datagram; reaching this count
     * gives the socket up with an error.
     */
    private static final int MAX_REOPEN_ATTEMPTS = 3;

    /** Results of one UDP socket. target is never null. */
    public interface Callback {
        void onUdpConnected(int ref, InetAddress target, int port, boolean isMedia, boolean reconnected);

        void onUdpData(int ref, byte[] data, int length, InetAddress target, int port, boolean isMedia, boolean firstPackage);

        void onUdpDataSent(int ref, int length, InetAddress target, int port, boolean isMedia, boolean firstPackage);

        void onUdpClosed(int ref, InetAddress target, int port, String reason, boolean isMedia);

        void onUdpConnectionCancelled(int ref, InetAddress target, int port, boolean isMedia, String reason);

        void onUdpConnectionError(int ref, InetAddress target, int port, String error, boolean isMedia);
    }

    private static final UdpConnections instance = new UdpConnections();

    private final Map<Integer, Conn> connections = new HashMap<>();

    private final class Conn {
        final int ref;
        final String host;
        final int port;
        final Callback callback;
        final boolean isMedia;
        final ExecutorService writer;
        /**
         * Starts as a fixed address from anyAddress, so reports made before the host is resolved
         * still pass a non-null target.
         */
        volatile InetAddress target = anyAddress();
        volatile DatagramSocket socket;
        /** close() was asked: report no more data; the close itself waits for queued sends. */
        volatile boolean closing;
        /**
         * Set once the socket is finished with; the reader loop and queued writer tasks stop on
         * it.
         */
        volatile boolean closed;
        /**
         * Decides whether close reports onUdpClosed or onUdpConnectionCancelled.
         */
        volatile boolean reportedConnected;
        /**
         * anyReceived and anySent are reset on each socket re-creation, so the first datagram in
         * each direction on every new socket is flagged firstPackage.
         */
        volatile boolean anyReceived;
        volatile boolean anySent;

        Conn(int ref, String host, int port, Callback callback, boolean isMedia) {
            this.ref = ref;
            this.host = host;
            this.port = port;
            this.callback = callback;
            this.isMedia = isMedia;
            this.writer = DaemonThreads.serial(TAG + " writer " + ref);
        }
    }

    private UdpConnections() {
    }

    public static UdpConnections getInstance() {
        return instance;
    }

    public void connect(final int ref, String host, int port, Callback callback, boolean isMediaConnection) {
        final Conn c = new Conn(ref, host, port, callback, isMediaConnection);
        Conn old;
        synchronized (connections) {
            old = connections.put(ref, c);
        }
        // An earlier Conn under this reference is dropped with no report: closed stops its reader
        // and writer tasks, and shutdownNow interrupts its writer.
        if (old != null) {
            old.closed = true;
            closeSocket(old);
            old.writer.shutdownNow();
        }
        c.writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Resolving the host can block, so it runs on the writer; an unknown host ends
                    // in onUdpConnectionError.
                    c.target = InetAddress.getByName(c.host);
                    openSocket(c);
                }
                catch (IOException | RuntimeException e) {
                    closeSocket(c);
                    if (!c.closed) {
                        forget(c);
                        reportError(c, e.toString());
                    }
                    return;
                }
                // A close asked for during resolution ends the task here; the close task queued
                // after it then reports onUdpConnectionCancelled, because reportedConnected is
                // still false.
                if (c.closed || c.closing) {
                    return;
                }
                // Set before the report, so a close queued next reports onUdpClosed.
                c.reportedConnected = true;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        c.callback.onUdpConnected(c.ref, c.target, c.port, c.isMedia, false);
                    }
                });
                DaemonThreads.named(TAG + " reader " + ref).newThread(new Runnable() {
                    @Override
                    public void run() {
                        readLoop(c);
                    }
                }).start();
            }
        });
    }

    private void openSocket(Conn c) throws IOException {
        DatagramSocket s = new DatagramSocket();
        // Connecting makes receive accept only datagrams from the target and lets send use packets
        // without an address.
        s.connect(c.target, c.port);
        c.socket = s;
        c.anyReceived = false;
        c.anySent = false;
        // A close that ran while this socket was being made could not see it, so the socket is
        // closed here.
        if (c.closed) {
            s.close();
        }
    }

    private void readLoop(final Conn c) {
        byte[] buffer = new byte[MAX_DATAGRAM];
        int failedReopens = 0;
        // Checks only closed: after close is asked for, datagrams are still received but dropped
        // until the close task sets closed.
        while (!c.closed) {
            DatagramSocket s = c.socket;
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // Closing the socket from another thread makes receive throw, and the IOException
                // branch then exits when a close is under way.
                s.receive(packet);
                failedReopens = 0;
                if (c.closed || c.closing) {
                    continue;
                }
                // Copies only the received bytes, because buffer is reused by the next receive.
                final byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                final boolean first = !c.anyReceived;
                c.anyReceived = true;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        c.callback.onUdpData(c.ref, data, data.length, c.target, c.port, c.isMedia, first);
                    }
                });
            }
            catch (PortUnreachableException e) {
                // Nobody listens at the target (yet): the socket itself is fine.
                Logger.debug(TAG, "ref " + c.ref + ": port unreachable");
            }
            catch (IOException e) {
                if (c.closed || c.closing) {
                    break;
                }
                Logger.debug(TAG, "ref " + c.ref + " receive failed: " + e + ", re-creating the socket");
                // The broken socket is closed before a new one is connected to the same target.
                s.close();
                try {
                    openSocket(c);
                }
                catch (IOException | RuntimeException reopenError) {
                    // For example, three failed re-creations in a row with no datagram in between
                    // report onUdpConnectionError and stop the reader. After one or two, the loop
                    // retries on the closed socket, whose receive fails again.
                    if (++failedReopens >= MAX_REOPEN_ATTEMPTS || c.closed) {
                        if (!c.closed) {
                            forget(c);
                            c.closed = true;
                            reportError(c, reopenError.toString());
                        }
                        break;
                    }
                    continue;
                }
                if (!c.closed) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            c.callback.onUdpConnected(c.ref, c.target, c.port, c.isMedia, true);
                        }
                    });
                }
            }
        }
        // However the loop ends, the current socket is closed.
        closeSocket(c);
    }

    public void send(int ref, byte[] data) {
        final Conn c = get(ref);
        if (c == null || data == null) {
            return;
        }
        // The data is copied because the caller may reuse it once send returns.
        final byte[] copy = data.clone();
        try {
            c.writer.execute(new Runnable() {
                @Override
                public void run() {
                    DatagramSocket s = c.socket;
                    // Datagrams queued before close still go out, because close sets closed only
                    // in its own task, which is queued after them.
                    if (s == null || c.closed) {
                        return;
                    }
                    try {
                        s.send(new DatagramPacket(copy, copy.length));
                    }
                    catch (IOException e) {
                        if (!c.closed) {
                            // A send failure is reported, but the socket stays registered and
                            // later sends keep trying.
                            reportError(c, e.toString());
                        }
                        return;
                    }
                    final boolean first = !c.anySent;
                    c.anySent = true;
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            c.callback.onUdpDataSent(c.ref, copy.length, c.target, c.port, c.isMedia, first);
                        }
                    });
                }
            });
        }
        catch (RejectedExecutionException e) {
            Logger.debug(TAG, "send on closed ref " + ref);
        }
    }

    /**
     * Closes the socket after the datagrams already handed to send(). Reports onUdpClosed, or
     * onUdpConnectionCancelled when the socket never got ready.
     */
    public void close(int ref, final String reason) {
        final Conn c;
        synchronized (connections) {
            // Removed at once, so sends made after close are ignored, while those already queued
            // are kept.
            c = connections.remove(ref);
        }
        if (c == null) {
            return;
        }
        // closing stops data reports now; closed waits for the close task.
        c.closing = true;
        Runnable closeTask = new Runnable() {
            @Override
            public void run() {
                c.closed = true;
                closeSocket(c);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (c.reportedConnected) {
                            c.callback.onUdpClosed(c.ref, c.target, c.port, reason, c.isMedia);
                        }
                        else {
                            c.callback.onUdpConnectionCancelled(c.ref, c.target, c.port, c.isMedia, reason);
                        }
                    }
                });
            }
        };
        try {
            c.writer.execute(closeTask);
            c.writer.shutdown();
        }
        catch (RejectedExecutionException e) {
            // The writer already refuses work, so the close runs on the calling thread.
            closeTask.run();
        }
    }

    private void reportError(final Conn c, final String error) {
        deliver(new Runnable() {
            @Override
            public void run() {
                c.callback.onUdpConnectionError(c.ref, c.target, c.port, error, c.isMedia);
            }
        });
    }

    private Conn get(int ref) {
        synchronized (connections) {
            return connections.get(ref);
        }
    }

    private void forget(Conn c) {
        synchronized (connections) {
            if (connections.get(c.ref) == c) {
                connections.remove(c.ref);
            }
        }
    }

    private static void closeSocket(Conn c) {
        // Reads the current socket, so after a re-creation it closes the new one.
        DatagramSocket s = c.socket;
        if (s != null) {
            s.close();
        }
    }

    private static void deliver(Runnable report) {
        CLock.getInstance().myLock();
        try {
            report.run();
        }
        catch (Throwable t) {
            Logger.error(TAG, "callback failed", t);
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * A four-byte array is a legal IPv4 length, so getByAddress does not throw here.
     */
    private static InetAddress anyAddress() {
        try {
            return InetAddress.getByAddress(new byte[] {0, 0, 0, 0});
        }
        catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
