package io.ixmevo.agent.test.trace.runner.integrations.junit5.advice;

import io.ixmevo.agent.invocation.InvocationSupport;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.test.trace.runner.integrations.junit5.JUnit5Helper;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.scope.IxmevoScope;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.engine.execution.JupiterEngineExecutionContext;
import org.junit.jupiter.engine.extension.ExtensionRegistry;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isPrivate;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArguments;
import static io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers.hasClassesNamed;

/**
 * Wraps {@link org.junit.jupiter.engine.descriptor.ClassBasedTestDescriptor#before}
 * and {@link org.junit.jupiter.engine.descriptor.ClassBasedTestDescriptor#after}
 * methods with before and after all spans to trace before / after class and
 * before / after all methods spans .
 */
public class JUnit5TestClassBeforeAfterAdviceInstrumenter extends AbstractAdviceInstrumenter {

    /**
     * Shares JUnit5Helper's tracing switch with the per-test instrumenter.
     */
    @Override
    public boolean isEnabled() {
        return JUnit5Helper.isTracingEnabled();
    }

    /**
     * Either class name matches. Methods are then selected by the signature matchers in
     * transformers(), so the same advice lands on whichever of the two types declares a matching
     * method.
     */
    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return named("org.junit.jupiter.engine.descriptor.ClassBasedTestDescriptor")
                .or(named("org.junit.jupiter.engine.descriptor.ClassTestDescriptor"));
    }

    /**
     * The inlined advice calls JUnit5Helper from inside the JUnit class, so the helper and its
     * anonymous class $1 are named here by binary name.
     */
    @Override
    protected Collection<String> helperClassNames() {
        return Arrays.asList("io.ixmevo.agent.test.trace.runner.integrations.junit5.JUnit5Helper",
                "io.ixmevo.agent.test.trace.runner.integrations.junit5.JUnit5Helper$1");
    }

    /**
     * Requires ClassTestDescriptor, not the base class, to be visible alongside the agent's
     * TestRunnerSupport.
     */
    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        return hasClassesNamed("io.ixmevo.agent.test.trace.runner.core.TestRunnerSupport",
                "org.junit.jupiter.engine.descriptor.ClassTestDescriptor");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<
                ElementMatcher<? super MethodDescription>, String>();
        transformers.put(
                isMethod().and(isPublic()).and(named("before")).and(takesArguments(1))
                .and(takesArgument(0, named("org.junit.jupiter.engine.execution.JupiterEngineExecutionContext"))),
                JUnit5TestClassBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5BeforeAllAdvice"
        );
        transformers.put(
                isMethod().and(isPublic()).and(named("after")).and(takesArguments(1))
                .and(takesArgument(0, named("org.junit.jupiter.engine.execution.JupiterEngineExecutionContext"))),
                JUnit5TestClassBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5AfterAllAdvice"
        );
        transformers.put(
                isMethod().and(isPrivate()).and(named("invokeBeforeAllCallbacks")).and(takesArguments(1))
                .and(takesArgument(0, named("org.junit.jupiter.engine.execution.JupiterEngineExecutionContext"))),
                JUnit5TestClassBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5BeforeAllCallbacksAdvice"
        );
        transformers.put(
                isMethod().and(isPrivate()).and(named("invokeBeforeAllMethods")).and(takesArguments(1))
                .and(takesArgument(0, named("org.junit.jupiter.engine.execution.JupiterEngineExecutionContext"))),
                JUnit5TestClassBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5BeforeAllMethodsAdvice"
        );
        transformers.put(
                isMethod().and(isPrivate()).and(named("invokeAfterAllCallbacks")).and(takesArguments(1))
                .and(takesArgument(0, named("org.junit.jupiter.engine.execution.JupiterEngineExecutionContext"))),
                JUnit5TestClassBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5AfterAllCallbacksAdvice"
        );
        transformers.put(
                isMethod().and(isPrivate()).and(named("invokeAfterAllMethods")).and(takesArguments(1))
                .and(takesArgument(0, named("org.junit.jupiter.engine.execution.JupiterEngineExecutionContext"))),
                JUnit5TestClassBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5AfterAllMethodsAdvice"
        );
        return transformers;
    }

    /**
     * Opens the before-all span unconditionally with the flag true, unlike the nested advices that
     * skip empty phases.
     */
    public static class JUnit5BeforeAllAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter() {
            return JUnit5Helper.createTestBeforeAllSpan("beforeAll", true);
        }

        /**
         * An exception thrown out of before() takes precedence. Otherwise, a non-empty throwable
         * collector means the engine recorded a failure without throwing it, and that throwable is
         * tagged instead. If enter failed and returned null, nothing is tagged or added.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Argument(0) JupiterEngineExecutionContext context,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            if (error != null) {
                scope.span().tagError(error);
            } else if (context.getThrowableCollector().isNotEmpty()) {
                scope.span().tagError(context.getThrowableCollector().getThrowable());
            }
            scope.close();

            // With no current invocation, the span is still tagged and closed, but no duration tag
            // is written.
            MutableInvocation invocation = InvocationSupport.getCurrentInvocation();
            if (invocation == null) {
                return;
            }

            // The duration is added to any existing value rather than overwriting it. If the
            // invocation already holds test.before.all.duration = 40 and this span lasted 15, the
            // tag becomes 55, so several before phases within one invocation sum up. A non-Long
            // value under that key fails the cast, and since the exception is suppressed, the tag
            // stays as it was.
            long beforeAllDuration = scope.span().getDuration();
            Long existingBeforeAllDuration = (Long) invocation.getTag("test.before.all.duration");
            if (existingBeforeAllDuration == null) {
                existingBeforeAllDuration = 0L;
            }
            beforeAllDuration += existingBeforeAllDuration;
            invocation.setTag("test.before.all.duration", beforeAllDuration);
        }
    }

    /**
     * Inner span with the flag false, opened only when at least one BeforeAllCallback is
     * registered in the context's extension registry.
     */
    public static class JUnit5BeforeAllCallbacksAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.Argument(0) JupiterEngineExecutionContext context) {
            ExtensionRegistry registry = context.getExtensionRegistry();
            List<BeforeAllCallback> extensions = registry.getExtensions(BeforeAllCallback.class);
            if (extensions == null || extensions.isEmpty()) {
                return null;
            }
            return JUnit5Helper.createTestBeforeAllSpan("beforeAllCallbacks", false);
        }

        /**
         * Uses the same error precedence as the before-all exit, but writes no duration tag.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Argument(0) JupiterEngineExecutionContext context,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            if (error != null) {
                scope.span().tagError(error);
            } else if (context.getThrowableCollector().isNotEmpty()) {
                scope.span().tagError(context.getThrowableCollector().getThrowable());
            }

            scope.close();
        }
    }

    /**
     * Unlike the callback advices, which consult the registry, this one decides from state on the
     * descriptor itself.
     */
    public static class JUnit5BeforeAllMethodsAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.FieldValue("beforeAllMethods") List<Method> beforeAllMethods) {
            if (beforeAllMethods == null || beforeAllMethods.isEmpty()) {
                return null;
            }
            return JUnit5Helper.createTestBeforeAllSpan("beforeAllMethods", false);
        }

        /**
         * The error is chosen exactly as in the other class-level exits: the thrown exception
         * first, then the collector's throwable.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Argument(0) JupiterEngineExecutionContext context,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            if (error != null) {
                scope.span().tagError(error);
            } else if (context.getThrowableCollector().isNotEmpty()) {
                scope.span().tagError(context.getThrowableCollector().getThrowable());
            }

            scope.close();
        }
    }

    /**
     * Mirror of the before-all advice for after(), again opened unconditionally with the flag
     * true.
     */
    public static class JUnit5AfterAllAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter() {
            return JUnit5Helper.createTestAfterAllSpan("afterAll", true);
        }

        /**
         * The after-all span is tagged from the thrown exception or the collector, then closed,
         * before its duration is totalled below.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Argument(0) JupiterEngineExecutionContext context,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            if (error != null) {
                scope.span().tagError(error);
            } else if (context.getThrowableCollector().isNotEmpty()) {
                scope.span().tagError(context.getThrowableCollector().getThrowable());
            }

            scope.close();

            // No current invocation means the duration is not recorded, though the span was
            // already closed.
            MutableInvocation invocation = InvocationSupport.getCurrentInvocation();
            if (invocation == null) {
                return;
            }

            // Accumulates under test.after.all.duration, a total kept separate from the before-all
            // one. For example, an existing 30 plus a span of 12 stores 42.
            long afterAllDuration = scope.span().getDuration();
            Long existingAfterAllDuration = (Long) invocation.getTag("test.after.all.duration");
            if (existingAfterAllDuration == null) {
                existingAfterAllDuration = 0L;
            }
            afterAllDuration += existingAfterAllDuration;
            invocation.setTag("test.after.all.duration", afterAllDuration);
        }
    }

    /**
     * Inner span with the flag false, opened only when at least one AfterAllCallback is
     * registered.
     */
    public static class JUnit5AfterAllCallbacksAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.Argument(0) JupiterEngineExecutionContext context) {
            ExtensionRegistry registry = context.getExtensionRegistry();
            List<AfterAllCallback> extensions = registry.getExtensions(AfterAllCallback.class);
            if (extensions == null || extensions.isEmpty()) {
                return null;
            }
            return JUnit5Helper.createTestAfterAllSpan("afterAllCallbacks", false);
        }

        /**
         * Tags the error the same way as the other exits and closes the scope; nothing is added to
         * the invocation.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Argument(0) JupiterEngineExecutionContext context,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            if (error != null) {
                scope.span().tagError(error);
            } else if (context.getThrowableCollector().isNotEmpty()) {
                scope.span().tagError(context.getThrowableCollector().getThrowable());
            }

            scope.close();
        }
    }

    /**
     * Decides from the descriptor's afterAllMethods field rather than from the extension registry.
     */
    public static class JUnit5AfterAllMethodsAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.FieldValue("afterAllMethods") List<Method> afterAllMethods) {
            if (afterAllMethods == null || afterAllMethods.isEmpty()) {
                return null;
            }
            return JUnit5Helper.createTestAfterAllSpan("afterAllMethods", false);
        }

        /**
         * Closes the inner after-all span after tagging the thrown exception or, failing that, the
         * collector's throwable.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Argument(0) JupiterEngineExecutionContext context,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            if (error != null) {
                scope.span().tagError(error);
            } else if (context.getThrowableCollector().isNotEmpty()) {
                scope.span().tagError(context.getThrowableCollector().getThrowable());
            }

            scope.close();
        }
    }

}
