/*
 * Forwards log4j 1.x logging events to the agent's log pipeline. append first turns each event
 * into a Log with createLog. When that Log is mutable, it is linked to the current trace. It is
 * then checked against a sampler and reported. A reporter or sampler given to the constructor
 * replaces the one from LogSupport only when it is non-null. Nothing is processed until
 * LogSupportInitializer reports log support active.
 */
package io.ixmevo.agent.log.integrations.log4j1;

import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.log.LogSupport;
import io.ixmevo.agent.log.initialize.LogSupportInitializer;
import io.ixmevo.agent.log.model.Log;
import io.ixmevo.agent.log.model.LogBuilder;
import io.ixmevo.agent.log.model.MutableLog;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

import java.util.HashMap;
import java.util.Map;

public class IxmevoAppender extends AppenderSkeleton {

    /**
     * Ranks levels from TRACE 0 up to FATAL 5; any level not in this map gets -1 from
     * getLogLevelCode.
     */
    private static final Map<Level, Integer> LOG_LEVEL_CODE_MAP = new HashMap<Level, Integer>() {
        {
            put(Level.TRACE, 0);
            put(Level.DEBUG, 1);
            put(Level.INFO, 2);
            put(Level.WARN, 3);
            put(Level.ERROR, 4);
            put(Level.FATAL, 5);
        }
    };

    /**
     * When null, logs are reported through LogSupport.reportLog(log).
     */
    private final MonitoringDataReporter logReporter;
    /**
     * When null, the sampler from LogSupport.getLogSampler is looked up again on every event.
     */
    private final Sampler logSampler;

    public IxmevoAppender() {
        this(null, null);
    }

    public IxmevoAppender(MonitoringDataReporter logReporter) {
        this(logReporter, null);
    }

    public IxmevoAppender(Sampler logSampler) {
        this(null, logSampler);
    }

    public IxmevoAppender(MonitoringDataReporter logReporter, Sampler logSampler) {
        this.logReporter = logReporter;
        this.logSampler = logSampler;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        // Fields are read directly from the LoggingEvent, so no layout is needed.
        return false;
    }

    /**
     * For example, INFO yields 2, while a null level or an unmapped one yields -1.
     */
    static int getLogLevelCode(Level level) {
        if (level == null) {
            return -1;
        }
        Integer logLevelCode = LOG_LEVEL_CODE_MAP.get(level);
        if (logLevelCode == null) {
            return -1;
        }
        return logLevelCode.intValue();
    }

    @Override
    protected void append(LoggingEvent event) {
        // Events that arrive before initialization are dropped, not buffered.
        if (!LogSupportInitializer.isLogSupportActive()) {
            return;
        }

        final Log log = createLog(event);
        if (log instanceof MutableLog) {
            // Trace linking runs before sampling, so the sampler sees any trace fields set here.
            LogSupport.associateWithTraceIfAvailable((MutableLog) log);
        }

        // If no sampler is found anywhere, every event is reported; an explicit sampler replaces
        // the LogSupport one rather than being combined with it.
        boolean report = true;
        if (logSampler != null) {
            report = logSampler.isSampled(log);
        } else {
            final Sampler sampler = LogSupport.getLogSampler();
            if (sampler != null) {
                report = sampler.isSampled(log);
            }
        }

        if (report) {
            if (logReporter != null) {
                LogSupport.reportLog(logReporter, log);
            } else {
                LogSupport.reportLog(log);
            }
        }
    }

    /**
     * Copies timestamp, message, logger name, level, tags and throwable from the event into a new
     * Log; subclasses may override this to change the mapping.
     */
    protected Log createLog(LoggingEvent loggingEvent) {
        final Object message = loggingEvent.getMessage();

        final LogBuilder logBuilder = LogSupport.builder();
        logBuilder.withLogTimestamp(loggingEvent.getTimeStamp());
        // A null message becomes an empty string; any other object is rendered with toString.
        if (message != null) {
            logBuilder.withLogMessage(message.toString());
        } else {
            logBuilder.withLogMessage("");
        }
        logBuilder.withLogContextName(loggingEvent.getLoggerName());
        logBuilder.withLogLevel(loggingEvent.getLevel().toString());
        logBuilder.withLogLevelCode(getLogLevelCode(loggingEvent.getLevel()));
        // A TaggedMessage passed as the message object supplies its tags as a whole map.
        if (message instanceof TaggedMessage) {
            logBuilder.withTags(((TaggedMessage) message).getTags());
        }

        final ThrowableInformation throwableInformation = loggingEvent.getThrowableInformation();
        // Either the throwable information or its throwable may be null; only a present throwable
        // adds error tags.
        if (throwableInformation != null) {
            final Throwable throwable = throwableInformation.getThrowable();
            if (throwable != null) {
                logBuilder.withErrorTag(throwable);
            }
        }

        return logBuilder.build();
    }

}
