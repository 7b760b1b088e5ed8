package io.ixmevo.agent.core.initialize;

import java.util.concurrent.CompletableFuture;

/**
 * An {@link EnvironmentInitializer} which can do part of its work asynchronously.
 * {@link #preInitializeAsync()} runs before the initializers are run, and
 * {@link #initializeAsync()} starts the asynchronous part and returns its future.
 */
public interface EnvironmentAsyncInitializer extends EnvironmentInitializer {

    void preInitializeAsync();

    CompletableFuture initializeAsync();

}
