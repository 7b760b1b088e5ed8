package io.ixmevo.agent.test.trace.runner.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one test suite (one test class), plus the ids of the suite span and the time its
 * tests spent in resources. The runner helpers keep it on the suite span and on every test span of
 * the suite.
 */
public class TestSuiteContext extends TestRunContext {

    private final String traceId;
    private final String transactionId;
    private final String spanId;
    /**
     * Finishes the suite's bookkeeping (counts, unregistering). Run by close() for a suite that
     * was never finished when the environment terminates.
     */
    private final Runnable onFinish;
    private final AtomicLong resourcesDuration = new AtomicLong(0);
    private volatile boolean completed;

    public TestSuiteContext(String traceId, String transactionId, String spanId, Runnable onFinish) {
        this.traceId = traceId;
        this.transactionId = transactionId;
        this.spanId = spanId;
        this.onFinish = onFinish;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getSpanId() {
        return spanId;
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
