/*
 * Collects a log's values through chained with* calls that each return the same builder, and turns
 * them into a StandardLog in build. Fields stay set after build, so a second build repeats them
 * with a fresh order value and its own copy of the tags. Timestamp and order are boxed so a
 * missing value can be told from zero and filled at build.
 */
package io.ixmevo.agent.log.model.impl;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.model.impl.BaseStandardApplicationAwareMonitoringDataBuilder;
import io.ixmevo.agent.log.model.Log;
import io.ixmevo.agent.log.model.LogBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accumulates values and creates a new StandardLog on each build. Without an id a random one is
 * generated, without application info the process-wide one, and without a timestamp the build time.
 */
public class StandardLogBuilder
        extends BaseStandardApplicationAwareMonitoringDataBuilder<Log, LogBuilder>
        implements LogBuilder {

    /**
     * Shared with LogSupport; each build without an explicit order takes the next value.
     */
    private final AtomicLong logCounter;

    private String traceId;
    private String transactionId;
    private String spanId;

    private String logMessage;
    private String logContextName;
    /**
     * Null means unset; an explicit 0 is kept as 0.
     */
    private Long logTimestamp;
    private String logLevel;
    /**
     * Primitive, so an unset code reaches the log as 0, the code the appenders use for TRACE.
     */
    private int logLevelCode;
    /**
     * Null means take the counter's next value at build.
     */
    private Long logOrder;

    private Map<String, Object> tags;
    /**
     * Only the last throwable given is kept; passing null clears it.
     */
    private Throwable error;

    public StandardLogBuilder(AtomicLong logCounter) {
        this.logCounter = logCounter;
    }

    @Override
    public LogBuilder withTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    @Override
    public LogBuilder withTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    @Override
    public LogBuilder withSpanId(String spanId) {
        this.spanId = spanId;
        return this;
    }

    @Override
    public LogBuilder withLogMessage(String logMessage) {
        this.logMessage = logMessage;
        return this;
    }

    @Override
    public LogBuilder withLogContextName(String logContextName) {
        this.logContextName = logContextName;
        return this;
    }

    @Override
    public LogBuilder withLogTimestamp(long logTimestamp) {
        this.logTimestamp = logTimestamp;
        return this;
    }

    @Override
    public LogBuilder withLogLevel(String logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    @Override
    public LogBuilder withLogLevelCode(int logLevelCode) {
        this.logLevelCode = logLevelCode;
        return this;
    }

    @Override
    public LogBuilder withLogOrder(long logOrder) {
        this.logOrder = logOrder;
        return this;
    }

    @Override
    public LogBuilder withTag(String tagName, Object tagValue) {
        if (tags == null) {
            tags = new HashMap<String, Object>();
        }
        // Repeating a name overwrites the earlier value. The log4j 2 appender adds trailing
        // TagParameters last to first, so of two with the same name the earlier parameter wins.
        tags.put(tagName, tagValue);
        return this;
    }

    /**
     * The error tags (see MutableLog.tagError) are set on build, after the other tags.
     */
    @Override
    public LogBuilder withErrorTag(Throwable error) {
        this.error = error;
        return this;
    }

    @Override
    public LogBuilder withTags(Map<String, Object> tags) {
        if (this.tags == null) {
            this.tags = new HashMap<String, Object>();
        }
        // A null map makes putAll throw NullPointerException, unlike StandardLog.setTags, which
        // ignores null; equal keys replace values from withTag.
        this.tags.putAll(tags);
        return this;
    }

    @Override
    public Log build() {
        // Null falls back to MonitoringSupport's application info, read again on each build.
        ApplicationInfo applicationInfo = this.applicationInfo != null
                ? this.applicationInfo : MonitoringSupport.getApplicationInfo();

        StandardLog log = new StandardLog(id, applicationInfo);

        log.setTraceId(traceId);
        log.setTransactionId(transactionId);
        log.setSpanId(spanId);
        log.setLogMessage(logMessage);
        log.setLogContextName(logContextName);
        log.setLogTimestamp(logTimestamp != null ? logTimestamp : System.currentTimeMillis());
        log.setLogLevel(logLevel);
        log.setLogLevelCode(logLevelCode);
        // The shared counter advances only for builds without an explicit order; three such builds
        // after the counter reached 10 get 11, 12 and 13.
        log.setLogOrder(logOrder != null ? logOrder : logCounter.incrementAndGet());
        // The map is copied, so later with* calls do not change logs already built.
        log.setTags(tags);
        if (error != null) {
            // Skipped when no throwable was given or it was cleared with null.
            log.tagError(error);
        }

        return log;
    }

}
