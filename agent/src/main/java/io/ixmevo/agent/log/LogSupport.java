package io.ixmevo.agent.log;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.report.impl.DelegatedMonitoringDataReporter;
import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.core.sample.impl.DelegatedSampler;
import io.ixmevo.agent.core.util.ClassUtils;
import io.ixmevo.agent.core.util.InstanceUtils;
import io.ixmevo.agent.log.model.Log;
import io.ixmevo.agent.log.model.LogBuilder;
import io.ixmevo.agent.log.model.MutableLog;
import io.ixmevo.agent.log.model.impl.StandardLogBuilder;
import io.ixmevo.agent.log.sample.LogSampler;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Main utility class that comprises core methods for log management.
 *
 */
public final class LogSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogSupport.class);

    // 250,000 characters
    private static final int MAX_LOG_MESSAGE_SIZE = 250000;

    // Monitoring data reporter to report log
    private static final DelegatedMonitoringDataReporter delegatedLogReporter =
    		new DelegatedMonitoringDataReporter(
					InstanceUtils.getInstanceFromProperties(
							"ixmevo.agent.log.report.reporter.factory",
							"ixmevo.agent.log.report.reporter",
							InstanceScope.GLOBAL,
							MonitoringSupport.getMonitoringDataReporter()));

    // Sampler to sample logs
    private static final DelegatedSampler delegatedLogSampler =
            new DelegatedSampler(getDefaultLogSampler());

    private static final boolean traceSupportEnabled;
    /**
     * Shared by every builder, so all logs draw from one counter.
     */
    private static final AtomicLong logCounter = new AtomicLong(0);

    static {
        // TraceSupport may be absent at runtime. It is probed once here so the getters below never
        // touch it when missing. Both a missing class and a failed linkage count as unavailable.
        boolean traceSupportAvailable;
        try {
            ClassUtils.getClassWithException(TraceSupport.class.getName());
            traceSupportAvailable = true;
        } catch (ClassNotFoundException e) {
            traceSupportAvailable = false;
        } catch (NoClassDefFoundError e) {
            traceSupportAvailable = false;
        }
        traceSupportEnabled = traceSupportAvailable;
    }

    private LogSupport() {
    }

    // Use for deferred initialization to postpone initialization actions
    private static boolean initialized = false;

    /**
     * Synchronized so doInitialize runs at most once. The flag is set only after it returns, so a
     * thrown exception leaves it uninitialized and the next call retries.
     */
    public static synchronized void ensureInitialized() {
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    private static void doInitialize() {
    }

    // Method to return default log sampler using factory class name if given or class name or factory
    private static LogSampler getDefaultLogSampler() {
        return (LogSampler) InstanceUtils.getInstanceFromProperties(
                "ixmevo.agent.log.sample.samplerfactory",
                "ixmevo.agent.log.sample.sampler",
                InstanceScope.GLOBAL);
    }

    /**
     * @return log sampler which is going to used to sample logs.
     */
    public static Sampler getLogSampler() {
        return delegatedLogSampler;
    }

    /**
     * Sets log sampler, which is going to used to sample logs. This method can be used
     * in order to change or update sampler at runtime since it updates delegated sampler.
     *
     * @param sampler log sampler.
     */
    public static void setLogSampler(Sampler sampler) {
        // The wrapper returned by getLogSampler stays the same, so existing holders see the new
        // delegate.
        delegatedLogSampler.setDelegatedSampler(sampler);
    }

    /**
     * Used to set log sampler to its default value
     */
    public static void resetLogSampler() {
        delegatedLogSampler.setDelegatedSampler(getDefaultLogSampler());
    }

    /**
     * @return log reporter which is going to used to report logs.
     */
    public static MonitoringDataReporter getLogReporter() {
        // Returns the wrapper, so later setLogReporter calls also affect callers already holding
        // it.
        return delegatedLogReporter;
    }

    /**
     * Sets log reporter, which is going to be used to report logs. This method can be used
     * in order to change or update reporter at runtime.
     *
     * @param logReporter log reporter.
     */
    public static void setLogReporter(MonitoringDataReporter logReporter) {
        delegatedLogReporter.setDelegatedMonitoringDataReporter(logReporter);
    }

    /**
     * Used to create a builder to prepare and initialize a new log instance
     *
     * @return log builder
     */
    public static LogBuilder builder() {
        return new StandardLogBuilder(logCounter);
    }

    /**
     * @return trace id of the active trace if exists otherwise null
     */
    public static String getActiveTraceId() {
        // These three getters return null without trace support and never touch TraceSupport.
        if (traceSupportEnabled) {
            return TraceSupport.getActiveTraceId();
        }
        return null;
    }

    /**
     * @return transaction id of the active trace if exists otherwise null
     */
    public static String getActiveTransactionId() {
        if (traceSupportEnabled) {
            return TraceSupport.getActiveTransactionId();
        }
        return null;
    }

    /**
     * @return span id of the active trace if exists otherwise null
     */
    public static String getActiveSpanId() {
        if (traceSupportEnabled) {
            return TraceSupport.getActiveSpanId();
        }
        return null;
    }

    /**
     * Used to associate given log instance with trace if there exists one
     *
     * @param log log instance to apply a trace and
     *            application information if trace exists
     * @return given log instance if there is no trace active
     * or associated log instance and trace
     */
    public static MutableLog associateWithTraceIfAvailable(MutableLog log) {
        // The log is returned unchanged when trace support is missing or no span is active.
        if (traceSupportEnabled) {
            // Enrich log with ixmevo span if there is any
            IxmevoSpan activeSpan = TraceSupport.getActiveSpan();
            if (activeSpan != null) {
                log.setApplicationInfoFrom(activeSpan);
                log.setTraceId(activeSpan.getTraceId());
                log.setTransactionId(activeSpan.getTransactionId());
                log.setSpanId(activeSpan.getId());
            }
        }
        return log;
    }

    /**
     * Messages are counted with String.length, in UTF-16 units. A null message passes. With the
     * 250,000 limit, a message of exactly 250,000 passes and one of 250,001 is dropped whole, not
     * truncated. The debug line includes the full dropped message.
     */
    private static boolean checkLog(Log log) {
        if (log.getLogMessage() != null &&
                log.getLogMessage().length() > MAX_LOG_MESSAGE_SIZE) {
            LOGGER.debug("Dropping log message as its size ({}) is bigger than limit ({}): {}",
                    log.getLogMessage().length(), MAX_LOG_MESSAGE_SIZE, log.getLogMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns a new list in the input order. The input must not be null, since its size is read
     * first.
     */
    public static Collection<Log> filterLogs(Collection<Log> logs) {
        Collection<Log> filteredLogs = new ArrayList<Log>(logs.size());
        for (Log log : logs) {
            if (checkLog(log)) {
                filteredLogs.add(log);
            }
        }
        return filteredLogs;
    }

    public static void reportLog(Log log) {
        reportLog(delegatedLogReporter, log);
    }

    /**
     * Used to report given log with given {@link MonitoringDataReporter}
     *
     * @param logReporter {@link MonitoringDataReporter} instance to report given log
     * @param log given log instance to report
     */
    public static void reportLog(MonitoringDataReporter logReporter, Log log) {
        // An oversized log is dropped silently before any reporter is used. A null reporter falls
        // back to the delegated one.
        if (!checkLog(log)) {
            return;
        }
        if (logReporter == null) {
            logReporter = delegatedLogReporter;
        }
        logReporter.report(log);
    }

    public static void reportLogs(Collection<Log> logs) {
        reportLogs(delegatedLogReporter, logs);
    }

    /**
     * Used to report given logs with given {@link MonitoringDataReporter}
     *
     * @param logReporter {@link MonitoringDataReporter} instance to report given logs
     * @param logs given logs to report
     */
    public static void reportLogs(MonitoringDataReporter logReporter, Collection<Log> logs) {
        // Filtering runs first, so a batch whose logs are all oversized reports nothing.
        logs = filterLogs(logs);
        if (logs == null || logs.isEmpty()) {
            return;
        }
        if (logReporter == null) {
            logReporter = delegatedLogReporter;
        }
        logReporter.report(logs);
    }

}
