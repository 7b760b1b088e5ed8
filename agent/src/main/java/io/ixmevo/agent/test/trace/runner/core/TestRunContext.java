/*
 * Keeps the running tallies of one test run in five atomic counters (total, successful, failed,
 * ignored, aborted) that can only be read or increased, never reset. TestRunnerSupport reads these
 * counters from its status scheduler thread and when it builds the finish event.
 */
package io.ixmevo.agent.test.trace.runner.core;

import java.util.concurrent.atomic.AtomicInteger;

public class TestRunContext {

    /**
     * Atomic counters let test threads increase counts while the status reporter thread reads
     * them, without lost updates and without locking.
     */
    private final AtomicInteger totalCount = new AtomicInteger(0);
    private final AtomicInteger successfulCount = new AtomicInteger(0);
    private final AtomicInteger failedCount = new AtomicInteger(0);
    private final AtomicInteger ignoredCount = new AtomicInteger(0);
    private final AtomicInteger abortedCount = new AtomicInteger(0);

    public int getTotalCount() {
        return totalCount.get();
    }

    public void increaseTotalCount() {
        totalCount.incrementAndGet();
    }

    /**
     * Adds the amount exactly as given, so a batch of n tests can be counted in one call. The sign
     * is not checked: adding 5 to a total of 3 gives 8, and adding -2 would give 1.
     */
    public void increaseTotalCount(int count) {
        totalCount.addAndGet(count);
    }

    public int getSuccessfulCount() {
        return successfulCount.get();
    }

    public void increaseSuccessfulCount() {
        successfulCount.incrementAndGet();
    }

    public int getFailedCount() {
        return failedCount.get();
    }

    public void increaseFailedCount() {
        failedCount.incrementAndGet();
    }

    public int getIgnoredCount() {
        return ignoredCount.get();
    }

    public void increaseIgnoredCount() {
        ignoredCount.incrementAndGet();
    }

    /**
     * Like the batch form for totals, this adds the given amount in one atomic step.
     */
    public void increaseIgnoredCount(int count) {
        ignoredCount.addAndGet(count);
    }

    public int getAbortedCount() {
        return abortedCount.get();
    }

    public void increaseAbortedCount() {
        abortedCount.incrementAndGet();
    }

}
