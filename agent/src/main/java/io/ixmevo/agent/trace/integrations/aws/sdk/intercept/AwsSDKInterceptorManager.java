/*
 * Static registry that fans AWS SDK send, response and error callbacks out to every registered
 * AwsSDKInterceptor in list order. Interceptors found through InstanceDiscovery are loaded once
 * when the class initializes, and more can be added or removed at runtime.
 */
package io.ixmevo.agent.trace.integrations.aws.sdk.intercept;

import io.ixmevo.agent.core.instance.InstanceDiscovery;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AwsSDKInterceptorManager {

    /**
     * CopyOnWriteArrayList lets the dispatch loops iterate over a snapshot, so adds or removes
     * made during a callback do not throw and only affect later dispatches.
     */
    private static final List<AwsSDKInterceptor> awsSDKInterceptors = new CopyOnWriteArrayList<AwsSDKInterceptor>();

    static {
        // Runs once at class initialization. Calling addAwsSDKInterceptorsFromClassPath again
        // appends the discovered instances a second time, because the list keeps duplicates.
        addAwsSDKInterceptorsFromClassPath();
    }

    private AwsSDKInterceptorManager() {}

    public static Collection<AwsSDKInterceptor> getAwsSDKInterceptors() {
        // Read-only view of the live list, so it reflects later additions and removals.
        return Collections.unmodifiableList(awsSDKInterceptors);
    }

    public static void addAwsSDKInterceptorsFromClassPath() {
        Collection<AwsSDKInterceptor> awsSDKInterceptors = InstanceDiscovery.instancesOf(AwsSDKInterceptor.class);
        AwsSDKInterceptorManager.awsSDKInterceptors.addAll(awsSDKInterceptors);
    }

    public static void addAwsSDKClientInterceptor(AwsSDKInterceptor awsSDKInterceptor) {
        awsSDKInterceptors.add(awsSDKInterceptor);
    }

    public static void removeAwsSDKClientInterceptor(AwsSDKInterceptor awsSDKInterceptor) {
        // Removes only the first matching entry.
        awsSDKInterceptors.remove(awsSDKInterceptor);
    }

    public static void clearAwsSDKClientInterceptors() {
        // Also drops the interceptors loaded from the classpath.
        awsSDKInterceptors.clear();
    }

    /**
     * No exception handling: an interceptor that throws stops the loop, and the later interceptors
     * are not called. This holds for all three dispatch methods.
     */
    public static void onSendRequest(String serviceName, URI endpoint, String resourcePath, Object request) {
        for (AwsSDKInterceptor awsSDKInterceptor : awsSDKInterceptors) {
            awsSDKInterceptor.onSendRequest(serviceName, endpoint, resourcePath, request);
        }
    }

    public static void onReceiveResponse(Object response, int statusCode, String statusText) {
        for (AwsSDKInterceptor awsSDKInterceptor : awsSDKInterceptors) {
            awsSDKInterceptor.onReceiveResponse(response, statusCode, statusText);
        }
    }

    public static void onError(Throwable error) {
        for (AwsSDKInterceptor awsSDKInterceptor : awsSDKInterceptors) {
            awsSDKInterceptor.onError(error);
        }
    }
}
