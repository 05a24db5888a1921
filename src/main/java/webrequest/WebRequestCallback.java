/*
 * The single callback of WebRequests, called at most once per request on a worker thread;
 * resultRef is the ref given to get or post.
 */
package webrequest;

/**
 * The outcome of one web request: the HTTP status (0 when no response came), an error text (empty
 * on success), the body (null when there is none) and its length, and the URL requested.
 */
public interface WebRequestCallback {

    void onResult(int resultRef, int httpErrorCode, String error, byte[] data, int dataLength, String url);
}
