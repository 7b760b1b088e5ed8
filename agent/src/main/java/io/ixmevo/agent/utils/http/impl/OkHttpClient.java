/*
 * Implements the HTTP client interface on a bundled OkHttp library, with one instance per target
 * URL. The constructor parses the URL once and builds an OkHttp client. The get and post methods
 * both reuse that parsed URL, convert the header map with Headers.of, run the call synchronously
 * on the calling thread, and wrap the result in OkHttpResponse. All instances share one static
 * connection pool, so connections to the same host can be reused across clients.
 */
package io.ixmevo.agent.utils.http.impl;

import io.ixmevo.agent.thirdparty.okhttp3.ConnectionPool;
import io.ixmevo.agent.thirdparty.okhttp3.Headers;
import io.ixmevo.agent.thirdparty.okhttp3.HttpUrl;
import io.ixmevo.agent.thirdparty.okhttp3.Request;
import io.ixmevo.agent.thirdparty.okhttp3.RequestBody;
import io.ixmevo.agent.utils.http.HttpClient;
import io.ixmevo.agent.utils.http.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class OkHttpClient implements HttpClient {

    /**
     * Shared by every instance; it keeps at most 5 idle connections and evicts each one after 30
     * minutes of idleness.
     */
    private static final ConnectionPool connectionPool = new ConnectionPool(5, 30, TimeUnit.MINUTES);

    private final io.ixmevo.agent.thirdparty.okhttp3.OkHttpClient httpClient;
    private final String url;
    /**
     * HttpUrl.parse returns null for a string it cannot parse, while url() still reports the raw
     * string given to the constructor.
     */
    private final HttpUrl httpUrl;

    public OkHttpClient(String url, boolean trustAllCertificates) {
        this.url = url;
        this.httpClient = createHttpClient(trustAllCertificates);
        this.httpUrl = HttpUrl.parse(url);
    }

    /**
     * Builds the OkHttp client. When trustAllCertificates is set, it installs a trust manager and
     * a hostname verifier that accept any peer; otherwise OkHttp's default TLS checks apply.
     */
    private io.ixmevo.agent.thirdparty.okhttp3.OkHttpClient createHttpClient(boolean trustAllCertificates) {
        io.ixmevo.agent.thirdparty.okhttp3.OkHttpClient.Builder builder = new io.ixmevo.agent.thirdparty.okhttp3.OkHttpClient.Builder();
        if (trustAllCertificates) {
            // Create a trust manager that does not validate certificate chains
            try {
                TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new java.security.cert.X509Certificate[0];
                    }
                }};

                // Install the all-trusting trust manager
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

                // Create an ssl socket factory with our all-trusting manager
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                // OkHttp takes the trust manager together with the socket factory, so the same
                // instance that initialised the context is passed here.
                builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
                builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } catch (Throwable t) {
                // Any setup failure, such as an unavailable SSL algorithm, surfaces as an
                // unchecked exception from the constructor.
                throw new RuntimeException(t);
            }
        }
        // The shared pool is attached in both branches, so trusting and default clients draw from
        // the same pool.
        return builder.connectionPool(connectionPool).build();
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public Response get(Map<String, String> headers) throws IOException {
        Request request = new Request.Builder()
                .url(httpUrl)
                .headers(Headers.of(headers))
                .get()
                .build();
        // execute() blocks until a response arrives. A network failure throws IOException, while
        // any HTTP status, including 4xx and 5xx, comes back as a response.
        io.ixmevo.agent.thirdparty.okhttp3.Response response = httpClient.newCall(request).execute();
        try {
            return new OkHttpResponse(response);
        } finally {
            response.close();
        }
    }

    @Override
    public Response post(String data, Map<String, String> headers) throws IOException {
        Request request = new Request.Builder()
                .url(httpUrl)
                .headers(Headers.of(headers))
                .post(RequestBody.create(null, data))
                .build();
        io.ixmevo.agent.thirdparty.okhttp3.Response response = httpClient.newCall(request).execute();
        try {
            return new OkHttpResponse(response);
        } finally {
            response.close();
        }
    }

}
