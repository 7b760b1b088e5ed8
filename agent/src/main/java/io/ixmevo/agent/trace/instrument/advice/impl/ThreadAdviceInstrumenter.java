/*
 * Carries the active scope from the thread that calls Thread.start into the new thread's run
 * method. Start advice runs on the starting thread and passes the Thread object to a function that
 * saves the current scope for it through ThreadAdviceHelper. Run advice, on the new thread, takes
 * that saved scope, activates its span and returns the new scope, which exit advice closes when
 * run ends. Each advice only calls a BootstrapBridge function by name, and afterInstrument
 * registers all three.
 */
package io.ixmevo.agent.trace.instrument.advice.impl;

import io.ixmevo.agent.core.util.thread.ManagedThread;
import io.ixmevo.agent.thirdparty.net.bytebuddy.agent.builder.AgentBuilder;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.implementation.bytecode.assign.Assigner;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.trace.bootstrap.BootstrapBridge;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.BootstrapInjectionAwareAdviceInstrumenter;
import io.ixmevo.agent.trace.scope.IxmevoScope;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesNoArguments;

public class ThreadAdviceInstrumenter extends AbstractAdviceInstrumenter implements BootstrapInjectionAwareAdviceInstrumenter {

    /**
     * Thread classes whose names start with any of these are never instrumented; for example
     * java.lang.ref.Finalizer$FinalizerThread is rejected here before any supertype check.
     */
    private static final List<String> IGNORED_THREAD_CLASS_NAME_PREFIXES = Arrays.asList(
            "io.ixmevo.agent.",
            "java.lang.ref.",
            "java.util.logging.",
            "com.intellij.rt.");

    private static final String THREAD_START_ADVICE_FUNCTION_NAME = "thread-start-advice";
    private static final String THREAD_RUN_ENTER_ADVICE_FUNCTION_NAME = "thread-run-enter-advice";
    private static final String THREAD_RUN_EXIT_ADVICE_FUNCTION_NAME = "thread-run-exit-advice";

    public static class ThreadStartAdvice {

        /**
         * Runs on the caller of start, before start itself executes, so the active scope read
         * there belongs to the starter.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.This final Thread thread) {
            BootstrapBridge.runFunctionWithoutOutput(THREAD_START_ADVICE_FUNCTION_NAME, thread);
        }

    }

    public static class ThreadRunAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Object enter(@Advice.This final Thread thread) {
            return BootstrapBridge.runFunction(THREAD_RUN_ENTER_ADVICE_FUNCTION_NAME, thread);
        }

        /**
         * onThrowable makes exit run even when run throws, so a scope activated on entry is still
         * closed.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.This final Thread thread,
                                @Advice.Enter(typing = Assigner.Typing.DYNAMIC) final Object scope) {
            BootstrapBridge.runFunctionWithoutOutput(THREAD_RUN_EXIT_ADVICE_FUNCTION_NAME, scope);
        }

    }

    private static class ThreadStartFunction implements Function<Thread, Void> {

        @Override
        public Void apply(final Thread thread) {
            // ManagedThread instances get nothing saved, so their run finds no scope.
            if (!(thread instanceof ManagedThread)) {
                ThreadAdviceHelper.saveScopeForThread(thread);
            }
            return null;
        }

    }

    private static class ThreadRunEnterFunction implements Function<Thread, IxmevoScope> {

        @Override
        public IxmevoScope apply(final Thread thread) {
            // Mirrors the start side: managed threads never activate a scope.
            if (thread instanceof ManagedThread) {
                return null;
            }
            // The helper removes the saved scope, so a nested run on the same thread, such as an
            // override calling super.run, finds nothing and gets null.
            return ThreadAdviceHelper.activateScopeForThread(thread);
        }

    }

    private static class ThreadRunExitFunction implements Function<IxmevoScope, Void> {

        @Override
        public Void apply(final IxmevoScope scope) {
            // Null when enter activated nothing; then there is nothing to close.
            if (scope != null) {
                final Thread thread = Thread.currentThread();
                ThreadAdviceHelper.deactivateScopeForThread(thread, scope);
            }
            return null;
        }

    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        final ElementMatcher<? super TypeDescription> typeMatcher =
                named("java.lang.Thread")
                        .or(hasSuperType(named("java.lang.Thread")));
        // Wraps the Thread matcher so that the name-prefix check is done first.
        return new ElementMatcher.Junction.AbstractBase<TypeDescription>() {

            @Override
            public boolean matches(TypeDescription type) {
                final String typeName = type.getTypeName();
                for (String prefix : IGNORED_THREAD_CLASS_NAME_PREFIXES) {
                    if (typeName.startsWith(prefix)) {
                        return false;
                    }
                }
                // Only names that pass every prefix check reach the match against Thread and its
                // subclasses.
                return typeMatcher.matches(type);
            }

        };
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        final Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // start() with no arguments, on Thread and on each matched subclass that declares it.
        transformers.put(
                named("start").and(takesNoArguments()),
                ThreadAdviceInstrumenter.class.getName() + "$ThreadStartAdvice");
        // run() with no arguments; overriding subclasses match too, which is why a nested run can
        // occur.
        transformers.put(
                named("run").and(takesNoArguments()),
                ThreadAdviceInstrumenter.class.getName() + "$ThreadRunAdvice");
        return transformers;
    }

    @Override
    protected void afterInstrument(final AgentBuilder agentBuilder) {
        // All three functions are registered, and each keeps any earlier registration under its
        // name.
        BootstrapBridge.registerFunctionIfAbsent(THREAD_START_ADVICE_FUNCTION_NAME, new ThreadStartFunction());
        BootstrapBridge.registerFunctionIfAbsent(THREAD_RUN_ENTER_ADVICE_FUNCTION_NAME, new ThreadRunEnterFunction());
        BootstrapBridge.registerFunctionIfAbsent(THREAD_RUN_EXIT_ADVICE_FUNCTION_NAME, new ThreadRunExitFunction());
    }

}
