/*
 * Traces the per-test setup and teardown phases of JUnit Jupiter by inlining Byte Buddy advice
 * into six invoke* methods of TestMethodTestDescriptor. transformers() pairs each method-name
 * matcher with the binary name of one nested advice class. At run time, each advice's enter reads
 * the extension registry from argument 0. It opens a span only when extensions of its type are
 * registered, and hands the scope to exit through @Advice.Enter. The three before-phase advices
 * use the JUnit5Helper before-each create/close pair, and the three after-phase advices use the
 * after-each pair.
 */
package io.ixmevo.agent.test.trace.runner.integrations.junit5.advice;

import io.ixmevo.agent.test.trace.runner.integrations.junit5.JUnit5Helper;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.scope.IxmevoScope;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.AfterTestExecutionCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.BeforeTestExecutionCallback;
import org.junit.jupiter.engine.execution.AfterEachMethodAdapter;
import org.junit.jupiter.engine.execution.BeforeEachMethodAdapter;
import org.junit.jupiter.engine.execution.JupiterEngineExecutionContext;
import org.junit.jupiter.engine.extension.ExtensionRegistry;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers.hasClassesNamed;

/**
 * Wraps {@link org.junit.jupiter.engine.execution.BeforeEachMethodAdapter}
 * invocations with before each spans to trace before each callback/method spans
 * and {@link org.junit.jupiter.engine.execution.AfterEachMethodAdapter}
 * invocations with after each spans to trace after each callback/method spans.
 */
public class JUnit5TestBeforeAfterAdviceInstrumenter extends AbstractAdviceInstrumenter {

    /**
     * Delegates to JUnit5Helper.isTracingEnabled(), the same switch the class-level instrumenter
     * checks, so both are turned on or off together.
     */
    @Override
    public boolean isEnabled() {
        return JUnit5Helper.isTracingEnabled();
    }

    /**
     * The type is matched by exact name only, so a type with any other name is not picked up by
     * this matcher.
     */
    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return named("org.junit.jupiter.engine.descriptor.TestMethodTestDescriptor");
    }

    /**
     * The advice bodies are inlined into the JUnit class and call JUnit5Helper from there, so the
     * helper and its anonymous class JUnit5Helper$1 are listed by binary name. The $1 entry must
     * stay in step with how many anonymous classes the helper actually declares.
     */
    @Override
    protected Collection<String> helperClassNames() {
        return Arrays.asList("io.ixmevo.agent.test.trace.runner.integrations.junit5.JUnit5Helper",
                "io.ixmevo.agent.test.trace.runner.integrations.junit5.JUnit5Helper$1");
    }

    /**
     * Instrumentation applies only where one class loader sees both the agent's TestRunnerSupport
     * and the JUnit descriptor. For example, a loader with JUnit Jupiter but without the
     * test-runner support is skipped.
     */
    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        return hasClassesNamed("io.ixmevo.agent.test.trace.runner.core.TestRunnerSupport",
                "org.junit.jupiter.engine.descriptor.TestMethodTestDescriptor");
    }

    /**
     * Each matcher checks only the method name, with no arity or visibility test, yet every advice
     * reads argument 0 as a JupiterEngineExecutionContext. The advice is referenced by the string
     * outer-class name plus "$" plus the nested simple name, so renaming a nested class without
     * updating its string here breaks the link.
     */
    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap
                <ElementMatcher<? super MethodDescription>, String>();
        transformers.put(isMethod().and(named("invokeBeforeEachCallbacks")),
                JUnit5TestBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5BeforeEachCallbacksAdvice");
        transformers.put(isMethod().and(named("invokeBeforeEachMethods")),
                JUnit5TestBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5BeforeEachMethodsAdvice");
        transformers.put(isMethod().and(named("invokeBeforeTestExecutionCallbacks")),
                JUnit5TestBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5BeforeTestExecutionCallbacksAdvice");
        transformers.put(isMethod().and(named("invokeAfterEachCallbacks")),
                JUnit5TestBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5AfterEachCallbacksAdvice");
        transformers.put(isMethod().and(named("invokeAfterEachMethods")),
                JUnit5TestBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5AfterEachMethodsAdvice");
        transformers.put(isMethod().and(named("invokeAfterTestExecutionCallbacks")),
                JUnit5TestBeforeAfterAdviceInstrumenter.class.getName() + "$JUnit5AfterTestExecutionCallbacksAdvice");
        return transformers;
    }

    /**
     * Spans the run of registered BeforeEachCallback extensions. The five advices below repeat
     * this shape and differ only in the extension type, span name and helper pair.
     */
    public static class JUnit5BeforeEachCallbacksAdvice {

        /**
         * Because of suppress = Throwable.class, any exception raised here, such as one from the
         * registry lookup, is swallowed and the JUnit method still runs. Returning null when no
         * BeforeEachCallback is registered means an empty phase produces no span.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.Argument(0) JupiterEngineExecutionContext context) {
            ExtensionRegistry registry = context.getExtensionRegistry();
            List<BeforeEachCallback> extensions = registry.getExtensions(BeforeEachCallback.class);
            if (extensions == null || extensions.isEmpty()) {
                return null;
            }
            return JUnit5Helper.createTestBeforeEachSpan("beforeEachCallbacks");
        }

        /**
         * onThrowable = Throwable.class makes this run even when the wrapped method throws, with
         * that exception passed as error (null on normal return). The null check mirrors the early
         * return in enter, so a phase that opened no span closes nothing. Only an exception thrown
         * out of the wrapped method reaches the span; the context's throwable collector is not
         * consulted here.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            JUnit5Helper.closeTestBeforeEachSpan(scope, error);
        }
    }

    /**
     * Keyed on BeforeEachMethodAdapter registrations. It shares the before-each helper pair with
     * the callbacks advice, so the two phases are recorded the same way and are told apart only by
     * span name.
     */
    public static class JUnit5BeforeEachMethodsAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.Argument(0) JupiterEngineExecutionContext context) {
            ExtensionRegistry registry = context.getExtensionRegistry();
            List<BeforeEachMethodAdapter> extensions = registry.getExtensions(BeforeEachMethodAdapter.class);
            if (extensions == null || extensions.isEmpty()) {
                return null;
            }
            return JUnit5Helper.createTestBeforeEachSpan("beforeEachMethods");
        }

        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            JUnit5Helper.closeTestBeforeEachSpan(scope, error);
        }
    }


    /**
     * This phase is also opened through createTestBeforeEachSpan and closed through
     * closeTestBeforeEachSpan, so it differs from the other two before phases only by its span
     * name.
     */
    public static class JUnit5BeforeTestExecutionCallbacksAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.Argument(0) JupiterEngineExecutionContext context) {
            ExtensionRegistry registry = context.getExtensionRegistry();
            List<BeforeTestExecutionCallback> extensions = registry.getExtensions(BeforeTestExecutionCallback.class);
            if (extensions == null || extensions.isEmpty()) {
                return null;
            }
            return JUnit5Helper.createTestBeforeEachSpan("beforeTestExecutionCallbacks");
        }

        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            JUnit5Helper.closeTestBeforeEachSpan(scope, error);
        }
    }


    /**
     * This is the first of the after-phase advices. The registry check is the same, but a span
     * opened by createTestAfterEachSpan is paired with closeTestAfterEachSpan in exit.
     */
    public static class JUnit5AfterEachCallbacksAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.Argument(0) JupiterEngineExecutionContext context) {
            ExtensionRegistry registry = context.getExtensionRegistry();
            List<AfterEachCallback> extensions = registry.getExtensions(AfterEachCallback.class);
            if (extensions == null || extensions.isEmpty()) {
                return null;
            }
            return JUnit5Helper.createTestAfterEachSpan("afterEachCallbacks");
        }

        /**
         * Skips the close when enter found no AfterEachCallback and returned null.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            JUnit5Helper.closeTestAfterEachSpan(scope, error);
        }
    }

    /**
     * Keyed on AfterEachMethodAdapter registrations and uses the after-each helper pair, like the
     * callbacks advice above it.
     */
    public static class JUnit5AfterEachMethodsAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.Argument(0) JupiterEngineExecutionContext context) {
            ExtensionRegistry registry = context.getExtensionRegistry();
            List<AfterEachMethodAdapter> extensions = registry.getExtensions(AfterEachMethodAdapter.class);
            if (extensions == null || extensions.isEmpty()) {
                return null;
            }
            return JUnit5Helper.createTestAfterEachSpan("afterEachMethods");
        }

        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            JUnit5Helper.closeTestAfterEachSpan(scope, error);
        }
    }

    /**
     * The last after-phase advice. It is keyed on AfterTestExecutionCallback but still opened and
     * closed through the after-each helpers, distinguished only by its span name.
     */
    public static class JUnit5AfterTestExecutionCallbacksAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.Argument(0) JupiterEngineExecutionContext context) {
            ExtensionRegistry registry = context.getExtensionRegistry();
            List<AfterTestExecutionCallback> extensions = registry.getExtensions(AfterTestExecutionCallback.class);
            if (extensions == null || extensions.isEmpty()) {
                return null;
            }
            return JUnit5Helper.createTestAfterEachSpan("afterTestExecutionCallbacks");
        }

        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            JUnit5Helper.closeTestAfterEachSpan(scope, error);
        }
    }

}
