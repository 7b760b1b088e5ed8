/*
 * Holds one log record's trace ids, message, context name, timestamp, level, level code, order and
 * tags as plain fields with getters and setters, with the tag methods sharing one HashMap. The
 * object stays mutable after build, which the appenders rely on when they pass it to
 * LogSupport.associateWithTraceIfAvailable.
 */
package io.ixmevo.agent.log.model.impl;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.model.impl.BaseStandardApplicationAwareMonitoringData;
import io.ixmevo.agent.log.model.MutableLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable log record built by StandardLogBuilder. The tags map is created on first use, so
 * getTags returns null until a tag has been set. setTags merges into what is already held.
 */
@SuppressWarnings("unchecked")
public class StandardLog extends BaseStandardApplicationAwareMonitoringData implements MutableLog {

    /**
     * Null unless set; the builder passes its values through, null included.
     */
    protected String traceId;
    protected String transactionId;
    protected String spanId;

    protected String logMessage;
    protected String logContextName;
    protected long logTimestamp;
    protected String logLevel;
    /**
     * The appenders pass 0 for TRACE up to 5 for FATAL and -1 for other levels; 0 is also the
     * default when nothing is set.
     */
    protected int logLevelCode;
    protected long logOrder;

    /**
     * getTag and removeTag return null while this is null, without creating it.
     */
    protected Map<String, Object> tags;

    public StandardLog(String id, ApplicationInfo applicationInfo) {
        super(id, applicationInfo);
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getSpanId() {
        return spanId;
    }

    @Override
    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    @Override
    public String getLogMessage() {
        return logMessage;
    }

    @Override
    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    @Override
    public String getLogContextName() {
        return logContextName;
    }

    @Override
    public void setLogContextName(String logContextName) {
        this.logContextName = logContextName;
    }

    @Override
    public long getLogTimestamp() {
        return logTimestamp;
    }

    @Override
    public void setLogTimestamp(long logTimestamp) {
        this.logTimestamp = logTimestamp;
    }

    @Override
    public String getLogLevel() {
        return logLevel;
    }

    @Override
    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public int getLogLevelCode() {
        return logLevelCode;
    }

    @Override
    public void setLogLevelCode(int logLevelCode) {
        this.logLevelCode = logLevelCode;
    }

    @Override
    public long getLogOrder() {
        return logOrder;
    }

    @Override
    public void setLogOrder(long logOrder) {
        this.logOrder = logOrder;
    }

    @Override
    public <T> T getTag(String key) {
        if (tags != null) {
            // The cast to T is unchecked, so a value of another type fails with ClassCastException
            // only where the caller assigns it, e.g. Integer x = log.getTag("k") on a String
            // value.
            return (T) tags.get(key);
        }
        return null;
    }

    @Override
    public Map<String, Object> getTags() {
        // The live map, not a copy, so changes made through it show on the log; may be null.
        return tags;
    }

    /**
     * A null map is ignored; otherwise its entries are merged in, overwriting equal keys.
     */
    @Override
    public void setTags(Map<String, Object> tags) {
        if (tags == null) {
            return;
        }
        if (this.tags == null) {
            this.tags = new HashMap<String, Object>();
        }
        // Entries are copied into this log's own map; with {a=1} held and {a=2, b=3} given, the
        // result is {a=2, b=3}.
        this.tags.putAll(tags);
    }

    @Override
    public void setTag(String key, Object value) {
        if (tags == null) {
            tags = new HashMap<String, Object>();
        }
        // HashMap accepts a null key or value here.
        tags.put(key, value);
    }

    @Override
    public <T> T removeTag(String key) {
        if (tags != null) {
            // Removing the last tag leaves an empty map, not null, so getTags then returns an
            // empty map.
            return (T) tags.remove(key);
        }
        return null;
    }

    @Override
    public String toString() {
        // Leaves out logLevelCode and the id and application info held by the base class.
        return "StandardLog{" +
                "logLevel='" + logLevel + '\'' +
                ", logContextName='" + logContextName + '\'' +
                ", logTimestamp=" + logTimestamp +
                ", logOrder=" + logOrder +
                ", traceId='" + traceId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", spanId='" + spanId + '\'' +
                ", logMessage='" + logMessage + '\'' +
                ", tags=" + tags +
                '}';
    }

}
