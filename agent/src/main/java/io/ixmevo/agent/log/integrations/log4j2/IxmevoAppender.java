/*
 * Forwards log4j 2 events to the agent's log pipeline as an appender that configuration can
 * create. append turns each LogEvent into a Log with createLog. When that Log is mutable, it is
 * linked to the current trace. It is then sampled and reported. A reporter or sampler passed to a
 * constructor overrides the LogSupport one only when it is non-null. Tags come either from a
 * TaggedMessage or from TagParameter objects placed at the end of the logging call's arguments.
 * Events are ignored until LogSupportInitializer reports log support active.
 */
package io.ixmevo.agent.log.integrations.log4j2;

import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.log.LogSupport;
import io.ixmevo.agent.log.initialize.LogSupportInitializer;
import io.ixmevo.agent.log.model.Log;
import io.ixmevo.agent.log.model.LogBuilder;
import io.ixmevo.agent.log.model.MutableLog;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.Message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as a Core appender plugin named Ixmevo so log4j 2 configuration can refer to it.
 */
@Plugin(name = IxmevoAppender.PLUGIN_NAME, category = "Core", elementType = "appender", printObject = true)
public class IxmevoAppender extends AbstractAppender {

    public static final String PLUGIN_NAME = "Ixmevo";

    /**
     * Codes run from TRACE 0 to FATAL 5; custom levels and levels such as OFF or ALL map to -1.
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

    private final MonitoringDataReporter logReporter;
    private final Sampler logSampler;

    public IxmevoAppender() {
        this(null, null);
    }

    public IxmevoAppender(MonitoringDataReporter logReporter, Sampler logSampler) {
        // Uses the plugin name as the appender name, with no filter and no layout.
        super(PLUGIN_NAME, null, null);
        this.logReporter = logReporter;
        this.logSampler = logSampler;
    }

    public IxmevoAppender(String name) {
        this(null, null, name);
    }

    public IxmevoAppender(MonitoringDataReporter logReporter, Sampler logSampler, String name) {
        super(name, null, null);
        this.logReporter = logReporter;
        this.logSampler = logSampler;
    }

    public IxmevoAppender(String name,
                           Filter filter,
                           Layout<? extends Serializable> layout) {
        this(null, null, name, filter, layout);
    }

    public IxmevoAppender(MonitoringDataReporter logReporter, Sampler logSampler,
                           String name,
                           Filter filter,
                           Layout<? extends Serializable> layout) {
        super(name, filter, layout);
        this.logReporter = logReporter;
        this.logSampler = logSampler;
    }

    public IxmevoAppender(String name,
                           Filter filter,
                           Layout<? extends Serializable> layout,
                           boolean ignoreExceptions) {
        this(null, null, name, filter, layout, ignoreExceptions);
    }

    public IxmevoAppender(MonitoringDataReporter logReporter, Sampler logSampler,
                           String name,
                           Filter filter,
                           Layout<? extends Serializable> layout,
                           boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
        this.logReporter = logReporter;
        this.logSampler = logSampler;
    }

    /**
     * For example, WARN yields 3, while a null level or a level missing from the map yields -1.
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
    public void append(LogEvent event) {
        // Before initialization, events are dropped rather than queued.
        if (!LogSupportInitializer.isLogSupportActive()) {
            return;
        }

        final Log log = createLog(event);
        if (log instanceof MutableLog) {
            // Linking happens before sampling, so the sampler already sees trace fields.
            LogSupport.associateWithTraceIfAvailable((MutableLog) log);
        }

        // With neither an own sampler nor a LogSupport sampler, every event is reported.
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
            // A reporter supplied at construction takes precedence over LogSupport's own reporting
            // path.
            if (logReporter != null) {
                LogSupport.reportLog(logReporter, log);
            } else {
                LogSupport.reportLog(log);
            }
        }
    }

    /**
     * Builds a Log from the event; subclasses may override it to map fields differently.
     */
    protected Log createLog(LogEvent logEvent) {
        final Message message = logEvent.getMessage();

        final LogBuilder logBuilder = LogSupport.builder();
        // The timestamp is read from the event, not taken when append runs.
        logBuilder.withLogTimestamp(logEvent.getTimeMillis());
        // The formatted text has placeholders filled in, but TagParameter arguments also stay
        // visible through getParameters.
        logBuilder.withLogMessage(message.getFormattedMessage());
        logBuilder.withLogContextName(logEvent.getLoggerName());
        // name() gives the plain level name, for example ERROR, which goes with code 4.
        logBuilder.withLogLevel(logEvent.getLevel().name());
        logBuilder.withLogLevelCode(getLogLevelCode(logEvent.getLevel()));
        // TaggedMessage tags replace the parameter scan; the two sources are never combined.
        if (message instanceof TaggedMessage) {
            logBuilder.withTags(((TaggedMessage) message).getTags());
        } else {
            // Trailing TagParameter arguments are collected as log tags
            final Object[] params = message.getParameters();
            // The scan starts only when the last argument is a TagParameter. It walks backwards
            // and stops at the first other argument, so tags placed before a regular argument are
            // skipped. For arguments ["id", tag(a,1), tag(b,2)], it adds b and then a.
            if (params != null && params.length > 0 && params[params.length - 1] instanceof TagParameter) {
                for (int i = params.length - 1; i >= 0; i--) {
                    final Object param = params[i];
                    if (!(param instanceof TagParameter)) {
                        break;
                    }

                    logBuilder.withTag(((TagParameter) param).getTagName(), ((TagParameter) param).getTagValue());
                }
            }
        }

        final Throwable throwable = logEvent.getThrown();
        // Only a non-null thrown throwable is turned into error tags.
        if (throwable != null) {
            logBuilder.withErrorTag(throwable);
        }

        return logBuilder.build();
    }

    /**
     * Called by log4j 2 from configuration. A missing name falls back to Ixmevo and a missing
     * layout to the default pattern layout.
     */
    @PluginFactory
    public static IxmevoAppender createAppender(@PluginAttribute("name") String name,
                                                 @PluginElement("Layout") Layout<? extends Serializable> layout,
                                                 @PluginElement("Filter") Filter filter) {
        if (name == null) {
            name = PLUGIN_NAME;
        }
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }
        // Reporter and sampler stay null here, so appenders created from configuration always use
        // LogSupport's reporter and sampler.
        return new IxmevoAppender(name, filter, layout, true);
    }

}
