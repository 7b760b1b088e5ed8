/*
 * Wraps the tasks given to ExecutorService.submit: a Runnable becomes a TraceAwareRunnable and a
 * Callable a TraceAwareCallable, each holding the tracer and the span active on the submitting
 * thread. There is one advice class per task kind, inlined into matching submit methods. Each
 * skips the agent's own executor package and hands the task to a BootstrapBridge function found by
 * name. afterInstrument registers both wrapper functions; each returns the task unchanged when it
 * is already wrapped or no span is active.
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
import io.ixmevo.agent.trace.concurrent.TraceAwareCallable;
import io.ixmevo.agent.trace.concurrent.TraceAwareRunnable;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.BootstrapInjectionAwareAdviceInstrumenter;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.not;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArgument;

public class ExecutorServiceAdviceInstrumenter extends AbstractAdviceInstrumenter implements BootstrapInjectionAwareAdviceInstrumenter {

    /**
     * Runnable and Callable tasks need different wrappers, so there are two function names. Both
     * are compile-time constants whose values javac copies into the inlined advice.
     */
    private static final String EXECUTOR_SERVICE_ADVICE_RUNNABLE_WRAPPER_FUNCTION_NAME = "executor-service-advice-runnable-wrapper";
    private static final String EXECUTOR_SERVICE_ADVICE_CALLABLE_WRAPPER_FUNCTION_NAME = "executor-service-advice-callable-wrapper";

    public static class SubmitRunnableAdvice {

        /**
         * Throwables from the advice are suppressed, and readOnly = false makes the assignment
         * below replace the task that submit receives.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.This final ExecutorService executorService,
                                 @Advice.Argument(value = 0, readOnly = false) Runnable runnable) {
            // The runtime class is checked because a submit inherited from a matched superclass
            // still runs for an agent executor that extends it.
            final String className = executorService.getClass().getName();
            if (className.startsWith("io.ixmevo.agent.core.util.executor.")) {
                return;
            }

            // This is how same constant can be defined and used in advice classes and static utility classes
            runnable = (Runnable) BootstrapBridge.runFunction(
                    EXECUTOR_SERVICE_ADVICE_RUNNABLE_WRAPPER_FUNCTION_NAME, runnable);
        }

    }

    public static class SubmitCallableAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.This final ExecutorService executorService,
                                 @Advice.Argument(value = 0, readOnly = false) Callable<?> callable) {
            // Same runtime-class skip as for Runnable tasks.
            final String className = executorService.getClass().getName();
            if (className.startsWith("io.ixmevo.agent.core.util.executor.")) {
                return;
            }

            // This is how same constant can be defined and used in advice classes and static utility classes
            callable = (Callable<?>) BootstrapBridge.runFunction(
                    EXECUTOR_SERVICE_ADVICE_CALLABLE_WRAPPER_FUNCTION_NAME, callable);
        }

    }

    private static class RunnableWrapperFunction implements Function<Runnable, Runnable> {

        @Override
        public Runnable apply(final Runnable runnable) {
            // Already wrapped tasks pass through, so a task handed from one executor service to
            // another keeps a single wrapper.
            if (runnable instanceof TraceAwareRunnable) {
                return runnable;
            }
            final IxmevoTracer tracer = TraceSupport.getTracer();
            final IxmevoSpan span = tracer.activeSpan();
            // No active span: the task is returned as given.
            if (span == null) {
                return runnable;
            }
            return new TraceAwareRunnable(runnable, tracer, span);
        }

    }

    private static class CallableWrapperFunction implements Function<Callable, Callable> {

        @Override
        public Callable apply(final Callable callable) {
            // A TraceAwareCallable passes through, keeping one wrapper per task.
            if (callable instanceof TraceAwareCallable) {
                return callable;
            }
            // Tracer and span are read here on the submitting thread; the wrapper keeps them for
            // the thread that later calls the Callable.
            final IxmevoTracer tracer = TraceSupport.getTracer();
            final IxmevoSpan span = tracer.activeSpan();
            if (span == null) {
                return callable;
            }
            return new TraceAwareCallable(callable, tracer, span);
        }

    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        // Concrete classes with ExecutorService among their supertypes, matched by name, excluding
        // the agent's own executor package.
        return ElementMatchers.<TypeDescription>hasSuperType(named("java.util.concurrent.ExecutorService"))
                .and(not(isAbstract()))
                .and(not(nameStartsWith("io.ixmevo.agent.core.util.executor.")));
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        final Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // No parameter count is required, so submit(Runnable, result) also matches and has its
        // first argument wrapped.
        transformers.put(
                isMethod()
                        .and(
                                named("submit").and(
                                        takesArgument(0, named("java.lang.Runnable")))
                        ),
                ExecutorServiceAdviceInstrumenter.class.getName() + "$SubmitRunnableAdvice");
        // A first parameter cannot be both Runnable and Callable, so each submit overload gets at
        // most one of the two advices.
        transformers.put(
                isMethod()
                        .and(
                                named("submit").and(
                                        takesArgument(0, named("java.util.concurrent.Callable")))
                        ),
                ExecutorServiceAdviceInstrumenter.class.getName() + "$SubmitCallableAdvice");
        return transformers;
    }

    @Override
    protected void afterInstrument(final AgentBuilder agentBuilder) {
        // Both functions are registered, and each keeps any earlier registration under its name.
        BootstrapBridge.registerFunctionIfAbsent(EXECUTOR_SERVICE_ADVICE_RUNNABLE_WRAPPER_FUNCTION_NAME, new RunnableWrapperFunction());
        BootstrapBridge.registerFunctionIfAbsent(EXECUTOR_SERVICE_ADVICE_CALLABLE_WRAPPER_FUNCTION_NAME, new CallableWrapperFunction());
    }

}
