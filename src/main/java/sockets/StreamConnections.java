/*
 * Runs engine-facing stream connections for subclasses that supply secure and four report hooks.
 * open registers a Conn under its reference, replacing any earlier one, then the Conn's writer
 * connects, secures, reports connected and starts a reader thread. send queues writes behind the
 * connect, and close queues the socket close after them. The connections map is guarded by its own
 * monitor, while Conn's volatile socket and silenced fields are shared by the caller, writer and
 * reader threads.
 */
package sockets;

import solredor.JavaVoipCommonCodebaseItf.CLock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import logging.Logger;
import helpers.DaemonThreads;

/**
 * What TCP and TLS connections for the engine share. Each connection, keyed by the engine's
 * reference, has one writer thread (connect, then the sends in order, then a graceful close) and,
 * once connected, one reader thread. Results go to the caller's callback under CLock, as every
 * engine-facing call does. After close() or abort() nothing more is reported for that reference.
 */
abstract class StreamConnections<C> {
    /**
     * A connect that takes longer than 15 seconds throws, and that ends in reportConnectFailed.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Each read reports at most 16384 bytes, so a larger burst arrives as several data reports.
     */
    private static final int READ_BUFFER_SIZE = 16384;

    final String tag;
    /**
     * Holds the current Conn per reference; a Conn that ends on its own removes itself only while
     * it is still the entry.
     */
    private final Map<Integer, Conn> connections = new HashMap<>();

    final class Conn {
        final int ref;
        final C callback;
        /**
         * Runs the connect, the sends and a graceful close as queued tasks; once it is shut down,
         * a later send gets RejectedExecutionException.
         */
        final ExecutorService writer;
        /**
         * Null until the writer creates it, then the plain socket, then the secured one, so abort
         * can close whichever exists at that moment.
         */
        volatile Socket socket;
        /** Set by close() or abort(): the engine has forgotten the reference, report nothing. */
        volatile boolean silenced;

        Conn(int ref, C callback) {
            this.ref = ref;
            this.callback = callback;
            this.writer = DaemonThreads.serial(tag + " writer " + ref);
        }
    }

    StreamConnections(String tag) {
        this.tag = tag;
    }

    /** Turns the connected plain socket into the socket to use (TLS wraps it here). */
    abstract Socket secure(Socket plain, String host, int port, String serviceName) throws IOException;

    abstract void reportConnected(int ref, C callback, String remoteIp, int remotePort);

    abstract void reportData(int ref, C callback, byte[] data, int length);

    /** The remote side closed (lost == false) or the connection broke (lost == true). */
    abstract void reportClosed(int ref, C callback, boolean lost, String reason);

    abstract void reportConnectFailed(int ref, C callback, String error);

    /**
     * A Conn already registered under this reference is silenced and dropped at once, so the
     * engine hears only from the new one.
     */
    void open(final int ref, final String host, final int port, final String serviceName, final C callback) {
        final Conn c = new Conn(ref, callback);
        Conn old;
        synchronized (connections) {
            old = connections.put(ref, c);
        }
        if (old != null) {
            silence(old, true);
        }
        c.writer.execute(new Runnable() {
            @Override
            public void run() {
                Socket s;
                try {
                    Socket plain = new Socket();
                    // Published before connecting, so an abort during the connect can close this
                    // socket and end the blocking connect.
                    c.socket = plain;
                    // Catches a close or abort that arrived before this task started.
                    if (c.silenced) {
                        closeQuietly(plain);
                        return;
                    }
                    plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    s = secure(plain, host, port, serviceName);
                    c.socket = s;
                }
                catch (IOException | RuntimeException e) {
                    // Closes whichever socket was published, plain or secured, so a failed
                    // handshake leaves nothing open.
                    closeQuietly(c.socket);
                    if (!c.silenced) {
                        // Removes only this Conn, never a newer one under the same reference,
                        // before the failure is reported.
                        forget(c);
                        Logger.debug(tag, "connect ref " + ref + " to " + host + ":" + port + " failed: " + e);
                        final String error = e.toString();
                        deliver(new Runnable() {
                            @Override
                            public void run() {
                                reportConnectFailed(ref, callback, error);
                            }
                        });
                    }
                    return;
                }
                // A close or abort during the connect or handshake ends here, and no connected
                // report is made.
                if (c.silenced) {
                    closeQuietly(s);
                    return;
                }
                final String remoteIp = s.getInetAddress().getHostAddress();
                final int remotePort = s.getPort();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        reportConnected(ref, callback, remoteIp, remotePort);
                    }
                });
                final Socket connected = s;
                // The reader starts only after the connected report has returned, so no data
                // report can come before it.
                DaemonThreads.named(tag + " reader " + ref).newThread(new Runnable() {
                    @Override
                    public void run() {
                        readLoop(c, connected);
                    }
                }).start();
            }
        });
    }

    private void readLoop(final Conn c, Socket s) {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        boolean lost = false;
        String reason = "";
        try {
            InputStream in = s.getInputStream();
            while (true) {
                // Blocks until data arrives, the stream ends (-1) or an error occurs. A close from
                // another thread makes it throw, which counts as lost but is reported only when
                // the connection is not silenced.
                int n = in.read(buffer);
                if (n < 0) {
                    break;
                }
                // After silencing, the socket is still read until it ends, but nothing is
                // reported.
                if (n > 0 && !c.silenced) {
                    // The bytes are copied because buffer is reused by the next read while the
                    // callback may keep data.
                    final byte[] data = Arrays.copyOf(buffer, n);
                    final int length = n;
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            reportData(c.ref, c.callback, data, length);
                        }
                    });
                }
            }
        }
        catch (IOException e) {
            lost = true;
            reason = e.toString();
        }
        closeQuietly(s);
        // Shutdown lets queued sends run against the closed socket, where they return at once, and
        // refuses any new ones.
        c.writer.shutdown();
        if (!c.silenced) {
            forget(c);
            final boolean wasLost = lost;
            final String why = reason;
            deliver(new Runnable() {
                @Override
                public void run() {
                    reportClosed(c.ref, c.callback, wasLost, why);
                }
            });
        }
    }

    public void send(int ref, byte[] data) {
        final Conn c = get(ref);
        if (c == null || data == null) {
            return;
        }
        // The engine may reuse its buffer once this returns.
        final byte[] copy = data.clone();
        try {
            c.writer.execute(new Runnable() {
                @Override
                public void run() {
                    Socket s = c.socket;
                    // Sends run after the connect task, so a null or closed socket means
                    // connecting failed or the connection ended, and the data is dropped without a
                    // report.
                    if (s == null || s.isClosed()) {
                        return;
                    }
                    try {
                        OutputStream out = s.getOutputStream();
                        out.write(copy);
                        out.flush();
                    }
                    catch (IOException e) {
                        // The reader sees the broken socket and reports it.
                        Logger.debug(tag, "send on ref " + c.ref + " failed: " + e);
                        closeQuietly(s);
                    }
                }
            });
        }
        catch (RejectedExecutionException e) {
            // Reached once the writer is shut down, after close, abort or the end of the reader.
            Logger.debug(tag, "send on closed ref " + ref);
        }
    }

    /** Closes after the data already handed to send() has gone out. */
    public void close(int ref) {
        // Removed first, so sends made after this call find no connection and are ignored.
        final Conn c = forget(ref);
        if (c != null) {
            silence(c, false);
        }
    }

    /** Drops the connection at once, unsent data included. */
    public void abort(int ref) {
        final Conn c = forget(ref);
        if (c != null) {
            silence(c, true);
        }
    }

    /**
     * With immediately set, the socket is closed with SO_LINGER 0, which discards unsent data, and
     * the writer is interrupted. Otherwise the close is queued behind the pending sends.
     */
    private void silence(final Conn c, boolean immediately) {
        c.silenced = true;
        if (immediately) {
            Socket s = c.socket;
            if (s != null) {
                try {
                    // Linger on with a zero timeout makes close reset the connection instead of
                    // shutting it down gracefully.
                    s.setSoLinger(true, 0);
                }
                catch (IOException | RuntimeException ignored) {
                    // closing anyway
                }
                closeQuietly(s);
            }
            c.writer.shutdownNow();
            return;
        }
        try {
            c.writer.execute(new Runnable() {
                @Override
                public void run() {
                    closeQuietly(c.socket);
                }
            });
        }
        catch (RejectedExecutionException e) {
            // The writer already refuses work, for example after the reader has ended, so the
            // socket is closed directly.
            closeQuietly(c.socket);
        }
        c.writer.shutdown();
    }

    private Conn get(int ref) {
        synchronized (connections) {
            return connections.get(ref);
        }
    }

    private Conn forget(int ref) {
        synchronized (connections) {
            return connections.remove(ref);
        }
    }

    /**
     * The identity check keeps a replacement Conn registered when an older one fails or ends late.
     */
    private void forget(Conn c) {
        synchronized (connections) {
            if (connections.get(c.ref) == c) {
                connections.remove(c.ref);
            }
        }
    }

    /**
     * Runs one report synchronously under CLock; a throwing callback is only logged, so the reader
     * and writer threads keep running.
     */
    private void deliver(Runnable report) {
        CLock.getInstance().myLock();
        try {
            report.run();
        }
        catch (Throwable t) {
            Logger.error(tag, "callback failed", t);
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Accepts null and ignores close errors, since it runs where the socket may never have been
     * made or may already be closed.
     */
    static void closeQuietly(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        }
        catch (IOException ignored) {
            // already closed
        }
    }
}
