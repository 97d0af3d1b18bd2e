/*
 * Sends GET and POST requests through one shared AsyncHttpClient. Each URL is built from the
 * running MainActivity's server URL, or, when no instance is running, from the static
 * MainActivity.serverUrl that the tests set.
 */
package org.telneza.moepad.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.telneza.moepad.MainActivity;

/** Requests to the app's API server, carrying the session that setSessionId set. */
public class ApiClient {
    private static AsyncHttpClient client = new AsyncHttpClient();
    // The handler keeps its tag only weakly; this keeps the last GET's handle alive for cancel().
    private static RequestHandle lastRequest;

    private static String url(String path) {
        return (MainActivity.instance != null ? MainActivity.instance.getServerUrl() : MainActivity.serverUrl) + path;
    }

    /** GET; the request's RequestHandle becomes the handler's tag so the caller can cancel it. */
    public static void request(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        lastRequest = client.get(url(path), params, handler);
        handler.setTag(lastRequest);
    }

    public static void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        // Unlike request(), this keeps no handle and sets no tag on the handler.
        client.post(url(path), params, handler);
    }

    public static void setSessionId(String id) {
        // The header goes on the shared client, so every later GET and POST carries this session
        // cookie.
        client.addHeader("Cookie", "sessionid=" + id);
    }
}
