/*
 * Gives each active trace its own log sampler, built lazily from the factory and keyed by trace
 * id, and passes each sampling decision to the current trace's sampler. Logs arriving while no
 * trace is active are never sampled.
 */
package io.ixmevo.agent.test.trace.runner.core.log;

import io.ixmevo.agent.core.factory.Factory;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.log.model.Log;
import io.ixmevo.agent.log.sample.LogSampler;
import io.ixmevo.agent.trace.TraceSupport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TestTraceAwareLogSampler implements LogSampler {

    /**
     * Maps each trace id to its sampler; as a concurrent map, it lets lookups outside the lock run
     * alongside puts.
     */
    private final Map<String, LogSampler> traceLogSamplerMap = new ConcurrentHashMap<String, LogSampler>();

    private final Factory<LogSampler> logSamplerFactory;

    public TestTraceAwareLogSampler(Factory<LogSampler> logSamplerFactory) {
        this.logSamplerFactory = logSamplerFactory;
    }

    // Returns the sampler of the active trace, creating it on first use; null if no trace is active
    private LogSampler getOrCreateLogSampler() {
        String traceId = TraceSupport.getActiveTraceId();
        if (StringUtils.isNullOrEmpty(traceId)) {
            return null;
        }

        LogSampler logSampler = traceLogSamplerMap.get(traceId);
        if (logSampler == null) {
            // The lock and second lookup stop two threads from each creating a sampler for the
            // same new trace, which would split that trace's log count.
            synchronized (traceLogSamplerMap) {
                logSampler = traceLogSamplerMap.get(traceId);
                if (logSampler == null) {
                    logSampler = logSamplerFactory.create();
                    traceLogSamplerMap.put(traceId, logSampler);
                }
            }
        }

        return logSampler;
    }

    @Override
    public boolean isSampled(Log log) {
        LogSampler logSampler = getOrCreateLogSampler();
        if (logSampler == null) {
            return false;
        }
        return logSampler.isSampled(log);
    }

}
