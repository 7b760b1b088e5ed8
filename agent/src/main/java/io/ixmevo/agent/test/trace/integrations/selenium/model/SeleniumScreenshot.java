package io.ixmevo.agent.test.trace.integrations.selenium.model;

import io.ixmevo.agent.binary.model.impl.StandardBinaryMonitoringData;

/**
 * Screenshot taken by a Selenium "screenshot" command: the Base64 PNG the driver returned, linked
 * to the trace, transaction and span of the command. Reported as a binary.
 */
public class SeleniumScreenshot extends StandardBinaryMonitoringData {

    protected SeleniumScreenshot(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends StandardBinaryMonitoringData.Builder<Builder> {

        @Override
        public Builder getThis() {
            return this;
        }

        @Override
        public SeleniumScreenshot build() {
            return new SeleniumScreenshot(this);
        }
    }

}
