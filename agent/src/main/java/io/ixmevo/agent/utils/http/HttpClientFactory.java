/*
 * Static factory that hides the concrete client and returns an OkHttp-backed client for a given
 * URL.
 */
package io.ixmevo.agent.utils.http;

import io.ixmevo.agent.utils.http.impl.OkHttpClient;

public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    /**
     * The flag is passed straight to the client constructor, which decides how TLS certificates
     * are checked.
     */
    public static HttpClient createHttpClient(String url, boolean trustAllCertificates) {
        return new OkHttpClient(url, trustAllCertificates);
    }

}
