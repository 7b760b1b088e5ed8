package io.ixmevo.agent.core;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.app.ApplicationInfoProvider;
import io.ixmevo.agent.core.app.impl.StandardApplicationInfoProvider;
import io.ixmevo.agent.core.instance.InstanceDiscovery;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.report.MonitoringDataReporterTypeMapper;
import io.ixmevo.agent.core.report.impl.DelegatedMonitoringDataReporter;
import io.ixmevo.agent.core.report.impl.NoOpMonitoringDataReporter;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.ThreadUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide monitoring state: the global monitoring data reporter and the application info.
 */
public final class MonitoringSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoringSupport.class);

    public static final String APPLICATION_PLATFORM = "java";

    /**
     * Region of the application, from the property <code>ixmevo.agent.application.region</code>
     * ("global" by default). It is read once, when this class loads.
     */
    public static final String APPLICATION_REGION =
            PropertyUtils.getStringProperty("ixmevo.agent.application.region", "global");

    private static final boolean DEBUG_ENABLE =
            PropertyUtils.getBooleanProperty("ixmevo.agent.debug.enable", false);

    /**
     * The one reporter handed out by {@link #getMonitoringDataReporter()}. Callers may keep it
     * (the Support classes do so at class initialization), while
     * {@link #setMonitoringDataReporter(MonitoringDataReporter)} changes only its delegate.
     * Until then, monitoring data is discarded.
     */
    private static final DelegatedMonitoringDataReporter MONITORING_DATA_REPORTER =
            new DelegatedMonitoringDataReporter(new NoOpMonitoringDataReporter());

    private static volatile ApplicationInfoProvider applicationInfoProvider = new StandardApplicationInfoProvider();

    private static volatile List<MonitoringDataReporterTypeMapper> monitoringDataReporterTypeMappers;

    private MonitoringSupport() {
    }

    public static boolean isDebugEnable() {
        return DEBUG_ENABLE;
    }

    /**
     * @return the global monitoring data reporter; always the same instance
     */
    public static MonitoringDataReporter getMonitoringDataReporter() {
        return MONITORING_DATA_REPORTER;
    }

    /**
     * Sets the reporter to which the global monitoring data reporter delegates
     */
    @SuppressWarnings("unchecked")
    public static void setMonitoringDataReporter(MonitoringDataReporter monitoringDataReporter) {
        MONITORING_DATA_REPORTER.setDelegatedMonitoringDataReporter(monitoringDataReporter);
    }

    /**
     * Returns the reporter mapped to the given monitoring data type by the discovered
     * {@link MonitoringDataReporterTypeMapper}s (exact type first, then a super type),
     * or the global monitoring data reporter if there is none.
     */
    public static MonitoringDataReporter getTypeAwareMonitoringDataReporterOf(
            Class<? extends MonitoringData> monitoringDataType) {
        List<MonitoringDataReporterTypeMapper> typeMappers = getMonitoringDataReporterTypeMappers();
        for (MonitoringDataReporterTypeMapper typeMapper : typeMappers) {
            Map<Class<? extends MonitoringData>, MonitoringDataReporter> mappings = typeMapper.getMappings();
            if (mappings != null) {
                MonitoringDataReporter reporter = mappings.get(monitoringDataType);
                if (reporter != null) {
                    return reporter;
                }
            }
        }
        for (MonitoringDataReporterTypeMapper typeMapper : typeMappers) {
            Map<Class<? extends MonitoringData>, MonitoringDataReporter> mappings = typeMapper.getMappings();
            if (mappings != null) {
                for (Map.Entry<Class<? extends MonitoringData>, MonitoringDataReporter> e : mappings.entrySet()) {
                    if (e.getKey().isAssignableFrom(monitoringDataType) && e.getValue() != null) {
                        return e.getValue();
                    }
                }
            }
        }
        return getMonitoringDataReporter();
    }

    private static List<MonitoringDataReporterTypeMapper> getMonitoringDataReporterTypeMappers() {
        List<MonitoringDataReporterTypeMapper> typeMappers = monitoringDataReporterTypeMappers;
        if (typeMappers == null) {
            typeMappers = InstanceDiscovery.instancesOf(MonitoringDataReporterTypeMapper.class);
            monitoringDataReporterTypeMappers = typeMappers;
        }
        return typeMappers;
    }

    /**
     * Flushes the given reporter on a separate thread and waits for it at most the given time.
     *
     * @return true if the flush completed in time
     */
    public static boolean flushReporterAndWait(final MonitoringDataReporter<?> monitoringDataReporter,
                                               long timeout, TimeUnit unit) {
        Thread flusher = ThreadUtils.newDaemonThread(new Runnable() {
            @Override
            public void run() {
                try {
                    monitoringDataReporter.flush();
                } catch (Throwable t) {
                    LOGGER.error("Error occurred while flushing monitoring data reporter", t);
                }
            }
        }, "monitoring-data-flusher");
        flusher.start();
        try {
            flusher.join(unit.toMillis(timeout));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !flusher.isAlive();
    }

    /**
     * @return a new copy of the application info of the current provider, as callers may change it
     */
    public static ApplicationInfo getApplicationInfo() {
        ApplicationInfo info = applicationInfoProvider.getApplicationInfo();
        if (info == null) {
            return null;
        }
        return new ApplicationInfo(info);
    }

    public static ApplicationInfoProvider getApplicationInfoProvider() {
        return applicationInfoProvider;
    }

    public static void setApplicationInfoProvider(ApplicationInfoProvider applicationInfoProvider) {
        MonitoringSupport.applicationInfoProvider = applicationInfoProvider;
    }

}
