/*
 * Two static helpers: create returns a new Apache client on each call, and configure sets a
 * process-wide system property.
 */
package util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP settings shared by the service clients: Apache clients for the hand-written SOAP posts,
 * and the JVM-wide settings of the HttpURLConnections the SOAP transport opens.
 */
public class HttpClientFactory {

    /** A new Apache client (DefaultHttpClient: the builder's clients fail under Robolectric). */
    public static HttpClient create() {
        return new DefaultHttpClient();
    }

    /** No pooled keep-alive connections: each SOAP call opens a fresh one. */
    public static void configure() {
        // Affects every HttpURLConnection in the process opened after this runs, so call it before
        // the first request.
        System.setProperty("http.keepAlive", "false");
    }
}
