/*
 * Read-only view of one reported log record: its trace ids, message, logger context, level,
 * timestamp, order and tags, with getType returning Log by default.
 */
package io.ixmevo.agent.log.model;

import io.ixmevo.agent.core.model.ApplicationAwareMonitoringData;

import java.util.Map;

public interface Log extends ApplicationAwareMonitoringData {

    @Override
    default String getType() {
        return "Log";
    }

    String getTraceId();

    String getTransactionId();

    String getSpanId();

    String getLogMessage();

    String getLogContextName();

    long getLogTimestamp();

    String getLogLevel();

    int getLogLevelCode();

    long getLogOrder();

    <T> T getTag(String key);

    Map<String, Object> getTags();

}
