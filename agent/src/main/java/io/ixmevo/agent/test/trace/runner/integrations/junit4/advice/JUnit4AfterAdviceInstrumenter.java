/*
 * Times JUnit 4 after-methods by changing RunAfters. The constructor advice wraps the statement
 * that RunAfters runs first in an AfterAwareStatement. Once that wrapped statement finishes,
 * whether it succeeds or fails, the wrapper's evaluate opens an after span and keeps it in a
 * thread-local. The exit advice on RunAfters.evaluate reads the same wrapper back from the next
 * field and closes the span, so the span covers the after methods that run between those two
 * points. Each closed span's duration is added to a tag on the current invocation.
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

public class JUnit4AfterAdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return JUnit4Helper.isTracingEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return ElementMatchers.named("org.junit.internal.runners.statements.RunAfters");
    }

    @Override
    protected Collection<String> helperClassNames() {
        // The advice bodies construct AfterAwareStatement and call JUnit4Helper from inside
        // RunAfters, so both types are named as helper classes.
        return Arrays.asList(
                "io.ixmevo.agent.test.trace.runner.integrations.junit4.JUnit4Helper",
                JUnit4AfterAdviceInstrumenter.class.getName() + "$AfterAwareStatement"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        // Instruments only class loaders in which both the agent's test runner support and JUnit's
        // RunAfters are visible.
        return ClassLoaderMatchers. hasClassesNamed("io.ixmevo.agent.test.trace.runner.core.TestRunnerSupport", "org.junit.internal.runners.statements.RunAfters");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        // Each key selects methods of RunAfters, and each value names the nested advice class
        // applied to them.
        Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        transformers.put(
                ElementMatchers.isConstructor(),
                JUnit4AfterAdviceInstrumenter.class.getName() + "$JUnit4RunAftersCtorAdvice"
        );
        // Matches the no-argument evaluate, the method whose exit closes the after span.
        transformers.put(
                ElementMatchers. isMethod().and(ElementMatchers. named("evaluate"))
                        .and(ElementMatchers. takesNoArguments()),
                JUnit4AfterAdviceInstrumenter.class.getName() + "$JUnit4RunAftersEvaluateAdvice"
        );
        return transformers;
    }

    public static class JUnit4RunAftersCtorAdvice {

        /**
         * Assigning to the writable argument 0 replaces the statement passed to the constructor,
         * so RunAfters keeps the wrapper in its next field. A non-null argument 2 selects the each
         * span and tag, and null selects the all ones.
         */
        @Advice.OnMethodEnter
        public static void enter(
                @Advice.Argument(value = 0, readOnly = false) Statement next,
                @Advice.Argument(2) Object target) {
            // Executed in "@After" context if target is not null
            next = new AfterAwareStatement(next, target != null);
        }

    }

    public static class JUnit4RunAftersEvaluateAdvice {

        /**
         * Because of onThrowable, this also runs when an after method throws; error is then that
         * throwable, and otherwise it is null.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(
                @Advice.FieldValue("next") Statement next,
                @Advice.Thrown Throwable error) {
            // Only the wrapper holds a scope; any other next statement is left untouched.
            if (next instanceof AfterAwareStatement) {
                AfterAwareStatement afterAwareStatement = (AfterAwareStatement) next;
                afterAwareStatement.closeScope(error);
            }
        }

    }

    public static class AfterAwareStatement extends Statement {

        /**
         * Holds the after scope for this wrapper, per thread, from startAfterSpan until
         * closeScope.
         */
        private final ThreadLocal<IxmevoScope> threadLocalAfterScope = new ThreadLocal<IxmevoScope>();
        private final Statement statement;
        /**
         * True selects the after-each span and tag, and false selects the after-all ones.
         */
        private final boolean afterEach;

        public AfterAwareStatement(Statement statement, boolean afterEach) {
            this.statement = statement;
            this.afterEach = afterEach;
        }

        /**
         * Close scope.
         *
         * @param error error that occurred
         */
        public void closeScope(Throwable error) {
            IxmevoScope afterScope = threadLocalAfterScope.get();
            // The finally clears the thread-local even if tagging the error, closing the scope or
            // updating the tag throws.
            try {
                if (afterScope != null) {
                    if (error != null) {
                        afterScope.span().tagError(error);
                    }
                    afterScope.close();

                    MutableInvocation invocation = InvocationSupport.getCurrentInvocation();
                    if (invocation != null) {
                        // Durations add up across closes: with 40 already tagged and a span of 15,
                        // the tag becomes 55, and a missing tag counts as 0.
                        long afterDuration = afterScope.span().getDuration();
                        if (afterEach) {
                            Long afterEachDuration = (Long) invocation.getTag("test.after.each.duration");
                            if (afterEachDuration == null) {
                                afterEachDuration = 0L;
                            }
                            afterEachDuration += afterDuration;
                            invocation.setTag("test.after.each.duration", afterEachDuration);
                        } else {
                            Long afterAllDuration = (Long) invocation.getTag("test.after.all.duration");
                            if (afterAllDuration == null) {
                                afterAllDuration = 0L;
                            }
                            afterAllDuration += afterDuration;
                            invocation.setTag("test.after.all.duration", afterAllDuration);
                        }
                    }
                }
            } finally {
                threadLocalAfterScope.remove();
            }
        }

        private void startAfterSpan() {
            // Drops any scope left on this thread by an earlier run before the new one is set.
            threadLocalAfterScope.remove();

            IxmevoScope afterScope;
            if (afterEach) {
                afterScope = JUnit4Helper.createTestAfterEachSpan();
            } else {
                afterScope = JUnit4Helper.createTestAfterAllSpan();
            }
            threadLocalAfterScope.set(afterScope);
        }

        @Override
        public void evaluate() throws Throwable {
            try {
                statement.evaluate();
            } finally {
                // Runs in finally so the after span opens even when the wrapped statement throws,
                // and then covers the after methods that RunAfters runs next.
                startAfterSpan();
            }
        }

    }

}
