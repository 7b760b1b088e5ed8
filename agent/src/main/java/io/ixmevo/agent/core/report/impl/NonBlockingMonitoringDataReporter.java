/*
 * Wraps another reporter and hands each single or collection report to a bounded executor, so the
 * caller gets back a CompletableFuture without waiting for the delegate. The delegate is passed to
 * the constructor or, by default, created from properties. Each task completes its future with
 * null on success, or exceptionally with the thrown error, which it then passes on from the worker
 * thread. A terminator registered at construction shuts the executor down and waits a configurable
 * time for submitted tasks to finish. The plain report methods drop the future, so their failures
 * are visible only on the worker side.
 */
package io.ixmevo.agent.core.report.impl;

import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.report.AsyncMonitoringDataReporter;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.terminate.EnvironmentTerminator;
import io.ixmevo.agent.core.terminate.EnvironmentTerminatorManager;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.core.util.ExecutorUtils;
import io.ixmevo.agent.core.util.InstanceUtils;
import io.ixmevo.agent.core.util.PropertyUtils;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Monitoring data reporter implementation using given reporter in non-blocking way.
 */
public class NonBlockingMonitoringDataReporter<M extends MonitoringData> implements AsyncMonitoringDataReporter<M> {

    /**
     * Passed to ExecutorUtils.newMaxSizedExecutorService as the cap on in-flight tasks.
     */
    private static final int DEFAULT_MAX_IN_FLIGHT_MONITORING_DATA = PropertyUtils.getIntegerProperty(
            "ixmevo.agent.report.nonblocking.inflight.max", 10000);

    /**
     * Worker thread count, defaulting to twice the processor count; for example, 8 processors give
     * 16 threads.
     */
    private static final int DEFAULT_PARALLEL_MONITORING_DATA_REPORTER = PropertyUtils.getIntegerProperty(
            "ixmevo.agent.report.nonblocking.parallelism", Runtime.getRuntime().availableProcessors() * 2);

    /**
     * How long termination waits for submitted tasks; 300 seconds is five minutes.
     */
    private static final int DEFAULT_WAIT_ON_TERMINATION_SECONDS = PropertyUtils.getIntegerProperty(
            "ixmevo.agent.report.nonblocking.ontermination.wait.seconds", 300);

    private final MonitoringDataReporter<M> monitoringDataReporter;
    private final ExecutorService monitoringDataReporterExecutor;

    public NonBlockingMonitoringDataReporter() {
        this(getDefaultMonitoringDataReporter());
    }

    public NonBlockingMonitoringDataReporter(MonitoringDataReporter<M> monitoringDataReporter) {
        this(monitoringDataReporter, DEFAULT_MAX_IN_FLIGHT_MONITORING_DATA,
                DEFAULT_PARALLEL_MONITORING_DATA_REPORTER, DEFAULT_WAIT_ON_TERMINATION_SECONDS);
    }

    /**
     * Each instance creates its own executor named "nonblocking-reporter" and registers its own
     * terminator, so every instance is shut down when the environment terminates.
     */
    public NonBlockingMonitoringDataReporter(MonitoringDataReporter<M> monitoringDataReporter,
                                             int maxInFlightMonitoringData, int parallelMonitoringDataReporter,
                                             long waitOnTerminationSeconds) {
        this.monitoringDataReporter = monitoringDataReporter;
        this.monitoringDataReporterExecutor = ExecutorUtils.newMaxSizedExecutorService(parallelMonitoringDataReporter,
                maxInFlightMonitoringData, "nonblocking-reporter");
        EnvironmentTerminatorManager.registerEnvironmentTerminator(new EnvironmentTerminator() {
            @Override
            public int order() {
                // Returns the largest possible order value. Where that places this terminator
                // among others is decided by EnvironmentTerminatorManager.
                return Integer.MAX_VALUE;
            }

            @Override
            public void terminate() {
                // shutdown, unlike shutdownNow, lets tasks already submitted run to completion
                // while the wait below is bounded.
                NonBlockingMonitoringDataReporter.this.monitoringDataReporterExecutor.shutdown();
                try {
                    NonBlockingMonitoringDataReporter.this.monitoringDataReporterExecutor.awaitTermination(
                            waitOnTerminationSeconds, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Nop
                }
            }
        });
    }

    /**
     * The factory and class property names are handed to InstanceUtils with GLOBAL scope. The raw
     * result is cast, which is why the unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static MonitoringDataReporter getDefaultMonitoringDataReporter() {
        return (MonitoringDataReporter) InstanceUtils.getInstanceFromProperties(
                "ixmevo.agent.report.nonblocking.reporter.factory",
                "ixmevo.agent.report.nonblocking.reporter",
                InstanceScope.GLOBAL);
    }

    /**
     * This is fire and forget: the caller is never told whether the delegate succeeded.
     */
    @Override
    public void report(M monitoringData) {
        reportAsync(monitoringData);
    }

    @Override
    public void report(Collection<M> monitoringDataCollection) {
        reportAsync(monitoringDataCollection);
    }

    /**
     * The future is created before submission and returned afterwards, so it may already be
     * complete when the caller receives it.
     */
    @Override
    public CompletableFuture<Void> reportAsync(M monitoringData) {
        MonitoringDataReporterTask monitoringDataReporterTask = new MonitoringDataReporterTask(monitoringData);
        monitoringDataReporterExecutor.submit(monitoringDataReporterTask);
        return monitoringDataReporterTask.monitoringDataFuture;
    }

    @Override
    public CompletableFuture<Void> reportAsync(Collection<M> monitoringDataCollection) {
        BatchMonitoringDataReporterTask batchMonitoringDataReporterTask = new BatchMonitoringDataReporterTask(monitoringDataCollection);
        monitoringDataReporterExecutor.submit(batchMonitoringDataReporterTask);
        return batchMonitoringDataReporterTask.monitoringDataFuture;
    }

    /**
     * Pairs one item with the future its caller holds.
     */
    private class MonitoringDataReporterTask implements Runnable {

        private final M monitoringData;
        private final CompletableFuture<Void> monitoringDataFuture;

        private MonitoringDataReporterTask(M monitoringData) {
            this.monitoringData = monitoringData;
            this.monitoringDataFuture = new CompletableFuture<Void>();
        }

        @Override
        public void run() {
            try {
                monitoringDataReporter.report(monitoringData);
                monitoringDataFuture.complete(null);
            } catch (Throwable t) {
                // The future is completed before the error is passed on, so anyone waiting on it
                // sees the failure whatever sneakyThrow then does with it.
                monitoringDataFuture.completeExceptionally(t);
                ExceptionUtils.sneakyThrow(t);
            }
        }

    }

    /**
     * The whole collection is handed to the delegate's report(Collection) in one call, so a
     * batching delegate such as the HTTP reporter can group it.
     */
    private class BatchMonitoringDataReporterTask implements Runnable {

        private final Collection<M> monitoringDataCollection;
        private final CompletableFuture<Void> monitoringDataFuture;

        private BatchMonitoringDataReporterTask(Collection<M> monitoringDataCollection) {
            this.monitoringDataCollection = monitoringDataCollection;
            this.monitoringDataFuture = new CompletableFuture<Void>();
        }

        @Override
        public void run() {
            try {
                monitoringDataReporter.report(monitoringDataCollection);
                monitoringDataFuture.complete(null);
            } catch (Throwable t) {
                monitoringDataFuture.completeExceptionally(t);
                ExceptionUtils.sneakyThrow(t);
            }
        }

    }

}
