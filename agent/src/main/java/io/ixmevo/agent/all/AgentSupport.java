/*
 * Sets up the agent once per JVM. It chooses a reporter depending on whether an API key is
 * configured and installs it in MonitoringSupport. It then stops the tracer's span recorder and
 * registers a span listener. Depending on two flags read at class load, it also starts periodic
 * metric providers and wraps the standard output and error streams. The initialized flag is set
 * only after doInitialize returns, so if setup throws, the next ensureInitialized call runs it
 * again.
 */
package io.ixmevo.agent.all;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.report.impl.HttpMonitoringDataReporter;
import io.ixmevo.agent.core.report.impl.NoOpMonitoringDataReporter;
import io.ixmevo.agent.core.report.impl.PollingMonitoringDataReporter;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.invocation.trace.InvocationManagingIxmevoSpanListener;
import io.ixmevo.agent.log.stream.LogAwareStderrStream;
import io.ixmevo.agent.log.stream.LogAwareStdoutStream;
import io.ixmevo.agent.metric.MetricSupport;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.TraceSupport;

import java.util.concurrent.TimeUnit;

public final class AgentSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgentSupport.class);

    /**
     * Defaults to false, so metric providers are registered unless the property explicitly
     * disables them.
     */
    final static boolean METRIC_DISABLED = PropertyUtils.getBooleanProperty("ixmevo.agent.metric.disable", false);

    /**
     * Defaults to true, so stdout and stderr are wrapped only when the property is explicitly set
     * to false.
     */
    final static boolean LOG_DISABLED = PropertyUtils.getBooleanProperty("ixmevo.agent.log.disable", true);

    private static boolean initialized = false;

    public static synchronized void ensureInitialized() {
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    private static void doInitialize() {
        final String apiKey = PropertyUtils.getApiKey();

        final boolean hasApiKey = StringUtils.hasValue(apiKey);
        if (!hasApiKey) {
            LOGGER.warn("API key is not set, so no monitoring data will be reported");
        }

        // Always assigned a non-null reporter, so code reporting through MonitoringSupport works
        // with or without a key.
        MonitoringDataReporter monitoringDataReporter;
        if (hasApiKey) {
            monitoringDataReporter = new PollingMonitoringDataReporter<>(new HttpMonitoringDataReporter());
        } else {
            monitoringDataReporter = new NoOpMonitoringDataReporter();
        }

        MonitoringSupport.setMonitoringDataReporter(monitoringDataReporter);

        // Runs after the reporter is installed and before the span listener is registered.
        TraceSupport.getTracer().spanRecorder().stopRecording();

        final InvocationManagingIxmevoSpanListener invocationManagingIxmevoSpanListener =
                new InvocationManagingIxmevoSpanListener();
        TraceSupport.registerSpanListener(invocationManagingIxmevoSpanListener);

        if (!METRIC_DISABLED) {
            // The period is one minute, which is 60000 ms.
            MetricSupport.registerPeriodicMetricProvidersFromClasspath(TimeUnit.MINUTES.toMillis(1));
        }

        if (!LOG_DISABLED) {
            // Each wrapper receives the stream that is current at this moment and replaces it
            // globally.
            System.setOut(new LogAwareStdoutStream(System.out));
            System.setErr(new LogAwareStderrStream(System.err));
        }
    }

}
