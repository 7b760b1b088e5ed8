/*
 * Builds tracing spans and invocation tags for JUnit 4 runs: one suite-level span per test class,
 * one test-level span per test method, and short child spans for the before/after phases and
 * rules. createTestClassRunnerSpan starts the suite span and stores a TestSuiteContext on it as a
 * property. createTestRunnerSpan, called while that suite span is active, finds the context
 * through getCurrentTestSuiteContext and copies it onto the test span. The onXxxSpanActive and
 * onXxxSpanFinish methods then fill in the invocation held in each span's local baggage, and
 * per-test resource durations are summed into the suite context for the suite's finish. The
 * before/after helpers read tags from whichever span is active when they are called, so they
 * depend on being called while the matching parent span is active.
 */
package io.ixmevo.agent.test.trace.runner.integrations.junit4;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.app.ApplicationInfoProvider;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.core.util.map.ConcurrentWeakMap;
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
import io.ixmevo.agent.thirdparty.com.blogspot.mydailyjava.weaklockfree.WeakConcurrentMap;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.junit.runner.Description;
import org.junit.runners.model.TestTimedOutException;

/**
 * Static-only helper; its only state is the tracing flag and the class-to-scope map, both static.
 */
public class JUnit4Helper {

    /**
     * Prefix of the application id; getTestApplicationId appends the class name, giving for
     * example "java:test:junit4:FooTest".
     */
    public static final String TEST_APP_ID_PREFIX = "java:test:junit4:";
    /**
     * A random UUID generated once when this class initializes, so every test class traced in this
     * class loader shares the same instance prefix and differs only by the appended class name.
     */
    public static final String TEST_APP_INSTANCE_ID_PREFIX = UUID.randomUUID().toString() + ":";
    public static final String TEST_APP_STAGE = "test";
    /**
     * Version string reported in every ApplicationInfo built here, for both test and suite spans.
     */
    public static final String TEST_APP_VERSION = "4";

    public static final String TEST_DOMAIN_NAME = "Test";
    public static final String TEST_SUITE_DOMAIN_NAME = "TestSuite";

    public static final String TEST_CLASS_NAME = "JUnit4";
    public static final String TEST_OPERATION_NAME = "RunTest";

    public static final String TEST_BEFORE_ALL_RULE_OPERATION_NAME = "beforeAllRule";
    public static final String TEST_BEFORE_ALL_OPERATION_NAME = "beforeAll";
    public static final String TEST_BEFORE_EACH_RULE_OPERATION_NAME = "beforeEachRule";
    public static final String TEST_BEFORE_EACH_OPERATION_NAME = "beforeEach";
    public static final String TEST_AFTER_EACH_OPERATION_NAME = "afterEach";
    public static final String TEST_AFTER_EACH_RULE_OPERATION_NAME = "afterEachRule";
    public static final String TEST_AFTER_ALL_OPERATION_NAME = "afterAll";
    public static final String TEST_AFTER_ALL_RULE_OPERATION_NAME = "afterAllRule";

    /**
     * Length limit applied by getTestMethodName to method names used in tags, operation names and
     * resource names.
     */
    private static final int MAX_TEST_METHOD_NAME = 100;

    /**
     * Property key under which a TestSuiteContext is stored; suite spans hold the one they
     * created, and test spans hold a copy taken from the active suite span.
     */
    public static final String TEST_SUITE_CONTEXT_PROP_NAME = "IXMEVO::TEST_SUITE_CONTEXT";

    /**
     * Set once by the static initializer, so changes to the system properties after class
     * initialization have no effect.
     */
    private static final boolean tracingEnabled;

    /**
     * Associates a test class with its suite-level scope; filled by putTestClassRunnerScope,
     * drained by removeTestClassRunnerScope and emptied by clearTestMarks.
     */
    private static final WeakConcurrentMap<Class<?>, IxmevoScope> testClassRunnerScopeMap =
            new ConcurrentWeakMap<Class<?>, IxmevoScope>();

    private JUnit4Helper() {
        // Prevent instantiation
    }

    static {
        // Runs during class initialization so isTracingEnabled is a plain field read from then on.
        tracingEnabled = checkTracingEnabled();
    }

    private static boolean checkTracingEnabled() {
        // The JUnit 4 specific flag wins whenever it is set at all: for example,
        // junit4.disable=false enables tracing even if the general integrations flag is true.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.test.trace.runner.integrations.junit4.disable");
        if (disabled != null) {
            return !disabled;
        }
        // With no JUnit 4 flag, fall back to the general integrations flag, defaulting to false so
        // tracing is on when neither property is set.
        return !PropertyUtils.getBooleanProperty("ixmevo.agent.test.trace.runner.integrations.disable", false);
    }

    public static boolean isTracingEnabled() {
        return tracingEnabled;
    }

    /**
     * The id combines the fixed prefix with the class name from the description, so all methods of
     * one test class share one application id.
     */
    public static String getTestApplicationId(Description description) {
        return TEST_APP_ID_PREFIX + description.getClassName(); //TODO should we include package name, even the whole test suite name
    }

    /**
     * Same class name as the id, but prefixed with the per-load UUID so separate loads of the
     * agent report distinct instances.
     */
    public static String getTestApplicationInstanceId(Description description) {
        return TEST_APP_INSTANCE_ID_PREFIX + description.getClassName(); //TODO should we include package name, even the whole test suite name
    }

    public static String getTestApplicationName(Description description) {
        return description.getClassName(); //TODO should we include package name, even the whole test suite name
    }

    /**
     * Test-level application info; getTestClassApplicationInfo below builds the same fields except
     * for the domain name, which is "TestSuite" there instead of "Test".
     */
    public static ApplicationInfo getTestApplicationInfo(Description description) {
        return new ApplicationInfo(getTestApplicationId(description), getTestApplicationInstanceId(description), TEST_DOMAIN_NAME,
                TEST_CLASS_NAME, getTestApplicationName(description), TEST_APP_VERSION, TEST_APP_STAGE,
                "java", ApplicationInfoProvider.APPLICATION_RUNTIME_VERSION, null);
    }

    public static ApplicationInfo getTestClassApplicationInfo(Description description) {
        return new ApplicationInfo(getTestApplicationId(description), getTestApplicationInstanceId(description), TEST_SUITE_DOMAIN_NAME,
                TEST_CLASS_NAME, getTestApplicationName(description), TEST_APP_VERSION, TEST_APP_STAGE,
                "java", ApplicationInfoProvider.APPLICATION_RUNTIME_VERSION, null);
    }

    /**
     * Expects a non-null method name, since its length is read right away.
     */
    private static String getTestMethodName(Description description) {
        // Shorten long test method names, first by dropping parameters, then by truncating.
        String testMethodName = description.getMethodName();
        // Parameters are dropped only when the name is too long: a 130-character "testAdd[0: ...]"
        // becomes "testAdd", while a short parameterized name keeps its brackets.
        if (testMethodName.length() > MAX_TEST_METHOD_NAME) {
            int parameterIdx = testMethodName.indexOf("[");
            // Requires the bracket to sit after at least one character, so a name starting with
            // "[" is never cut down to an empty string.
            if (parameterIdx > 0) {
                testMethodName = testMethodName.substring(0, parameterIdx);
            }
        }
        // Still too long after dropping parameters: keep the first 97 characters and add "...", so
        // a 150-character name becomes exactly 100 characters.
        if (testMethodName.length() > MAX_TEST_METHOD_NAME) {
            testMethodName = testMethodName.substring(0, MAX_TEST_METHOD_NAME - 3) + "...";
        }
        return testMethodName;
    }

    public static String getTestApplicationResourceName(Description description) {
        return getTestMethodName(description);
    }

    public static String getTestOperationName(Description description) {
        // Class name and shortened method name joined by a dot, for example "FooTest.testAdd".
        return description.getClassName() + "." + getTestMethodName(description); //TODO should we make this the same value as app resource name
    }

    public static String getTestClassOperationName(Description description) {
        return description.getClassName();
    }

    public static String getTestServiceName(Description description) {
        return description.getClassName(); //TODO should we include package name, even the whole test suite name
    }

    public static String getTestName(Description description) {
        return getTestMethodName(description);
    }

    public static String getTestSuiteName(Description description) {
        return description.getClassName(); //TODO should we include package name, even the whole test suite name
    }

    /**
     * A test is skipped when it carries NotInstrumented or when the description is a suite, since
     * suites get their own span from createTestClassRunnerSpan.
     */
    public static boolean shouldSkipTest(Description description) {
        if (description.getAnnotation(NotInstrumented.class) != null) {
            return true;
        }
        if (description.isSuite()) {
            return true; // skip test class runner as we trace it separately
        }
        return false;
    }

    /**
     * Unlike shouldSkipTest, suite descriptions are not skipped here; only the NotInstrumented
     * annotation excludes them.
     */
    public static boolean shouldSkipTestSuite(Description description) {
        if (description.getAnnotation(NotInstrumented.class) != null) {
            return true;
        }
        return false;
    }

    private static ApplicationInfo createTestRunnerApplicationInfo(Description description) {
        return getTestApplicationInfo(description);
    }

    /**
     * Only an active span in the TestSuite domain yields a context; if the active span is a
     * Test-domain span, the result is null even though a suite may be running around it.
     */
    public static TestSuiteContext getCurrentTestSuiteContext() {
        IxmevoTracer tracer = TraceSupport.getTracer();
        TestSuiteContext testSuiteContext = null;
        IxmevoSpan currentSpan = tracer.activeSpan();
        if (currentSpan != null && TEST_SUITE_DOMAIN_NAME.equals(currentSpan.getApplicationDomainName())) {
            testSuiteContext = (TestSuiteContext) currentSpan.getProperty(TEST_SUITE_CONTEXT_PROP_NAME);
        }
        return testSuiteContext;
    }

    public static IxmevoScope createTestRunnerSpan(final Description description) {
        // Initialization and run start happen before any span is built, so the run and task ids
        // read for the tags below are available.
        TestRunnerSupport.ensureInitialized();
        TestRunnerSupport.startTestRun(false);

        // Must be read before startActive below: once the new test span is active, the active span
        // is in the Test domain and getCurrentTestSuiteContext would return null.
        TestSuiteContext testSuiteContext = getCurrentTestSuiteContext();
        IxmevoTracer tracer = TraceSupport.getTracer();
        // The test span is an entry point, carries the test application info and becomes the
        // active span; the returned scope is what the caller uses to end it.
        IxmevoScope testRunnerScope = tracer.buildSpan(getTestOperationName(description))
                .withApplicationInfo(createTestRunnerApplicationInfo(description))
                .withDomainName(TEST_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .withServiceName(getTestServiceName(description))
                .entryPoint(true)
                .startActive(true);
        IxmevoSpan testRunnerSpan = testRunnerScope.span();
        testRunnerSpan.setTag("test.run.id", TestRunnerSupport.getTestRunId());
        testRunnerSpan.setTag("test.run.task.id", TestRunnerSupport.getTestRunTaskId());
        testRunnerSpan.setTag("test.name", getTestName(description));
        testRunnerSpan.setTag("test.suite", getTestSuiteName(description));
        testRunnerSpan.setTag("test.method", getTestMethodName(description));
        testRunnerSpan.setTag("test.class", description.getClassName());
        // Environment tags are added by EnvironmentSupport on top of the test-specific tags set
        // above.
        EnvironmentSupport.tagSpan(testRunnerSpan);
        // Every span created in this class gets this property set to true.
        testRunnerSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        // Copying the context onto the test span lets onTestRunnerSpanActive and
        // onTestRunnerSpanFinish reach it through the span itself, without the suite span being
        // active.
        if (testSuiteContext != null) {
            testRunnerSpan.putProperty(TEST_SUITE_CONTEXT_PROP_NAME, testSuiteContext);
        }
        return testRunnerScope;
    }

    /**
     * Fills in the invocation attached to an active test span with the same application info and
     * test tags that the span received.
     */
    public static void onTestRunnerSpanActive(final IxmevoSpan testRunnerSpan,
                                              final Description description) {
        // The invocation context comes from the span's local baggage; when it or its invocation is
        // missing, the method does nothing.
        InvocationContext testRunnerInvocationContext = (InvocationContext) testRunnerSpan.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
        if (testRunnerInvocationContext != null) {
            MutableInvocation testRunnerInvocation = testRunnerInvocationContext.getInvocation();
            if (testRunnerInvocation != null) {
                testRunnerInvocation.setApplicationInfo(createTestRunnerApplicationInfo(description));
                // The resource name is the shortened method name, unlike the operation name, which
                // also carries the class name.
                testRunnerInvocation.setApplicationResourceName(getTestApplicationResourceName(description));
                testRunnerInvocation.setTag("test.run.id", TestRunnerSupport.getTestRunId());
                testRunnerInvocation.setTag("test.run.task.id", TestRunnerSupport.getTestRunTaskId());
                testRunnerInvocation.setTag("test.name", getTestName(description));
                testRunnerInvocation.setTag("test.suite", getTestSuiteName(description));
                EnvironmentSupport.tagInvocation(testRunnerInvocation);
                // Reads the context stored by createTestRunnerSpan, so the test invocation can be
                // tagged with the transaction id of its suite span.
                TestSuiteContext testSuiteContext = (TestSuiteContext) testRunnerSpan.getProperty(TEST_SUITE_CONTEXT_PROP_NAME);
                if (testSuiteContext != null) {
                    testRunnerInvocation.setTag("test.suite.transaction.id", testSuiteContext.getTransactionId());
                }
            }
        }
    }

    /**
     * Expects the test span to be the active span: its test.name and test.suite tags are copied
     * onto the new child span, which then becomes active itself.
     */
    public static IxmevoScope createTestBeforeEachRuleSpan() {
        IxmevoTracer tracer = TraceSupport.getTracer();

        IxmevoSpan testRunnerSpan = tracer.activeSpan();

        IxmevoScope testBeforeEachRuleScope = tracer.buildSpan(TEST_BEFORE_EACH_RULE_OPERATION_NAME)
                .withDomainName(TEST_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testBeforeEachRuleSpan = testBeforeEachRuleScope.span();
        // With no active span, the child span is still created, just without the test name and
        // suite tags.
        if (testRunnerSpan != null) {
            testBeforeEachRuleSpan.setTag("test.name",
                    (String) testRunnerSpan.getTag("test.name"));
            testBeforeEachRuleSpan.setTag("test.suite",
                    (String) testRunnerSpan.getTag("test.suite"));
        }
        testBeforeEachRuleSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testBeforeEachRuleScope;
    }

    /**
     * Same pattern as createTestBeforeEachRuleSpan, differing only in the operation name.
     */
    public static IxmevoScope createTestBeforeEachSpan() {
        IxmevoTracer tracer = TraceSupport.getTracer();

        IxmevoSpan testRunnerSpan = tracer.activeSpan();

        IxmevoScope testBeforeEachScope = tracer.buildSpan(TEST_BEFORE_EACH_OPERATION_NAME)
                .withDomainName(TEST_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testBeforeEachSpan = testBeforeEachScope.span();
        if (testRunnerSpan != null) {
            testBeforeEachSpan.setTag("test.name",
                    (String) testRunnerSpan.getTag("test.name"));
            testBeforeEachSpan.setTag("test.suite",
                    (String) testRunnerSpan.getTag("test.suite"));
        }
        testBeforeEachSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testBeforeEachScope;
    }

    /**
     * Adds to a running total on the current invocation: with no tag yet, 15 becomes 15, and a
     * later 20 makes it 35; nothing happens when there is no current invocation.
     */
    public static void increaseTestSuiteBeforeEachDuration(long beforeDuration) {
        MutableInvocation invocation = InvocationSupport.getCurrentInvocation();
        if (invocation != null) {
            Long beforeEachDuration = (Long) invocation.getTag("test.before.each.duration");
            if (beforeEachDuration == null) {
                beforeEachDuration = 0L;
            }
            beforeEachDuration += beforeDuration;
            invocation.setTag("test.before.each.duration", beforeEachDuration);
        }
    }

    /**
     * Same pattern as the before-each helpers: tags are copied from the active test span onto a
     * new active child span.
     */
    public static IxmevoScope createTestAfterEachSpan() {
        IxmevoTracer tracer = TraceSupport.getTracer();

        IxmevoSpan testRunnerSpan = tracer.activeSpan();

        IxmevoScope testAfterEachScope = tracer.buildSpan(TEST_AFTER_EACH_OPERATION_NAME)
                .withDomainName(TEST_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testAfterEachSpan = testAfterEachScope.span();
        if (testRunnerSpan != null) {
            testAfterEachSpan.setTag("test.name",
                    (String) testRunnerSpan.getTag("test.name"));
            testAfterEachSpan.setTag("test.suite",
                    (String) testRunnerSpan.getTag("test.suite"));
        }
        testAfterEachSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testAfterEachScope;
    }

    /**
     * Same pattern as createTestAfterEachSpan, with the after-each rule operation name.
     */
    public static IxmevoScope createTestAfterEachRuleSpan() {
        IxmevoTracer tracer = TraceSupport.getTracer();

        IxmevoSpan testRunnerSpan = tracer.activeSpan();

        IxmevoScope testAfterEachRuleScope = tracer.buildSpan(TEST_AFTER_EACH_RULE_OPERATION_NAME)
                .withDomainName(TEST_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testAfterEachRuleSpan = testAfterEachRuleScope.span();
        if (testRunnerSpan != null) {
            testAfterEachRuleSpan.setTag("test.name",
                    (String) testRunnerSpan.getTag("test.name"));
            testAfterEachRuleSpan.setTag("test.suite",
                    (String) testRunnerSpan.getTag("test.suite"));
        }
        testAfterEachRuleSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testAfterEachRuleScope;
    }

    /**
     * Same accumulation as increaseTestSuiteBeforeEachDuration, into the after-each tag.
     */
    public static void increaseTestSuiteAfterEachDuration(long afterDuration) {
        MutableInvocation invocation = InvocationSupport.getCurrentInvocation();
        if (invocation != null) {
            Long afterEachDuration = (Long) invocation.getTag("test.after.each.duration");
            if (afterEachDuration == null) {
                afterEachDuration = 0L;
            }
            afterEachDuration += afterDuration;
            invocation.setTag("test.after.each.duration", afterEachDuration);
        }
    }

    /**
     * Builds an ERROR log in the STDERR context, stamped with the current time, whose message is
     * the error text produced by ExceptionUtils.
     */
    private static Log buildErrorLog(Throwable error) {
        Log log = LogSupport.builder()
                .withLogMessage(ExceptionUtils.toString(error))
                .withLogLevel("ERROR")
                .withLogLevelCode(4)
                .withLogTimestamp(System.currentTimeMillis())
                .withLogContextName("STDERR")
                .build();

        // The trace link is attempted only when the builder returned a mutable log; otherwise the
        // log is returned as built.
        if (log instanceof MutableLog) {
            LogSupport.associateWithTraceIfAvailable((MutableLog) log);
        }

        return log;
    }

    /**
     * Records the test outcome on the invocation in the span's baggage and passes its resource
     * time up to the suite context, if one was copied onto the span.
     */
    public static void onTestRunnerSpanFinish(final IxmevoSpan testRunnerSpan,
                                              final Description description,
                                              final TestStatus testStatus,
                                              final Throwable error) {
        InvocationContext testRunnerInvocationContext = (InvocationContext) testRunnerSpan.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
        if (testRunnerInvocationContext != null) {
            MutableInvocation testRunnerInvocation = testRunnerInvocationContext.getInvocation();
            if (testRunnerInvocation != null) {
                // The status is stored by its enum constant name.
                testRunnerInvocation.setTag("test.status", testStatus.name());
                if (error != null) {
                    testRunnerInvocation.setError(error);
                    // Besides setting the error, the full error text is kept in the error.stack
                    // tag.
                    testRunnerInvocation.setTag("error.stack", ExceptionUtils.toString(error));
                }
                // A null error is never a timeout, so passing tests skip this branch.
                if (isTimeoutException(error)) {
                    // A timeout is marked on both the invocation and the span.
                    testRunnerInvocation.setTimeout(true);
                    testRunnerSpan.setTag("test.timeout", true);
                }
                TestSuiteContext testSuiteContext = (TestSuiteContext) testRunnerSpan.getProperty(TEST_SUITE_CONTEXT_PROP_NAME);
                if (testSuiteContext != null) {
                    // Adds this test's resource duration to the suite total, which
                    // onTestClassRunnerSpanFinish later writes as resources.total.duration.
                    long resourcesDuration = InvocationSupport.getResourcesDuration(testRunnerInvocationContext);
                    testSuiteContext.increaseResourcesDuration(resourcesDuration);
                }
            }
        }
    }

    private static boolean isTimeoutException(Throwable error) {
        if (error == null) {
            return false;
        }
        if (error instanceof TimeoutException) {
            return true;
        }
        // The instanceof check needs TestTimedOutException to be loadable; on a JUnit version
        // without it, the NoClassDefFoundError is caught and the check falls through to message
        // matching.
        try {
            if (error instanceof TestTimedOutException) {
                return true;
            }
        } catch (NoClassDefFoundError e) {
            // TestTimedOutException is not available in the classpath, just fall through
        }
        // Last resort: the error counts as a timeout if its message contains either of the two
        // phrases; a null message is not a timeout.
        String errorMessage = error.getMessage();
        if (errorMessage != null) {
            return
                    (errorMessage.contains("execution timed out after") || // JUnit TestTimedOutException
                    errorMessage.contains("execution exceeded timeout of"));
        }
        return false;
    }

    private static ApplicationInfo createTestClassRunnerApplicationInfo(Description description) {
        return getTestClassApplicationInfo(description);
    }

    // Skip descriptions without a test class or a usable class name
    private static boolean shouldSkipTestClassRunner(Description description) {
        // Descriptions without a test class, such as those built only from a name, get no suite
        // span.
        if (description.getTestClass() == null) {
            return true;
        }
        String className = description.getClassName();
        if (StringUtils.isNullOrEmpty(className)) {
            return true;
        }
        // Class names starting with "[" and the literal name "classes" are also excluded.
        if (className.startsWith("[")) {
            return true;
        }
        if ("classes".equals(className)) {
            return true;
        }
        return false;
    }

    /**
     * Starts the suite-level span for a test class, or returns null when the description is
     * skipped or the suite was not added, so callers must handle a null scope.
     */
    public static IxmevoScope createTestClassRunnerSpan(final Description description) {
        // Run initialization happens even when the description is then skipped.
        TestRunnerSupport.ensureInitialized();
        TestRunnerSupport.startTestRun(false);

        if (shouldSkipTestClassRunner(description)) {
            return null;
        }

        // Only when TestRunnerSupport accepts this class name as a started suite is a span
        // created; otherwise null is returned and no second context is registered.
        if (!TestRunnerSupport.addStartedTestSuite(description.getClassName())) {
            return null;
        }

        IxmevoTracer tracer = TraceSupport.getTracer();

        // Entry point span in the TestSuite domain; becoming active is what lets
        // getCurrentTestSuiteContext and the before/after-all helpers find it.
        IxmevoScope testClassRunnerScope = tracer.buildSpan(getTestClassOperationName(description))
                .withApplicationInfo(createTestClassRunnerApplicationInfo(description))
                .withDomainName(TEST_SUITE_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .withServiceName(getTestServiceName(description))
                .entryPoint(true)
                .startActive(true);
        IxmevoSpan testClassRunnerSpan = testClassRunnerScope.span();
        testClassRunnerSpan.setTag("test.run.id", TestRunnerSupport.getTestRunId());
        testClassRunnerSpan.setTag("test.run.task.id", TestRunnerSupport.getTestRunTaskId());
        testClassRunnerSpan.setTag("test.suite", getTestSuiteName(description));
        testClassRunnerSpan.setTag("test.class", description.getClassName());
        EnvironmentSupport.tagSpan(testClassRunnerSpan);
        testClassRunnerSpan.putProperty("IXMEVO::NO_SAMPLE", true);

        // The context records the span's trace, transaction and span ids, plus a callback that
        // runs onTestClassRunnerSpanFinish for this same span.
        TestSuiteContext testSuiteContext = new TestSuiteContext(testClassRunnerSpan.getTraceId(),
                                                                 testClassRunnerSpan.getTransactionId(), testClassRunnerSpan.getId(),
                                                                 () -> onTestClassRunnerSpanFinish(testClassRunnerSpan));
        // Stored on the span so test spans started while it is active can pick up the same
        // context.
        testClassRunnerSpan.putProperty(TEST_SUITE_CONTEXT_PROP_NAME, testSuiteContext);

        // The context is registered with TestRunnerSupport before the suite start is reported.
        TestRunnerSupport.startTestSuite(testSuiteContext);

        TestRunnerSupport.onTestSuiteStart(description.getClassName(), testClassRunnerSpan);

        return testClassRunnerScope;
    }

    /**
     * Builds a suite description from the class, so the test class is set and the
     * shouldSkipTestClassRunner check on it passes.
     */
    public static IxmevoScope createTestClassRunnerSpan(final Class<?> testClass) {
        return createTestClassRunnerSpan(Description.createSuiteDescription(testClass));
    }

    /**
     * Fills in the suite invocation from the span's baggage with the suite application info and
     * run, task and suite tags; a missing context or invocation means nothing is done.
     */
    public static void onTestClassRunnerSpanActive(final IxmevoSpan testClassRunnerSpan,
                                                   final Description description) {
        InvocationContext testClassRunnerInvocationContext = (InvocationContext) testClassRunnerSpan.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
        if (testClassRunnerInvocationContext != null) {
            MutableInvocation testClassRunnerInvocation = testClassRunnerInvocationContext.getInvocation();
            if (testClassRunnerInvocation != null) {
                testClassRunnerInvocation.setApplicationInfo(createTestClassRunnerApplicationInfo(description));
                testClassRunnerInvocation.setTag("test.run.id", TestRunnerSupport.getTestRunId());
                testClassRunnerInvocation.setTag("test.run.task.id", TestRunnerSupport.getTestRunTaskId());
                testClassRunnerInvocation.setTag("test.suite", getTestSuiteName(description));
                EnvironmentSupport.tagInvocation(testClassRunnerInvocation);
            }
        }
    }

    /**
     * Class-based variant; the suite description built here gives the same class name and
     * application info as the Description variant.
     */
    public static void onTestClassRunnerSpanActive(final IxmevoSpan testClassRunnerSpan,
                                                   final Class<?> testClass) {
        onTestClassRunnerSpanActive(testClassRunnerSpan, Description.createSuiteDescription(testClass));
    }

    /**
     * Expects the suite span to be active: its test.suite tag is copied onto the new child span,
     * which then becomes the active span.
     */
    public static IxmevoScope createTestBeforeAllRuleSpan() {
        IxmevoTracer tracer = TraceSupport.getTracer();

        IxmevoSpan testClassRunnerSpan = tracer.activeSpan();

        IxmevoScope testBeforeAllRuleScope = tracer.buildSpan(TEST_BEFORE_ALL_RULE_OPERATION_NAME)
                .withDomainName(TEST_SUITE_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testBeforeAllRuleSpan = testBeforeAllRuleScope.span();
        if (testClassRunnerSpan != null) {
            testBeforeAllRuleSpan.setTag("test.suite",
                    (String) testClassRunnerSpan.getTag("test.suite"));
        }
        testBeforeAllRuleSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testBeforeAllRuleScope;
    }

    /**
     * Same pattern as createTestBeforeAllRuleSpan, with the before-all operation name.
     */
    public static IxmevoScope createTestBeforeAllSpan() {
        IxmevoTracer tracer = TraceSupport.getTracer();

        IxmevoSpan testClassRunnerSpan = tracer.activeSpan();

        IxmevoScope testBeforeAllScope = tracer.buildSpan(TEST_BEFORE_ALL_OPERATION_NAME)
                .withDomainName(TEST_SUITE_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testBeforeAllSpan = testBeforeAllScope.span();
        if (testClassRunnerSpan != null) {
            testBeforeAllSpan.setTag("test.suite",
                    (String) testClassRunnerSpan.getTag("test.suite"));
        }
        testBeforeAllSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testBeforeAllScope;
    }

    /**
     * Same running-total pattern as the per-test durations, stored under the before-all tag of the
     * current invocation.
     */
    public static void increaseTestSuiteBeforeAllDuration(long beforeDuration) {
        MutableInvocation invocation = InvocationSupport.getCurrentInvocation();
        if (invocation != null) {
            Long beforeAllDuration = (Long) invocation.getTag("test.before.all.duration");
            if (beforeAllDuration == null) {
                beforeAllDuration = 0L;
            }
            beforeAllDuration += beforeDuration;
            invocation.setTag("test.before.all.duration", beforeAllDuration);
        }
    }

    /**
     * Same pattern as the other all-phase helpers: the suite tag comes from the active span and
     * the new span becomes active.
     */
    public static IxmevoScope createTestAfterAllSpan() {
        IxmevoTracer tracer = TraceSupport.getTracer();

        IxmevoSpan testClassRunnerSpan = tracer.activeSpan();

        IxmevoScope testAfterAllScope = tracer.buildSpan(TEST_AFTER_ALL_OPERATION_NAME)
                .withDomainName(TEST_SUITE_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testAfterAllSpan = testAfterAllScope.span();
        if (testClassRunnerSpan != null) {
            testAfterAllSpan.setTag("test.suite",
                    (String) testClassRunnerSpan.getTag("test.suite"));
        }
        testAfterAllSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testAfterAllScope;
    }

    /**
     * Same pattern again, with the after-all rule operation name.
     */
    public static IxmevoScope createTestAfterAllRuleSpan() {
        IxmevoTracer tracer = TraceSupport.getTracer();

        IxmevoSpan testClassRunnerSpan = tracer.activeSpan();

        IxmevoScope testAfterAllRuleScope = tracer.buildSpan(TEST_AFTER_ALL_RULE_OPERATION_NAME)
                .withDomainName(TEST_SUITE_DOMAIN_NAME)
                .withClassName(TEST_CLASS_NAME)
                .startActive(true);
        IxmevoSpan testAfterAllRuleSpan = testAfterAllRuleScope.span();
        if (testClassRunnerSpan != null) {
            testAfterAllRuleSpan.setTag("test.suite",
                    (String) testClassRunnerSpan.getTag("test.suite"));
        }
        testAfterAllRuleSpan.putProperty("IXMEVO::NO_SAMPLE", true);
        return testAfterAllRuleScope;
    }

    /**
     * Running total for after-all durations; nothing happens when there is no current invocation.
     */
    public static void increaseTestSuiteAfterAllDuration(long afterDuration) {
        MutableInvocation invocation = InvocationSupport.getCurrentInvocation();
        if (invocation != null) {
            Long afterAllDuration = (Long) invocation.getTag("test.after.all.duration");
            if (afterAllDuration == null) {
                afterAllDuration = 0L;
            }
            afterAllDuration += afterDuration;
            invocation.setTag("test.after.all.duration", afterAllDuration);
        }
    }

    /**
     * Does nothing for spans that carry no TestSuiteContext property.
     */
    public static void onTestClassRunnerSpanFinish(final IxmevoSpan testClassRunnerSpan) {
        TestSuiteContext testSuiteContext = (TestSuiteContext) testClassRunnerSpan.getProperty(TEST_SUITE_CONTEXT_PROP_NAME);
        if (testSuiteContext != null) {
            // The context is marked completed before it is handed to finishTestSuite, and the
            // counts are read only after both steps.
            testSuiteContext.setCompleted();
            TestRunnerSupport.finishTestSuite(testSuiteContext);
            // The span receives the counts as Integer tags; the skipped count is taken from the
            // context's ignored count.
            testClassRunnerSpan.setTag("test.suite.total.count", Integer.valueOf(testSuiteContext.getTotalCount()));
            testClassRunnerSpan.setTag("test.suite.successful.count", Integer.valueOf(testSuiteContext.getSuccessfulCount()));
            testClassRunnerSpan.setTag("test.suite.failed.count", Integer.valueOf(testSuiteContext.getFailedCount()));
            testClassRunnerSpan.setTag("test.suite.aborted.count", Integer.valueOf(testSuiteContext.getAbortedCount()));
            testClassRunnerSpan.setTag("test.suite.skipped.count", Integer.valueOf(testSuiteContext.getIgnoredCount()));
            InvocationContext testClassRunnerInvocationContext = (InvocationContext) testClassRunnerSpan.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
            if (testClassRunnerInvocationContext != null) {
                MutableInvocation testClassRunnerInvocation = testClassRunnerInvocationContext.getInvocation();
                if (testClassRunnerInvocation != null) {
                    // The invocation receives the same counts plus the resource time summed from
                    // each test through onTestRunnerSpanFinish.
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

    /**
     * A later put for the same class replaces the earlier scope.
     */
    public static void putTestClassRunnerScope(final Class<?> testClass, final IxmevoScope scope) {
        testClassRunnerScopeMap.put(testClass, scope);
    }

    /**
     * Returns the stored scope and drops the entry, or null if none was stored for this class.
     */
    public static IxmevoScope removeTestClassRunnerScope(final Class<?> testClass) {
        return testClassRunnerScopeMap.remove(testClass);
    }

    /**
     * Resets the test run, the record of started suites and the class-to-scope map together.
     */
    public static void clearTestMarks() {
        TestRunnerSupport.clearTestRun();
        TestRunnerSupport.clearStartedTestSuites();
        testClassRunnerScopeMap.clear();
    }

}
