/*
 * Log whose fields can still be changed after it is built; the appenders hand such records to
 * LogSupport for trace linking before sampling.
 */
package io.ixmevo.agent.log.model;

import io.ixmevo.agent.core.model.MutableApplicationAwareMonitoringData;
import io.ixmevo.agent.core.util.ExceptionUtils;

import java.util.Map;

public interface MutableLog extends Log, MutableApplicationAwareMonitoringData {

    void setTraceId(String traceId);

    void setTransactionId(String transactionId);

    void setSpanId(String spanId);

    void setLogMessage(String logMessage);

    void setLogContextName(String logContextName);

    void setLogTimestamp(long logTimestamp);

    void setLogLevel(String logLevel);

    void setLogLevelCode(int logLevelCode);

    void setLogOrder(long logOrder);

    void setTags(Map<String, Object> tags);

    void setTag(String key, Object value);

    /**
     * Writes four tags: error set to true, the simple class name, the message (or an empty string
     * when it is null), and the stack text from ExceptionUtils. A null throwable throws at
     * getClass after error has already been set.
     */
    default void tagError(Throwable throwable) {
        setTag("error", true);
        setTag("error.kind", throwable.getClass().getSimpleName());
        setTag("error.message", throwable.getMessage() != null ? throwable.getMessage() : "");
        setTag("error.stack", ExceptionUtils.toString(throwable));
    }

    <T> T removeTag(String key);

}
