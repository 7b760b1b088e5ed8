/*
 * Rewrites execute(Runnable) in concrete Executor implementations so that, while a span is active,
 * the task passed in is replaced by a TraceAwareRunnable holding that span and the tracer. The
 * advice copied into each execute method skips executors whose runtime class is in the agent's own
 * executor package. Otherwise it calls a function registered under a shared name through
 * BootstrapBridge. afterInstrument registers RunnableWrapperFunction under that name; the function
 * reads the tracer and active span and decides whether to wrap.
 */
package io.ixmevo.agent.trace.instrument.advice.impl;

import io.ixmevo.agent.thirdparty.net.bytebuddy.agent.builder.AgentBuilder;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.bootstrap.BootstrapBridge;
import io.ixmevo.agent.trace.concurrent.TraceAwareRunnable;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.BootstrapInjectionAwareAdviceInstrumenter;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Function;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.not;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArgument;

public class ExecutorAdviceInstrumenter extends AbstractAdviceInstrumenter implements BootstrapInjectionAwareAdviceInstrumenter {

    /**
     * A compile-time constant, so its value is copied into the inlined advice and the field itself
     * is never accessed from instrumented classes.
     */
    private static final String EXECUTOR_ADVICE_RUNNABLE_WRAPPER_FUNCTION_NAME = "executor-advice-runnable-wrapper";

    public static class ExecuteAdvice {

        /**
         * Any Throwable from the advice is discarded, and execute proceeds with whatever argument
         * 0 holds at that point.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.This final Executor executor,
                                 @Advice.Argument(value = 0, readOnly = false) Runnable runnable) {
            // This runtime-class check is needed on top of typeMatcher. An execute inherited from
            // a matched superclass, for example ThreadPoolExecutor, is instrumented there and
            // still runs for an agent executor that extends it.
            final String className = executor.getClass().getName();
            if (className.startsWith("io.ixmevo.agent.core.util.executor.")) {
                return;
            }

            // This is how same constant can be defined and used in advice classes and static utility classes
            runnable = (Runnable) BootstrapBridge.runFunction(
                    EXECUTOR_ADVICE_RUNNABLE_WRAPPER_FUNCTION_NAME, runnable);
        }

    }

    private static class RunnableWrapperFunction implements Function<Runnable, Runnable> {

        @Override
        public Runnable apply(final Runnable runnable) {
            // An already wrapped task, as when one executor passes it on to another, is kept as
            // is, so each task holds one wrapper.
            if (runnable instanceof TraceAwareRunnable) {
                return runnable;
            }
            final IxmevoTracer tracer = TraceSupport.getTracer();
            // The span is read on the calling thread at the moment execute is called, not when the
            // task later runs.
            final IxmevoSpan span = tracer.activeSpan();
            if (span == null) {
                // No active span: the task is returned exactly as given.
                return runnable;
            }
            return new TraceAwareRunnable(runnable, tracer, span);
        }

    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        // Non-abstract classes with Executor among their supertypes, matched by name, excluding
        // the agent's own executor package.
        return ElementMatchers.<TypeDescription>hasSuperType(named("java.util.concurrent.Executor"))
                .and(not(isAbstract()))
                .and(not(nameStartsWith("io.ixmevo.agent.core.util.executor.")));
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        final Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // isMethod excludes constructors; only the first parameter's type is matched, by name, and
        // other parameters are not constrained.
        transformers.put(
                isMethod()
                        .and(named("execute"))
                        .and(takesArgument(0, named("java.lang.Runnable"))),
                ExecutorAdviceInstrumenter.class.getName() + "$ExecuteAdvice");
        return transformers;
    }

    @Override
    protected void afterInstrument(final AgentBuilder agentBuilder) {
        // Keeps any function already registered under this name instead of replacing it.
        BootstrapBridge.registerFunctionIfAbsent(EXECUTOR_ADVICE_RUNNABLE_WRAPPER_FUNCTION_NAME, new RunnableWrapperFunction());
    }

}
