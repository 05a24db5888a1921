/*
 * Runs each request on a pooled worker thread and reports through the callback only if the request
 * is still the one registered under its ref in the shared pending map. start registers the request
 * before queueing the worker. cancel removes it and, once a connection exists, disconnects it. The
 * worker removes its own entry just before calling back. That removal is the single switch that
 * decides whether a result is delivered, so a cancelled or replaced request stays silent.
 */
package webrequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;
import helpers.DaemonThreads;

/**
 * HTTP(S) GET and POST for the engine, each on a worker thread and keyed by the engine's
 * reference. The status, body and error text go to the request's callback; a cancelled request
 * reports nothing. A URL that cannot be parsed is refused at once (IllegalArgumentException).
 */
public class WebRequests {
    private static final String TAG = "WebRequests";
    /**
     * A 15 s connect timeout and a 30 s read timeout, applied to every connection.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static final WebRequests instance = new WebRequests();

    /**
     * A cached pool: each concurrent request gets a thread, and idle threads are reused.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(DaemonThreads.named(TAG));
    /**
     * Maps each ref to the newest request started under it; every access synchronizes on the map
     * itself.
     */
    private final Map<Integer, Request> pending = new HashMap<>();

    private static final class Request {
        /**
         * Set by the worker once the connection is opened, and volatile so cancel on another
         * thread sees it. It stays null until then, in which case cancel has nothing to
         * disconnect.
         */
        volatile HttpURLConnection connection;
    }

    private WebRequests() {
    }

    public static WebRequests getInstance() {
        return instance;
    }

    public void get(int ref, String url, WebRequestCallback callback) {
        // A null body is what marks the request as a GET in the worker.
        start(ref, url, null, callback);
    }

    public void post(int ref, String url, byte[] body, WebRequestCallback callback) {
        // The body is copied so later changes by the caller do not alter what is sent. Null
        // becomes an empty array, so the request is still a POST with length 0.
        start(ref, url, body == null ? new byte[0] : body.clone(), callback);
    }

    public void cancel(int ref) {
        final Request request;
        synchronized (pending) {
            // Removing the entry first makes the worker's identity check fail, so the request
            // reports nothing even if its response has already arrived; an unknown ref is ignored.
            request = pending.remove(ref);
        }
        if (request != null && request.connection != null) {
            // disconnect runs on a pool thread rather than on the caller's thread.
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    request.connection.disconnect();
                }
            });
        }
    }

    private void start(final int ref, final String url, final byte[] body, final WebRequestCallback callback) {
        final URL target;
        try {
            // The URL is parsed before anything is registered, so a malformed URL throws to the
            // caller and leaves no pending entry and no callback.
            target = new URL(url);
        }
        catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL: " + url, e);
        }
        final Request request = new Request();
        synchronized (pending) {
            // A later request under the same ref replaces this entry, which silences the earlier
            // request.
            pending.put(ref, request);
        }
        workers.execute(new Runnable() {
            @Override
            public void run() {
                // These defaults are what gets reported when a step fails: status 0, a null body
                // and, from the catch, the exception text as the error.
                int status = 0;
                String error = "";
                byte[] data = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) target.openConnection();
                    request.connection = connection;
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    connection.setReadTimeout(READ_TIMEOUT_MS);
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setFixedLengthStreamingMode(body.length);
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    status = connection.getResponseCode();
                    // From status 400 up, the body comes from the error stream, which may be null;
                    // that gives null data and a length of 0.
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    data = readAll(in);
                    if (status >= 400) {
                        // For 400 and above, the status line's message becomes the error text, and
                        // the body is still delivered.
                        error = String.valueOf(connection.getResponseMessage());
                    }
                }
                catch (IOException | RuntimeException e) {
                    // An exception after the status was read keeps that status, so the callback
                    // can see both a status and an error text, e.g. 200 with a failed body read.
                    error = e.toString();
                }
                finally {
                    if (connection != null) {
                        // The connection is disconnected on every path, including after cancel has
                        // already disconnected it.
                        connection.disconnect();
                    }
                }
                synchronized (pending) {
                    // Delivers only if this exact Request is still registered; a cancel or a newer
                    // request under the same ref makes the worker return silently.
                    if (pending.get(ref) != request) {
                        return;
                    }
                    pending.remove(ref);
                }
                try {
                    callback.onResult(ref, status, error, data, data == null ? 0 : data.length, url);
                }
                catch (Throwable t) {
                    // A callback that throws is logged, and the exception does not reach the pool
                    // thread.
                    Logger.error(TAG, "callback failed", t);
                }
            }
        });
    }

    /**
     * Reads the stream to its end in 8192-byte chunks and closes it even on failure. A null stream
     * gives null, and an empty stream gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }
}
