/*
 * Installs Byte Buddy exit advice on JUnit Platform TestExecutionListener implementations so that
 * plan, test and class events drive the agent's test-run tracing. A plan start initializes
 * TestRunnerSupport and starts a run; a started test method or class opens a scope that
 * TestRunnerScopeStore holds by unique id until the matching finish callback removes it, counts a
 * method's outcome into the run and suite counters, and closes it. Skipped methods and classes get
 * spans that are opened and closed at once, and a skipped class also yields a skipped span for
 * each descendant test. Plan finish copies the run counters into a TestRunResult and finishes the
 * run, while JUnit5Helper filters identifiers and drops repeated callbacks.
 */
package io.ixmevo.agent.test.trace.runner.integrations.junit5.advice;

import io.ixmevo.agent.test.trace.runner.core.TestRunContext;
import io.ixmevo.agent.test.trace.runner.core.TestRunnerSupport;
import io.ixmevo.agent.test.trace.runner.core.TestStatus;
import io.ixmevo.agent.test.trace.runner.core.TestSuiteContext;
import io.ixmevo.agent.test.trace.runner.core.model.TestRunResult;
import io.ixmevo.agent.test.trace.runner.integrations.junit5.JUnit5Helper;
import io.ixmevo.agent.test.trace.runner.integrations.junit5.TestRunnerScopeStore;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.TestSource;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers.hasClassesNamed;

public class JUnit5AdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return JUnit5Helper.isTracingEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        // Any class with TestExecutionListener as a supertype matches, so one JUnit event may
        // reach these advices more than once, once per advised listener; the start, finish and
        // skip paths consult JUnit5Helper before acting.
        return hasSuperType(named("org.junit.platform.launcher.TestExecutionListener"));
    }

    @Override
    protected Collection<String> helperClassNames() {
        // Every agent class that the inlined advice reaches must be listed here, including the
        // anonymous JUnit5Helper$1, which is compiled to its own class file.
        return Arrays.asList(
                "io.ixmevo.agent.test.trace.runner.integrations.junit5.JUnit5Helper",
                // JUnit5Helper's anonymous ThreadLocal class, package-private like every anonymous class
                "io.ixmevo.agent.test.trace.runner.integrations.junit5.JUnit5Helper$1",
                "io.ixmevo.agent.test.trace.runner.integrations.junit5.TestRunnerScopeStore"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        // Both names must resolve from the class loader, which keeps the advice off loaders that
        // lack either JUnit's launcher API or the agent's runner core.
        return hasClassesNamed("io.ixmevo.agent.test.trace.runner.core.TestRunnerSupport",
                "org.junit.platform.launcher.TestExecutionListener");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        // Methods are matched by name alone, whatever their parameters, and each is mapped to the
        // binary name of a nested advice class ($ separator), so renaming either side silently
        // drops that hook.
        Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        transformers.put(named("testPlanExecutionStarted"),
                JUnit5AdviceInstrumenter.class.getName() + "$JUnit5TestPlanExecutionStartedAdvice");
        transformers.put(named("testPlanExecutionFinished"),
                JUnit5AdviceInstrumenter.class.getName() + "$JUnit5TestPlanExecutionFinishedAdvice");
        transformers.put(named("executionStarted"),
                JUnit5AdviceInstrumenter.class.getName() + "$JUnit5TestExecutionStartedAdvice");
        transformers.put(named("executionFinished"),
                JUnit5AdviceInstrumenter.class.getName() + "$JUnit5TestExecutionFinishedAdvice");
        transformers.put(named("executionSkipped"),
                JUnit5AdviceInstrumenter.class.getName() + "$JUnit5TestExecutionSkippedAdvice");
        return transformers;
    }

    public static class JUnit5TestPlanExecutionStartedAdvice {

        /**
         * suppress = Throwable.class discards any exception thrown by the advice, so a tracing
         * failure never reaches JUnit's listener call.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.Argument(0) TestPlan testPlan) {
            // Initialization runs before the helper check, so it happens even for a plan that
            // JUnit5Helper declines.
            TestRunnerSupport.ensureInitialized();
            // When JUnit5Helper declines the plan, no test run is started.
            if (!JUnit5Helper.onTestPlanExecutionStart(testPlan)) {
                return;
            }
            TestRunnerSupport.startTestRun(true);
        }

    }

    public static class JUnit5TestPlanExecutionFinishedAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.Argument(0) TestPlan testPlan) {
            if (!JUnit5Helper.onTestPlanExecutionFinish(testPlan)) {
                return;
            }

            // Every count falls back to 0 when there is no current TestRunContext, so the run is
            // still finished with an all-zero result.
            int totalCount = 0, successCount = 0, failureCount = 0, ignoreCount = 0, abortCount = 0;
            TestRunContext testRunContext = (TestRunContext) TestRunnerSupport.getTestRunContext();
            // The advices below raise total together with exactly one outcome counter, so a plan
            // with 3 passed, 1 failed and 2 skipped methods reports total 6.
            totalCount = testRunContext != null ? testRunContext.getTotalCount() : 0;
            successCount = testRunContext != null ? testRunContext.getSuccessfulCount() : 0;
            failureCount = testRunContext != null ? testRunContext.getFailedCount() : 0;
            ignoreCount = testRunContext != null ? testRunContext.getIgnoredCount() : 0;
            abortCount = testRunContext != null ? testRunContext.getAbortedCount() : 0;

            TestRunResult testRunResult = TestRunResult.builder()
                    .withTotalCount(totalCount)
                    .withSuccessfulCount(successCount)
                    .withFailedCount(failureCount)
                    .withIgnoredCount(ignoreCount)
                    .withAbortedCount(abortCount)
                    .build();

            TestRunnerSupport.finishTestRun(testRunResult);
        }

    }

    public static class JUnit5TestExecutionStartedAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.This TestExecutionListener testExecutionListener,
                                @Advice.Argument(0) TestIdentifier testIdentifier) {
            if (!JUnit5Helper.isTracingEnabled()) {
                return;
            }

            // A null source means JUnit5Helper filtered this identifier out, and the event is
            // ignored.
            TestSource testSource = JUnit5Helper.checkTest(testIdentifier);
            if (testSource == null) {
                return;
            }

            // There might be scenario (parallel test execution etc.) where executionStarted is called multiple times for a test.
            if (JUnit5Helper.wasTestStarted(testIdentifier)) {
                return;
            }

            // Sources that are neither method nor class fall through both branches and are neither
            // stored nor marked as started.
            if (testSource instanceof MethodSource) {
                if (testIdentifier.isContainer()) {
                    // Method sources which are containers (e.g. test templates or test factories) get no span
                    return;
                }

                // markTestAsStarted sits in finally so the identifier is recorded as started even
                // if creating or storing the span throws.
                try {
                    MethodSource methodSource = ((MethodSource) testSource);
                    IxmevoScope testRunnerScope = JUnit5Helper.createTestRunnerSpan(methodSource);
                    // The scope is stored before the active hook runs; executionFinished finds it
                    // only through this store and returns without counting when it is absent.
                    TestRunnerScopeStore.add(testIdentifier, testRunnerScope);
                    JUnit5Helper.onTestRunnerSpanActive(testRunnerScope.span(), methodSource);
                } finally {
                    JUnit5Helper.markTestAsStarted(testIdentifier, testExecutionListener);
                }
            } else if (testSource instanceof ClassSource) {
                try {
                    ClassSource classSource = (ClassSource) testSource;
                    // Class containers, unlike method containers, do get a span; it stays open
                    // until executionFinished arrives for the class.
                    IxmevoScope testClassRunnerScope = JUnit5Helper.createTestClassRunnerSpan(classSource);
                    TestRunnerScopeStore.add(testIdentifier, testClassRunnerScope);
                    JUnit5Helper.onTestClassRunnerSpanActive(testClassRunnerScope.span(), classSource);
                } finally {
                    JUnit5Helper.markTestAsStarted(testIdentifier, testExecutionListener);
                }
            }
        }

    }

    public static class JUnit5TestExecutionFinishedAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.This TestExecutionListener testExecutionListener,
                                @Advice.Argument(0) TestIdentifier testIdentifier,
                                @Advice.Argument(1) TestExecutionResult testExecutionResult) {
            if (!JUnit5Helper.isTracingEnabled()) {
                return;
            }

            TestSource testSource = JUnit5Helper.checkTest(testIdentifier);
            if (testSource == null) {
                return;
            }

            // There might be scenario (parallel test execution etc.) where executionFinished is called multiple times for a test.
            if (!JUnit5Helper.markTestAsFinished(testIdentifier, testExecutionListener)) {
                return;
            }

            // Removing instead of reading means a second finish for the same id gets null and
            // returns, and a method container, which never stored a scope, is ignored here too.
            IxmevoScope testRunnerScope = TestRunnerScopeStore.remove(testIdentifier);
            if (testRunnerScope == null) {
                return;
            }

            // Set only for class sources, so that the suite-finish notification runs in the
            // finally block after the scope is closed.
            boolean callOnTestSuiteFinish = false;
            try {
                if (testSource instanceof MethodSource) {
                    MethodSource methodSource = ((MethodSource) testSource);
                    TestRunContext testRunContext = (TestRunContext) TestRunnerSupport.getTestRunContext();

                    IxmevoSpan testRunnerSpan = testRunnerScope.span();
                    // We only end up here for started test methods
                    TestExecutionResult.Status status = testExecutionResult.getStatus();
                    // Each outcome raises both the run-wide and the suite counters; the suite
                    // counters are reached through the span property and stay untouched when it is
                    // missing.
                    if (status == TestExecutionResult.Status.SUCCESSFUL) {
                        if (testRunContext != null) {
                            testRunContext.increaseTotalCount();
                            testRunContext.increaseSuccessfulCount();
                        }
                        TestSuiteContext testSuiteContext = (TestSuiteContext) testRunnerSpan.getProperty("IXMEVO::TEST_SUITE_CONTEXT");
                        if (testSuiteContext != null) {
                            testSuiteContext.increaseTotalCount();
                            testSuiteContext.increaseSuccessfulCount();
                        }
                        testRunnerSpan.setTag("test.status", TestStatus.SUCCESSFUL.name());
                        JUnit5Helper.onTestRunnerSpanFinish(testRunnerSpan, methodSource, TestStatus.SUCCESSFUL, null);
                    } else if (status == TestExecutionResult.Status.FAILED) {
                        if (testRunContext != null) {
                            testRunContext.increaseTotalCount();
                            testRunContext.increaseFailedCount();
                        }
                        TestSuiteContext testSuiteContext = (TestSuiteContext) testRunnerSpan.getProperty("IXMEVO::TEST_SUITE_CONTEXT");
                        if (testSuiteContext != null) {
                            testSuiteContext.increaseTotalCount();
                            testSuiteContext.increaseFailedCount();
                        }
                        testRunnerSpan.setTag("test.status", TestStatus.FAILED.name());
                        // Optional.get() expects FAILED to carry a throwable; if it were empty,
                        // the thrown exception would skip the finish hook, the finally would still
                        // close the scope, and suppress would discard the exception.
                        testRunnerSpan.tagError(testExecutionResult.getThrowable().get());

                        JUnit5Helper.onTestRunnerSpanFinish(testRunnerSpan, methodSource, TestStatus.FAILED, testExecutionResult.getThrowable().get());
                    } else if (status == TestExecutionResult.Status.ABORTED) {
                        if (testRunContext != null) {
                            testRunContext.increaseTotalCount();
                            testRunContext.increaseAbortedCount();
                        }
                        TestSuiteContext testSuiteContext = (TestSuiteContext) testRunnerSpan.getProperty("IXMEVO::TEST_SUITE_CONTEXT");
                        if (testSuiteContext != null) {
                            testSuiteContext.increaseTotalCount();
                            testSuiteContext.increaseAbortedCount();
                        }

                        testRunnerSpan.setTag("test.status", TestStatus.ABORTED.name());
                        testRunnerSpan.tagError(testExecutionResult.getThrowable().get());

                        JUnit5Helper.onTestRunnerSpanFinish(testRunnerSpan, methodSource, TestStatus.ABORTED, testExecutionResult.getThrowable().get());
                    }

                } else if (testSource instanceof ClassSource) {
                    // Class spans record no outcome or counts here; method results were already
                    // counted as each test finished.
                    JUnit5Helper.onTestClassRunnerSpanFinish(testRunnerScope.span());
                    callOnTestSuiteFinish = true;
                }
            } finally {
                testRunnerScope.close();
                // testSource is a ClassSource whenever the flag is set, so this cast cannot fail,
                // and the span is read from the already closed scope.
                if (callOnTestSuiteFinish) {
                    ClassSource classSource = (ClassSource) testSource;
                    TestRunnerSupport.onTestSuiteFinish(classSource.getClassName(), testRunnerScope.span());
                }
            }
        }

    }

    /**
     * This callback gets no listener argument, so skip tracking is keyed on the identifier alone.
     */
    public static class JUnit5TestExecutionSkippedAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.Argument(0) TestIdentifier testIdentifier) {
            if (!JUnit5Helper.isTracingEnabled()) {
                return;
            }

            TestSource testSource = JUnit5Helper.checkTest(testIdentifier);
            if (testSource == null) {
                return;
            }

            // There might be scenario (parallel test execution) where executionSkipped() called multiple times for a test
            if (JUnit5Helper.wasTestSkipped(testIdentifier)) {
                return;
            }
            // The matching finally records the identifier as skipped even when span work throws,
            // so a repeated executionSkipped stops at the wasTestSkipped check.
            try {
                if (testSource instanceof MethodSource) {
                    MethodSource methodSource = (MethodSource) testSource;

                    // A skipped method counts as ignored in both the run and its suite.
                    TestRunContext testRunContext = (TestRunContext) TestRunnerSupport.getTestRunContext();
                    if (testRunContext != null) {
                        testRunContext.increaseTotalCount();
                        testRunContext.increaseIgnoredCount();
                    }

                    // A skipped method never reached executionStarted, so its span is created here
                    // and closed at once instead of going through TestRunnerScopeStore.
                    IxmevoScope testRunnerScope = JUnit5Helper.createTestRunnerSpan(methodSource);
                    IxmevoSpan testRunnerSpan = testRunnerScope.span();
                    TestSuiteContext testSuiteContext = (TestSuiteContext) testRunnerSpan.getProperty("IXMEVO::TEST_SUITE_CONTEXT");
                    if (testSuiteContext != null) {
                        testSuiteContext.increaseTotalCount();
                        testSuiteContext.increaseIgnoredCount();
                    }

                    JUnit5Helper.onTestRunnerSpanActive(testRunnerSpan, methodSource);
                    testRunnerSpan.setTag("test.status", TestStatus.SKIPPED.name());
                    JUnit5Helper.onTestRunnerSpanFinish(testRunnerSpan, methodSource, TestStatus.SKIPPED, null);
                    // Closing at the span's own start timestamp, scaled by 1000 for close(long),
                    // makes the skipped span end where it starts.
                    testRunnerScope.close(testRunnerSpan.getStartTimestamp() * 1000L);
                } else if (testSource instanceof ClassSource) {
                    ClassSource classSource = (ClassSource) testSource;

                    IxmevoScope testClassRunnerScope = JUnit5Helper.createTestClassRunnerSpan(classSource);
                    IxmevoSpan testClassRunnerSpan = testClassRunnerScope.span();

                    try {
                        // The class span is made active first so the skipped test spans below are
                        // created while it is active.
                        JUnit5Helper.onTestClassRunnerSpanActive(testClassRunnerSpan, classSource);

                        // Skipping class means single Test Runner span for whole test suite, mark all actual child test methods as skipped
                        // For that, we need active TestPlan and gather all its descendant test methods
                        TestPlan activeTestPlan = JUnit5Helper.getActiveTestPlan();
                        if (activeTestPlan != null) {
                            // Stream.concat adds the class identifier itself, and isTest keeps
                            // only leaf tests; a class with 4 test methods plus a nested class
                            // with 2 yields 6, while both containers drop out.
                            List<TestIdentifier> skippedTests = Stream.concat(Stream.of(testIdentifier), activeTestPlan.getDescendants(testIdentifier).stream())
                                    .filter(TestIdentifier::isTest)
                                    .collect(Collectors.toList());

                            TestRunContext testRunContext = (TestRunContext) TestRunnerSupport.getTestRunContext();
                            int skippedTestCount = skippedTests.size();
                            if (testRunContext != null) {
                                // Counters are raised by the whole count in one call, so each
                                // skipped test is counted here without its own executionSkipped
                                // event.
                                testRunContext.increaseTotalCount(skippedTestCount);
                                testRunContext.increaseIgnoredCount(skippedTestCount);
                            }

                            // Unlike the method path, the suite context comes from JUnit5Helper's
                            // current-suite lookup rather than from a span property.
                            TestSuiteContext testSuiteContext = JUnit5Helper.getCurrentTestSuiteContext();
                            if (testSuiteContext != null) {
                                testSuiteContext.increaseTotalCount(skippedTestCount);
                                testSuiteContext.increaseIgnoredCount(skippedTestCount);
                            }
                            for (TestIdentifier skippedTest : skippedTests) {
                                // Tests without a source, or with a non-method source, are counted
                                // above but get no span.
                                if (skippedTest.getSource().isPresent()) {
                                    TestSource skippedTestSource = skippedTest.getSource().get();
                                    if (skippedTestSource instanceof MethodSource) {
                                        MethodSource skippedMethodSource = (MethodSource) skippedTestSource;
                                        IxmevoScope skippedTestRunnerScope = JUnit5Helper.createTestRunnerSpan(skippedMethodSource);
                                        IxmevoSpan skippedTestRunnerSpan = skippedTestRunnerScope.span();
                                        JUnit5Helper.onTestRunnerSpanActive(skippedTestRunnerScope.span(), skippedMethodSource);
                                        skippedTestRunnerSpan.setTag("test.status", TestStatus.SKIPPED.name());
                                        JUnit5Helper.onTestRunnerSpanFinish(skippedTestRunnerSpan, skippedMethodSource, TestStatus.SKIPPED, null);
                                        skippedTestRunnerScope.close(skippedTestRunnerSpan.getStartTimestamp() * 1000L);
                                    }
                                }
                            }
                        }
                        JUnit5Helper.onTestClassRunnerSpanFinish(testClassRunnerSpan);
                    } finally {
                        // The finally closes the class span at its start time and reports the
                        // suite finish even if the per-test loop throws.
                        testClassRunnerScope.close(testClassRunnerSpan.getStartTimestamp() * 1000L);
                        TestRunnerSupport.onTestSuiteFinish(classSource.getClassName(), testClassRunnerSpan);
                    }
                }
            } finally {
                // including containers can occur multiple time during one test plan run, mark them as skipped to return early in the future
                JUnit5Helper.markTestAsSkipped(testIdentifier);
            }
        }

    }

}
