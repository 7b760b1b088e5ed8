/*
 * Static helper for JUnit 5 test tracing. It derives application info, names and ids from a test's
 * MethodSource (one test method) or ClassSource (a test class). It opens spans for each test
 * method in the "Test" domain and for each test class in the "TestSuite" domain, plus spans around
 * their before/after hooks. It also tracks started and skipped tests in shared concurrent maps and
 * counts nested test plan runs. A class span stores a TestSuiteContext as a span property; a
 * method span started while the class span is active copies that context, so the method's resource
 * time can be added to the suite totals reported when the suite finishes.
 */
package io.ixmevo.agent.test.trace.runner.integrations.junit5;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.app.ApplicationInfoProvider;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.invocation.InvocationContext;
import io.ixmevo.agent.invocation.InvocationSupport;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.log.LogSupport;
import io.ixmevo.agent.log.model.Log;
import io.ixmevo.agent.log.model.MutableLog;
import io.ixmevo.agent.test.trace.runner.core.NotInstrumented;
import io.ixmevo.agent.test.trace.runner.core.TestRunnerSupport;
import io.ixmevo.agent.test.trace.runner.core.TestStatus;
import io.ixmevo.agent.test.trace.runner.core.TestSuiteContext;
import io.ixmevo.agent.test.trace.runner.core.environment.EnvironmentSupport;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.lang.reflect.Method;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.platform.engine.TestSource;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;

/**
 * Holds only static members and has a private constructor, so all state lives in the static fields
 * below and is shared across every caller in the JVM.
 */
public class JUnit5Helper {

    public static final String TEST_APP_ID_PREFIX = "java:test:junit5:";
    /**
     * Generated once when the class loads, so every instance id built in one run shares the same
     * random prefix, e.g. "<uuid>:com.example.FooTest", while a new JVM run gets a new one.
     */
    public static final String TEST_APP_INSTANCE_ID_PREFIX = UUID.randomUUID().toString() + ":";
    public static final String TEST_APP_STAGE = "test";
    public static final String TEST_APP_VERSION = "5";

    public static final String TEST_DOMAIN_NAME = "Test";
    public static final String TEST_SUITE_DOMAIN_NAME = "TestSuite";
    public static final String TEST_CLASS_NAME = "JUnit5";
    public static final String TEST_OPERATION_NAME = "RunTest";
    public static final String TEST_BEFORE_ALL_OPERATION_NAME = "beforeAll";
    public static final String TEST_BEFORE_ALL_CALLBACKS_OPERATION_NAME = "beforeAllCallbacks";
    public static final String TEST_BEFORE_ALL_METHODS_OPERATION_NAME = "beforeAllMethods";
    public static final String TEST_BEFORE_EACH_OPERATION_NAME = "beforeEach";
    public static final String TEST_BEFORE_EACH_CALLBACKS_OPERATION_NAME = "beforeEachCallbacks";
    public static final String TEST_BEFORE_EACH_METHODS_OPERATION_NAME = "beforeEachMethods";
    public static final String TEST_BEFORE_TEST_EXECUTION_CALLBACKS_OPERATION_NAME = "beforeTestExecutionCallbacks";
    public static final String TEST_AFTER_ALL_OPERATION_NAME = "afterAll";
    public static final String TEST_AFTER_ALL_CALLBACKS_OPERATION_NAME = "afterAllCallbacks";
    public static final String TEST_AFTER_ALL_METHODS_OPERATION_NAME = "afterAllMethods";
    public static final String TEST_AFTER_EACH_OPERATION_NAME = "afterEach";
    public static final String TEST_AFTER_EACH_CALLBACKS_OPERATION_NAME = "afterEachCallbacks";
    public static final String TEST_AFTER_EACH_METHODS_OPERATION_NAME = "afterEachMethods";
    public static final String TEST_AFTER_TEST_EXECUTION_CALLBACKS_OPERATION_NAME = "afterTestExecutionCallbacks";

    /**
     * Property key under which a TestSuiteContext is stored on the class span and copied onto
     * method spans; getCurrentTestSuiteContext and the finish handlers read it back with this key.
     */
    public static final String TEST_SUITE_CONTEXT_PROP_NAME = "IXMEVO::TEST_SUITE_CONTEXT";

    /**
     * Maps each running test to the listener that started it; markTestAsFinished removes an entry
     * only when the same listener asks.
     */
    private static final ConcurrentMap<TestIdentifier, TestExecutionListener> TEST_IDENTIFIER_RUNNING =
            new ConcurrentHashMap<TestIdentifier, TestExecutionListener>();
    /**
     * Holds only true values; an absent entry means not skipped, and entries stay until
     * clearTestMarks runs.
     */
    private static final ConcurrentMap<TestIdentifier, Boolean> TEST_IDENTIFIER_WAS_SKIPPED =
            new ConcurrentHashMap<TestIdentifier, Boolean>();

    /**
     * Each thread keeps its own stack of executing test plans, so nested plan runs on one thread
     * can be pushed and popped in order and getActiveTestPlan sees the innermost one.
     */
    private static final ThreadLocal<Stack<TestPlan>> TEST_PLAN_EXECUTION_STACK = new ThreadLocal<Stack<TestPlan>>() {
        @Override
        protected Stack<TestPlan> initialValue() {
            return new Stack<TestPlan>();
        }
    };

    /**
     * Counts active plans across all threads, unlike the per-thread stack, so "root" means the
     * first plan to start and the last to finish anywhere in the JVM.
     */
    private static final AtomicLong ACTIVE_TEST_PLAN_COUNTER = new AtomicLong(0);

    private JUnit5Helper() {
    }

    /**
     * Computed once during class initialization, so changing the properties later has no effect on
     * this run.
     */
    private static final boolean tracingEnabled = checkTracingEnabled();

    @SuppressWarnings("all")
    private static boolean checkTracingEnabled() {
        // The JUnit 5 specific property wins when set at all: a value of false here enables
        // tracing even if the general integrations-disable property is true.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.test.trace.runner.integrations.junit5.disable");
        if (disabled != null) {
            return !disabled;
        } else {
            // Defaults to false when unset, so with neither property present tracing is enabled.
            Boolean integrationsDisabled = PropertyUtils.getBooleanProperty("ixmevo.agent.test.trace.runner.integrations.disable", false);
            return !integrationsDisabled;
        }
    }

    public static boolean isTracingEnabled() {
        return tracingEnabled;
    }

    /**
     * The id is the fixed prefix plus the class name, e.g. "java:test:junit5:com.example.FooTest";
     * method-level and class-level ids for the same class are equal.
     */
    public static String getTestApplicationId(MethodSource methodSource) {
        return TEST_APP_ID_PREFIX + methodSource.getClassName();
    }

    public static String getTestApplicationId(ClassSource classSource) {
        return TEST_APP_ID_PREFIX + classSource.getClassName();
    }

    /**
     * Same class name as the application id, but prefixed with the per-load UUID so runs from
     * different JVMs get distinct instance ids.
     */
    public static String getTestApplicationInstanceId(MethodSource methodSource) {
        return TEST_APP_INSTANCE_ID_PREFIX + methodSource.getClassName();
    }

    public static String getTestApplicationInstanceId(ClassSource classSource) {
        return TEST_APP_INSTANCE_ID_PREFIX + classSource.getClassName();
    }

    public static String getTestApplicationName(MethodSource methodSource) {
        return methodSource.getClassName();
    }

    public static String getTestApplicationName(ClassSource classSource) {
        return classSource.getClassName();
    }

    /**
     * Method-level info uses the "Test" domain; getTestClassApplicationInfo builds the same fields
     * with the "TestSuite" domain, which getCurrentTestSuiteContext relies on to tell class spans
     * from method spans.
     */
    public static ApplicationInfo getTestApplicationInfo(MethodSource methodSource) {
        return new ApplicationInfo(
                getTestApplicationId(methodSource),
                getTestApplicationInstanceId(methodSource),
                TEST_DOMAIN_NAME,
                TEST_CLASS_NAME,
                getTestApplicationName(methodSource),
                TEST_APP_VERSION,
                TEST_APP_STAGE,
                "java",
                ApplicationInfoProvider.APPLICATION_RUNTIME_VERSION,
                null);
    }

    public static ApplicationInfo getTestClassApplicationInfo(ClassSource classSource) {
        return new ApplicationInfo(
                getTestApplicationId(classSource),
                getTestApplicationInstanceId(classSource),
                TEST_SUITE_DOMAIN_NAME,
                TEST_CLASS_NAME,
                getTestApplicationName(classSource),
                TEST_APP_VERSION,
                TEST_APP_STAGE,
                "java",
                ApplicationInfoProvider.APPLICATION_RUNTIME_VERSION,
                null);
    }

    public static String getTestApplicationResourceName(MethodSource methodSource) {
        return methodSource.getMethodName();
    }

    /**
     * Joins class and method with a dot, e.g. "com.example.FooTest.shouldWork", so method spans
     * from different classes don't share an operation name.
     */
    public static String getTestOperationName(MethodSource methodSource) {
        return methodSource.getClassName() + "." + methodSource.getMethodName();
    }

    public static String getTestClassOperationName(ClassSource classSource) {
        return classSource.getClassName();
    }

    public static String getTestServiceName(MethodSource methodSource) {
        return methodSource.getClassName();
    }

    public static String getTestServiceName(ClassSource classSource) {
        return classSource.getClassName();
    }

    public static String getTestName(MethodSource methodSource) {
        return methodSource.getMethodName();
    }

    public static String getTestSuiteName(MethodSource methodSource) {
        return methodSource.getClassName();
    }

    public static String getTestSuiteName(ClassSource classSource) {
        return classSource.getClassName();
    }

    /**
     * A second start for the same identifier replaces the stored listener, after which only the
     * newer listener can finish it.
     */
    public static void markTestAsStarted(TestIdentifier testIdentifier, TestExecutionListener testExecutionListener) {
        TEST_IDENTIFIER_RUNNING.put(testIdentifier, testExecutionListener);
    }

    public static boolean wasTestStarted(TestIdentifier testIdentifier) {
        TestExecutionListener running = TEST_IDENTIFIER_RUNNING.get(testIdentifier);
        return running != null;
    }

    /**
     * Uses the two-argument remove, so it returns false and leaves the entry in place when the
     * test is unknown or was started by a different listener.
     */
    public static boolean markTestAsFinished(TestIdentifier testIdentifier,
                                             TestExecutionListener testExecutionListener) {
        return TEST_IDENTIFIER_RUNNING.remove(testIdentifier, testExecutionListener);
    }

    public static void markTestAsSkipped(TestIdentifier testIdentifier) {
        TEST_IDENTIFIER_WAS_SKIPPED.put(testIdentifier, true);
    }

    public static boolean wasTestSkipped(TestIdentifier testIdentifier) {
        Boolean wasTestSkipped = TEST_IDENTIFIER_WAS_SKIPPED.get(testIdentifier);
        // Comparing with Boolean.TRUE turns a missing entry (null) into false without a null
        // check.
        return Boolean.TRUE.equals(wasTestSkipped);
    }

    /**
     * Resets run-level state in TestRunnerSupport as well as both local maps, so a later plan
     * starts with no started tests, skipped marks or started suites.
     */
    public static void clearTestMarks() {
        TestRunnerSupport.clearTestRun();
        TestRunnerSupport.clearStartedTestSuites();
        TEST_IDENTIFIER_RUNNING.clear();
        TEST_IDENTIFIER_WAS_SKIPPED.clear();
    }

    public static boolean onTestPlanExecutionStart(TestPlan testPlan) {
        // Incrementing before pushing means only the first concurrent plan sees 1: a plan started
        // inside another takes the counter from 1 to 2 and gets false.
        boolean rootTestPlanStarted = ACTIVE_TEST_PLAN_COUNTER.incrementAndGet() == 1;
        TEST_PLAN_EXECUTION_STACK.get().push(testPlan);
        return rootTestPlanStarted;
    }

    public static boolean onTestPlanExecutionFinish(TestPlan testPlan) {
        // The global counter is decremented even when this thread's stack is empty, e.g. when
        // finish runs on another thread than start; the empty-stack error is ignored so the count
        // stays balanced.
        boolean rootTestPlanFinished = ACTIVE_TEST_PLAN_COUNTER.decrementAndGet() == 0;
        try {
            TEST_PLAN_EXECUTION_STACK.get().pop();
        } catch (EmptyStackException ignored) {
        }
        return rootTestPlanFinished;
    }

    /**
     * Returns the innermost plan started on the calling thread, or null when this thread has none
     * on its stack.
     */
    public static TestPlan getActiveTestPlan() {
        try {
            return TEST_PLAN_EXECUTION_STACK.get().peek();
        } catch (EmptyStackException ignored) {
        }
        return null;
    }

    /**
     * Returns the source when the test should be traced and null when it has no source, is a
     * method or class annotated with NotInstrumented, or has a source type other than method or
     * class; if resolving the Java method or class throws, the source is still returned so the
     * test is traced.
     */
    public static TestSource checkTest(TestIdentifier testIdentifier) {
        if (!testIdentifier.getSource().isPresent()) {
            return null;
        }
        TestSource testSource = testIdentifier.getSource().get();
        if (testSource instanceof MethodSource) {
            MethodSource methodSource = (MethodSource) testSource;
            try {
                // Loading the method reflectively can fail, e.g. when the class can't be resolved;
                // the catch below then falls back to tracing.
                Method method = methodSource.getJavaMethod();
                NotInstrumented notInstrumented = method.getAnnotation(NotInstrumented.class);
                if (notInstrumented == null) {
                    return testSource;
                } else {
                    return null;
                }
            } catch (Exception ignored) {
                return testSource;
            }
        } else if (testSource instanceof ClassSource) {
            ClassSource classSource = (ClassSource) testSource;
            try {
                // The raw Class type makes getAnnotation return a plain Annotation, hence the
                // explicit cast.
                Class clazz = classSource.getJavaClass();
                NotInstrumented notInstrumented = (NotInstrumented)
                        clazz.getAnnotation(NotInstrumented.class);
                if (notInstrumented == null) {
                    return testSource;
                } else {
                    return null;
                }
            } catch (Exception ignored) {
                return testSource;
            }
        } else {
            return null;
        }
    }

    public static ApplicationInfo createTestRunnerApplicationInfo(MethodSource methodSource) {
        return getTestApplicationInfo(methodSource);
    }

    /**
     * Returns the context only when the active span is in the "TestSuite" domain; before-all and
     * after-all spans share that domain, but this class puts no context property on them.
     */
    public static TestSuiteContext getCurrentTestSuiteContext() {
        IxmevoTracer tracer = TraceSupport.getTracer();
        TestSuiteContext testSuiteContext = null;
        IxmevoSpan currentSpan = tracer.activeSpan();
        // For any other active span, or none, the result stays null and the method span is created
        // without a suite link.
        if (currentSpan != null && TEST_SUITE_DOMAIN_NAME.equals(currentSpan.getApplicationDomainName())) {
            testSuiteContext = (TestSuiteContext) currentSpan.getProperty(TEST_SUITE_CONTEXT_PROP_NAME);
        }
        return testSuiteContext;
    }

    /**
     * The suite context must be read before the new span starts, because startActive(true) makes
     * the test span active and getCurrentTestSuiteContext would then see a "Test" domain span and
     * return null.
     */
    public static IxmevoScope createTestRunnerSpan(MethodSource methodSource) {
        TestRunnerSupport.ensureInitialized();
        TestRunnerSupport.startTestRun(false);
        TestSuiteContext testSuiteContext = getCurrentTestSuiteContext();
        IxmevoTracer tracer = TraceSupport.getTracer();
        IxmevoScope testRunnerScope = tracer.buildSpan(getTestOperationName(methodSource))
                .withApplicationInfo(createTestRunnerApplicationInfo(methodSource))
                .withDomainName(TEST_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .withServiceName(getTestServiceName(methodSource))
                .entryPoint(true)
                .startActive(true);
        IxmevoSpan testRunnerSpan = testRunnerScope.span();
        // These tags are copied onto the invocation by onTestRunnerSpanActive and read back from
        // this span by the before-each and after-each span builders.
        testRunnerSpan.setTag("test.run.id", TestRunnerSupport.getTestRunId());
        testRunnerSpan.setTag("test.run.task.id", TestRunnerSupport.getTestRunTaskId());
        testRunnerSpan.setTag("test.name", getTestName(methodSource));
        testRunnerSpan.setTag("test.suite", getTestSuiteName(methodSource));
        testRunnerSpan.setTag("test.method", methodSource.getMethodName());
        testRunnerSpan.setTag("test.class", methodSource.getClassName());
        EnvironmentSupport.tagSpan(testRunnerSpan);
        // Every span built in this class gets this property.
        testRunnerSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        // Storing the context on the test span lets onTestRunnerSpanActive and
        // onTestRunnerSpanFinish reach the suite through the span alone, even after another span
        // has become active.
        if (testSuiteContext != null) {
            testRunnerSpan.putProperty(TEST_SUITE_CONTEXT_PROP_NAME, testSuiteContext);
        }
        return testRunnerScope;
    }

    /**
     * Does nothing unless the span's local baggage holds an invocation context with an invocation;
     * otherwise it copies the method's application info, resource name and test tags onto that
     * invocation.
     */
    public static void onTestRunnerSpanActive(IxmevoSpan testRunnerSpan, MethodSource methodSource) {
        InvocationContext testRunnerInvocationContext = (InvocationContext)
                testRunnerSpan.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
        if (testRunnerInvocationContext != null) {
            MutableInvocation testRunnerInvocation = testRunnerInvocationContext.getInvocation();
            if (testRunnerInvocation != null) {
                testRunnerInvocation.setApplicationInfo(createTestRunnerApplicationInfo(methodSource));
                testRunnerInvocation.setApplicationResourceName(getTestApplicationResourceName(methodSource));
                testRunnerInvocation.setTag("test.run.id", TestRunnerSupport.getTestRunId());
                testRunnerInvocation.setTag("test.run.task.id", TestRunnerSupport.getTestRunTaskId());
                testRunnerInvocation.setTag("test.name", getTestName(methodSource));
                testRunnerInvocation.setTag("test.suite", getTestSuiteName(methodSource));
                EnvironmentSupport.tagInvocation(testRunnerInvocation);
                // Read back from the span, where createTestRunnerSpan put it only if a suite span
                // was active at the time.
                TestSuiteContext testSuiteContext = (TestSuiteContext)
                        testRunnerSpan.getProperty(TEST_SUITE_CONTEXT_PROP_NAME);
                if (testSuiteContext != null) {
                    testRunnerInvocation.setTag("test.suite.transaction.id", testSuiteContext.getTransactionId());
                }
            }
        }
    }

    /**
     * The active span is read before the new span starts so its test name and suite tags can be
     * copied; if nothing is active the hook span simply carries no such tags.
     */
    public static IxmevoScope createTestBeforeEachSpan(String beforeEachOperationName) {
        IxmevoTracer tracer = TraceSupport.getTracer();
        IxmevoSpan testRunnerSpan = tracer.activeSpan();
        IxmevoScope testBeforeEachScope = tracer.buildSpan(beforeEachOperationName)
                .withDomainName(TEST_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testBeforeEachSpan = testBeforeEachScope.span();
        if (testRunnerSpan != null) {
            testBeforeEachSpan.setTag("test.name", (String) testRunnerSpan.getTag("test.name"));
            testBeforeEachSpan.setTag("test.suite", (String) testRunnerSpan.getTag("test.suite"));
        }
        testBeforeEachSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testBeforeEachScope;
    }

    /**
     * The error is tagged before closing so it is recorded on the span; the duration is read after
     * close, and the current invocation is looked up after close, once the hook scope is no longer
     * active.
     */
    public static void closeTestBeforeEachSpan(IxmevoScope scope, Throwable error) {
        if (error != null) {
            scope.span().tagError(error);
        }
        scope.close();
        MutableInvocation invocation = InvocationSupport.getCurrentInvocation();
        if (invocation != null) {
            // Durations add up across hooks: a first hook of 12 leaves the tag at 12, and a second
            // hook of 8 raises it to 20, with a missing tag counted as 0.
            long beforeEachDuration = scope.span().getDuration();
            Long existingBeforeEachDuration = (Long) invocation.getTag("test.before.each.duration");
            if (existingBeforeEachDuration == null) {
                existingBeforeEachDuration = 0L;
            }
            beforeEachDuration += existingBeforeEachDuration;
            invocation.setTag("test.before.each.duration", beforeEachDuration);
        }
    }

    /**
     * Mirror of createTestBeforeEachSpan for after-each hooks: it reads the active span first and
     * copies its test name and suite tags onto the new span.
     */
    public static IxmevoScope createTestAfterEachSpan(String afterEachOperationName) {
        IxmevoTracer tracer = TraceSupport.getTracer();
        IxmevoSpan testRunnerSpan = tracer.activeSpan();
        IxmevoScope testAfterEachScope = tracer.buildSpan(afterEachOperationName)
                .withDomainName(TEST_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testAfterEachSpan = testAfterEachScope.span();
        if (testRunnerSpan != null) {
            testAfterEachSpan.setTag("test.name", (String) testRunnerSpan.getTag("test.name"));
            testAfterEachSpan.setTag("test.suite", (String) testRunnerSpan.getTag("test.suite"));
        }
        testAfterEachSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testAfterEachScope;
    }

    /**
     * Builds an ERROR-level log (level code 4, context "STDERR") from the exception's string form,
     * timestamped now; it is linked to the current trace only when the builder returns a
     * MutableLog.
     */
    private static Log buildErrorLog(Throwable error) {
        Log log = LogSupport.builder()
                .withLogMessage(ExceptionUtils.toString(error))
                .withLogLevel("ERROR")
                .withLogLevelCode(4)
                .withLogTimestamp(System.currentTimeMillis())
                .withLogContextName("STDERR")
                .build();
        if (log instanceof MutableLog) {
            LogSupport.associateWithTraceIfAvailable((MutableLog) log);
        }
        return log;
    }

    /**
     * Same close-then-accumulate order as closeTestBeforeEachSpan, but summed under a separate
     * after-each duration tag so the two totals never mix.
     */
    public static void closeTestAfterEachSpan(IxmevoScope scope, Throwable error) {
        if (error != null) {
            scope.span().tagError(error);
        }
        scope.close();
        MutableInvocation invocation = InvocationSupport.getCurrentInvocation();
        if (invocation != null) {
            long afterEachDuration = scope.span().getDuration();
            Long existingAfterEachDuration = (Long) invocation.getTag("test.after.each.duration");
            if (existingAfterEachDuration == null) {
                existingAfterEachDuration = 0L;
            }
            afterEachDuration += existingAfterEachDuration;
            invocation.setTag("test.after.each.duration", afterEachDuration);
        }
    }

    /**
     * Like onTestRunnerSpanActive, it only acts when an invocation exists; the status name is
     * always tagged, the error and its stack only when error is non-null.
     */
    public static void onTestRunnerSpanFinish(IxmevoSpan testRunnerSpan, MethodSource methodSource,
                                              TestStatus testStatus, Throwable error) {
        InvocationContext testRunnerInvocationContext = (InvocationContext)
                testRunnerSpan.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
        if (testRunnerInvocationContext != null) {
            MutableInvocation testRunnerInvocation = testRunnerInvocationContext.getInvocation();
            if (testRunnerInvocation != null) {
                testRunnerInvocation.setTag("test.status", testStatus.name());
                if (error != null) {
                    testRunnerInvocation.setError(error);
                    testRunnerInvocation.setTag("error.stack", ExceptionUtils.toString(error));
                }
                // A null error makes isTimeoutException return false, so this branch is safe to
                // reach for passing tests.
                if (isTimeoutException(error)) {
                    testRunnerInvocation.setTimeout(true);
                    testRunnerSpan.setTag("test.timeout", true);
                }
                TestSuiteContext testSuiteContext = (TestSuiteContext)
                        testRunnerSpan.getProperty(JUnit5Helper.TEST_SUITE_CONTEXT_PROP_NAME);
                // Adds this test's resource time to the suite's running total, which
                // onTestClassRunnerSpanFinish later reports on the suite invocation.
                if (testSuiteContext != null) {
                    long resourcesDuration = InvocationSupport.getResourcesDuration(testRunnerInvocationContext);
                    testSuiteContext.increaseResourcesDuration(resourcesDuration);
                }
            }
        }
    }

    /**
     * Only the error itself is checked, not its causes: it counts as a timeout when it is a
     * TimeoutException or its message contains either fixed phrase, e.g. "execution exceeded
     * timeout of 5 seconds"; a null message yields false.
     */
    private static boolean isTimeoutException(Throwable error) {
        if (error == null) {
            return false;
        }
        if (error instanceof TimeoutException) {
            return true;
        }
        String errorMessage = error.getMessage();
        if (errorMessage != null &&
                (errorMessage.contains("execution timed out after") ||
                        errorMessage.contains("execution exceeded timeout of"))) {
            return true;
        }
        return false;
    }

    private static ApplicationInfo createTestClassRunnerApplicationInfo(ClassSource classSource) {
        return getTestClassApplicationInfo(classSource);
    }

    /**
     * Returns null when a suite span for this class name was already started in this run, so
     * callers must handle null; the span is only opened for the first start.
     */
    public static IxmevoScope createTestClassRunnerSpan(ClassSource classSource) {
        TestRunnerSupport.ensureInitialized();
        TestRunnerSupport.startTestRun(false);
        if (!TestRunnerSupport.addStartedTestSuite(classSource.getClassName())) {
            // Avoid creating another span for the same test suite
            return null;
        }
        IxmevoTracer tracer = TraceSupport.getTracer();
        IxmevoScope testClassRunnerScope = tracer.buildSpan(getTestClassOperationName(classSource))
                .withApplicationInfo(createTestClassRunnerApplicationInfo(classSource))
                .withDomainName(TEST_SUITE_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .withServiceName(getTestServiceName(classSource))
                .entryPoint(true)
                .startActive(true);
        IxmevoSpan testClassRunnerSpan = testClassRunnerScope.span();
        testClassRunnerSpan.setTag("test.run.id", TestRunnerSupport.getTestRunId());
        testClassRunnerSpan.setTag("test.run.task.id", TestRunnerSupport.getTestRunTaskId());
        testClassRunnerSpan.setTag("test.suite", getTestSuiteName(classSource));
        testClassRunnerSpan.setTag("test.class", classSource.getClassName());
        EnvironmentSupport.tagSpan(testClassRunnerSpan);
        testClassRunnerSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        // The context is built after the span starts so it can capture the span's trace,
        // transaction and span ids; the callback closes over this span so finishing the suite runs
        // onTestClassRunnerSpanFinish on it.
        TestSuiteContext testSuiteContext =
                new TestSuiteContext(testClassRunnerSpan.getTraceId(),
                        testClassRunnerSpan.getTransactionId(),
                        testClassRunnerSpan.getId(),
                        () -> onTestClassRunnerSpanFinish(testClassRunnerSpan));
        // Putting the context on the span is what getCurrentTestSuiteContext later finds while
        // this span is active.
        testClassRunnerSpan.putProperty(TEST_SUITE_CONTEXT_PROP_NAME, testSuiteContext);
        TestRunnerSupport.startTestSuite(testSuiteContext);
        TestRunnerSupport.onTestSuiteStart(classSource.getClassName(), testClassRunnerSpan);
        return testClassRunnerScope;
    }

    /**
     * Copies the class-level application info, run ids, suite name and environment tags onto the
     * invocation, and does nothing when the baggage holds no invocation context or invocation.
     */
    public static void onTestClassRunnerSpanActive(IxmevoSpan testClassRunnerSpan, ClassSource classSource) {
        InvocationContext testClassRunnerInvocationContext = (InvocationContext)
                testClassRunnerSpan.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
        if (testClassRunnerInvocationContext != null) {
            MutableInvocation testClassRunnerInvocation = testClassRunnerInvocationContext.getInvocation();
            if (testClassRunnerInvocation != null)  {
                testClassRunnerInvocation.setApplicationInfo(createTestClassRunnerApplicationInfo(classSource));
                testClassRunnerInvocation.setTag("test.run.id", TestRunnerSupport.getTestRunId());
                testClassRunnerInvocation.setTag("test.run.task.id", TestRunnerSupport.getTestRunTaskId());
                testClassRunnerInvocation.setTag("test.suite", getTestSuiteName(classSource));
                EnvironmentSupport.tagInvocation(testClassRunnerInvocation);
            }
        }
    }

    /**
     * The active span, normally the class span, is read before the hook span starts; the suite tag
     * is copied only when root is true and a span was active.
     */
    public static IxmevoScope createTestBeforeAllSpan(String beforeAllOperationName, boolean root) {
        IxmevoTracer tracer = TraceSupport.getTracer();
        IxmevoSpan testClassRunnerSpan = tracer.activeSpan();
        IxmevoScope testBeforeAllScope = tracer.buildSpan(beforeAllOperationName)
                .withDomainName(TEST_SUITE_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testBeforeAllSpan = testBeforeAllScope.span();
        if (root && testClassRunnerSpan != null) {
            testBeforeAllSpan.setTag("test.suite", (String) testClassRunnerSpan.getTag("test.suite"));
        }
        testBeforeAllSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testBeforeAllScope;
    }

    /**
     * Same rules as createTestBeforeAllSpan: the suite tag is copied only for root hooks with an
     * active span.
     */
    public static IxmevoScope createTestAfterAllSpan(String afterAllOperationName, boolean root) {
        IxmevoTracer tracer = TraceSupport.getTracer();
        IxmevoSpan testClassRunnerSpan = tracer.activeSpan();
        IxmevoScope testAfterAllScope = tracer.buildSpan(afterAllOperationName)
                .withDomainName(TEST_SUITE_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testAfterAllSpan = testAfterAllScope.span();
        if (root && testClassRunnerSpan != null) {
            testAfterAllSpan.setTag("test.suite", (String) testClassRunnerSpan.getTag("test.suite"));
        }
        testAfterAllSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testAfterAllScope;
    }

    /**
     * Does nothing when the span carries no suite context; otherwise it marks the context
     * completed and hands it to TestRunnerSupport before reading its counts.
     */
    public static void onTestClassRunnerSpanFinish(IxmevoSpan testClassRunnerSpan) {
        TestSuiteContext testSuiteContext = (TestSuiteContext)
                testClassRunnerSpan.getProperty(JUnit5Helper.TEST_SUITE_CONTEXT_PROP_NAME);
        if (testSuiteContext != null) {
            testSuiteContext.setCompleted();
            TestRunnerSupport.finishTestSuite(testSuiteContext);
            // The skipped count tag is filled from the context's ignored count.
            testClassRunnerSpan.setTag("test.suite.total.count", testSuiteContext.getTotalCount());
            testClassRunnerSpan.setTag("test.suite.successful.count", testSuiteContext.getSuccessfulCount());
            testClassRunnerSpan.setTag("test.suite.failed.count", testSuiteContext.getFailedCount());
            testClassRunnerSpan.setTag("test.suite.aborted.count", testSuiteContext.getAbortedCount());
            testClassRunnerSpan.setTag("test.suite.skipped.count", testSuiteContext.getIgnoredCount());
            InvocationContext testClassRunnerInvocationContext = (InvocationContext)
                    testClassRunnerSpan.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
            if (testClassRunnerInvocationContext != null) {
                MutableInvocation testClassRunnerInvocation = testClassRunnerInvocationContext.getInvocation();
                if (testClassRunnerInvocation != null)  {
                    // The same counts go onto the invocation, which alone also gets the summed
                    // resource duration collected by onTestRunnerSpanFinish.
                    testClassRunnerInvocation.setTag("test.suite.total.count", testSuiteContext.getTotalCount());
                    testClassRunnerInvocation.setTag("test.suite.successful.count", testSuiteContext.getSuccessfulCount());
                    testClassRunnerInvocation.setTag("test.suite.failed.count", testSuiteContext.getFailedCount());
                    testClassRunnerInvocation.setTag("test.suite.aborted.count", testSuiteContext.getAbortedCount());
                    testClassRunnerInvocation.setTag("test.suite.skipped.count", testSuiteContext.getIgnoredCount());
                    testClassRunnerInvocation.setTag("resources.total.duration", testSuiteContext.getResourcesDuration());
                }
            }
        }
    }

}
