package io.ixmevo.agent.trace;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.thirdparty.io.opentracing.Span;
import io.ixmevo.agent.thirdparty.io.opentracing.SpanContext;
import io.ixmevo.agent.thirdparty.io.opentracing.Tracer;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextCodec;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.scope.IxmevoScopeManager;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanBuilder;
import io.ixmevo.agent.trace.span.IxmevoSpanContext;
import io.ixmevo.agent.trace.span.IxmevoSpanListener;
import io.ixmevo.agent.trace.span.IxmevoSpanRecorder;
import io.ixmevo.agent.trace.span.impl.StandardIxmevoSpanBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * OpenTracing tracer producing IxmevoSpans. Finished spans are reported through reportSpan by the
 * span listeners (the invocation listener reports every span it sees finish); the sampler decides
 * which of them reach the reporter. Span context codecs are kept one per format.
 */
public class IxmevoTracer implements Tracer {

    private static final Logger LOGGER = LoggerFactory.getLogger(IxmevoTracer.class);

    private final IxmevoScopeManager scopeManager;
    private final IxmevoSpanRecorder spanRecorder;
    private final Sampler defaultSampler;
    private final AtomicLong spanCounter = new AtomicLong();

    /**
     * Copy-on-write, so span notification iterates without locking while listeners are
     * (de)registered; kept sorted by ascending order().
     */
    private final List<IxmevoSpanListener> spanListeners = new CopyOnWriteArrayList<IxmevoSpanListener>();
    private final Map<Format, IxmevoSpanContextCodec> spanContextCodecs =
            new ConcurrentHashMap<Format, IxmevoSpanContextCodec>();

    private volatile MonitoringDataReporter reporter;
    private volatile Sampler sampler;

    public IxmevoTracer(MonitoringDataReporter reporter,
                        IxmevoScopeManager scopeManager,
                        IxmevoSpanRecorder spanRecorder,
                        Sampler sampler,
                        Collection<IxmevoSpanListener> spanListeners,
                        Map<Format, IxmevoSpanContextCodec> spanContextCodecs) {
        this.reporter = reporter;
        this.scopeManager = scopeManager;
        this.spanRecorder = spanRecorder;
        this.defaultSampler = sampler;
        this.sampler = sampler;
        if (spanListeners != null) {
            for (IxmevoSpanListener spanListener : spanListeners) {
                registerSpanListener(spanListener);
            }
        }
        if (spanContextCodecs != null) {
            this.spanContextCodecs.putAll(spanContextCodecs);
        }
    }

    @Override
    public IxmevoScopeManager scopeManager() {
        return scopeManager;
    }

    /**
     * Null when no span is active on the current thread.
     */
    @Override
    public IxmevoSpan activeSpan() {
        IxmevoScope scope = scopeManager.active();
        return scope != null ? scope.span() : null;
    }

    @Override
    public IxmevoScope activateSpan(Span span) {
        return scopeManager.activate(span, false);
    }

    @Override
    public IxmevoSpanBuilder buildSpan(String operationName) {
        return new StandardIxmevoSpanBuilder(this, operationName, spanCounter);
    }

    /**
     * Does nothing when no codec is registered for the format.
     */
    @Override
    public <C> void inject(SpanContext spanContext, Format<C> format, C carrier) {
        IxmevoSpanContextCodec<C> codec = spanContextCodecs.get(format);
        if (codec == null) {
            LOGGER.debug("No span context codec is registered for format " + format);
            return;
        }
        if (!(spanContext instanceof IxmevoSpanContext)) {
            throw new IllegalArgumentException("Only 'IxmevoSpanContext' is allowed");
        }
        codec.inject((IxmevoSpanContext) spanContext, carrier);
    }

    /**
     * Returns what the format's codec extracts, or null when no codec is registered for it.
     */
    @Override
    public <C> IxmevoSpanContext extract(Format<C> format, C carrier) {
        IxmevoSpanContextCodec<C> codec = spanContextCodecs.get(format);
        if (codec == null) {
            LOGGER.debug("No span context codec is registered for format " + format);
            return null;
        }
        return codec.extract(carrier);
    }

    @Override
    public void close() {
    }

    public IxmevoSpanRecorder spanRecorder() {
        return spanRecorder;
    }

    public Collection<IxmevoSpanListener> spanListeners() {
        return spanListeners;
    }

    public Collection<IxmevoSpanListener> getSpanListeners() {
        return Collections.unmodifiableList(spanListeners);
    }

    /**
     * Inserted after every listener with the same or a lower order(), so the list stays sorted.
     */
    public synchronized void registerSpanListener(IxmevoSpanListener spanListener) {
        int index = 0;
        while (index < spanListeners.size() && spanListeners.get(index).order() <= spanListener.order()) {
            index++;
        }
        spanListeners.add(index, spanListener);
    }

    public synchronized void deregisterSpanListener(IxmevoSpanListener spanListener) {
        spanListeners.remove(spanListener);
    }

    public synchronized void clearSpanListeners() {
        spanListeners.clear();
    }

    public Collection<IxmevoSpanContextCodec> getSpanContextCodecs() {
        return Collections.unmodifiableCollection(new ArrayList<IxmevoSpanContextCodec>(spanContextCodecs.values()));
    }

    /**
     * Replaces the codec registered earlier for the same format.
     */
    public void registerSpanContextCodec(IxmevoSpanContextCodec spanContextCodec) {
        spanContextCodecs.put(spanContextCodec.getFormat(), spanContextCodec);
    }

    public void deregisterSpanContextCodec(IxmevoSpanContextCodec spanContextCodec) {
        spanContextCodecs.remove(spanContextCodec.getFormat(), spanContextCodec);
    }

    public void clearSpanContextCodecs() {
        spanContextCodecs.clear();
    }

    public Sampler getSampler() {
        return sampler;
    }

    public void setSampler(Sampler sampler) {
        this.sampler = sampler;
    }

    /**
     * Restores the sampler the tracer was created with.
     */
    public void resetSampler() {
        this.sampler = defaultSampler;
    }

    public MonitoringDataReporter getReporter() {
        return reporter;
    }

    public void setReporter(MonitoringDataReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Reports the span if the sampler (none: every span) accepts it. Report errors are logged,
     * not thrown.
     */
    public void reportSpan(IxmevoSpan span) {
        Sampler sampler = this.sampler;
        if (sampler != null && !sampler.isSampled(span)) {
            return;
        }
        MonitoringDataReporter reporter = this.reporter;
        if (reporter == null) {
            return;
        }
        try {
            reporter.report(span);
        } catch (Throwable t) {
            LOGGER.error("Error occurred while reporting span " + span.getId(), t);
        }
    }

    /**
     * Reports the sampled spans together, so the reporter can send them as one batch.
     */
    public void reportSpans(Collection<IxmevoSpan> spans) {
        Sampler sampler = this.sampler;
        List<IxmevoSpan> sampledSpans = new ArrayList<IxmevoSpan>(spans.size());
        for (IxmevoSpan span : spans) {
            if (sampler == null || sampler.isSampled(span)) {
                sampledSpans.add(span);
            }
        }
        MonitoringDataReporter reporter = this.reporter;
        if (reporter == null || sampledSpans.isEmpty()) {
            return;
        }
        try {
            reporter.report(sampledSpans);
        } catch (Throwable t) {
            LOGGER.error("Error occurred while reporting " + sampledSpans.size() + " spans", t);
        }
    }

}
