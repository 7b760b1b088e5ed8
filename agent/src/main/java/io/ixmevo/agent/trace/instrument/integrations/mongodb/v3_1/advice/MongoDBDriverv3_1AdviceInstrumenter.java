/*
 * Attaches a tracing command listener to MongoDB 3.x option builders so that commands from the
 * built client produce spans. The advice runs on entry to the builder's public no-argument build()
 * and scans its commandListeners field. It adds a TraceAwareCommandListener only when none is
 * present. The listener opens a span on each command-started event and keeps it by request id. It
 * then hands the span to MongoDBv3_1Helper to finish on the matching succeeded or failed event.
 */
package io.ixmevo.agent.trace.instrument.integrations.mongodb.v3_1.advice;

import com.mongodb.MongoClientOptions;
import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;

import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers;
import io.ixmevo.agent.trace.instrument.integrations.mongodb.advice.MongoDBHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * Hooks MongoDB 3.x clients by adding a command listener to a MongoClientOptions.Builder
 * the first time its build() runs.
 */
public class MongoDBDriverv3_1AdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return MongoDBHelper.isEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return named("com.mongodb.MongoClientOptions$Builder");
    }

    @Override
    protected Collection<String> helperClassNames() {
        // Lists the classes that the advice and listener call at run time: the span helper and the
        // listener itself.
        return Arrays.asList("io.ixmevo.agent.trace.instrument.integrations.mongodb.v3_1.advice.MongoDBv3_1Helper",
                MongoDBDriverv3_1AdviceInstrumenter.class.getName() + "$TraceAwareCommandListener");
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        // Limits instrumentation to class loaders in which the 3.x options builder class exists.
        return ClassLoaderMatchers.hasClassesNamed("com.mongodb.MongoClientOptions$Builder");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // Only the public build() with no parameters is advised; other builder methods are left
        // unchanged.
        transformers.put(isMethod()
                        .and(isPublic())
                        .and(ElementMatchers.<MethodDescription>named("build")
                                .and(takesArguments(0))),
                MongoClientOptionsAdvice.class.getName());
        return transformers;
    }

    public static class MongoClientOptionsAdvice {

        /**
         * Runs before build() creates the options, so a listener added here is part of the result.
         * With suppress = Throwable, any exception thrown here is discarded and build() still
         * runs. The commandListeners field is read by name, so the builder must have a List field
         * with that name.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.This MongoClientOptions.Builder mongoClientOptionsBuilder,
                                 @Advice.FieldValue("commandListeners") List<CommandListener> commandListeners) {
            // If a TraceAwareCommandListener is already present, an earlier build() on this
            // builder added it. Returning here stops each command from producing two spans.
            for (CommandListener commandListener : commandListeners) {
                if (commandListener instanceof TraceAwareCommandListener) {
                    return;
                }
            }
            // The tracer is fetched once per added listener and then used for every command that
            // listener sees.
            IxmevoTracer tracer = TraceSupport.getTracer();
            mongoClientOptionsBuilder.addCommandListener(new TraceAwareCommandListener(tracer));
        }

    }

    public static class TraceAwareCommandListener implements CommandListener {

        private final IxmevoTracer tracer;
        /**
         * Holds spans that are open between their start and finish events, keyed by the driver's
         * request id. A concurrent map is used because one listener serves every command of its
         * client.
         */
        private final Map<Integer, IxmevoSpan> spanMap = new ConcurrentHashMap<Integer, IxmevoSpan>();

        public TraceAwareCommandListener(IxmevoTracer tracer) {
            this.tracer = tracer;
        }

        @Override
        public void commandStarted(CommandStartedEvent event) {
            IxmevoSpan span = MongoDBv3_1Helper.createAndStartSpan(tracer, event);
            spanMap.put(event.getRequestId(), span);
        }

        @Override
        public void commandSucceeded(CommandSucceededEvent event) {
            // remove() both finds the span and drops its entry, so finished spans do not pile up.
            // A null result means no start was recorded for this id, and the event is ignored.
            IxmevoSpan span = spanMap.remove(event.getRequestId());
            if (span != null) {
                MongoDBv3_1Helper.finishSpan(span, event);
            }
        }

        @Override
        public void commandFailed(CommandFailedEvent event) {
            // Uses the same lookup as on success. The failure overload of finishSpan tags the
            // error.
            IxmevoSpan span = spanMap.remove(event.getRequestId());
            if (span != null) {
                MongoDBv3_1Helper.finishSpan(span, event);
            }
        }

    }

}
