/*
 * Times JUnit 4 before-methods by changing RunBefores. The constructor advice wraps its next
 * statement in a BeforeAwareStatement, and the enter advice on RunBefores.evaluate opens a
 * before-each or before-all span and stores it in the wrapper's thread-local. When RunBefores
 * later evaluates the wrapper, the wrapper closes the span and adds its duration to an invocation
 * tag before running the wrapped statement, so the span covers only the before methods. If a
 * before method throws, the wrapper is never evaluated, and the exit advice closes the span
 * instead and tags the error. Whichever path closes the span first also clears the thread-local,
 * so the other path finds nothing to close.
 */
package io.ixmevo.agent.test.trace.runner.integrations.junit4.advice;

import io.ixmevo.agent.invocation.InvocationSupport;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.test.trace.runner.integrations.junit4.JUnit4Helper;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers;
import io.ixmevo.agent.trace.scope.IxmevoScope;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.runners.model.Statement;

public class JUnit4BeforeAdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return JUnit4Helper.isTracingEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return ElementMatchers.named("org.junit.internal.runners.statements.RunBefores");
    }

    @Override
    protected Collection<String> helperClassNames() {
        // The advice bodies construct BeforeAwareStatement and call JUnit4Helper from inside
        // RunBefores, so both types are named as helper classes.
        return Arrays.asList(
                "io.ixmevo.agent.test.trace.runner.integrations.junit4.JUnit4Helper",
                JUnit4BeforeAdviceInstrumenter.class.getName() + "$BeforeAwareStatement"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        // Instruments only class loaders in which both the agent's test runner support and JUnit's
        // RunBefores are visible.
        return ClassLoaderMatchers. hasClassesNamed("io.ixmevo.agent.test.trace.runner.core.TestRunnerSupport", "org.junit.internal.runners.statements.RunBefores");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        transformers.put(
                ElementMatchers.isConstructor(),
                JUnit4BeforeAdviceInstrumenter.class.getName() + "$JUnit4RunBeforesCtorAdvice"
        );
        // Both the enter and the exit advice attach to the no-argument evaluate, so together they
        // bracket the before methods.
        transformers.put(
                ElementMatchers. isMethod().and(ElementMatchers. named("evaluate"))
                        .and(ElementMatchers. takesNoArguments()),
                JUnit4BeforeAdviceInstrumenter.class.getName() + "$JUnit4RunBeforesEvaluateAdvice"
        );
        return transformers;
    }

    public static class JUnit4RunBeforesCtorAdvice {

        /**
         * Writing argument 0 makes RunBefores store the wrapper as next. A non-null argument 2
         * selects before-each over before-all.
         */
        @Advice.OnMethodEnter
        public static void enter(
                @Advice.Argument(value = 0, readOnly = false) Statement next,
                @Advice.Argument(2) Object target) {
            // Executed in "@Before" context if target is not null
            next = new BeforeAwareStatement(next, target != null);
        }

    }

    public static class JUnit4RunBeforesEvaluateAdvice {

        /**
         * Runs before RunBefores invokes any before method, so the span opened here starts ahead
         * of them.
         */
        @Advice.OnMethodEnter
        public static void enter(
                @Advice.FieldValue("next") Statement next) {
            if (next instanceof BeforeAwareStatement) {
                BeforeAwareStatement beforeAwareStatement = (BeforeAwareStatement) next;

                IxmevoScope beforeScope;
                if (beforeAwareStatement.isBeforeEach()) {
                    beforeScope = JUnit4Helper.createTestBeforeEachSpan();
                } else {
                    beforeScope = JUnit4Helper.createTestBeforeAllSpan();
                }
                // The scope is kept in the wrapper because the advice methods are static, and the
                // wrapper is the object that evaluate and the exit advice both reach through the
                // next field.
                beforeAwareStatement.startScope(beforeScope);
            }
        }

        /**
         * Runs even when a before method throws. In that case the wrapper was never evaluated and
         * its scope is still open, so closeScope closes it and records the error. On a normal
         * return the wrapper has already closed and cleared the scope, and closeScope does
         * nothing.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(
                @Advice.FieldValue("next") Statement next,
                @Advice.Thrown Throwable error) {
            if (next instanceof BeforeAwareStatement) {
                BeforeAwareStatement beforeAwareStatement = (BeforeAwareStatement) next;
                beforeAwareStatement.closeScope(error);
            }
        }

    }

    public static class BeforeAwareStatement extends Statement {

        /**
         * Holds the before scope per thread; the enter advice sets it, and whichever of evaluate
         * or closeScope runs first clears it.
         */
        private final ThreadLocal<IxmevoScope> threadLocalBeforeScope = new ThreadLocal<IxmevoScope>();
        private final Statement statement;
        /**
         * True selects the before-each span and tag, and false selects the before-all ones.
         */
        private final boolean beforeEach;

        public BeforeAwareStatement(Statement statement, boolean beforeEach) {
            this.statement = statement;
            this.beforeEach = beforeEach;
        }

        public boolean isBeforeEach() {
            return beforeEach;
        }

        public IxmevoScope getScope() {
            return threadLocalBeforeScope.get();
        }

        public void startScope(IxmevoScope scope) {
            threadLocalBeforeScope.set(scope);
        }

        /**
         * Close scope.
         *
         * @param error error that occurred
         */
        public void closeScope(Throwable error) {
            IxmevoScope beforeScope = threadLocalBeforeScope.get();
            // The finally clears the scope even if tagging the error, closing the scope or
            // updating the tag throws.
            try {
                if (beforeScope != null) {
                    if (error != null) {
                        beforeScope.span().tagError(error);
                    }
                    beforeScope.close();

                    MutableInvocation invocation = InvocationSupport.getCurrentInvocation();
                    if (invocation != null) {
                        // Durations accumulate: a before-each tag of 40 plus a span of 15 becomes
                        // 55, and a missing tag starts at 0.
                        long beforeDuration = beforeScope.span().getDuration();
                        if (beforeEach) {
                            Long beforeEachDuration = (Long) invocation.getTag("test.before.each.duration");
                            if (beforeEachDuration == null) {
                                beforeEachDuration = 0L;
                            }
                            beforeEachDuration += beforeDuration;
                            invocation.setTag("test.before.each.duration", beforeEachDuration);
                        } else {
                            Long beforeAllDuration = (Long) invocation.getTag("test.before.all.duration");
                            if (beforeAllDuration == null) {
                                beforeAllDuration = 0L;
                            }
                            beforeAllDuration += beforeDuration;
                            invocation.setTag("test.before.all.duration", beforeAllDuration);
                        }
                    }
                }
            } finally {
                threadLocalBeforeScope.remove();
            }
        }

        @Override
        public void evaluate() throws Throwable {
            // Closes the before span here, before the wrapped statement runs, so the test body's
            // time is not counted. No error is tagged, because reaching this point means the
            // before methods returned normally.
            IxmevoScope beforeScope = threadLocalBeforeScope.get();
            try {
                if (beforeScope != null) {
                    beforeScope.close();

                    MutableInvocation invocation = InvocationSupport.getCurrentInvocation();
                    if (invocation != null) {
                        long beforeDuration = beforeScope.span().getDuration();
                        if (beforeEach) {
                            Long beforeEachDuration = (Long) invocation.getTag("test.before.each.duration");
                            if (beforeEachDuration == null) {
                                beforeEachDuration = 0L;
                            }
                            beforeEachDuration += beforeDuration;
                            invocation.setTag("test.before.each.duration", beforeEachDuration);
                        } else {
                            Long beforeAllDuration = (Long) invocation.getTag("test.before.all.duration");
                            if (beforeAllDuration == null) {
                                beforeAllDuration = 0L;
                            }
                            beforeAllDuration += beforeDuration;
                            invocation.setTag("test.before.all.duration", beforeAllDuration);
                        }
                    }
                }
            } finally {
                // Cleared before the wrapped statement runs, so the later closeScope from the exit
                // advice finds no scope and does not close or count it a second time.
                threadLocalBeforeScope.remove();
            }
            // Runs outside the try, so a failure in the test body is not recorded on the before
            // span.
            statement.evaluate();
        }

    }

}
