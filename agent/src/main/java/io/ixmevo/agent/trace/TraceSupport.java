/*
 * Builds one tracer when the class loads and registers it with GlobalTracer, then exposes static
 * methods that forward to whichever tracer the field holds. The tracer gets a reporter and a
 * sampler looked up from properties, each wrapped in a delegating wrapper, plus span listeners and
 * span-context codecs. Listeners come from two sources, classpath discovery and properties under
 * one name prefix. A listener property is resolved in stages: an optional classpath: or file:
 * indirection, then Base64 plus gzip decoding unless the text starts with '{', then JSON parsing.
 * The JSON's "type" picks the class and its "config" map is passed to that class's constructor.
 * Each listener list is sorted by order() before it is returned.
 */
package io.ixmevo.agent.trace;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.instance.InstanceDiscovery;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.report.impl.DelegatedMonitoringDataReporter;
import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.core.sample.impl.DelegatedSampler;
import io.ixmevo.agent.core.util.ClassUtils;
import io.ixmevo.agent.core.util.IOUtils;
import io.ixmevo.agent.core.util.InstanceUtils;
import io.ixmevo.agent.core.util.JsonUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.io.opentracing.propagation.Format;
import io.ixmevo.agent.thirdparty.io.opentracing.util.GlobalTracer;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextCodec;
import io.ixmevo.agent.trace.scope.impl.ThreadLocalIxmevoScopeManager;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanListener;
import io.ixmevo.agent.trace.span.impl.StandardIxmevoSpanRecorder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Static facade over one IxmevoTracer, built and registered with GlobalTracer when this class
 * loads; every accessor below works on whatever tracer the field holds at call time.
 */
public final class TraceSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(TraceSupport.class);

    /**
     * Volatile, so a tracer swapped in by setTracer is seen by other threads on their next call.
     * Each forwarding method reads the field once per call.
     */
    private static volatile IxmevoTracer tracer;

    /**
     * Read and written only inside the synchronized ensureInitialized, which guards it.
     */
    private static boolean initialized = false;

    static {
        // Runs during class initialization, so discovery and property lookups happen on the first
        // use of any member of this class. Only this block calls GlobalTracer.register.
        tracer = createDefaultIxmevoTracer();
        GlobalTracer.register(tracer);
    }

    private TraceSupport() {
    }

    /**
     * Runs doInitialize at most once. The flag is set only after doInitialize returns, so if it
     * throws, a later call tries again.
     */
    public static synchronized void ensureInitialized() {
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    private static void doInitialize() {
    }

    private static IxmevoTracer createDefaultIxmevoTracer() {
        // The reporter is looked up from a factory property name and an instance property name in
        // GLOBAL scope. MonitoringSupport's reporter is passed as the last argument.
        DelegatedMonitoringDataReporter delegatedTraceReporter = new DelegatedMonitoringDataReporter(
                InstanceUtils.<MonitoringDataReporter>getInstanceFromProperties(
                        "ixmevo.agent.trace.report.reporter.factory",
                        "ixmevo.agent.trace.report.reporter",
                        InstanceScope.GLOBAL,
                        MonitoringSupport.getMonitoringDataReporter()));

        // The sampler uses the same two-property lookup, with no extra argument. The result is
        // cast to Sampler before it is wrapped.
        DelegatedSampler delegatedTraceSampler = new DelegatedSampler((Sampler)
                InstanceUtils.getInstanceFromProperties(
                        "ixmevo.agent.trace.sample.samplerfactory",
                        "ixmevo.agent.trace.sample.sampler",
                        InstanceScope.GLOBAL));

        // Listeners and codecs are collected before the tracer exists and are handed to its
        // constructor.
        Collection<IxmevoSpanListener> spanListeners = discoverSpanListeners();
        Map<Format, IxmevoSpanContextCodec> spanContextCodes = discoverSpanContextCodecsFromClasspath();

        return new IxmevoTracer(
                delegatedTraceReporter,
                new ThreadLocalIxmevoScopeManager(),
                new StandardIxmevoSpanRecorder(),
                delegatedTraceSampler,
                spanListeners,
                spanContextCodes);
    }

    public static Sampler getTraceSampler() {
        return tracer.getSampler();
    }

    public static void setTraceSampler(Sampler sampler) {
        tracer.setSampler(sampler);
    }

    public static void resetTraceSampler() {
        tracer.resetSampler();
    }

    public static MonitoringDataReporter getTraceReporter() {
        return tracer.getReporter();
    }

    public static void setTraceReporter(MonitoringDataReporter traceReporter) {
        tracer.setReporter(traceReporter);
    }

    public static IxmevoTracer getTracer() {
        return tracer;
    }

    /**
     * Changes only the target of the static forwarding methods here; GlobalTracer is not told
     * about the new tracer.
     */
    public static void setTracer(IxmevoTracer tracer) {
        TraceSupport.tracer = tracer;
    }

    /**
     * Each source list is already sorted, but the combined list has to be sorted again.
     * Collections.sort is stable, so on equal order() a classpath listener stays ahead of a
     * configured one. For example, classpath orders 2 and 5 plus configured order 3 end up as 2,
     * 3, 5.
     */
    public static Collection<IxmevoSpanListener> discoverSpanListeners() {
        List<IxmevoSpanListener> spanListeners = new ArrayList<IxmevoSpanListener>();
        spanListeners.addAll(discoverSpanListenersFromClasspath());
        spanListeners.addAll(discoverSpanListenersFromConfigurations());
        sortSpanListeners(spanListeners);

        return spanListeners;
    }

    public static Collection<IxmevoSpanListener> discoverSpanListenersFromClasspath() {
        List<IxmevoSpanListener> spanListeners = new ArrayList<IxmevoSpanListener>();

        for (IxmevoSpanListener spanListener : InstanceDiscovery.<IxmevoSpanListener>instancesOf(IxmevoSpanListener.class)) {
            spanListeners.add(spanListener);
        }
        sortSpanListeners(spanListeners);

        return spanListeners;
    }

    public static Collection<IxmevoSpanListener> discoverSpanListenersFromConfigurations() {
        List<IxmevoSpanListener> spanListeners = new ArrayList<IxmevoSpanListener>();

        // Any property whose name starts with the prefix defines one listener, so suffixed names
        // such as "ixmevo.agent.trace.span.listenerconfig1" and "...2" can coexist.
        for (Map.Entry<String, String> e : PropertyUtils.getProperties().entrySet()) {
            String propName = e.getKey();
            String propValue = e.getValue().trim();
            if (!propName.startsWith("ixmevo.agent.trace.span.listenerconfig")) {
                continue;
            }

            try {
                // The indirection is resolved first, so a file's content can itself be JSON or
                // Base64 gzip.
                propValue = getSpanListenerConfigValue(propValue);

                // Text that does not start with '{' is Base64-decoded and gunzipped, and the bytes
                // are turned into a String with the platform default charset. An empty value makes
                // charAt throw, and the catch below logs it and skips this property.
                if (propValue.charAt(0) != '{') {
                    try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(propValue)))) {
                        propValue = new String(IOUtils.readAll(gis));
                    }
                }
                Map<String, Object> spanListenerConfig = JsonUtils.jsonToMap(propValue);

                // "type" may be a simple name under io.ixmevo.agent.trace.span.impl or a fully
                // qualified class name.
                String listenerType = (String) spanListenerConfig.get("type");
                // These exceptions only abort the current property. The catch below logs them and
                // the loop goes on.
                if (listenerType == null) {
                    throw new IllegalArgumentException("'type' property is mandatory in "
                            + propName + " configuration");
                }

                Map<String, Object> listenerConfig = (Map<String, Object>) spanListenerConfig.get("config");
                if (listenerConfig == null) {
                    throw new IllegalArgumentException("'config' property is mandatory in "
                            + propName + " configuration");
                }
                Class<? extends IxmevoSpanListener> spanListenerClass = null;

                // The built-in package is tried first. For "type":"Foo",
                // io.ixmevo.agent.trace.span.impl.Foo is loaded if it exists; otherwise the plain
                // name "Foo" is tried.
                try {
                    spanListenerClass = ClassUtils.getClassWithException(
                            "io.ixmevo.agent.trace.span.impl." + listenerType);
                } catch (ClassNotFoundException e1) {
                    // Ignore since class name can be fully qualified that is not builtin span listener
                    // so just try direct class name after this catch block
                }
                if (spanListenerClass == null) {
                    spanListenerClass = ClassUtils.getClassWithException(listenerType);
                }

                // A listener class needs a public constructor taking a Map. It receives the
                // "config" object.
                IxmevoSpanListener spanListener = spanListenerClass.
                        getConstructor(Map.class).
                        newInstance(listenerConfig);
                spanListeners.add(spanListener);

            } catch (Throwable t) {
                LOGGER.error(String.format("Error occurred while registering span listener from config '%s'='%s'",
                        propName, propValue), t);
            }
        }
        sortSpanListeners(spanListeners);

        return spanListeners;
    }

    /**
     * Values starting with "classpath:" or "file:" are replaced by the text of the named resource
     * or file, with the path trimmed; for "file: conf/l.json" the path read is "conf/l.json". Any
     * other value is returned unchanged.
     */
    private static String getSpanListenerConfigValue(String spanListenerConfigValue) throws IOException {
        if (spanListenerConfigValue.startsWith("classpath:")) {
            String filePath = spanListenerConfigValue.substring("classpath:".length()).trim();

            InputStream fileStream = IOUtils.getResourceAsStream(TraceSupport.class.getClassLoader(), filePath);
            // A missing resource turns into an IOException here rather than a
            // NullPointerException. That exception reaches the caller's catch.
            if (fileStream == null) {
                throw new IOException(String.format(
                        "Couldn't find file '%s' in classpath to read configuration", filePath));
            }
            try {
                byte[] content = IOUtils.readAll(fileStream);
                spanListenerConfigValue = new String(content);
            } catch (IOException ex) {
                // Rethrown with the path added and the cause kept. The finally block still closes
                // the stream.
                throw new IOException(String.format(
                        "Error occurred while reading configuration from file '%s' in classpath: %s",
                        filePath, ex.getMessage()), ex);
            } finally {
                fileStream.close();
            }
        } else if (spanListenerConfigValue.startsWith("file:")) {
            String filePath = spanListenerConfigValue.substring("file:".length()).trim();

            File file = new File(filePath);
            // The existence check gives a message naming the path before the file is opened.
            if (!file.exists()) {
                throw new IOException(String.format(
                        "Couldn't find file '%s' to read configuration", filePath));
            }
            try (FileInputStream fileStream = new FileInputStream(file)) {
                byte[] content = IOUtils.readAll(fileStream);
                spanListenerConfigValue = new String(content);
            } catch (IOException ex) {
                throw new IOException(String.format(
                        "Error occurred while reading configuration from file '%s': %s",
                        filePath, ex.getMessage()), ex);
            }
        }
        return spanListenerConfigValue;
    }

    /**
     * Sorts ascending by order(), with lower values first.
     */
    private static void sortSpanListeners(List<IxmevoSpanListener> spanListeners) {
        Collections.sort(spanListeners,
                new Comparator<IxmevoSpanListener>() {
                    public int compare(IxmevoSpanListener l1, IxmevoSpanListener l2) {
                        return Integer.compare(l1.order(), l2.order());
                    }
                });
    }

    public static Collection<IxmevoSpanListener> getSpanListeners() {
        return tracer.getSpanListeners();
    }

    public static void registerSpanListener(IxmevoSpanListener spanListener) {
        tracer.registerSpanListener(spanListener);
    }

    public static void deregisterSpanListener(IxmevoSpanListener spanListener) {
        tracer.deregisterSpanListener(spanListener);
    }

    public static void clearSpanListeners() {
        tracer.clearSpanListeners();
    }

    /**
     * Codecs are keyed by format. When two discovered codecs report the same format, the one seen
     * later replaces the earlier one.
     */
    public static Map<Format, IxmevoSpanContextCodec> discoverSpanContextCodecsFromClasspath() {
        Map<Format, IxmevoSpanContextCodec> spanContextCodecs = new HashMap<Format, IxmevoSpanContextCodec>();

        for (IxmevoSpanContextCodec spanContextCodec : InstanceDiscovery.<IxmevoSpanContextCodec>
                instancesOf(IxmevoSpanContextCodec.class)) {
            spanContextCodecs.put(spanContextCodec.getFormat(), spanContextCodec);
        }

        return spanContextCodecs;
    }

    public static Collection<IxmevoSpanContextCodec> getSpanContextCodecs() {
        return tracer.getSpanContextCodecs();
    }

    public static void registerSpanContextCodec(IxmevoSpanContextCodec spanContextCodec) {
        tracer.registerSpanContextCodec(spanContextCodec);
    }

    public static void deregisterSpanContextCodec(IxmevoSpanContextCodec spanContextCodec) {
        tracer.deregisterSpanContextCodec(spanContextCodec);
    }

    public static void clearSpanContextCodecs() {
        tracer.clearSpanContextCodecs();
    }

    public static IxmevoSpan getActiveSpan() {
        return tracer.activeSpan();
    }

    /**
     * Returns null when no span is active, and so do the two getters that follow.
     */
    public static String getActiveTraceId() {
        IxmevoSpan span = tracer.activeSpan();
        if (span != null) {
            return span.getTraceId();
        }
        return null;
    }

    public static String getActiveTransactionId() {
        IxmevoSpan span = tracer.activeSpan();
        if (span != null) {
            return span.getTransactionId();
        }
        return null;
    }

    public static String getActiveSpanId() {
        IxmevoSpan span = tracer.activeSpan();
        if (span != null) {
            return span.getId();
        }
        return null;
    }

    /**
     * Does nothing when no span is active. The list is stored under "trace.links" on the first
     * call and then changed in place, so later links need no further setTag. A non-List value
     * already under that tag makes the cast throw ClassCastException.
     */
    public static void addTraceLink(String traceLink) {
        IxmevoSpan span = tracer.activeSpan();
        if (span != null) {
            List<String> traceLinks = (List<String>) span.getTag("trace.links");
            if (traceLinks == null) {
                traceLinks = new ArrayList<String>(1);
                span.setTag("trace.links", traceLinks);
            }
            traceLinks.add(traceLink);
        }
    }

    public static void reportSpan(IxmevoSpan span) {
        tracer.reportSpan(span);
    }

    public static void reportSpans(Collection<IxmevoSpan> spans) {
        tracer.reportSpans(spans);
    }

}
