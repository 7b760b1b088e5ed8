/*
 * Holds process-wide invocation state in static members. A reporter and a sampler are wrapped in
 * delegating holders whose targets can be swapped at runtime, and a flag records whether the trace
 * classes could be loaded. Callers build invocations with builder(), optionally copy the active
 * trace, transaction and span ids into them, and pass them to reportInvocation, which reports only
 * what the sampler accepts. ensureInitialized installs the invocation API service once.
 */
package io.ixmevo.agent.invocation;

import io.ixmevo.agent.api.invocation.annotations.InvocationAPI;
import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.report.impl.DelegatedMonitoringDataReporter;
import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.core.sample.impl.DelegatedSampler;
import io.ixmevo.agent.core.util.ClassUtils;
import io.ixmevo.agent.core.util.InstanceUtils;
import io.ixmevo.agent.invocation.api.InvocationAPIServiceImpl;
import io.ixmevo.agent.invocation.model.Invocation;
import io.ixmevo.agent.invocation.model.InvocationBuilder;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.invocation.model.impl.StandardInvocationBuilder;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.TraceSupport;

public abstract class BaseInvocationSupport {

    protected static final Logger LOGGER = LoggerFactory.getLogger(BaseInvocationSupport.class);

    /**
     * Reporter looked up from the two ixmevo.agent.invocation.report properties at global scope,
     * with MonitoringSupport's reporter also passed to the lookup. The wrapper object stays fixed
     * while setInvocationReporter replaces what it delegates to.
     */
    protected static final DelegatedMonitoringDataReporter delegatedInvocationReporter =
            new DelegatedMonitoringDataReporter(
                    InstanceUtils.getInstanceFromProperties(
                            "ixmevo.agent.invocation.report.reporter.factory",
                            "ixmevo.agent.invocation.report.reporter",
                            InstanceScope.GLOBAL,
                            MonitoringSupport.getMonitoringDataReporter()
                    )
            );
    /**
     * Same pattern for the sampler, looked up from the ixmevo.agent.invocation.sample properties
     * with no extra reporter argument.
     */
    protected static final DelegatedSampler delegatedInvocationSampler =
            new DelegatedSampler(
                    InstanceUtils.getInstanceFromProperties(
                            "ixmevo.agent.invocation.sample.samplerfactory",
                            "ixmevo.agent.invocation.sample.sampler",
                            InstanceScope.GLOBAL
                    )
            );

    protected static final boolean traceSupportEnabled;

    protected static boolean initialized = false;

    static {
        // Probes for TraceSupport by name. If that class or one of its dependencies cannot be
        // loaded, the flag stays false and the getActive methods return null without touching
        // TraceSupport.
        boolean traceSupportAvailable = false;
        try {

            ClassUtils.getClassWithException(TraceSupport.class.getName());
            traceSupportAvailable = true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // no-op
        }
        traceSupportEnabled = traceSupportAvailable;
    }

    protected BaseInvocationSupport() {
    }

    /**
     * The flag is set only after doInitialize returns, so if it throws, the next call tries again.
     * Being synchronized stops two threads from installing the service at once.
     */
    public synchronized static void ensureInitialized() {
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    private static void doInitialize() {
        InvocationAPI.setInvocationAPIService(new InvocationAPIServiceImpl());
    }

    public static Sampler getInvocationSampler() {
        return delegatedInvocationSampler;
    }

    public static void setInvocationSampler(final Sampler invocationSampler) {
        delegatedInvocationSampler.setDelegatedSampler(invocationSampler);
    }

    /**
     * Unlike getInvocationSampler, which hands out the wrapper, this returns the current delegate,
     * so a later setInvocationReporter does not change the returned object.
     */
    public static MonitoringDataReporter getInvocationReporter() {
        return delegatedInvocationReporter.getDelegatedMonitoringDataReporter();
    }

    public static void setInvocationReporter(final MonitoringDataReporter invocationReporter) {
        delegatedInvocationReporter.setDelegatedMonitoringDataReporter(invocationReporter);
    }

    public static InvocationBuilder builder() {
        return new StandardInvocationBuilder();
    }

    public static boolean isTraceSupportEnabled() {
        return traceSupportEnabled;
    }

    public static String getActiveTraceId() {
        if (traceSupportEnabled) {
            return TraceSupport.getActiveTraceId();
        }
        return null;
    }

    public static String getActiveTransactionId() {
        if (traceSupportEnabled) {
            return TraceSupport.getActiveTransactionId();
        }
        return null;
    }

    public static String getActiveSpanId() {
        if (traceSupportEnabled) {
            return TraceSupport.getActiveSpanId();
        }
        return null;
    }

    /**
     * Each id is copied only when it is non-null, and the result depends only on the span id. With
     * trace id "t1" and no span, traceId is set and false is returned.
     */
    public static boolean injectTraceInformationIfAvailable(final MutableInvocation invocation) {
        String traceId = getActiveTraceId();
        if (traceId != null) {
            invocation.setTraceId(traceId);
        }
        String transactionId = getActiveTransactionId();
        if (transactionId != null) {
            invocation.setTransactionId(transactionId);
        }
        String spanId = getActiveSpanId();
        if (spanId != null) {
            invocation.setSpanId(spanId);
            return true;
        }
        return false;
    }

    public static void reportInvocation(Invocation invocation) {
        reportInvocation(delegatedInvocationReporter, invocation);
    }

    /**
     * A null reporter falls back to the delegating reporter. The invocation is reported only when
     * the sampler's isSampled returns true for it.
     */
    public static void reportInvocation(MonitoringDataReporter invocationReporter, Invocation invocation) {
        if (invocationReporter == null) {
            invocationReporter = delegatedInvocationReporter;
        }

        boolean sampled;
        if (delegatedInvocationSampler == null) {
            sampled = true;
        } else  {
            sampled = delegatedInvocationSampler.isSampled(invocation);
        }

        if (sampled) {
            invocationReporter.report(invocation);
        }
    }

}
