/*
 * Instruments kotlinx.coroutines' CoroutineScheduler so that each task passed to dispatch is
 * replaced by a wrapper carrying the span active on the dispatching thread. The inlined advice
 * only calls a function looked up by name through BootstrapBridge. afterInstrument registers
 * RunnableWrapperFunction under that name, and that function does the tracer work. Coroutine types
 * are matched by name strings, so no compile-time reference to the coroutine library is needed.
 */
package io.ixmevo.agent.trace.instrument.advice.impl;

import io.ixmevo.agent.thirdparty.net.bytebuddy.agent.builder.AgentBuilder;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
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

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArgument;

/**
 * Wraps tasks dispatched to the program's Kotlin coroutine scheduler (kotlinx.coroutines, which
 * the agent does not bundle or relocate), so each task runs under the span active at dispatch.
 */
public class CoroutineAdviceInstrumenter extends AbstractAdviceInstrumenter implements BootstrapInjectionAwareAdviceInstrumenter {

    /**
     * A compile-time String constant, so javac copies its value into the advice bytecode and the
     * inlined advice never reads this private field from inside the scheduler class.
     */
    private static final String COROUTINE_ADVICE_RUNNABLE_WRAPPER_FUNCTION_NAME = "coroutine-advice-runnable-wrapper";

    public static class CoroutineAdvice {

        /**
         * suppress swallows any Throwable from the advice, so dispatch still runs with the
         * original task. readOnly = false lets the assignment to runnable replace argument 0 of
         * dispatch.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.This final Executor executor,
                                 @Advice.Argument(value = 0, readOnly = false) Runnable runnable) {

            // This is how same constant can be defined and used in advice classes and static utility classes
            runnable = (Runnable) BootstrapBridge.runFunction(
                    COROUTINE_ADVICE_RUNNABLE_WRAPPER_FUNCTION_NAME, runnable);

        }

    }

    private static class RunnableWrapperFunction implements Function<Runnable, Runnable> {

        @Override
        public Runnable apply(final Runnable runnable) {
            // A task that is already a TraceAwareRunnable is returned as is, so wrappers never
            // nest.
            if (runnable instanceof TraceAwareRunnable) {
                return runnable;
            }
            final IxmevoTracer tracer = TraceSupport.getTracer();
            final IxmevoSpan span = tracer.activeSpan();
            // With no active span there is nothing to carry, and the task runs untouched.
            if (span == null) {
                return runnable;
            }
            // The span is captured now, on the dispatching thread, and handed with the tracer to
            // the wrapper that later runs on a worker.
            return new TraceAwareRunnable(runnable, tracer, span);
        }

    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        // Exact name match: only the scheduler class itself is instrumented, not its subclasses.
        return named("kotlinx.coroutines.scheduling.CoroutineScheduler");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        final Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // Matches dispatch overloads whose first two parameters are a Runnable and a TaskContext;
        // any further parameters are not constrained.
        transformers.put(
                named("dispatch")
                        .and(takesArgument(0, Runnable.class))
                        .and(takesArgument(1, named("kotlinx.coroutines.scheduling.TaskContext"))),
                CoroutineAdviceInstrumenter.class.getName() + "$CoroutineAdvice");
        return transformers;
    }

    @Override
    protected void afterInstrument(final AgentBuilder agentBuilder) {
        // Keeps any function already registered under this name instead of replacing it.
        BootstrapBridge.registerFunctionIfAbsent(COROUTINE_ADVICE_RUNNABLE_WRAPPER_FUNCTION_NAME, new RunnableWrapperFunction());
    }

}
