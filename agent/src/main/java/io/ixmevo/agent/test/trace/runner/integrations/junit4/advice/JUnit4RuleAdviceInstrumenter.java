package io.ixmevo.agent.test.trace.runner.integrations.junit4.advice;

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
import java.util.List;
import java.util.Map;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Traces the before and after parts of JUnit 4 rules: class rules and (up to JUnit 4.12) test rules
 * applied by {@code RunRules}, and test and method rules applied by {@code RuleContainer} (JUnit
 * 4.13). The statement the rules wrap is replaced by a {@link RuleAwareStatement}, and the
 * statement built from the rules by a {@link RulesScopeStatement}: the before-rule span runs from
 * the start of the rules until they evaluate the wrapped statement, the after-rule span from its
 * end until the rules are done.
 */
public class JUnit4RuleAdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return JUnit4Helper.isTracingEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return ElementMatchers.named("org.junit.rules.RunRules")
                .or(ElementMatchers.named("org.junit.runners.RuleContainer"));
    }

    @Override
    protected Collection<String> helperClassNames() {
        // The advice is inlined into RunRules and RuleContainer, so every class it references must
        // be loadable from their class loader.
        return Arrays.asList(
                "io.ixmevo.agent.test.trace.runner.integrations.junit4.JUnit4Helper",
                JUnit4RuleAdviceInstrumenter.class.getName() + "$RuleAwareStatement",
                JUnit4RuleAdviceInstrumenter.class.getName() + "$RulesScopeStatement"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        return ClassLoaderMatchers.hasClassesNamed("io.ixmevo.agent.test.trace.runner.core.TestRunnerSupport", "org.junit.rules.RunRules");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        transformers.put(
                ElementMatchers.isMethod().and(ElementMatchers.isStatic()).and(ElementMatchers.named("applyAll"))
                        .and(ElementMatchers.takesArguments(3)),
                JUnit4RuleAdviceInstrumenter.class.getName() + "$JUnit4RunRulesApplyAllAdvice"
        );
        transformers.put(
                ElementMatchers.isMethod().and(ElementMatchers.named("apply"))
                        .and(ElementMatchers.takesArguments(4)),
                JUnit4RuleAdviceInstrumenter.class.getName() + "$JUnit4RuleContainerApplyAdvice"
        );
        return transformers;
    }

    public static class JUnit4RunRulesApplyAllAdvice {

        /**
         * readOnly = false lets the reassignment replace the statement the rules are applied to.
         * The description is of a test for test rules and of the class for class rules.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(
                @Advice.Argument(value = 0, readOnly = false) Statement base,
                @Advice.Argument(1) Iterable<TestRule> rules,
                @Advice.Argument(2) Description description,
                @Advice.Local("ruleAwareStatement") RuleAwareStatement ruleAwareStatement) {
            if (rules.iterator().hasNext()) {
                ruleAwareStatement = new RuleAwareStatement(base, description.getMethodName() != null);
                base = ruleAwareStatement;
            }
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(
                @Advice.Return(readOnly = false) Statement statement,
                @Advice.Local("ruleAwareStatement") RuleAwareStatement ruleAwareStatement) {
            if (ruleAwareStatement != null) {
                statement = new RulesScopeStatement(statement, ruleAwareStatement);
            }
        }

    }

    public static class JUnit4RuleContainerApplyAdvice {

        /**
         * Without rules, apply returns the given statement as it is, and nothing is replaced.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(
                @Advice.Argument(1) Description description,
                @Advice.Argument(value = 3, readOnly = false) Statement base,
                @Advice.FieldValue("testRules") List<?> testRules,
                @Advice.FieldValue("methodRules") List<?> methodRules,
                @Advice.Local("ruleAwareStatement") RuleAwareStatement ruleAwareStatement) {
            if (!testRules.isEmpty() || !methodRules.isEmpty()) {
                ruleAwareStatement = new RuleAwareStatement(base, description.getMethodName() != null);
                base = ruleAwareStatement;
            }
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(
                @Advice.Return(readOnly = false) Statement statement,
                @Advice.Local("ruleAwareStatement") RuleAwareStatement ruleAwareStatement) {
            if (ruleAwareStatement != null) {
                statement = new RulesScopeStatement(statement, ruleAwareStatement);
            }
        }

    }

    /**
     * The statement built from the rules: starts the before-rule span, evaluates the rules and
     * closes whichever rule span is still open.
     */
    public static class RulesScopeStatement extends Statement {

        private final Statement statement;
        private final RuleAwareStatement ruleAwareStatement;

        public RulesScopeStatement(Statement statement, RuleAwareStatement ruleAwareStatement) {
            this.statement = statement;
            this.ruleAwareStatement = ruleAwareStatement;
        }

        @Override
        public void evaluate() throws Throwable {
            ruleAwareStatement.startRuleScope(true);
            Throwable error = null;
            try {
                statement.evaluate();
            } catch (Throwable t) {
                error = t;
                throw t;
            } finally {
                ruleAwareStatement.closeRuleScope(error);
            }
        }

    }

    /**
     * The statement the rules wrap. The rule span in progress is kept per thread, from the start
     * of the rules through their end on the same thread.
     */
    public static class RuleAwareStatement extends Statement {

        private final ThreadLocal<IxmevoScope> threadLocalRuleScope = new ThreadLocal<IxmevoScope>();
        private final ThreadLocal<Boolean> threadLocalBeforeRule = new ThreadLocal<Boolean>();
        private final Statement statement;
        private final boolean each;

        public RuleAwareStatement(Statement statement, boolean each) {
            this.statement = statement;
            this.each = each;
        }

        /**
         * Starts the before-rule span (before = true) or the after-rule span.
         */
        public void startRuleScope(boolean before) {
            IxmevoScope ruleScope;
            if (each) {
                ruleScope = before
                        ? JUnit4Helper.createTestBeforeEachRuleSpan()
                        : JUnit4Helper.createTestAfterEachRuleSpan();
            } else {
                ruleScope = before
                        ? JUnit4Helper.createTestBeforeAllRuleSpan()
                        : JUnit4Helper.createTestAfterAllRuleSpan();
            }
            threadLocalRuleScope.set(ruleScope);
            threadLocalBeforeRule.set(before);
        }

        /**
         * Closes the open rule span, if any, tags the error and adds its duration to the current
         * invocation.
         *
         * @param error error that occurred
         */
        public void closeRuleScope(Throwable error) {
            IxmevoScope ruleScope = threadLocalRuleScope.get();
            boolean before = Boolean.TRUE.equals(threadLocalBeforeRule.get());
            try {
                if (ruleScope != null) {
                    if (error != null) {
                        ruleScope.span().tagError(error);
                    }
                    ruleScope.close();

                    long ruleDuration = ruleScope.span().getDuration();
                    if (each) {
                        if (before) {
                            JUnit4Helper.increaseTestSuiteBeforeEachDuration(ruleDuration);
                        } else {
                            JUnit4Helper.increaseTestSuiteAfterEachDuration(ruleDuration);
                        }
                    } else {
                        if (before) {
                            JUnit4Helper.increaseTestSuiteBeforeAllDuration(ruleDuration);
                        } else {
                            JUnit4Helper.increaseTestSuiteAfterAllDuration(ruleDuration);
                        }
                    }
                }
            } finally {
                // Cleared even if closing or tagging throws, so a stale scope never reaches a
                // later run on this thread.
                threadLocalRuleScope.remove();
                threadLocalBeforeRule.remove();
            }
        }

        @Override
        public void evaluate() throws Throwable {
            // Reaching this point means the rules' before parts are done.
            closeRuleScope(null);
            try {
                statement.evaluate();
            } finally {
                // Started even when the test fails, as the rules' after parts still run.
                startRuleScope(false);
            }
        }

    }

}
