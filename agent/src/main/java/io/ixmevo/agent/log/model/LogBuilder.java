/*
 * Fluent builder for Log records. Each with-method returns the builder so calls can be chained.
 * The appenders finish with build, which is inherited from ApplicationAwareMonitoringDataBuilder.
 */
package io.ixmevo.agent.log.model;

import io.ixmevo.agent.core.model.ApplicationAwareMonitoringDataBuilder;

import java.util.Map;

public interface LogBuilder extends ApplicationAwareMonitoringDataBuilder<Log, LogBuilder> {

    LogBuilder withTraceId(String traceId);

    LogBuilder withTransactionId(String transactionId);

    LogBuilder withSpanId(String spanId);

    LogBuilder withLogMessage(String logMessage);

    LogBuilder withLogContextName(String logContextName);

    LogBuilder withLogTimestamp(long logTimestamp);

    LogBuilder withLogLevel(String logLevel);

    LogBuilder withLogLevelCode(int logLevelCode);

    LogBuilder withLogOrder(long logOrder);

    LogBuilder withTag(String tagName, Object tagValue);

    /**
     * The appenders pass an event's throwable here to attach error information as tags.
     */
    LogBuilder withErrorTag(Throwable error);

    LogBuilder withTags(Map<String, Object> tags);

}
