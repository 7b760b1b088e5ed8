package io.ixmevo.agent.metric;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.instance.InstanceDiscovery;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.report.impl.DelegatedMonitoringDataReporter;
import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.core.sample.impl.DelegatedSampler;
import io.ixmevo.agent.core.util.ClassUtils;
import io.ixmevo.agent.core.util.ExecutorUtils;
import io.ixmevo.agent.core.util.InstanceUtils;
import io.ixmevo.agent.metric.model.Metric;
import io.ixmevo.agent.metric.model.MetricBuilder;
import io.ixmevo.agent.metric.model.MutableMetric;
import io.ixmevo.agent.metric.model.impl.StandardMetricBuilder;
import io.ixmevo.agent.metric.provider.MarkableMetricProvider;
import io.ixmevo.agent.metric.provider.MetricProvider;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Static entry point for metrics. It holds one shared reporter, one sampler, the list of
 * registered providers and the schedules of periodic providers. All of this state is static and
 * shared by every caller.
 */
@SuppressWarnings({"unused", "rawtypes", "unchecked"})
public final class MetricSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricSupport.class);

    // Wrapped in a delegating reporter so that setMetricReporter can change the target. Callers
    // that already hold the object from getMetricReporter keep working.
    private static final DelegatedMonitoringDataReporter delegatedMetricReporter = new DelegatedMonitoringDataReporter(
            InstanceUtils.getInstanceFromProperties("ixmevo.agent.metric.report.reporter.factory",
                    "ixmevo.agent.metric.report.reporter", InstanceScope.GLOBAL, MonitoringSupport.getMonitoringDataReporter()));

    // Delegating wrapper for the same reason as the reporter, so getMetricSampler always returns
    // this one object.
    private static final DelegatedSampler delegatedMetricSampler = new DelegatedSampler(
            (Sampler) InstanceUtils.getInstanceFromProperties("ixmevo.agent.metric.sample.samplerfactory",
                    "ixmevo.agent.metric.sample.sampler", InstanceScope.GLOBAL));

    // A copy-on-write list lets mark, unmark and collect iterate while other threads register or
    // remove providers. Duplicates are kept, so a provider added twice is collected twice.
    private static final List<MetricProvider> metricProviders = new CopyOnWriteArrayList<MetricProvider>();

    // All periodic providers share this one executor.
    private static final ScheduledExecutorService periodicMetricProviderExecutorService =
            ExecutorUtils.newScheduledExecutorService("metric-provider");

    // Holds one future per provider, keyed by the provider's equals and hashCode.
    // deregisterPeriodicMetricProvider uses it to find the schedule to cancel.
    private static final Map<MetricProvider, ScheduledFuture> periodicMetricProviderScheduledFutureMap =
            new ConcurrentHashMap<MetricProvider, ScheduledFuture>();

    private static final boolean traceSupportEnabled;

    static {
        // Checks whether TraceSupport can be loaded. When it can't, the trace ID getters return
        // null and trace association is skipped, so no NoClassDefFoundError is thrown later.
        boolean traceSupportAvailable = false;
        try {
            ClassUtils.getClassWithException(TraceSupport.class.getName());
            traceSupportAvailable = true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // Ignore
        }
        traceSupportEnabled = traceSupportAvailable;
    }

    // Read and written only inside the synchronized ensureInitialized.
    private static boolean initialized = false;

    private MetricSupport() {
    }

    // Only the first call runs doInitialize. If that call throws, the flag stays false and the
    // next call tries again.
    public synchronized static void ensureInitialized() {
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    // Has nothing to set up yet. ensureInitialized still records that it has run.
    private static void doInitialize() {
    }

    /**
     * Gets metric sampler
     *
     * @return Sampler
     */
    public static Sampler getMetricSampler() {
        return delegatedMetricSampler;
    }

    /**
     * Sets metric sampler
     *
     * @param sampler Sampler
     */
    public static void setMetricSampler(Sampler sampler) {
        // Replaces the target of the shared wrapper, not the wrapper itself.
        delegatedMetricSampler.setDelegatedSampler(sampler);
    }

    /**
     * Gets metric reporter
     *
     * @return MonitoringDataReporter
     */
    public static MonitoringDataReporter getMetricReporter() {
        return delegatedMetricReporter;
    }

    /**
     * Sets metric reporter
     *
     * @param metricReporter MonitoringDataReporter
     */
    public static void setMetricReporter(MonitoringDataReporter metricReporter) {
        // Replaces the target of the shared wrapper, not the wrapper itself.
        delegatedMetricReporter.setDelegatedMonitoringDataReporter(metricReporter);
    }

    /**
     * Creates metric builder
     *
     * @return MetricBuilder
     */
    public static MetricBuilder builder() {
        // Returns a new builder on every call, so builders are never shared.
        return new StandardMetricBuilder();
    }

    /**
     * Gets metric providers
     *
     * @return Collection<MetricProvider>
     */
    public static Collection<MetricProvider> getMetricProviders() {
        // A read-only view backed by the live list, so later registrations show up in it.
        return Collections.unmodifiableList(metricProviders);
    }

    /**
     * Registers given metric provider
     *
     * @param metricProvider MetricProvider
     */
    public static void registerMetricProvider(MetricProvider metricProvider) {
        metricProviders.add(metricProvider);
    }

    /**
     * Deregisters given metric provider
     *
     * @param metricProvider MetricProvider
     */
    public static void deregisterMetricProvider(MetricProvider metricProvider) {
        metricProviders.remove(metricProvider);
    }

    /**
     * Registers metric providers from Classpath
     */
    public static void registerMetricProvidersFromClasspath() {
        // Adds every discovered provider, even one that is already registered.
        for (MetricProvider metricProvider : InstanceDiscovery.instancesOf(MetricProvider.class)) {
            registerMetricProvider(metricProvider);
        }
    }

    /**
     * Clears all registered metric providers
     */
    public static void clearMetricProviders() {
        metricProviders.clear();
    }

    /**
     * Gets periodic metric providers
     *
     * @return Collection<MetricProvider>
     */
    public static Collection<MetricProvider> getPeriodicMetricProviders() {
        // A read-only live view of the providers that have schedules.
        return Collections.unmodifiableSet(periodicMetricProviderScheduledFutureMap.keySet());
    }

    /**
     * Registers given metric provider to collect metrics with given period
     *
     * @param metricProvider  MetricProvider
     * @param periodInMillis Collection period in milliseconds
     */
    public static void registerPeriodicMetricProvider(final MetricProvider metricProvider, long periodInMillis) {
        // The first run starts at once, then one every periodInMillis. A period of zero or less
        // makes scheduleAtFixedRate throw IllegalArgumentException. Runs never overlap. If a run
        // throws, the error is logged and later runs of this provider continue.
        ScheduledFuture scheduledFuture = periodicMetricProviderExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                Metric metric = metricProvider.getMetric();

                // A null metric reports nothing and leaves the provider's mark as it was.
                if (metric != null) {
                    if (metric instanceof MutableMetric) {
                        associateWithTraceIfAvailable((MutableMetric) metric);
                    }
                    reportMetric(metric);

                    if (metricProvider instanceof MarkableMetricProvider) {
                        MarkableMetricProvider markableMetricProvider =
                                (MarkableMetricProvider) metricProvider;
                        if (markableMetricProvider.isMarkingEnabled()) {
                            // The old mark is cleared before a new one is set, so the next report
                            // is measured from this one.
                            markableMetricProvider.unmark();
                            markableMetricProvider.mark();
                        }
                    }

                }
                } catch (Throwable t) {
                    LOGGER.error("Error occurred while collecting periodic metric", t);
                }
            }
        }, 0, periodInMillis, TimeUnit.MILLISECONDS);

        // Stored only after scheduling. With zero delay, the first run may happen before this
        // entry exists.
        ScheduledFuture previousScheduledFuture =
                periodicMetricProviderScheduledFutureMap.put(metricProvider, scheduledFuture);
        if (previousScheduledFuture != null) {
            previousScheduledFuture.cancel(true);
        }
    }

    /**
     * Deregisters given metric provider so that it won't collect metrics periodically
     *
     * @param metricProvider MetricProvider
     */
    public static void deregisterPeriodicMetricProvider(MetricProvider metricProvider) {
        // Removed before it is cancelled, so the provider stops appearing in
        // getPeriodicMetricProviders. An unknown provider does nothing. cancel(true) interrupts a
        // run in progress.
        ScheduledFuture scheduledFuture = periodicMetricProviderScheduledFutureMap.remove(metricProvider);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
    }

    /**
     * Registers metric providers from Classpath to collect metrics with given period
     *
     * @param periodInMillis Collection period in milliseconds
     */
    public static void registerPeriodicMetricProvidersFromClasspath(long periodInMillis) {
        for (MetricProvider metricProvider : InstanceDiscovery.instancesOf(MetricProvider.class)) {
            registerPeriodicMetricProvider(metricProvider, periodInMillis);
        }
    }

    /**
     * Clear all registered periodic metric providers
     */
    public static void clearPeriodicMetricProviders() {
        // Entries are removed through the iterator one by one. A provider registered during the
        // loop may remain.
        Iterator<Map.Entry<MetricProvider, ScheduledFuture>> iter =
                periodicMetricProviderScheduledFutureMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<MetricProvider, ScheduledFuture> entry = iter.next();
            iter.remove();
            ScheduledFuture future = entry.getValue();
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    /**
     * Gets ID of the active trace
     *
     * @return String
     */
    public static String getActiveTraceId() {
        // Null when TraceSupport can't be loaded.
        if (traceSupportEnabled) {
            return TraceSupport.getActiveTraceId();
        }
        return null;
    }

    /**
     * Gets ID of the active transaction
     *
     * @return String
     */
    public static String getActiveTransactionId() {
        if (traceSupportEnabled) {
            return TraceSupport.getActiveTransactionId();
        }
        return null;
    }

    /**
     * Gets ID of the active span
     *
     * @return String
     */
    public static String getActiveSpanId() {
        if (traceSupportEnabled) {
            return TraceSupport.getActiveSpanId();
        }
        return null;
    }

    /**
     * Associates given mutable metric with active trace if available
     *
     * @param metric MutableMetric
     * @return MutableMetric Associated mutable metric
     */
    public static MutableMetric associateWithTraceIfAvailable(MutableMetric metric) {
        // The metric stays unchanged when there is no active span. The same instance is returned
        // in every case.
        if (traceSupportEnabled) {
            IxmevoSpan activeSpan = TraceSupport.getActiveSpan();
            if (activeSpan != null) {
                metric.setApplicationInfoFrom(activeSpan);
                metric.setTraceId(activeSpan.getTraceId());
                metric.setTransactionId(activeSpan.getTransactionId());
                metric.setSpanId(activeSpan.getId());
            }
        }
        return metric;
    }

    /**
     * Marks provided markable metrics
     *
     * @see MarkableMetricProvider#mark()
     */
    public static void mark() {
        // Covers only the list from registerMetricProvider. Periodic providers are re-marked after
        // their own reports.
        for (MetricProvider metricProvider : metricProviders) {
            if (metricProvider instanceof MarkableMetricProvider) {
                MarkableMetricProvider markableMetricProvider =
                        (MarkableMetricProvider) metricProvider;
                if (markableMetricProvider.isMarkingEnabled()) {
                    markableMetricProvider.mark();
                }
            }
        }
    }

    /**
     * Unmarks provided markable metrics
     *
     * @see MarkableMetricProvider#unmark()
     */
    public static void unmark() {
        for (MetricProvider metricProvider : metricProviders) {
            if (metricProvider instanceof MarkableMetricProvider) {
                MarkableMetricProvider markableMetricProvider =
                        (MarkableMetricProvider) metricProvider;
                if (markableMetricProvider.isMarkingEnabled()) {
                    markableMetricProvider.unmark();
                }
            }
        }
    }

    /**
     * Collects provided metrics with registered metric providers
     *
     * @return Collection<Metric>
     */
    public static Collection<Metric> collectProvidedMetrics() {
        return collectProvidedMetrics(metricProviders);
    }

    /**
     * Collects provided metrics with given metric providers
     *
     * @param metricProviders Collection<MetricProvider>
     * @return Collection<Metric>
     */
    public static Collection<Metric> collectProvidedMetrics(Collection<MetricProvider> metricProviders) {
        // Sized to the provider count. Null metrics are skipped, so the result may be shorter. An
        // empty input gives an empty list. Mutable metrics are changed in place.
        List<Metric> metrics = new ArrayList<Metric>(metricProviders.size());
        for (MetricProvider metricProvider : metricProviders) {
            Metric metric = metricProvider.getMetric();
            if (metric != null) {
                if (metric instanceof MutableMetric) {
                    associateWithTraceIfAvailable((MutableMetric) metric);
                }
                metrics.add(metric);
            }
        }
        return metrics;
    }

    /**
     * Reports provided metrics with registered metric providers
     */
    public static void reportProvidedMetrics() {
        reportProvidedMetrics(delegatedMetricReporter, metricProviders);
    }

    /**
     * Reports provided metrics with given metric providers
     *
     * @param metricProviders Collection<MetricProvider>
     */
    public static void reportProvidedMetrics(Collection<MetricProvider> metricProviders) {
        reportProvidedMetrics(delegatedMetricReporter, metricProviders);
    }

    /**
     * Reports provided metrics with registered metric providers
     *
     * @param metricReporter MonitoringDataReporter
     */
    public static void reportProvidedMetrics(MonitoringDataReporter metricReporter) {
        reportProvidedMetrics(metricReporter, metricProviders);
    }

    /**
     * Reports provided metrics with given metric providers
     *
     * @param metricReporter  MonitoringDataReporter
     * @param metricProviders Collection<MetricProvider>
     */
    public static void reportProvidedMetrics(MonitoringDataReporter metricReporter,
                                             Collection<MetricProvider> metricProviders) {
        Collection<Metric> metrics = collectProvidedMetrics(metricProviders);
        reportMetrics(metricReporter, metrics);
    }

    /**
     * Reports given metric with built-in metric reporter
     *
     * @param metric Metric
     */
    public static void reportMetric(Metric metric) {
        reportMetric(delegatedMetricReporter, metric);
    }

    /**
     * Reports given metric with given metric reporter
     *
     * @param metricReporter MonitoringDataReporter
     * @param metric         Metric
     */
    public static void reportMetric(MonitoringDataReporter metricReporter, Metric metric) {
        // A null reporter falls back to the shared wrapper.
        if (metricReporter == null) {
            metricReporter = delegatedMetricReporter;
        }
        // A metric the sampler refuses is not reported.
        if (delegatedMetricSampler.isSampled(metric)) {
            metricReporter.report(metric);
        }
    }

    /**
     * Reports given metrics with built-in metric reporter
     *
     * @param metrics Collection<Metric>
     */
    public static void reportMetrics(Collection<Metric> metrics) {
        reportMetrics(delegatedMetricReporter, metrics);
    }

    /**
     * Reports given metrics with given metric reporter
     *
     * @param metricReporter MonitoringDataReporter
     * @param metrics        Collection<Metric>
     */
    public static void reportMetrics(MonitoringDataReporter metricReporter,
                                     Collection<Metric> metrics) {
        if (metricReporter == null) {
            metricReporter = delegatedMetricReporter;
        }
        // Passes the sampled part of the batch in one call, even when it is empty.
        List<Metric> sampledMetrics = new ArrayList<Metric>();
        for (Metric metric : metrics) {
            if (delegatedMetricSampler.isSampled(metric)) {
                sampledMetrics.add(metric);
            }
        }
        metricReporter.report(sampledMetrics);
    }

}
