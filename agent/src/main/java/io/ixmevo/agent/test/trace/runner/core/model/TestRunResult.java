/*
 * Simple immutable holder of five counts, filled through its builder and read back through
 * getters. It carries no ids, timestamps or tags and is not monitoring data.
 */
package io.ixmevo.agent.test.trace.runner.core.model;

/**
 * Final counts of a test run, passed to TestRunnerSupport.finishTestRun. It is not reported
 * itself; its counts go into the TestRunFinish event.
 */
public class TestRunResult {

    /**
     * Counts that are never set on the builder stay 0, and nothing checks that the parts add up to
     * the total.
     */
    private final int totalCount;
    private final int successfulCount;
    private final int failedCount;
    private final int ignoredCount;
    private final int abortedCount;

    private TestRunResult(Builder builder) {
        this.totalCount = builder.totalCount;
        this.successfulCount = builder.successfulCount;
        this.failedCount = builder.failedCount;
        this.ignoredCount = builder.ignoredCount;
        this.abortedCount = builder.abortedCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getSuccessfulCount() {
        return successfulCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public int getIgnoredCount() {
        return ignoredCount;
    }

    public int getAbortedCount() {
        return abortedCount;
    }

    /**
     * Plain, non-generic builder. Calling a setter twice keeps the last value.
     */
    public static class Builder {

        private int totalCount;
        private int successfulCount;
        private int failedCount;
        private int ignoredCount;
        private int abortedCount;

        public Builder withTotalCount(int totalCount) {
            this.totalCount = totalCount;
            return this;
        }

        public Builder withSuccessfulCount(int successfulCount) {
            this.successfulCount = successfulCount;
            return this;
        }

        public Builder withFailedCount(int failedCount) {
            this.failedCount = failedCount;
            return this;
        }

        public Builder withIgnoredCount(int ignoredCount) {
            this.ignoredCount = ignoredCount;
            return this;
        }

        public Builder withAbortedCount(int abortedCount) {
            this.abortedCount = abortedCount;
            return this;
        }

        /**
         * Each call creates a new result from the current builder values, so one builder can
         * produce several snapshots that later setter calls do not change.
         */
        public TestRunResult build() {
            return new TestRunResult(this);
        }

    }

}
