/*
 * Carries the final counts of a test run together with its finish time and duration, on top of the
 * fields shared by every test run event. Values are copied from the builder into final fields, so
 * an event does not change after build. toString appends them after the shared fields.
 */
package io.ixmevo.agent.test.trace.runner.core.model;

/**
 * Reported once when a test run finishes, with the final counts.
 */
public class TestRunFinish extends BaseTestRunEvent {

    private final long finishTimestamp;
    /**
     * Stored as given. Nothing here derives it from the start and finish timestamps or checks that
     * it matches their difference.
     */
    private final long duration;
    /**
     * The counts are not checked against each other. A total of 10 with 7 successful, 2 failed and
     * 1 ignored is accepted just as readily as counts that do not add up.
     */
    private final int totalCount;
    private final int successfulCount;
    private final int failedCount;
    private final int ignoredCount;
    private final int abortedCount;

    /**
     * Private, so events are made through builder(). The base constructor runs first and sets the
     * shared fields.
     */
    private TestRunFinish(Builder builder) {
        super(builder);
        this.finishTimestamp = builder.finishTimestamp;
        this.duration = builder.duration;
        this.totalCount = builder.totalCount;
        this.successfulCount = builder.successfulCount;
        this.failedCount = builder.failedCount;
        this.ignoredCount = builder.ignoredCount;
        this.abortedCount = builder.abortedCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getFinishTimestamp() {
        return finishTimestamp;
    }

    public long getDuration() {
        return duration;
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
        // Starts with a comma because the base toString inserts this text right after tags and
        // before its closing brace.
        return ", finishTimestamp=" + finishTimestamp
                + ", duration=" + duration
                + ", totalCount=" + totalCount
                + ", successfulCount=" + successfulCount
                + ", failedCount=" + failedCount
                + ", ignoredCount=" + ignoredCount
                + ", abortedCount=" + abortedCount;
    }

    /**
     * Binding B to this class lets the inherited setters return this builder, so base and own
     * setters can be chained in any order before build.
     */
    public static class Builder extends BaseTestRunEvent.Builder<TestRunFinish, Builder> {

        private long finishTimestamp;
        private long duration;
        private int totalCount;
        private int successfulCount;
        private int failedCount;
        private int ignoredCount;
        private int abortedCount;

        public Builder withFinishTimestamp(long finishTimestamp) {
            this.finishTimestamp = finishTimestamp;
            return this;
        }

        public Builder withDuration(long duration) {
            this.duration = duration;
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
        public TestRunFinish build() {
            return new TestRunFinish(this);
        }

    }

}
