/*
 * Immutable status event that adds a timestamp and five test counts to the fields of
 * BaseTestRunEvent. Values are set on the chained Builder, copied into final fields by the private
 * constructor when build() runs, and read back through the getters. fieldsToString returns them as
 * a fragment led by a comma.
 */
package io.ixmevo.agent.test.trace.runner.core.model;

/**
 * Reported periodically while a test run is active, with the counts so far.
 */
public class TestRunStatus extends BaseTestRunEvent {

    private final long statusTimestamp;
    /**
     * The counts are stored exactly as given: totalCount is not computed from the other four, and
     * no value is checked.
     */
    private final int totalCount;
    private final int successfulCount;
    private final int failedCount;
    private final int ignoredCount;
    private final int abortedCount;

    private TestRunStatus(Builder builder) {
        // The base fields are read from the same builder first, as Java requires the super call to
        // come before anything else.
        super(builder);
        this.statusTimestamp = builder.statusTimestamp;
        this.totalCount = builder.totalCount;
        this.successfulCount = builder.successfulCount;
        this.failedCount = builder.failedCount;
        this.ignoredCount = builder.ignoredCount;
        this.abortedCount = builder.abortedCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getStatusTimestamp() {
        return statusTimestamp;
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

    @Override
    protected String fieldsToString() {
        // The leading comma lets this follow other text; with totalCount 5 the fragment contains
        // ", totalCount=5".
        return ", statusTimestamp=" + statusTimestamp
                + ", totalCount=" + totalCount
                + ", successfulCount=" + successfulCount
                + ", failedCount=" + failedCount
                + ", ignoredCount=" + ignoredCount
                + ", abortedCount=" + abortedCount;
    }

    public static class Builder extends BaseTestRunEvent.Builder<TestRunStatus, Builder> {

        /**
         * Any value never set stays 0, the Java default, so a bare builder().build() reports all
         * counts as zero.
         */
        private long statusTimestamp;
        private int totalCount;
        private int successfulCount;
        private int failedCount;
        private int ignoredCount;
        private int abortedCount;

        /**
         * Each setter overwrites the earlier value and returns this, so calls chain and the last
         * call wins.
         */
        public Builder withStatusTimestamp(long statusTimestamp) {
            this.statusTimestamp = statusTimestamp;
            return this;
        }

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

        @Override
        public TestRunStatus build() {
            // Every call makes a new event from the current values; all are primitives, so later
            // setter calls never change an event already built.
            return new TestRunStatus(this);
        }

    }

}
