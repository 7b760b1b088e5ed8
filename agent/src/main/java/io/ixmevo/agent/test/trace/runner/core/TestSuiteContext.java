package io.ixmevo.agent.test.trace.runner.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one test suite (one test class), plus the transaction id of the suite span and the
 * time its tests spent in resources. The runner helpers keep it on the suite span and on every
 * test span of the suite.
 */
public class TestSuiteContext extends TestRunContext {

    private final String transactionId;
    /**
     * Finishes the suite's bookkeeping (counts, unregistering). Run by close() for a suite that
     * was never finished when the environment terminates.
     */
    private final Runnable onFinish;
    private final AtomicLong resourcesDuration = new AtomicLong(0);
    private volatile boolean completed;

    /**
     * The callers pass all three ids of the suite span; only the transaction id, which keys the
     * suite, is kept.
     */
    public TestSuiteContext(String traceId, String transactionId, String spanId, Runnable onFinish) {
        this.transactionId = transactionId;
        this.onFinish = onFinish;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted() {
        completed = true;
    }

    public long getResourcesDuration() {
        return resourcesDuration.get();
    }

    public void increaseResourcesDuration(long duration) {
        resourcesDuration.addAndGet(duration);
    }

    /**
     * Runs the finish callback, which marks this context completed. It does not finish the suite
     * span itself.
     */
    public void close() {
        if (onFinish != null) {
            onFinish.run();
        }
        completed = true;
    }

}
