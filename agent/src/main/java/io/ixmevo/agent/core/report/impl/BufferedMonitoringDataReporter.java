/*
 * Buffers items in memory and hands them in batches to a wrapped reporter. Producers add to a
 * shared queue, and the batch is swapped out and reported when its count reaches the maximum, on a
 * fixed-rate timer, on an explicit flush, and once more on close. A read-write lock lets many
 * producers add at once while a flush holds the write lock to swap the queue. The closed flag
 * stops new items from being buffered.
 */
package io.ixmevo.agent.core.report.impl;

import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.report.BufferingMonitoringDataReporter;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.util.ExecutorUtils;
import io.ixmevo.agent.core.util.InstanceUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.io.Closeable;
import java.io.Flushable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A wrapper monitoring data reporter which buffers monitoring data and reports
 * buffered data in a dedicated thread
 *
 * @param <M> type of the monitoring data
 */
public class BufferedMonitoringDataReporter<M extends MonitoringData> implements BufferingMonitoringDataReporter<M>,
                                                                                 Closeable, Flushable {

    /**
     * Read once when the class loads; the property overrides the heap-based default.
     */
    private static final int DEFAULT_MAX_BUFFERED_MONITORING_DATA
            = PropertyUtils.getIntegerProperty("ixmevo.agent.report.buffered.buffer.size.max",
                                               getDefaultMaxBufferedMonitoringData());

    /**
     * Default interval in milliseconds between timed flushes, also used as the delay before the
     * first one.
     */
    private static final int DEFAULT_MAX_BUFFER_TIME
            = PropertyUtils.getIntegerProperty("ixmevo.agent.report.buffered.maxbuffertime", 10000);

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final MonitoringDataReporter<M> monitoringDataReporter;
    private final int maxBufferedMonitoringData;
    private final MonitoringDataBuffer monitoringDataBuffer;
    private final ScheduledExecutorService scheduledExecutorService;
    private final ScheduledFuture scheduledFuture;

    private final AtomicBoolean closed = new AtomicBoolean(false);

    public BufferedMonitoringDataReporter() {
        this(getDefaultMonitoringDataReporter());
    }

    public BufferedMonitoringDataReporter(final MonitoringDataReporter<M> monitoringDataReporter) {
        this(monitoringDataReporter, DEFAULT_MAX_BUFFERED_MONITORING_DATA, DEFAULT_MAX_BUFFER_TIME);
    }

    public BufferedMonitoringDataReporter(final MonitoringDataReporter<M> monitoringDataReporter,
                                          int maxBufferedMonitoringData, int maxBufferTime) {
        this.monitoringDataReporter = monitoringDataReporter;
        this.maxBufferedMonitoringData = maxBufferedMonitoringData;
        this.monitoringDataBuffer = new MonitoringDataBuffer(maxBufferedMonitoringData);
        this.scheduledExecutorService = ExecutorUtils.newScheduledExecutorService("buffered-monitoring-data-flusher");
        // The flusher first runs after maxBufferTime ms and then every maxBufferTime ms. Failures
        // are logged, not thrown, because a throwing task would stop the executor from running it
        // again.
        this.scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedMonitoringDataReporter.this.flush();
                } catch (Throwable t) {
                    logger.error("Unable to flush", t);
                }
            }
        }, maxBufferTime, maxBufferTime, TimeUnit.MILLISECONDS);
    }

    /**
     * With a 2 GiB heap this gives 2147483648 / 10 / 1000 = 214748 items; heaps above about 10 GB
     * reach the 1,000,000 cap.
     */
    private static int getDefaultMaxBufferedMonitoringData() {
        return (int) Math.min(1000000L, Runtime.getRuntime().maxMemory() / 10L / 1000L);
    }

    private static MonitoringDataReporter getDefaultMonitoringDataReporter() {
        return (MonitoringDataReporter)
                InstanceUtils.getInstanceFromProperties("ixmevo.agent.report.buffered.reporter.factory",
                                                        "ixmevo.agent.report.buffered.reporter",
                                                        InstanceScope.GLOBAL);
    }

    @Override
    public void report(M monitoringData) {
        // Once closed, items are silently dropped.
        if (!closed.get()) {
            monitoringDataBuffer.buffer(monitoringData);
            // this is because closed might be set while we are buffering
            // the monitoring data, and the monitoring data we have just buffered
            // would otherwise stay in the queue since the scheduled flusher is stopped
            if (closed.get()) {
                flush();
            }
        }
    }

    @Override
    public int getCurrentBufferSize() {
        // Uses the size of the current queue, not the count field, and takes no lock.
        return monitoringDataBuffer.buffer.size();
    }

    @Override
    public int getMaxBufferSize() {
        return maxBufferedMonitoringData;
    }

    @Override
    public void flush() {
        monitoringDataBuffer.flush();
    }

    @Override
    public void close() {
        // compareAndSet lets only the first close call run the shutdown; cancel(true) may
        // interrupt a flush that the timer is running.
        if (closed.compareAndSet(false, true)) {
            // First, disable and shutdown scheduled flusher to stop flushing
            scheduledFuture.cancel(true);
            scheduledExecutorService.shutdown();

            // Then flush buffer for good and the end
            flush();
        }
    }

    /**
     * Owns the current queue and its item count. Both are replaced or reset together under the
     * write lock, while adders hold the read lock.
     */
    private class MonitoringDataBuffer {

        private final int maxSize;
        private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

        private ConcurrentLinkedQueue<M> buffer;
        /**
         * Number of items added since the last swap. It is incremented under this object's monitor
         * because several read-lock holders update it at once.
         */
        private int count;

        public MonitoringDataBuffer(int maxSize) {
            this.buffer = new ConcurrentLinkedQueue<M>();
            this.maxSize = maxSize;
        }

        private final void buffer(M monitoringData) {
            Lock readLock = readWriteLock.readLock();
            readLock.lock();
            boolean readLockUnlocked = false;
            try {
                buffer.add(monitoringData);
                int current;
                synchronized (this) {
                    current = ++count;
                }
                // With maxSize 3, the third add yields current 3 and triggers a flush on the
                // producer's thread.
                if (current >= maxSize) {
                    // unlock manually for calling flush in lock-free context
                    readLock.unlock();
                    readLockUnlocked = true;
                    // The read lock was released first because a thread holding it cannot get the
                    // write lock, so tryLock in flush would otherwise fail.
                    flush();
                }
            } finally {
                if (!readLockUnlocked) {
                    readLock.unlock();
                }
            }
        }

        private void flush() {
            Lock writeLock = readWriteLock.writeLock();
            // tryLock makes flush return at once if another flush is running or adders hold the
            // read lock; the items then wait for a later flush.
            if (writeLock.tryLock()) {
                try {
                    // A fresh queue and a zeroed count give adders an empty batch while the old
                    // queue is reported; adders block until the wrapped reporter returns.
                    ConcurrentLinkedQueue<M> b = buffer;
                    buffer = new ConcurrentLinkedQueue<M>();
                    count = 0;

                    monitoringDataReporter.report(b);
                } finally {
                    writeLock.unlock();
                }
            }
        }

    }

}
