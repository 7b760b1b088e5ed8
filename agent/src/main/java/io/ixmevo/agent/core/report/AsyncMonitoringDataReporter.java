/*
 * Turns an asynchronous reporting primitive into the blocking reporter contract. Implementations
 * supply only the single-item reportAsync, and both blocking report methods wait on the returned
 * futures and rethrow failures as MonitoringDataReportException.
 */
package io.ixmevo.agent.core.report;

import io.ixmevo.agent.core.model.MonitoringData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface AsyncMonitoringDataReporter<M extends MonitoringData> extends MonitoringDataReporter<M> {

    @Override
    default void report(M monitoringData) {
        Future<Void> future = reportAsync(monitoringData);
        try {
            // Blocks until the asynchronous report finishes. An ExecutionException is unwrapped so
            // the implementation's own failure becomes the cause, while anything else, such as an
            // interruption while waiting, is wrapped as is.
            future.get();
        } catch (ExecutionException e) {
            throw new MonitoringDataReportException(e.getCause());
        } catch (Throwable t) {
            throw new MonitoringDataReportException(t);
        }
    }

    @Override
    default void report(Collection<M> monitoringDataCollection) {
        Future<Void> future = reportAsync(monitoringDataCollection);
        try {
            future.get();
        } catch (ExecutionException e) {
            throw new MonitoringDataReportException(e.getCause());
        } catch (Throwable t) {
            throw new MonitoringDataReportException(t);
        }
    }

    CompletableFuture<Void> reportAsync(M monitoringData);

    default CompletableFuture<Void> reportAsync(Collection<M> monitoringDataCollection) {
        List<CompletableFuture<Void>> futures = new ArrayList<CompletableFuture<Void>>(monitoringDataCollection.size());
        for (M monitoringData : monitoringDataCollection) {
            // If reportAsync throws instead of returning a failed future, the loop stops and later
            // items are not started.
            CompletableFuture<Void> future = reportAsync(monitoringData);
            futures.add(future);
        }
        // allOf completes once every item's future completes and fails if any of them fails; for
        // an empty collection it is already complete.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()]));
    }

}
