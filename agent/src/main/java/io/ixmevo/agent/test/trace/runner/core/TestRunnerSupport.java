/*
 * Runs at most one test run at a time through static state. startTestRun wraps stdout and stderr
 * in log-aware streams, installs count-capped trace and log samplers, reports a start event and
 * schedules a periodic status event built from the run's TestRunContext counters. finishTestRun
 * undoes those steps, reports and flushes a finish event with the given result, and clears the
 * shared volatile testRunScope, which the id and context getters read without taking the class
 * lock. ensureInitialized registers a terminator that, at most once, closes suite contexts that
 * are not completed and finishes the current run. Suite start and finish hooks track running suite
 * class names and flush a buffering trace reporter that is more than a quarter full.
 */
package io.ixmevo.agent.test.trace.runner.core;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.report.BufferingMonitoringDataReporter;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.report.impl.DelegatedMonitoringDataReporter;
import io.ixmevo.agent.core.terminate.EnvironmentTerminator;
import io.ixmevo.agent.core.terminate.EnvironmentTerminatorManager;
import io.ixmevo.agent.core.util.ExecutorUtils;
import io.ixmevo.agent.core.util.InstanceUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.log.LogSupport;
import io.ixmevo.agent.log.stream.LogAwareStderrStream;
import io.ixmevo.agent.log.stream.LogAwareStdoutStream;
import io.ixmevo.agent.test.trace.runner.core.environment.EnvironmentInfo;
import io.ixmevo.agent.test.trace.runner.core.environment.EnvironmentSupport;
import io.ixmevo.agent.test.trace.runner.core.model.TestRunFinish;
import io.ixmevo.agent.test.trace.runner.core.model.TestRunResult;
import io.ixmevo.agent.test.trace.runner.core.model.TestRunStart;
import io.ixmevo.agent.test.trace.runner.core.model.TestRunStatus;
import io.ixmevo.agent.test.trace.runner.core.sample.MaxCountAwareSampler;
import io.ixmevo.agent.test.trace.runner.core.sample.TestTraceAwareSampler;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.advice.AdviceInstrumentSupport;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TestRunnerSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestRunnerSupport.class);

    private static final String PROJECT_ID =
            PropertyUtils.getStringProperty("ixmevo.agent.test.project.id");

    /**
     * Seconds between status events, used both as the initial delay and as the period (default
     * 10).
     */
    private static final int STATUS_REPORT_FREQ_SECS =
            PropertyUtils.getIntegerProperty("ixmevo.agent.test.status.report.freq", 10);
    /**
     * When false, captureLogs leaves System.out and System.err untouched and returns null, so
     * unCaptureLogs has nothing to undo.
     */
    private static final boolean LOG_ENABLE =
            PropertyUtils.getBooleanProperty("ixmevo.agent.test.log.enable", true);
    /**
     * Cap handed to each log MaxCountAwareSampler; a negative value still wraps the streams but
     * installs no log sampler.
     */
    private static final int MAX_LOG_COUNT =
            PropertyUtils.getIntegerProperty("ixmevo.agent.test.log.count.max", 100);
    /**
     * Cap given to each MaxCountAwareSampler that the trace sampler's supplier builds at run
     * start.
     */
    private static final int MAX_SPAN_COUNT =
            PropertyUtils.getIntegerProperty("ixmevo.agent.test.span.count.max", 100);

    /**
     * Every test run event goes through this wrapper; setTestRunReporter changes only what it
     * delegates to, so callers that hold this field keep working.
     */
    private static final DelegatedMonitoringDataReporter delegatedTestRunReporter =
            new DelegatedMonitoringDataReporter<>(
                    InstanceUtils.getInstanceFromProperties(
                            "ixmevo.agent.test.report.reporter.factory",
                            "ixmevo.agent.test.report.reporter",
                            InstanceScope.GLOBAL,
                            MonitoringSupport.getMonitoringDataReporter()));

    /**
     * Single scheduler for status events; statusReporterFuture tracks its one active task.
     */
    private static final ScheduledExecutorService statusReporterExecutorService =
            ExecutorUtils.newScheduledExecutorService("testrun-status-reporter");

    /**
     * Resolved once when the class loads; null when the local host name cannot be resolved.
     */
    private static final String hostName = findHostName();

    /**
     * Read and written only inside the synchronized ensureInitialized.
     */
    private static boolean initialized = false;

    /**
     * The status task of the current run; cancelled and replaced on each start, and cancelled and
     * nulled on finish.
     */
    private static ScheduledFuture statusReporterFuture;

    /**
     * Volatile so that lock-free readers such as getTestRunId see the scope most recently written
     * by startTestRun, finishTestRun or clearTestRun.
     */
    private static volatile TestRunScope testRunScope;

    /**
     * Suite contexts keyed by transaction id, kept so that close() can reach suites that are still
     * open at shutdown.
     */
    private static final Map<String, TestSuiteContext> testSuiteContexts =
            new ConcurrentHashMap<String, TestSuiteContext>();
    /**
     * Concurrent set of the class names of suites that have started and not yet finished.
     */
    private static final Set<String> startedTestSuites =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Makes close() do its work at most once, even if the terminator fires more than once.
     */
    private static final AtomicBoolean closed = new AtomicBoolean();

    /**
     * initialized is set only after doInitialize returns, so if doInitialize throws, the next call
     * tries again.
     */
    public static synchronized void ensureInitialized() {
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    private static void doInitialize() {
        AdviceInstrumentSupport.ensureInitialized();
        // On environment termination the terminator calls close(), which finishes the run that is
        // still open with its live counters.
        EnvironmentTerminatorManager.registerEnvironmentTerminator(new EnvironmentTerminator() {

            @Override
            public int order() {
                return 0;
            }

            @Override
            public void terminate() {
                TestRunnerSupport.close();
            }
        });
    }

    private static String findHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static String getHostName() {
        return hostName;
    }

    /**
     * Returns the current delegate, not the wrapping reporter held in delegatedTestRunReporter.
     */
    public static MonitoringDataReporter getTestRunReporter() {
        return delegatedTestRunReporter.getDelegatedMonitoringDataReporter();
    }

    public static void setTestRunReporter(MonitoringDataReporter testRunReporter) {
        delegatedTestRunReporter.setDelegatedMonitoringDataReporter(testRunReporter);
    }

    /**
     * Suites that are not completed are closed first, while the run scope still exists;
     * finishCurrentTestRun then reports the run from its context counters and clears the scope.
     */
    private static void close() {
        if (closed.compareAndSet(false, true)) {
            for (TestSuiteContext testSuiteContext : testSuiteContexts.values()) {
                if (!testSuiteContext.isCompleted()) {
                    testSuiteContext.close();
                }
            }
            finishCurrentTestRun();
        }
    }

    /**
     * Records only the suite class name; the span argument is not used here.
     */
    public static void onTestSuiteStart(String testClassName, IxmevoSpan testSuiteRunnerSpan) {
        addStartedTestSuite(testClassName);
    }

    /**
     * A context with the same transaction id as an earlier one replaces it in the map.
     */
    public static void startTestSuite(TestSuiteContext testSuiteContext) {
        testSuiteContexts.put(testSuiteContext.getTransactionId(), testSuiteContext);
    }

    public static void finishTestSuite(TestSuiteContext testSuiteContext) {
        testSuiteContexts.remove(testSuiteContext.getTransactionId());
    }

    public static void onTestSuiteFinish(String testClassName, IxmevoSpan testSuiteRunnerSpan) {
        removeStartedTestSuite(testClassName);

        MonitoringDataReporter<?> reporter = MonitoringSupport.getMonitoringDataReporter();
        BufferingMonitoringDataReporter bufferingTraceReporter =
                reporter.unwrap(BufferingMonitoringDataReporter.class);
        // If there is buffering trace reporter set and buffer usage is more than 25%, flush it!
        if (bufferingTraceReporter != null) {
            int currentBufferSize = bufferingTraceReporter.getCurrentBufferSize();
            int maxBufferSize = bufferingTraceReporter.getMaxBufferSize();
            // This is the integer form of current/max > 1/4. With max 1000, 251 entries give 1004
            // > 1000 and the flush waits up to 30 seconds; 250 entries give exactly 1000 and do
            // not flush.
            if (4 * currentBufferSize > maxBufferSize) {
                MonitoringSupport.flushReporterAndWait(reporter, 30, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Returns false for a null or empty name, or when the name is already present.
     */
    public static boolean addStartedTestSuite(String testClassName) {
        if (StringUtils.isNullOrEmpty(testClassName)) {
            return false;
        }
        return startedTestSuites.add(testClassName);
    }

    /**
     * Returns false for a null or empty name, or when the name was not present.
     */
    public static boolean removeStartedTestSuite(String testClassName) {
        if (StringUtils.isNullOrEmpty(testClassName)) {
            return false;
        }
        return startedTestSuites.remove(testClassName);
    }

    public static void clearStartedTestSuites() {
        startedTestSuites.clear();
    }

    /**
     * Only drops the scope. Streams, samplers and the status task are left as they are and no
     * finish event is sent; the next startTestRun cancels the leftover status task.
     */
    public static void clearTestRun() {
        TestRunnerSupport.testRunScope = null;
    }

    /**
     * Records which of its three changes captureLogs made, so that unCaptureLogs reverts only
     * those.
     */
    private static class LogCaptureInfo {
        private final boolean capturedStdOutLogs;
        private final boolean capturedStdErrLogs;
        private final boolean setLogSampler;

        private LogCaptureInfo(boolean capturedStdOutLogs,
                               boolean capturedStdErrLogs,
                               boolean setLogSampler) {
            this.capturedStdOutLogs = capturedStdOutLogs;
            this.capturedStdErrLogs = capturedStdErrLogs;
            this.setLogSampler = setLogSampler;
        }
    }

    /**
     * The fixed data of one run. StatusReporter keeps its own reference, so a status task reads
     * this scope's counters even after the static field changes.
     */
    private static class TestRunScope<C extends TestRunContext> {
        private final String id;
        private final String taskId;
        private final long startTimestamp;
        private final LogCaptureInfo logCaptureInfo;
        private final C context;

        private TestRunScope(String id,
                             String taskId,
                             long startTimestamp,
                             LogCaptureInfo logCaptureInfo,
                             C context) {
            this.id = id;
            this.taskId = taskId;
            this.startTimestamp = startTimestamp;
            this.logCaptureInfo = logCaptureInfo;
            this.context = context;
        }
    }

    /**
     * The id comes from the environment when one is available, otherwise from a random UUID. Runs
     * started in the same environment can therefore share an id, while startTestRun creates a
     * fresh taskId every time.
     */
    private static String doGetTestRunId() {
        String testRunId = null;
        EnvironmentInfo environmentInfo = EnvironmentSupport.getEnvironmentInfo();
        if (environmentInfo != null) {
            testRunId = environmentInfo.getTestRunId();
        }
        if (StringUtils.isNullOrEmpty(testRunId)) {
            testRunId = UUID.randomUUID().toString();
        }
        return testRunId;
    }

    private static LogCaptureInfo captureLogs() {
        if (LOG_ENABLE) {
            boolean capturedStdOutLogs = false;
            boolean capturedStdErrLogs = false;
            boolean setLogSampler = false;

            // The current streams are checked first, so a second capture never wraps an already
            // wrapped stream.
            PrintStream stdOut = System.out;
            PrintStream stdErr = System.err;

            if (!(stdOut instanceof LogAwareStdoutStream)) {
                System.setOut(new LogAwareStdoutStream(stdOut));
                capturedStdOutLogs = true;
            }
            if (!(stdErr instanceof LogAwareStderrStream)) {
                System.setErr(new LogAwareStderrStream(stdErr));
                capturedStdErrLogs = true;
            }
            // The log sampler is installed only if at least one stream was wrapped during this
            // call.
            if (capturedStdOutLogs || capturedStdErrLogs) {
                if (MAX_LOG_COUNT >= 0) {
                    LogSupport.setLogSampler(
                            new TestTraceAwareSampler<>(
                                    () -> new MaxCountAwareSampler<>(MAX_LOG_COUNT)));
                    setLogSampler = true;
                }
            }

            return new LogCaptureInfo(capturedStdOutLogs, capturedStdErrLogs, setLogSampler);
        }
        return null;
    }

    /**
     * A null info, as returned when logging is disabled, is a no-op. A stream is restored only
     * when it is still of the wrapper type, and it is replaced by the stream that the current
     * wrapper holds.
     */
    private static void unCaptureLogs(LogCaptureInfo logCaptureInfo) {
        if (logCaptureInfo != null) {
            PrintStream stdOut = System.out;
            if (logCaptureInfo.capturedStdOutLogs && stdOut instanceof LogAwareStdoutStream) {
                PrintStream originalStdOut = ((LogAwareStdoutStream) stdOut).getStdOut();
                System.setOut(originalStdOut);
            }
            PrintStream stdErr = System.err;
            if (logCaptureInfo.capturedStdErrLogs && stdErr instanceof LogAwareStderrStream) {
                PrintStream originalStdErr = ((LogAwareStderrStream) stdErr).getStdErr();
                System.setErr(originalStdErr);
            }

            if (logCaptureInfo.setLogSampler) {
                LogSupport.resetLogSampler();
            }
        }
    }

    /**
     * Starts a run that counts into a fresh TestRunContext.
     */
    public synchronized static boolean startTestRun(boolean force) {
        return startTestRun(force, new TestRunContext());
    }

    /**
     * Starts a run only when none is active, or when force is set. With force, the active run is
     * first finished and reported from its own counters. The id and timestamp are computed before
     * that check and are discarded if nothing starts. Returns whether a run was started.
     */
    public synchronized static <C extends TestRunContext> boolean startTestRun(boolean force, C context) {
        String id = doGetTestRunId();
        String taskId = UUID.randomUUID().toString();
        long currentTime = System.currentTimeMillis();
        boolean started = false;

        if (TestRunnerSupport.testRunScope == null) {
            LogCaptureInfo logCaptureInfo = captureLogs();
            TestRunnerSupport.testRunScope = new TestRunScope<>(id, taskId, currentTime, logCaptureInfo, context);
            started = true;
        } else if (force) {
            finishCurrentTestRun();
            LogCaptureInfo logCaptureInfo = captureLogs();
            TestRunnerSupport.testRunScope = new TestRunScope<>(id, taskId, currentTime, logCaptureInfo, context);
            started = true;
        }

        if (started) {
            // Replaces the trace sampler for the new run; finishTestRun resets it.
            TraceSupport.setTraceSampler(
                    new TestTraceAwareSampler<>(
                            () -> new MaxCountAwareSampler<>(MAX_SPAN_COUNT)));

            TestRunStart testRunStart = TestRunStart
                    .builder()
                    .withId(testRunScope.id)
                    .withProjectId(PROJECT_ID)
                    .withTaskId(testRunScope.taskId)
                    .withStartTimestamp(testRunScope.startTimestamp)
                    .withHostName(hostName)
                    .withEnvironmentInfo(EnvironmentSupport.getEnvironmentInfo())
                    .withTags(EnvironmentSupport.getTags())
                    .build();

            // A failed start report is only logged; the status task is still scheduled.
            try {
                reportTestRunStart(testRunStart);
            } catch (Throwable error) {
                LOGGER.error("Unable to report test run start event: " + testRunStart, error);
            }

            // After a forced start finishTestRun has already nulled the future, but clearTestRun
            // leaves its task running, so that task is cancelled here.
            if (statusReporterFuture != null) {
                statusReporterFuture.cancel(true);
            }
            // With the default of 10, the first status event comes 10 seconds after the start and
            // then every 10 seconds.
            statusReporterFuture = statusReporterExecutorService.scheduleAtFixedRate(
                    new StatusReporter(testRunScope), STATUS_REPORT_FREQ_SECS, STATUS_REPORT_FREQ_SECS,
                    TimeUnit.SECONDS);
        }

        return started;
    }

    /**
     * Catches every Throwable, because ScheduledExecutorService suppresses all later runs of a
     * periodic task once one run throws.
     */
    private static class StatusReporter implements Runnable {

        private final TestRunScope testRunScope;

        private StatusReporter(TestRunScope testRunScope) {
            this.testRunScope = testRunScope;
        }

        @Override
        public void run() {
            try {
                long statusTime = System.currentTimeMillis();

                TestRunStatus testRunStatus = TestRunStatus.builder()
                        .withId(testRunScope.id)
                        .withProjectId(PROJECT_ID)
                        .withTaskId(testRunScope.taskId)
                        .withStartTimestamp(testRunScope.startTimestamp)
                        .withStatusTimestamp(statusTime)
                        .withTotalCount(testRunScope.context.getTotalCount())
                        .withSuccessfulCount(testRunScope.context.getSuccessfulCount())
                        .withFailedCount(testRunScope.context.getFailedCount())
                        .withIgnoredCount(testRunScope.context.getIgnoredCount())
                        .withAbortedCount(testRunScope.context.getAbortedCount())
                        .withHostName(hostName)
                        .withEnvironmentInfo(EnvironmentSupport.getEnvironmentInfo())
                        .withTags(EnvironmentSupport.getTags())
                        .build();

                // cancel(true) interrupts this thread, so a run cancelled while the event was
                // being built reports nothing.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                try {
                    reportTestRunStatus(testRunStatus);
                } catch (Throwable error) {
                    // An interrupt that reaches the reporter, directly or as the cause, is treated
                    // as cancellation and is not logged.
                    if (error instanceof InterruptedException
                            || error.getCause() instanceof InterruptedException) {
                        return;
                    }
                    LOGGER.error("Unable to report test run status event: " + testRunStatus, error);
                }
            } catch (Throwable error) {
                LOGGER.error("Unable to report test run status", error);
            }
        }
    }

    /**
     * Builds the result from the live counters of the current context; does nothing when no run is
     * active.
     */
    private static void finishCurrentTestRun() {
        TestRunContext testRunContext = getTestRunContext();
        if (testRunContext != null) {
            TestRunResult testRunResult = TestRunResult.builder()
                    .withTotalCount(testRunContext.getTotalCount())
                    .withSuccessfulCount(testRunContext.getSuccessfulCount())
                    .withFailedCount(testRunContext.getFailedCount())
                    .withIgnoredCount(testRunContext.getIgnoredCount())
                    .withAbortedCount(testRunContext.getAbortedCount())
                    .build();
            finishTestRun(testRunResult);
        }
    }

    // This method can be called more than once
    public synchronized static void finishTestRun(TestRunResult testRunResult) {

        // A repeated call finds testRunScope null, skips all reporting and only runs the finally
        // block.
        try {
            long finishTime = System.currentTimeMillis();

            if (testRunScope != null) {
                unCaptureLogs(testRunScope.logCaptureInfo);
                // The sampler is reset and the streams are restored before the finish event is
                // built, so capture has ended by the time it is reported.
                TraceSupport.resetTraceSampler();

                if (statusReporterFuture != null) {
                    try {
                        // The finally block clears the field even if cancel throws.
                        statusReporterFuture.cancel(true);
                    } finally {
                        statusReporterFuture = null;
                    }
                }

                // The counts come from the result passed in, not from the context. Duration is
                // finish minus start: a run started at 1000 ms and finished at 4500 ms reports
                // 3500.
                TestRunFinish testRunFinish = TestRunFinish
                        .builder()
                        .withId(testRunScope.id)
                        .withProjectId(PROJECT_ID)
                        .withTaskId(testRunScope.taskId)
                        .withStartTimestamp(testRunScope.startTimestamp)
                        .withFinishTimestamp(finishTime)
                        .withDuration(finishTime - testRunScope.startTimestamp)
                        .withTotalCount(testRunResult.getTotalCount())
                        .withSuccessfulCount(testRunResult.getSuccessfulCount())
                        .withFailedCount(testRunResult.getFailedCount())
                        .withIgnoredCount(testRunResult.getIgnoredCount())
                        .withAbortedCount(testRunResult.getAbortedCount())
                        .withHostName(hostName)
                        .withEnvironmentInfo(EnvironmentSupport.getEnvironmentInfo())
                        .withTags(EnvironmentSupport.getTags())
                        .build();

                try {
                    reportTestRunFinish(testRunFinish);
                } catch (Throwable error) {
                    LOGGER.error("Unable to report test run finish event: " + testRunFinish, error);
                }
            }
        } finally {
            // Clearing the scope in finally, even after a failure, lets a later startTestRun
            // without force begin a new run.
            TestRunnerSupport.testRunScope = null;
        }
    }

    public static String getTestRunId() {
        // The volatile field is read once into a local, so the null check and the read use the
        // same scope.
        TestRunScope testRunScope = TestRunnerSupport.testRunScope;
        if (testRunScope != null) {
            return testRunScope.id;
        }
        return null;
    }

    public static String getTestRunTaskId() {
        TestRunScope testRunScope = TestRunnerSupport.testRunScope;
        if (testRunScope != null) {
            return testRunScope.taskId;
        }
        return null;
    }

    /**
     * The cast is unchecked: the caller chooses C, and a wrong choice fails with
     * ClassCastException where the result is used as C.
     */
    public static <C> C getTestRunContext() {
        TestRunScope testRunScope = TestRunnerSupport.testRunScope;
        if (testRunScope != null) {
            return (C) testRunScope.context;
        }
        return null;
    }

    public static void reportTestRunStart(TestRunStart testRunStart) {
        reportTestRunStart(delegatedTestRunReporter, testRunStart);
    }

    public static void reportTestRunStart(MonitoringDataReporter testRunReporter, TestRunStart testRunStart) {
        // When passed testRunReporter is null, use delegatedTestRunReporter
        // Since delegatedTestRunReporter delegates to actual one, this should be OK.
        if (testRunReporter == null) {
            testRunReporter = delegatedTestRunReporter;
        }
        testRunReporter.report(testRunStart);
    }

    public static void reportTestRunStatus(TestRunStatus testRunStatus) {
        reportTestRunStatus(delegatedTestRunReporter, testRunStatus);
    }

    public static void reportTestRunStatus(MonitoringDataReporter testRunReporter, TestRunStatus testRunStatus) {
        // When passed testRunReporter is null, use delegatedTestRunReporter
        // Since delegatedTestRunReporter delegates to actual one, this should be OK.
        if (testRunReporter == null) {
            testRunReporter = delegatedTestRunReporter;
        }
        testRunReporter.report(testRunStatus);
    }

    public static void reportTestRunFinish(TestRunFinish testRunFinish) {
        reportTestRunFinish(delegatedTestRunReporter, testRunFinish);
    }

    public static void reportTestRunFinish(MonitoringDataReporter testRunReporter, TestRunFinish testRunFinish) {
        // When passed testRunReporter is null, use delegatedTestRunReporter
        // Since delegatedTestRunReporter delegates to actual one, this should be OK.
        if (testRunReporter == null) {
            testRunReporter = delegatedTestRunReporter;
        }
        testRunReporter.report(testRunFinish);
        // Only the finish event is flushed straight away; start and status events are just
        // reported.
        testRunReporter.flush();
    }

}
