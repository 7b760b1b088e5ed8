/*
 * Turns a set of chained settings into a StandardIxmevoSpan. build(), startManual() and
 * startActive() all go through start(). createSpan() reads the tracer's active span, derives the
 * ids, timestamp, order, service name and application info, and then copies tags and properties
 * onto the new span. start() next hands the span to the tracer's recorder unless recording is
 * suppressed, runs the parent span's child callbacks, and finally notifies the tracer's span
 * listeners. The AtomicLong passed in supplies the order of spans built without an explicit one,
 * and each such span increments it once.
 */
package io.ixmevo.agent.trace.span.impl;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.model.impl.BaseStandardApplicationAwareMonitoringDataBuilder;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.Span;
import io.ixmevo.agent.thirdparty.io.opentracing.SpanContext;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanBuilder;
import io.ixmevo.agent.trace.span.IxmevoSpanCallback;
import io.ixmevo.agent.trace.span.IxmevoSpanContext;
import io.ixmevo.agent.trace.span.IxmevoSpanListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fluent builder for IxmevoSpan. Settings are only collected here; start() resolves the parent,
 * ids, order and application info, taking explicit values first, then the active span, then
 * process-wide defaults.
 */
public class StandardIxmevoSpanBuilder extends BaseStandardApplicationAwareMonitoringDataBuilder<IxmevoSpan, IxmevoSpanBuilder> implements IxmevoSpanBuilder {

    /**
     * Logged under the IxmevoSpanBuilder interface name rather than this class; it is used only to
     * report listener failures in start().
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(IxmevoSpanBuilder.class);

    private final IxmevoTracer tracer;
    private final String operationName;
    private final AtomicLong spanCounter;

    /**
     * Domain and class name default to empty strings rather than null, so createSpan() passes
     * non-null names unless a caller explicitly sets null.
     */
    private String domainName = "";
    private String className = "";

    private String serviceName;
    private String traceId;
    private String transactionId;
    private String spanId;
    /**
     * Null means no explicit order; createSpan() then takes spanCounter.incrementAndGet(), for
     * example 42 when the counter stood at 41.
     */
    private Long spanOrder = null;
    private IxmevoSpanContext parentSpanContext;
    private boolean ignoreActiveSpan;
    private boolean dontRecord;
    /**
     * Held in milliseconds; zero means unset, and createSpan() then uses
     * System.currentTimeMillis().
     */
    private long startTimestamp;
    private Map<String, Object> tags;
    private Map<String, Object> properties;
    /**
     * entryPoint makes createSpan() ignore the parent for the transaction id, service name and
     * application info; newTraceEntry also forces a fresh trace id.
     */
    private boolean entryPoint;
    private boolean newTraceEntry;

    public StandardIxmevoSpanBuilder(IxmevoTracer tracer, String operationName, AtomicLong spanCounter) {
        this.tracer = tracer;
        this.operationName = operationName;
        this.spanCounter = spanCounter;
    }

    @Override
    public IxmevoSpanBuilder withDomainName(String domainName) {
        this.domainName = domainName;
        return this;
    }

    @Override
    public IxmevoSpanBuilder withClassName(String className) {
        this.className = className;
        return this;
    }

    @Override
    public IxmevoSpanBuilder withServiceName(String serviceName) {
        // Names that StringUtils.hasValue rejects are dropped, so an earlier accepted name
        // survives and the parent or global fallback still applies when none was accepted.
        if (StringUtils.hasValue(serviceName)) {
            this.serviceName = serviceName;
        }
        return this;
    }

    @Override
    public IxmevoSpanBuilder withTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder withTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder withSpanId(String spanId) {
        this.spanId = spanId;
        return this;
    }

    @Override
    public IxmevoSpanBuilder withSpanOrder(long spanOrder) {
        // Boxing into the Long field is what marks the order as explicit; no later call can reset
        // it to null.
        this.spanOrder = spanOrder;
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder asChildOf(SpanContext parent) {
        // Only this tracer's own context type is accepted. Any other OpenTracing SpanContext is
        // rejected with an exception; a null parent, as extracted from a carrier without one, is
        // ignored.
        if (parent != null && !(parent instanceof IxmevoSpanContext)) {
            throw new IllegalArgumentException("Only 'IxmevoSpanContext' is allowed");
        }
        this.parentSpanContext = (IxmevoSpanContext) parent;
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder asChildOf(Span parent) {
        // A null parent fails this check too, because null is not an instance of IxmevoSpan,
        // whereas the SpanContext overload ignores null.
        if (!(parent instanceof IxmevoSpan)) {
            throw new IllegalArgumentException("Only 'IxmevoSpan' is allowed");
        }
        this.parentSpanContext = (IxmevoSpanContext) parent.context();
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder addReference(String referenceType, SpanContext referencedContext) {
        // Every call throws, so asChildOf is the only way to relate this span to another.
        throw new UnsupportedOperationException("'addReference' is supported yet");
    }

    @Override
    public StandardIxmevoSpanBuilder ignoreActiveSpan() {
        this.ignoreActiveSpan = true;
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder dontRecord() {
        // createSpan() also sets this flag when the active parent carries the stop-recording
        // marker.
        this.dontRecord = true;
        return this;
    }

    @Override
    public IxmevoSpanBuilder entryPoint(boolean newTraceEntry) {
        // Even entryPoint(false) marks an entry point; the argument only decides whether a new
        // trace id is generated.
        this.entryPoint = true;
        this.newTraceEntry = newTraceEntry;
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder withTag(String key, String value) {
        // A null value is skipped rather than stored, so a tag set earlier under the same key is
        // kept.
        if (value == null) {
            return this;
        }
        // The map is created lazily, so a builder without tags leaves it null and createSpan()
        // skips setTags.
        if (this.tags == null) {
            this.tags = new HashMap<String, Object>();
        }
        this.tags.put(key, value);
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder withTag(String key, boolean value) {
        if (this.tags == null) {
            this.tags = new HashMap<String, Object>();
        }
        this.tags.put(key, value);
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder withTag(String key, Number value) {
        if (value == null) {
            return this;
        }
        if (this.tags == null) {
            this.tags = new HashMap<String, Object>();
        }
        this.tags.put(key, value);
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder withTag(String key, Object value) {
        if (value == null) {
            return this;
        }
        if (this.tags == null) {
            this.tags = new HashMap<String, Object>();
        }
        this.tags.put(key, value);
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder withProperty(String key, Object value) {
        if (value == null) {
            return this;
        }
        if (this.properties == null) {
            this.properties = new HashMap<String, Object>();
        }
        this.properties.put(key, value);
        return this;
    }

    @Override
    public StandardIxmevoSpanBuilder withStartTimestamp(long microseconds) {
        // Integer division converts to milliseconds: 1700000123456 µs becomes 1700000123 ms, and
        // anything under 1000 µs becomes 0, which is then treated as unset.
        this.startTimestamp = microseconds / 1000;
        return this;
    }

    @Override
    public IxmevoSpan build() {
        return this.start();
    }

    @Override
    public IxmevoScope startActive(boolean finishSpanOnClose) {
        IxmevoSpan span = this.start();
        // By the time the scope is activated, the span has already been recorded and its listeners
        // notified.
        return this.tracer.scopeManager().activate(span, finishSpanOnClose);
    }

    @Override
    @Deprecated
    public IxmevoSpan startManual() {
        return this.start();
    }

    @Override
    public IxmevoSpan start() {
        // The active span is read again here and ignoreActiveSpan is not consulted, so the active
        // span's child callbacks still run for spans built with ignoreActiveSpan().
        IxmevoSpan parentSpan = tracer.activeSpan();
        IxmevoSpan span = createSpan();
        // createSpan() may have switched dontRecord on just above, so this check has to come after
        // it.
        if (!dontRecord) {
            tracer.spanRecorder().add(span);
        } else {
            // Unrecorded spans carry this marker so later code can tell them apart from spans that
            // are missing from the recorder.
            span.putProperty("IXMEVO::WAS_NOT_RECORDED", true);
        }

        // Notify parent span if exists
        if (parentSpan != null) {
            // This is an unchecked cast: the property must hold a list of IxmevoSpanCallback.
            // Exceptions from these callbacks are not caught here, unlike listener exceptions
            // below.
            List<IxmevoSpanCallback> spanCallbacks =
                    (List<IxmevoSpanCallback>) parentSpan.getProperty("IXMEVO::SPAN_CALLBACKS");
            if (spanCallbacks != null) {
                for (IxmevoSpanCallback spanCallback : spanCallbacks) {
                    spanCallback.onChildSpanStarted(span);
                }
            }
        }

        // Notify span listeners
        Collection<IxmevoSpanListener> spanListeners = tracer.spanListeners();
        // A null listener collection from the tracer simply means there is nothing to notify.
        if (spanListeners != null) {
            for (IxmevoSpanListener spanListener : spanListeners) {
                try {
                    spanListener.onSpanStarted(span);
                } catch (Throwable t) {
                    LOGGER.error(
                            "Error occurred while notifying span listener on span start: " + spanListener,
                            t);
                    // Rethrowing ends the loop, so later listeners are not notified and the caller
                    // gets the exception even though the span is already recorded.
                    if (spanListener.failOnError()) {
                        ExceptionUtils.sneakyThrow(t);
                    }
                }
            }
        }
        return span;
    }

    private ApplicationInfo getApplicationInfo(IxmevoSpan parentSpan) {
        // applicationInfo is the field inherited from the base builder; an explicit value wins
        // over both the parent and the global info.
        if (applicationInfo != null) { // Set manually
            return applicationInfo;
        }
        // An entry point always takes the process-wide info, even when a parent span exists.
        if (parentSpan != null && !entryPoint) { // Get from parent
            // The new ApplicationInfo copies every application field of the parent one by one.
            return new ApplicationInfo(
                    parentSpan.getApplicationId(),
                    parentSpan.getApplicationInstanceId(),
                    parentSpan.getApplicationDomainName(),
                    parentSpan.getApplicationClassName(),
                    parentSpan.getApplicationName(),
                    parentSpan.getApplicationVersion(),
                    parentSpan.getApplicationStage(),
                    parentSpan.getApplicationRuntime(),
                    parentSpan.getApplicationRuntimeVersion(),
                    parentSpan.getApplicationTags());
        } else { // Get from global static
            return MonitoringSupport.getApplicationInfo();
        }
    }

    private String getServiceName(IxmevoSpan parentSpan) {
        if (serviceName != null) { // Set manually
            return serviceName;
        }
        if (parentSpan != null && !entryPoint) { // Get from parent
            return parentSpan.getServiceName();
        } else { // Get from global static application info
            // Without a parent, or at an entry point, the service name is the application name
            // from the process-wide info.
            return MonitoringSupport.getApplicationInfo().getApplicationName();
        }
    }

    private StandardIxmevoSpan createSpan() {
        long threadId = Thread.currentThread().getId();
        // Because parentSpan is null under ignoreActiveSpan, the parent-based service name and
        // application info are skipped as well.
        IxmevoSpan parentSpan = this.ignoreActiveSpan ? null : tracer.activeSpan();
        boolean localRoot = parentSpan == null;
        // The span is a thread-local root when it has no parent or its parent was started on
        // another thread; for example, a parent on thread 7 and a current thread of 12 give true.
        boolean threadLocalRoot = parentSpan == null ? true : threadId != parentSpan.getThreadId();

        boolean stopRecording = false;

        IxmevoSpanContext parentSpanContext = this.parentSpanContext;
        // The active span's context is used only when no explicit parent was given, so an
        // asChildOf parent also bypasses the stop-recording check below.
        if (parentSpanContext == null && !this.ignoreActiveSpan && parentSpan != null) {
            // The stop marker propagates: this span is left unrecorded and is itself marked at the
            // end of the method, so its children are suppressed too.
            if (Boolean.TRUE.equals(parentSpan.getProperty("IXMEVO::STOP_RECORDING"))) {
                this.dontRecord = true;
                stopRecording = true;
            }
            parentSpanContext = parentSpan.context();
        }

        String traceId = this.traceId;
        // Trace id: with an active parent, entryPoint(true) gets a new UUID while
        // entryPoint(false) keeps the parent's trace id.
        if (traceId == null) {
            if (entryPoint && newTraceEntry) {
                // Entry point and new trace entry requested
                traceId = UUID.randomUUID().toString();
            } else if (parentSpanContext != null) {
                // Span have parent
                traceId = parentSpanContext.getTraceId();
            } else {
                // Local root
                traceId = UUID.randomUUID().toString();
            }
        }

        String transactionId = this.transactionId;
        if (transactionId == null) {
            // Any entry point starts a new transaction, whatever the value of newTraceEntry.
            if (entryPoint) {
                // Entry point
                transactionId = UUID.randomUUID().toString();
            } else if (parentSpanContext != null) {
                // Span have parent
                transactionId = parentSpanContext.getTransactionId();
            } else {
                // Local root
                transactionId = UUID.randomUUID().toString();
            }
        }

        String spanId = this.spanId;
        if (spanId == null) {
            // Span ids are always fresh random UUIDs unless set explicitly; they are never derived
            // from the parent.
            spanId = UUID.randomUUID().toString();
        }

        ApplicationInfo applicationInfo = getApplicationInfo(parentSpan);

        StandardIxmevoSpan span = new StandardIxmevoSpan(
                spanId,
                applicationInfo,
                tracer,
                parentSpanContext,
                traceId,
                transactionId,
                spanId,
                threadId,
                this.operationName,
                this.startTimestamp != 0 ? this.startTimestamp : System.currentTimeMillis(),
                this.spanOrder != null ? this.spanOrder.longValue() : spanCounter.incrementAndGet(),
                localRoot,
                threadLocalRoot,
                entryPoint,
                newTraceEntry);

        // The service name is set after construction, using the same parent-or-global choice as
        // the application info.
        span.setServiceName(getServiceName(parentSpan));

        span.setClassName(this.className);
        span.setDomainName(this.domainName);

        // Tags and properties are handed to the span only if something was added to the builder.
        if (this.tags != null) {
            span.setTags(this.tags);
        }

        if (this.properties != null) {
            span.setProperties(this.properties);
        }

        if (stopRecording) {
            // Marking the child is what carries the stop-recording state on to its own children.
            span.putProperty("IXMEVO::STOP_RECORDING", true);
        }

        return span;
    }

}
