/*
 * Static-only relay: the interceptor list is filled by instance discovery during class
 * initialization, and each of the three callback methods passes its arguments unchanged to every
 * listed interceptor; with none found, callbacks do nothing.
 */
package io.ixmevo.agent.trace.integrations.http.intercept;

import io.ixmevo.agent.core.instance.InstanceDiscovery;
import io.ixmevo.agent.trace.integrations.http.HttpMethod;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds HTTP client interceptors and fans each callback out to all of them, in registration order.
 */
public final class HttpClientInterceptorManager {

    /**
     * Filled when the class loads; copy-on-write lets callbacks iterate without locking.
     */
    private static final List<HttpClientInterceptor> httpClientInterceptors =
            new CopyOnWriteArrayList<HttpClientInterceptor>();

    static {
        // Runs once, before any callback method can execute, so discovered interceptors see the
        // first request.
        addHttpClientInterceptorsFromClassPath();
    }

    private HttpClientInterceptorManager() {
    }

    /**
     * Can be called again later; each call appends whatever discovery returns, and the list keeps
     * duplicates.
     */
    public static void addHttpClientInterceptorsFromClassPath() {
        Collection<HttpClientInterceptor> interceptors = InstanceDiscovery.instancesOf(HttpClientInterceptor.class);
        httpClientInterceptors.addAll(interceptors);
    }

    public static void onSendRequest(String host, String url, HttpMethod method) {
        // An exception from one interceptor propagates to the caller and skips the interceptors
        // after it.
        for (HttpClientInterceptor httpClientInterceptor : httpClientInterceptors) {
            httpClientInterceptor.onSendRequest(host, url, method);
        }
    }

    public static void onReceiveResponse(int statusCode, String statusText) {
        for (HttpClientInterceptor httpClientInterceptor : httpClientInterceptors) {
            httpClientInterceptor.onReceiveResponse(statusCode, statusText);
        }
    }

    /**
     * Same propagation rule as onSendRequest.
     */
    public static void onError(Throwable error) {
        for (HttpClientInterceptor httpClientInterceptor : httpClientInterceptors) {
            httpClientInterceptor.onError(error);
        }
    }

}
