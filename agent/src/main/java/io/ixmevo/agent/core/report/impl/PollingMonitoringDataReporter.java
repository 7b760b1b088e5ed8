/*
 * Buffers monitoring data in a bounded queue and lets a fixed set of poller threads drain it in
 * batches to a delegate reporter. The report method only offers to the queue, so when the queue is
 * full the item is dropped. Each poller collects up to batchSize items, waiting up to 5 seconds
 * for each one, reports the list, and retries once on failure. Close, called directly or by the
 * registered terminator, sets the closed flag, interrupts the pollers through shutdownNow, waits
 * up to 30 seconds on a latch they count down, then flushes what remains on the closing thread.
 */
package io.ixmevo.agent.core.report.impl;

import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.report.BufferingMonitoringDataReporter;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.terminate.EnvironmentTerminator;
import io.ixmevo.agent.core.terminate.EnvironmentTerminatorManager;
import io.ixmevo.agent.core.util.ExecutorUtils;
import io.ixmevo.agent.core.util.InstanceUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.io.Closeable;
import java.io.Flushable;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Monitoring data reporter implementation using given reporter in polling way.
 * <p>
 * Its closed method must be called explicitly or environment is being terminated in order to flush and close it.
 */
public class PollingMonitoringDataReporter<M extends MonitoringData>
        implements BufferingMonitoringDataReporter<M>, Closeable, Flushable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PollingMonitoringDataReporter.class);

    /**
     * Capacity of the LinkedBlockingQueue. Once it is reached, offer returns false and new items
     * are lost without logging.
     */
    private static final int DEFAULT_MAX_BUFFERED_MONITORING_DATA = PropertyUtils.getIntegerProperty(
            "ixmevo.agent.report.polling.buffer.size.max", 10000);

    /**
     * Sets both the number of poller tasks and the latch count. It defaults to twice the processor
     * count.
     */
    private static final int DEFAULT_POLLER_COUNT = PropertyUtils.getIntegerProperty(
            "ixmevo.agent.report.polling.poller.count", 2 * Runtime.getRuntime().availableProcessors());

    /**
     * The most items handed to the delegate in one call, by pollers and by flush alike.
     */
    private static final int DEFAULT_MAX_POLLING_SIZE = PropertyUtils.getIntegerProperty(
            "ixmevo.agent.report.polling.batch.size", 10);

    private final MonitoringDataReporter<M> monitoringDataReporter;
    private final int maxBufferedMonitoringData;
    private final BlockingQueue<M> monitoringDataBuffer;
    private final int batchSize;
    private final ExecutorService executorService;
    /**
     * Read by report and by the pollers. compareAndSet in close makes closing happen only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Each poller counts this down once when its run method exits, and close waits for it to reach
     * zero.
     */
    private final CountDownLatch pollerCompletedLatch;

    public PollingMonitoringDataReporter() {
        this(getDefaultMonitoringDataReporter());
    }

    public PollingMonitoringDataReporter(MonitoringDataReporter<M> monitoringDataReporter) {
        this(monitoringDataReporter, DEFAULT_MAX_BUFFERED_MONITORING_DATA,
                DEFAULT_POLLER_COUNT, DEFAULT_MAX_POLLING_SIZE);
    }

    /**
     * The pollers are submitted, and begin draining the buffer, before the constructor returns.
     */
    public PollingMonitoringDataReporter(MonitoringDataReporter<M> monitoringDataReporter,
                                         int maxBufferedMonitoringData,
                                         int pollerCount,
                                         int batchSize) {
        this.monitoringDataReporter = monitoringDataReporter;
        this.maxBufferedMonitoringData = maxBufferedMonitoringData;
        this.monitoringDataBuffer = new LinkedBlockingQueue<M>(maxBufferedMonitoringData);
        this.batchSize = batchSize;
        this.executorService = ExecutorUtils.newFixedExecutorService(pollerCount, "polling-reporter");
        this.pollerCompletedLatch = new CountDownLatch(pollerCount);
        for (int i = 0; i < pollerCount; i++) {
            executorService.submit(new MonitoringDataPoller(
                    monitoringDataReporter,
                    monitoringDataBuffer,
                    pollerCompletedLatch));
        }
        EnvironmentTerminatorManager.registerEnvironmentTerminator(new EnvironmentTerminator() {
            @Override
            public int order() {
                return Integer.MAX_VALUE;
            }

            @Override
            public void terminate() {
                // Closing through the terminator is safe to combine with an explicit close,
                // because close runs its body only once.
                PollingMonitoringDataReporter.this.close();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static MonitoringDataReporter getDefaultMonitoringDataReporter() {
        return (MonitoringDataReporter) InstanceUtils.getInstanceFromProperties(
                "ixmevo.agent.report.polling.reporter.factory",
                "ixmevo.agent.report.polling.reporter",
                InstanceScope.GLOBAL);
    }

    /**
     * Reports made after close are ignored. If close starts between the first check and the offer,
     * the pollers may already have stopped, so the item is flushed on the caller's thread instead
     * of staying in the buffer.
     */
    @Override
    public void report(M monitoringData) {
        if (!closed.get()) {
            monitoringDataBuffer.offer(monitoringData);
            if (closed.get()) {
                // Closing concurrently, just do a last flush
                flush();
            }
        }
    }

    @Override
    public int getCurrentBufferSize() {
        // A snapshot only; pollers may change the size at any moment.
        return monitoringDataBuffer.size();
    }

    @Override
    public int getMaxBufferSize() {
        return maxBufferedMonitoringData;
    }

    /**
     * Runs on the caller's thread and keeps taking up to batchSize items until a poll finds the
     * queue empty. For example, 25 items with batchSize 10 are reported as 10, 10 and 5. A failed
     * batch is retried once, then logged and dropped, and the loop goes on.
     */
    @Override
    public void flush() {
        LOGGER.debug("Flushing monitoring data ...");
        while (true) {
            List<M> monitoringDataList = new ArrayList<M>(batchSize);
            for (int i = 0; i < batchSize; i++) {
                M monitoringData = monitoringDataBuffer.poll();
                if (monitoringData != null) {
                    monitoringDataList.add(monitoringData);
                } else {
                    break;
                }
            }
            if(monitoringDataList.isEmpty()) {
                break;
            }
            try {
                monitoringDataReporter.report(monitoringDataList);
            } catch (Throwable t) {
                LOGGER.error("Error occurred while flushing monitoring data. Trying again ...", t);
                try {
                    monitoringDataReporter.report(monitoringDataList);
                } catch (Throwable t2) {
                    LOGGER.error("Error occurred while flushing monitoring data.", t2);
                }
            }
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            LOGGER.debug("Closing ...");
            // shutdownNow interrupts pollers blocked in their 5-second poll. They then report what
            // they hold and, with closed set, drain without blocking.
            executorService.shutdownNow();
            try {
                LOGGER.debug("Waiting pollers to complete ...");
                // Waits at most 30 seconds; on timeout, close still goes on to flush.
                boolean completed = pollerCompletedLatch.await(30, TimeUnit.SECONDS);
                if (completed) {
                    LOGGER.debug("Pollers have completed");
                } else {
                    LOGGER.warn("Timeout while waiting pollers to complete");
                }
            } catch (InterruptedException e) {
                // Nop
            }
            // Picks up items the pollers left behind, including any offered while closing.
            flush();
        }
    }

    private class MonitoringDataPoller implements Runnable {

        private final MonitoringDataReporter<M> monitoringDataReporter;
        private final BlockingQueue<M> monitoringDataBuffer;
        private final CountDownLatch pollerCompletedLatch;

        private MonitoringDataPoller(MonitoringDataReporter<M> monitoringDataReporter, BlockingQueue<M> monitoringDataBuffer, CountDownLatch pollerCompletedLatch) {
            this.monitoringDataReporter = monitoringDataReporter;
            this.monitoringDataBuffer = monitoringDataBuffer;
            this.pollerCompletedLatch = pollerCompletedLatch;
        }

        /**
         * Thread.interrupted() also clears the thread's interrupt flag. A true result keeps
         * expected shutdown errors out of the error log.
         */
        private boolean isInterrupted(Throwable error) {
            if (Thread.interrupted() || error instanceof InterruptedException ||
                    error instanceof InterruptedIOException) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void run() {
            try {
                // After close the loop keeps running while the buffer is non-empty, so the
                // remaining items still reach the delegate.
                while (!closed.get() || !monitoringDataBuffer.isEmpty()) {
                    try {
                        List<M> monitoringDataList = new ArrayList<M>(batchSize);
                        for (int i = 0; i < batchSize; i++) {
                            try {
                                // Before close, each poll waits up to 5 seconds, and a null result
                                // ends the batch early. For example, with 3 items queued and
                                // batchSize 10, the poller takes 3, waits 5 seconds for a fourth,
                                // then reports the 3. After close, the poll returns at once.
                                M monitoringData = closed.get() ? monitoringDataBuffer.poll() :
                                        monitoringDataBuffer.poll(5, TimeUnit.SECONDS);
                                if (monitoringData != null) {
                                    monitoringDataList.add(monitoringData);
                                } else {
                                    break;
                                }
                            } catch (InterruptedException e) {
                                // Report whatever has been polled so far
                                break;
                            }
                        }
                        if (!monitoringDataList.isEmpty()) {
                            try {
                                // A failed batch is logged, unless the failure came from an
                                // interrupt, and retried once. If the retry also throws, the outer
                                // catch handles it and that batch is not reported.
                                monitoringDataReporter.report(monitoringDataList);
                            } catch (Throwable t) {
                                if (!isInterrupted(t)) {
                                    LOGGER.error("Error occurred while reporting monitoring data. Trying again ...", t);
                                }
                                monitoringDataReporter.report(monitoringDataList);
                            }
                        }
                    } catch (Throwable t) {
                        // Catching everything here keeps the poller alive after any error in one
                        // round.
                        if (!isInterrupted(t)) {
                            LOGGER.error("Error occurred while polling and reporting monitoring data", t);
                        }
                    }
                }
            } finally {
                // Counted down even if the loop ends with an Error, so close never waits on a
                // poller that has already exited.
                pollerCompletedLatch.countDown();
            }
        }

    }

}
