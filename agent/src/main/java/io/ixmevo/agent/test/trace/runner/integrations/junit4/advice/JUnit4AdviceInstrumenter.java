package io.ixmevo.agent.test.trace.runner.integrations.junit4.advice;

import io.ixmevo.agent.test.trace.runner.core.TestRunContext;
import io.ixmevo.agent.test.trace.runner.core.TestRunnerSupport;
import io.ixmevo.agent.test.trace.runner.core.TestStatus;
import io.ixmevo.agent.test.trace.runner.core.TestSuiteContext;
import io.ixmevo.agent.test.trace.runner.core.model.TestRunResult;
import io.ixmevo.agent.test.trace.runner.integrations.junit4.JUnit4Helper;
import io.ixmevo.agent.test.trace.runner.integrations.junit4.TestRunnerScopeStore;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runners.ParentRunner;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArguments;
import static io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers.hasClassesNamed;

/**
 * Traces a JUnit 4 run: the run from {@link org.junit.runner.notification.RunNotifier}'s run
 * started/finished events, a suite span around {@link ParentRunner#run} of each test class, and a
 * test span from each test's started event to its finished event (failures and assumption
 * failures set its status, ignored tests get a zero-duration span).
 *
 * Runs on the JUnit Platform (Vintage engine) are left to the JUnit 5 listener advice, which
 * already traces them: only runs that this path started itself are traced here.
 */
public class JUnit4AdviceInstrumenter extends AbstractAdviceInstrumenter {

    /**
     * Span properties holding the first failure of a running test until it finishes.
     */
    public static final String TEST_STATUS_PROP_NAME = "IXMEVO::TEST_STATUS";
    public static final String TEST_ERROR_PROP_NAME = "IXMEVO::TEST_ERROR";

    @Override
    public boolean isEnabled() {
        return JUnit4Helper.isTracingEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        // Subclasses are not matched: the ones known call the super methods, which are woven here.
        return named("org.junit.runner.notification.RunNotifier")
                .or(named("org.junit.runners.ParentRunner"));
    }

    @Override
    protected Collection<String> helperClassNames() {
        // The advice is inlined into RunNotifier and ParentRunner, so every class it references
        // must be loadable from their class loader.
        return Arrays.asList(
                "io.ixmevo.agent.test.trace.runner.integrations.junit4.JUnit4Helper",
                "io.ixmevo.agent.test.trace.runner.integrations.junit4.TestRunnerScopeStore",
                JUnit4AdviceInstrumenter.class.getName() + "$JUnit4TestRunContext"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        return hasClassesNamed("io.ixmevo.agent.test.trace.runner.core.TestRunnerSupport",
                "org.junit.runner.notification.RunNotifier");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        transformers.put(isMethod().and(named("fireTestRunStarted")),
                JUnit4AdviceInstrumenter.class.getName() + "$JUnit4TestRunStartedAdvice");
        transformers.put(isMethod().and(named("fireTestRunFinished")),
                JUnit4AdviceInstrumenter.class.getName() + "$JUnit4TestRunFinishedAdvice");
        transformers.put(isMethod().and(isPublic()).and(named("run")).and(takesArguments(1))
                        .and(takesArgument(0, named("org.junit.runner.notification.RunNotifier"))),
                JUnit4AdviceInstrumenter.class.getName() + "$JUnit4TestClassRunAdvice");
        transformers.put(isMethod().and(named("fireTestStarted")),
                JUnit4AdviceInstrumenter.class.getName() + "$JUnit4TestStartedAdvice");
        transformers.put(isMethod().and(named("fireTestFailure")),
                JUnit4AdviceInstrumenter.class.getName() + "$JUnit4TestFailureAdvice");
        transformers.put(isMethod().and(named("fireTestAssumptionFailed")),
                JUnit4AdviceInstrumenter.class.getName() + "$JUnit4TestAssumptionFailedAdvice");
        transformers.put(isMethod().and(named("fireTestIgnored")),
                JUnit4AdviceInstrumenter.class.getName() + "$JUnit4TestIgnoredAdvice");
        transformers.put(isMethod().and(named("fireTestFinished")),
                JUnit4AdviceInstrumenter.class.getName() + "$JUnit4TestFinishedAdvice");
        return transformers;
    }

    /**
     * Context of the runs this path starts. A run with another context was started by another
     * runner (the JUnit Platform) and is not traced here.
     */
    public static class JUnit4TestRunContext extends TestRunContext {

        /**
         * Starts a run if none is active. Returns whether the active run is one this path
         * started, so its tests are to be traced here.
         */
        public static boolean ensureTestRun() {
            TestRunnerSupport.ensureInitialized();
            Object testRunContext = TestRunnerSupport.getTestRunContext();
            if (testRunContext == null) {
                TestRunnerSupport.startTestRun(false, new JUnit4TestRunContext());
                testRunContext = TestRunnerSupport.getTestRunContext();
            }
            return testRunContext instanceof JUnit4TestRunContext;
        }

        /**
         * Finishes the active run with its counts, if this path started it.
         */
        public static void finishTestRun() {
            Object testRunContext = TestRunnerSupport.getTestRunContext();
            if (!(testRunContext instanceof JUnit4TestRunContext)) {
                return;
            }
            JUnit4TestRunContext context = (JUnit4TestRunContext) testRunContext;
            TestRunnerSupport.finishTestRun(TestRunResult.builder()
                    .withTotalCount(context.getTotalCount())
                    .withSuccessfulCount(context.getSuccessfulCount())
                    .withFailedCount(context.getFailedCount())
                    .withIgnoredCount(context.getIgnoredCount())
                    .withAbortedCount(context.getAbortedCount())
                    .build());
        }

        /**
         * Counts a finished test in the run and in the suite kept on its span: the total plus
         * exactly one status count.
         */
        public static void countTest(IxmevoSpan testRunnerSpan, TestStatus testStatus) {
            TestRunContext testRunContext = TestRunnerSupport.getTestRunContext();
            TestSuiteContext testSuiteContext =
                    testRunnerSpan.getProperty(JUnit4Helper.TEST_SUITE_CONTEXT_PROP_NAME);
            for (TestRunContext context : new TestRunContext[] {testRunContext, testSuiteContext}) {
                if (context == null) {
                    continue;
                }
                context.increaseTotalCount();
                if (testStatus == TestStatus.SUCCESSFUL) {
                    context.increaseSuccessfulCount();
                } else if (testStatus == TestStatus.FAILED) {
                    context.increaseFailedCount();
                } else if (testStatus == TestStatus.ABORTED) {
                    context.increaseAbortedCount();
                } else {
                    context.increaseIgnoredCount();
                }
            }
        }

        /**
         * Keeps the first failure of a running test on its span until it finishes. A failure of
         * a whole class (e.g. in a before-class method) has no test span and is tagged on the
         * active suite span.
         */
        public static void onTestFailure(Failure failure, TestStatus testStatus) {
            IxmevoScope testRunnerScope = TestRunnerScopeStore.get(failure.getDescription());
            if (testRunnerScope != null) {
                IxmevoSpan testRunnerSpan = testRunnerScope.span();
                if (testRunnerSpan.getProperty(TEST_STATUS_PROP_NAME) == null) {
                    testRunnerSpan.putProperty(TEST_STATUS_PROP_NAME, testStatus);
                    testRunnerSpan.putProperty(TEST_ERROR_PROP_NAME, failure.getException());
                }
            } else if (failure.getDescription().getMethodName() == null) {
                IxmevoSpan activeSpan = TraceSupport.getTracer().activeSpan();
                if (activeSpan != null
                        && JUnit4Helper.TEST_SUITE_DOMAIN_NAME.equals(activeSpan.getApplicationDomainName())
                        && failure.getDescription().getClassName().equals(activeSpan.getTag("test.class"))) {
                    activeSpan.tagError(failure.getException());
                }
            }
        }

    }

    public static class JUnit4TestRunStartedAdvice {

        /**
         * suppress swallows any Throwable from this advice, so tracing errors never propagate
         * into the test run.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit() {
            // Inside a run of the JUnit Platform (Vintage engine) no run is started here.
            JUnit4TestRunContext.ensureTestRun();
        }

    }

    public static class JUnit4TestRunFinishedAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit() {
            JUnit4TestRunContext.finishTestRun();
        }

    }

    /**
     * A suite span for each test class, around the whole class run, so the before-class and
     * after-class spans and the test spans are its children.
     */
    public static class JUnit4TestClassRunAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.This ParentRunner<?> runner) {
            Class<?> testClass = runner.getTestClass().getJavaClass();
            // A suite of suites made from a class list has no class of its own.
            if (testClass == null) {
                return null;
            }
            if (JUnit4Helper.shouldSkipTestSuite(Description.createSuiteDescription(testClass))) {
                return null;
            }
            if (!JUnit4TestRunContext.ensureTestRun()) {
                return null;
            }
            // Null for a class whose suite span is already started, e.g. the runner of each
            // parameter set of a parameterized class.
            IxmevoScope testClassRunnerScope = JUnit4Helper.createTestClassRunnerSpan(testClass);
            if (testClassRunnerScope != null) {
                JUnit4Helper.onTestClassRunnerSpanActive(testClassRunnerScope.span(), testClass);
            }
            return testClassRunnerScope;
        }

        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope testClassRunnerScope,
                                @Advice.This ParentRunner<?> runner,
                                @Advice.Thrown Throwable error) {
            if (testClassRunnerScope == null) {
                return;
            }
            IxmevoSpan testClassRunnerSpan = testClassRunnerScope.span();
            boolean callOnTestSuiteFinish = false;
            try {
                if (error != null) {
                    testClassRunnerSpan.tagError(error);
                }
                JUnit4Helper.onTestClassRunnerSpanFinish(testClassRunnerSpan);
                callOnTestSuiteFinish = true;
            } finally {
                // The scope is closed before the suite finish is reported, as for JUnit 5.
                testClassRunnerScope.close();
                if (callOnTestSuiteFinish) {
                    TestRunnerSupport.onTestSuiteFinish(
                            runner.getTestClass().getJavaClass().getName(), testClassRunnerSpan);
                }
            }
        }

    }

    public static class JUnit4TestStartedAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.Argument(0) Description description) {
            // Descriptions without a method (e.g. of a whole class) get no test span.
            if (description.getMethodName() == null || JUnit4Helper.shouldSkipTest(description)) {
                return;
            }
            if (!JUnit4TestRunContext.ensureTestRun()) {
                return;
            }
            IxmevoScope testRunnerScope = JUnit4Helper.createTestRunnerSpan(description);
            TestRunnerScopeStore.add(description, testRunnerScope);
            JUnit4Helper.onTestRunnerSpanActive(testRunnerScope.span(), description);
        }

    }

    public static class JUnit4TestFailureAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.Argument(0) Failure failure) {
            JUnit4TestRunContext.onTestFailure(failure, TestStatus.FAILED);
        }

    }

    public static class JUnit4TestAssumptionFailedAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.Argument(0) Failure failure) {
            JUnit4TestRunContext.onTestFailure(failure, TestStatus.ABORTED);
        }

    }

    public static class JUnit4TestIgnoredAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.Argument(0) Description description) {
            if (description.getMethodName() == null || JUnit4Helper.shouldSkipTest(description)) {
                return;
            }
            if (!JUnit4TestRunContext.ensureTestRun()) {
                return;
            }
            // An ignored test is never started: its span is created and closed here, with zero
            // duration, as for skipped JUnit 5 tests.
            IxmevoScope testRunnerScope = JUnit4Helper.createTestRunnerSpan(description);
            IxmevoSpan testRunnerSpan = testRunnerScope.span();
            try {
                JUnit4TestRunContext.countTest(testRunnerSpan, TestStatus.SKIPPED);
                JUnit4Helper.onTestRunnerSpanActive(testRunnerSpan, description);
                testRunnerSpan.setTag("test.status", TestStatus.SKIPPED.name());
                JUnit4Helper.onTestRunnerSpanFinish(testRunnerSpan, description, TestStatus.SKIPPED, null);
            } finally {
                testRunnerScope.close(testRunnerSpan.getStartTimestamp() * 1000L);
            }
        }

    }

    public static class JUnit4TestFinishedAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.Argument(0) Description description) {
            // Removing, not reading, makes this the only path that ends the span. Null means the
            // test was not traced.
            IxmevoScope testRunnerScope = TestRunnerScopeStore.remove(description);
            if (testRunnerScope == null) {
                return;
            }
            IxmevoSpan testRunnerSpan = testRunnerScope.span();
            try {
                TestStatus testStatus = testRunnerSpan.getProperty(TEST_STATUS_PROP_NAME);
                Throwable error = testRunnerSpan.getProperty(TEST_ERROR_PROP_NAME);
                if (testStatus == null) {
                    testStatus = TestStatus.SUCCESSFUL;
                }
                JUnit4TestRunContext.countTest(testRunnerSpan, testStatus);
                testRunnerSpan.setTag("test.status", testStatus.name());
                if (error != null) {
                    testRunnerSpan.tagError(error);
                }
                JUnit4Helper.onTestRunnerSpanFinish(testRunnerSpan, description, testStatus, error);
            } finally {
                testRunnerScope.close();
            }
        }

    }

}
