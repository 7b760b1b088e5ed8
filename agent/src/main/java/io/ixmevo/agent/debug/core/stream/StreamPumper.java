/*
 * Copies an input stream into a StreamCallback in chunks of at most size bytes, passing each
 * chunk's length to DebuggerBridge.onDataRead. Completion is signalled three ways: the finished
 * flag guarded by this object's monitor, which waitFor blocks on; the shared latch, counted down
 * once per run; and finishedGracefully, set only when the loop ends without an exception.
 */
package io.ixmevo.agent.debug.core.stream;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.debug.core.DebuggerBridge;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public class StreamPumper implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamPumper.class);

    public static final int DEFAULT_SIZE = 1024;

    private final InputStream is;
    private final StreamCallback streamCallback;
    private final int size;
    private boolean finished;
    private final CountDownLatch finishLatch;
    private volatile boolean finishedGracefully = false;

    public StreamPumper(InputStream is, StreamCallback streamCallback, int size, CountDownLatch finishLatch) {
        this.is = is;
        this.streamCallback = streamCallback;
        // A zero or negative size falls back to 1024 bytes.
        this.size = size > 0 ? size : DEFAULT_SIZE;
        this.finishLatch = finishLatch;
    }

    public void run() {
        synchronized (this) {
            this.finished = false;
        }

        final byte[] buf = new byte[size];
        try {
            int length;
            // The loop ends on -1 at end of stream, and a read of 0 bytes also ends it because the
            // test is greater than zero.
            while ((length = is.read(buf)) > 0) {
                streamCallback.onRead(buf, 0, length);
                DebuggerBridge.onDataRead(length);
            }
            finishedGracefully = true;
        } catch (Exception e) {
            // Failures that come with an interrupt are not logged, since stopping a pump by
            // interrupting its thread is expected to end the read with an exception.
            if (!(e instanceof InterruptedException) && !Thread.currentThread().isInterrupted()) {
                LOGGER.error("Got exception while reading/writing the stream", e);
            }
        } finally {
            // Because this runs in finally, waiters are woken and the latch is counted down even
            // when reading or the callback throws.
            synchronized (this) {
                finished = true;
                this.notifyAll();
            }
            finishLatch.countDown();
        }
    }

    public boolean isFinishedGracefully() {
        return finishedGracefully;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized void waitFor() throws InterruptedException {
        // Looping on the flag guards against spurious wakeups and against a notify that happened
        // before the flag was set.
        while (!isFinished()) {
            this.wait();
        }
    }
}
