package io.ixmevo.agent.test.trace.runner.core.sample;

import io.ixmevo.agent.core.factory.Factory;
import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Samples with one sampler per trace (each test runs in its own trace), so every trace gets its
 * own budget. Installed for spans and logs while a test run is active.
 */
public class TestTraceAwareSampler<T> implements Sampler<T> {

    /**
     * Set by the test runner helpers on suite, test and before/after spans; such spans are always
     * sampled and do not count against the trace's budget.
     */
    public static final String NO_SAMPLE_PROP_NAME = "IXMEVO::NO_SAMPLE";

    /**
     * One sampler per trace id; this class never removes entries.
     */
    private final Map<String, Sampler<T>> traceSamplerMap = new ConcurrentHashMap<String, Sampler<T>>();

    private final Factory<Sampler<T>> samplerFactory;

    public TestTraceAwareSampler(Factory<Sampler<T>> samplerFactory) {
        this.samplerFactory = samplerFactory;
    }

    /**
     * A span is sampled within its own trace; it may be reported after its trace is no longer
     * active. Anything else (e.g. a log) belongs to the active trace.
     */
    private String getTraceId(T arg) {
        if (arg instanceof IxmevoSpan) {
            return ((IxmevoSpan) arg).getTraceId();
        }
        return TraceSupport.getActiveTraceId();
    }

    // Returns the sampler of the trace, creating it on first use; null if there is no trace
    private Sampler<T> getOrCreateSampler(String traceId) {
        if (StringUtils.isNullOrEmpty(traceId)) {
            return null;
        }

        Sampler<T> sampler = traceSamplerMap.get(traceId);
        if (sampler == null) {
            synchronized (traceSamplerMap) {
                // Re-read under the lock so two threads racing on a new trace share one sampler
                // instead of one overwriting the other.
                sampler = traceSamplerMap.get(traceId);
                if (sampler == null) {
                    sampler = samplerFactory.create();
                    traceSamplerMap.put(traceId, sampler);
                }
            }
        }

        return sampler;
    }

    @Override
    public boolean isSampled(T arg) {
        if (arg instanceof IxmevoSpan
                && Boolean.TRUE.equals(((IxmevoSpan) arg).getProperty(NO_SAMPLE_PROP_NAME))) {
            return true;
        }
        Sampler<T> sampler = getOrCreateSampler(getTraceId(arg));
        if (sampler == null) {
            // Anything outside a trace is dropped.
            return false;
        }
        return sampler.isSampled(arg);
    }

}
