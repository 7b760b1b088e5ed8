/*
 * Holds one span's identity, timing, names, tags and process-local properties, and drives its
 * listener notifications. The constructor derives the span's own context from the parent's, which
 * getParentSpanId later reads. initCompleted and the first finish call both walk the tracer's span
 * listeners in the order the collection returns, logging failures and rethrowing only for
 * listeners with failOnError. Names and the finish time are volatile, and tags and properties live
 * in concurrent maps, so other threads can read and change them while the span runs.
 */
package io.ixmevo.agent.trace.span.impl;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.model.impl.BaseStandardApplicationAwareMonitoringData;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.annotation.JsonIgnore;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.span.IxmevoMutableSpan;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanContext;
import io.ixmevo.agent.trace.span.IxmevoSpanListener;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Standard span. Its context carries the parent's baggage and a copy of the parent's local
 * baggage, so values such as the invocation context reach the children started under it.
 * Timestamps are milliseconds. Tags are reported; properties are not.
 */
public class StandardIxmevoSpan extends BaseStandardApplicationAwareMonitoringData implements IxmevoMutableSpan {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandardIxmevoSpan.class);

    /**
     * transient keeps these object references out of Java serialization of the span.
     */
    private final transient IxmevoTracer tracer;
    /**
     * Kept only so getParentSpanId can read the parent's span id; null for a span without parent.
     */
    private final transient IxmevoSpanContext parentContext;
    private final transient StandardIxmevoSpanContext context;

    private final String traceId;
    private final String transactionId;
    private final long threadId;
    private final long startTimestamp;
    /**
     * Supplied by the creator and only exposed through getSpanOrder; nothing in this class uses
     * it.
     */
    private final long spanOrder;
    private final boolean localRoot;
    private final boolean threadLocalRoot;
    private final boolean entryPoint;
    private final boolean newTraceEntry;

    /**
     * volatile so a name changed on one thread (setOperationName or the IxmevoMutableSpan setters)
     * is seen by others without locking.
     */
    private volatile String operationName;
    private volatile String serviceName;
    private volatile String className;
    private volatile String domainName;
    /**
     * Stays 0 until finish runs; getDuration treats any value <= 0 as not finished.
     */
    private volatile long finishTimestamp;

    /**
     * Concurrent maps: spans are tagged from several threads (e.g. by child spans' callbacks).
     * Null values cannot be stored and are ignored.
     */
    private final Map<String, Object> tags = new ConcurrentHashMap<String, Object>();
    private final transient Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
    /**
     * compareAndSet on this flag lets exactly one caller, on any thread, set the finish time and
     * notify listeners.
     */
    private final transient AtomicBoolean finished = new AtomicBoolean();

    public StandardIxmevoSpan(String id,
                              ApplicationInfo applicationInfo,
                              IxmevoTracer tracer,
                              IxmevoSpanContext parentContext,
                              String traceId,
                              String transactionId,
                              String spanId,
                              long threadId,
                              String operationName,
                              long startTimestamp,
                              long spanOrder,
                              boolean localRoot,
                              boolean threadLocalRoot,
                              boolean entryPoint,
                              boolean newTraceEntry) {
        super(id, applicationInfo);
        this.tracer = tracer;
        this.parentContext = parentContext;
        // The context repeats traceId and transactionId and is the only place the span id is kept;
        // getSpanId is read from it.
        this.context = createContext(parentContext, traceId, transactionId, spanId);
        this.traceId = traceId;
        this.transactionId = transactionId;
        this.threadId = threadId;
        this.operationName = operationName;
        this.startTimestamp = startTimestamp;
        this.spanOrder = spanOrder;
        this.localRoot = localRoot;
        this.threadLocalRoot = threadLocalRoot;
        this.entryPoint = entryPoint;
        this.newTraceEntry = newTraceEntry;
    }

    public StandardIxmevoSpan(String id,
                              String applicationId, String applicationInstanceId,
                              String applicationDomainName, String applicationClassName, String applicationName,
                              String applicationVersion, String applicationStage,
                              String applicationRuntime, String applicationRuntimeVersion,
                              Map<String, Object> applicationTags,
                              IxmevoTracer tracer,
                              IxmevoSpanContext parentContext,
                              String traceId,
                              String transactionId,
                              String spanId,
                              long threadId,
                              String operationName,
                              long startTimestamp,
                              long spanOrder,
                              boolean localRoot,
                              boolean threadLocalRoot,
                              boolean entryPoint,
                              boolean newTraceEntry) {
        // Packs the flattened application fields into an ApplicationInfo and delegates to the main
        // constructor.
        this(id,
                new ApplicationInfo(applicationId, applicationInstanceId,
                        applicationDomainName, applicationClassName, applicationName,
                        applicationVersion, applicationStage,
                        applicationRuntime, applicationRuntimeVersion,
                        applicationTags),
                tracer, parentContext, traceId, transactionId, spanId, threadId, operationName,
                startTimestamp, spanOrder, localRoot, threadLocalRoot, entryPoint, newTraceEntry);
    }

    /**
     * Local baggage is copied, not shared: what a child sets (e.g. its own invocation context)
     * does not change the parent's.
     */
    private static StandardIxmevoSpanContext createContext(IxmevoSpanContext parentContext,
                                                           String traceId, String transactionId, String spanId) {
        // A span without parent gets a context with null passed for both the baggage and the local
        // baggage map.
        if (parentContext == null) {
            return new StandardIxmevoSpanContext(traceId, transactionId, spanId, null, null);
        }
        // Baggage is passed on as the parent returns it, while local baggage goes into a fresh
        // map; e.g. parent local {invocation=A}, the child sets invocation=B on its copy, the
        // parent still reads A.
        return new StandardIxmevoSpanContext(traceId, transactionId, spanId,
                parentContext.getBaggageItems(),
                new ConcurrentHashMap<String, Object>(parentContext.getLocalBaggageItems()));
    }

    @Override
    public IxmevoSpanContext context() {
        return context;
    }

    @Override
    @JsonIgnore
    public IxmevoTracer getTracer() {
        return tracer;
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String getParentSpanId() {
        // Derived from the parent context on each call rather than stored.
        return parentContext != null ? parentContext.getSpanId() : null;
    }

    @Override
    public long getThreadId() {
        return threadId;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    public StandardIxmevoSpan setOperationName(String operationName) {
        this.operationName = operationName;
        return this;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Not part of IxmevoMutableSpan, so only callers holding this concrete type can change the
     * service name.
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public String getDomainName() {
        return domainName;
    }

    @Override
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public long getStartTimestamp() {
        return startTimestamp;
    }

    @Override
    public long getFinishTimestamp() {
        return finishTimestamp;
    }

    /**
     * Until the span finishes, the time elapsed so far.
     */
    @Override
    public long getDuration() {
        // The volatile field is read once so the check and the subtraction use the same value;
        // e.g. start 1000 with no finish at now=1250 gives 250, and after finishing at 1300 it
        // stays 300.
        long finishTimestamp = this.finishTimestamp;
        if (finishTimestamp <= 0) {
            finishTimestamp = System.currentTimeMillis();
        }
        return finishTimestamp - startTimestamp;
    }

    public long getSpanOrder() {
        return spanOrder;
    }

    @Override
    public boolean isLocalRoot() {
        return localRoot;
    }

    @Override
    public boolean isThreadLocalRoot() {
        return threadLocalRoot;
    }

    @Override
    public boolean isEntryPoint() {
        return entryPoint;
    }

    @Override
    public boolean isNewTraceEntry() {
        return newTraceEntry;
    }

    @Override
    public StandardIxmevoSpan setTag(String key, String value) {
        // The typed overloads all route to setTag(String, Object), so a null String or Number is
        // ignored there too.
        return setTag(key, (Object) value);
    }

    @Override
    public StandardIxmevoSpan setTag(String key, boolean value) {
        return setTag(key, (Object) value);
    }

    @Override
    public StandardIxmevoSpan setTag(String key, Number value) {
        return setTag(key, (Object) value);
    }

    @Override
    public StandardIxmevoSpan setTag(String key, Object value) {
        if (value != null) {
            // A null value leaves any existing tag under the key in place rather than removing it.
            tags.put(key, value);
        }
        return this;
    }

    @Override
    public <T> T getTag(String key) {
        // Unchecked cast: a wrong expected type fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) tags.get(key);
    }

    @Override
    public Map<String, Object> getTags() {
        return tags;
    }

    /**
     * Goes entry by entry through setTag, adding to the existing tags and skipping null values;
     * nothing is cleared first.
     */
    public void setTags(Map<String, Object> tags) {
        for (Map.Entry<String, Object> e : tags.entrySet()) {
            setTag(e.getKey(), e.getValue());
        }
    }

    @Override
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    @Override
    public void putProperty(String key, Object value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    /**
     * Same merge as setTags: entries are added through putProperty, with null values skipped.
     */
    public void setProperties(Map<String, Object> properties) {
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            putProperty(e.getKey(), e.getValue());
        }
    }

    @Override
    public void putPropertyToList(String key, Object value) {
        // compute runs atomically per key, so two threads appending under the same key cannot each
        // create a list and lose a value. A non-List already under the key fails the cast.
        properties.compute(key, (k, existing) -> {
            // A CopyOnWriteArrayList lets code iterate the list got from getProperty while other
            // threads append.
            List<Object> list = existing != null ? (List<Object>) existing : new CopyOnWriteArrayList<Object>();
            list.add(value);
            return list;
        });
    }

    @Override
    public <T> T removeProperty(String key) {
        return (T) properties.remove(key);
    }

    /**
     * All four log methods discard their input; the span keeps no log records and only returns
     * itself for chaining.
     */
    @Override
    public StandardIxmevoSpan log(Map<String, ?> fields) {
        return this;
    }

    @Override
    public StandardIxmevoSpan log(long timestampMicroseconds, Map<String, ?> fields) {
        return this;
    }

    @Override
    public StandardIxmevoSpan log(String event) {
        return this;
    }

    @Override
    public StandardIxmevoSpan log(long timestampMicroseconds, String event) {
        return this;
    }

    @Override
    public StandardIxmevoSpan setBaggageItem(String key, String value) {
        // Baggage is stored on the context, so spans built later with this context as parent
        // receive it through createContext.
        context.setBaggageItem(key, value);
        return this;
    }

    @Override
    public String getBaggageItem(String key) {
        return context.getBaggageItem(key);
    }

    @Override
    public void initCompleted() {
        // Unlike finish, this has no guard: each call notifies onSpanInitialized again.
        notifySpanListeners(false);
    }

    @Override
    public void finish() {
        // finish(long) takes microseconds, so milliseconds are scaled up; e.g. 1700 ms becomes
        // 1700000.
        finish(System.currentTimeMillis() * 1000);
    }

    /**
     * Only the first call finishes the span and notifies the listeners.
     */
    @Override
    public void finish(long finishMicros) {
        // The flag is set before the timestamp, so a concurrent second call returns at once,
        // possibly before finishTimestamp is written.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        // Integer division truncates back to milliseconds; e.g. 1234567 microseconds gives 1234.
        this.finishTimestamp = finishMicros / 1000;
        notifySpanListeners(true);
    }

    private void notifySpanListeners(boolean onFinish) {
        Collection<IxmevoSpanListener> spanListeners = tracer != null ? tracer.spanListeners() : null;
        if (spanListeners == null) {
            return;
        }
        for (IxmevoSpanListener spanListener : spanListeners) {
            try {
                // One loop serves both events; onFinish picks onSpanFinished or onSpanInitialized.
                if (onFinish) {
                    spanListener.onSpanFinished(this);
                } else {
                    spanListener.onSpanInitialized(this);
                }
            } catch (Throwable t) {
                LOGGER.error("Error occurred while notifying span listener on span "
                        + (onFinish ? "finish" : "initialization") + ": " + spanListener, t);
                // A rethrow here skips the remaining listeners; on finish the flag is already set,
                // so calling finish again does not reach them.
                if (spanListener.failOnError()) {
                    ExceptionUtils.sneakyThrow(t);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Shows ids, names, timestamps and tags; properties, baggage, serviceName and the tracer
        // are left out.
        return "StandardIxmevoSpan{" +
                "id='" + getId() + '\'' +
                ", traceId='" + traceId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", parentSpanId='" + getParentSpanId() + '\'' +
                ", operationName='" + operationName + '\'' +
                ", className='" + className + '\'' +
                ", domainName='" + domainName + '\'' +
                ", startTimestamp=" + startTimestamp +
                ", finishTimestamp=" + finishTimestamp +
                ", tags=" + tags +
                '}';
    }

}
