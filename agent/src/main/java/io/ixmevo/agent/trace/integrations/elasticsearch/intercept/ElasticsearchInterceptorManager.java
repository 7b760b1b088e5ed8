/*
 * Static registry that forwards Elasticsearch before, after and error request callbacks to each
 * registered ElasticsearchInterceptor in list order. The static initializer loads the instances
 * found by InstanceDiscovery, and callers can add, remove or clear entries at runtime.
 */
package io.ixmevo.agent.trace.integrations.elasticsearch.intercept;

import io.ixmevo.agent.core.instance.InstanceDiscovery;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ElasticsearchInterceptorManager {

    /**
     * Copy-on-write, so each dispatch loop works on a snapshot and registrations changed
     * concurrently or inside a callback neither throw nor disturb the running loop.
     */
    private static final List<ElasticsearchInterceptor> elasticsearchInterceptors =
            new CopyOnWriteArrayList<ElasticsearchInterceptor>();

    static {
        // Runs once per class load. A second call to addElasticsearchInterceptorsFromClassPath
        // adds duplicate instances, which then each receive every callback.
        addElasticsearchInterceptorsFromClassPath();
    }

    private ElasticsearchInterceptorManager() {
    }

    public static Collection<ElasticsearchInterceptor> getElasticsearchInterceptors() {
        // An unmodifiable view rather than a copy, so it tracks later changes to the registry.
        return Collections.unmodifiableList(elasticsearchInterceptors);
    }

    public static void addElasticsearchInterceptorsFromClassPath() {
        Collection<ElasticsearchInterceptor> elasticsearchInterceptors =
                InstanceDiscovery.instancesOf(ElasticsearchInterceptor.class);
        ElasticsearchInterceptorManager.elasticsearchInterceptors.addAll(elasticsearchInterceptors);
    }

    public static void addElasticsearchInterceptor(ElasticsearchInterceptor elasticsearchInterceptor) {
        elasticsearchInterceptors.add(elasticsearchInterceptor);
    }

    public static void removeElasticsearchInterceptor(ElasticsearchInterceptor elasticsearchInterceptor) {
        // List.remove drops only the first equal entry when the same interceptor was added twice.
        elasticsearchInterceptors.remove(elasticsearchInterceptor);
    }

    public static void clearElasticsearchInterceptors() {
        // Removes the classpath-discovered interceptors too, until they are added again.
        elasticsearchInterceptors.clear();
    }

    /**
     * Exceptions from an interceptor propagate to the caller and skip the remaining interceptors.
     * The other two dispatch methods behave the same way.
     */
    public static void onBeforeRequest(String uri, String method, String body) {
        for (ElasticsearchInterceptor elasticsearchInterceptor : elasticsearchInterceptors) {
            elasticsearchInterceptor.onBeforeRequest(uri, method, body);
        }
    }

    public static void onAfterRequest(String uri, String method, String body) {
        for (ElasticsearchInterceptor elasticsearchInterceptor : elasticsearchInterceptors) {
            elasticsearchInterceptor.onAfterRequest(uri, method, body);
        }
    }

    public static void onErrorRequest(String uri, String method, String body, Throwable error) {
        for (ElasticsearchInterceptor elasticsearchInterceptor : elasticsearchInterceptors) {
            elasticsearchInterceptor.onErrorRequest(uri, method, body, error);
        }
    }
}
