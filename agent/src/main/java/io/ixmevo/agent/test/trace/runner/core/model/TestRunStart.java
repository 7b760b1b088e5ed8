package io.ixmevo.agent.test.trace.runner.core.model;

/**
 * Reported once when a test run starts in this JVM.
 */
public class TestRunStart extends BaseTestRunEvent {

    private TestRunStart(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends BaseTestRunEvent.Builder<TestRunStart, Builder> {

        @Override
        public TestRunStart build() {
            return new TestRunStart(this);
        }

    }

}
