/*
 * Constant tag keys, as dotted strings, for test runs, suites and single tests, suite result
 * counts, setup and teardown durations, the test environment, source repository and commit
 * details, and workflow run and job identity.
 */
package io.ixmevo.agent.test.trace.runner.core;

public interface TestRunnerTags {

    /**
     * Interface fields are implicitly public static final, so these String constants are
     * compile-time constants that get inlined into the classes that use them.
     */
    String TEST_RUN_ID = "test.run.id";
    String TEST_RUN_TASK_ID = "test.run.task.id";
    String TEST_SUITE_TRANSACTION_ID = "test.suite.transaction.id";
    String TEST_NAME = "test.name";
    String TEST_SUITE = "test.suite";
    String TEST_STATUS = "test.status";
    /**
     * The suite count keys are the suite-level counterparts of the run-level counters in
     * TestRunContext.
     */
    String TEST_SUITE_TOTAL_COUNT = "test.suite.total.count";
    String TEST_SUITE_SUCCESSFUL_COUNT = "test.suite.successful.count";
    String TEST_SUITE_FAILED_COUNT = "test.suite.failed.count";
    String TEST_SUITE_ABORTED_COUNT = "test.suite.aborted.count";
    String TEST_SUITE_SKIPPED_COUNT = "test.suite.skipped.count";

    String TEST_METHOD = "test.method";
    String TEST_CLASS = "test.class";
    String TEST_TIMEOUT = "test.timeout";

    String TEST_BEFORE_EACH_DURATION = "test.before.each.duration";
    String TEST_AFTER_EACH_DURATION = "test.after.each.duration";
    String TEST_BEFORE_ALL_DURATION = "test.before.all.duration";
    String TEST_AFTER_ALL_DURATION = "test.after.all.duration";

    String TEST_ENVIRONMENT = "test.env";

    String SOURCE_CODE_REPO_URL = "src.repo.url";
    String SOURCE_CODE_REPO_NAME = "src.repo.name";
    String SOURCE_CODE_BRANCH = "src.branch";
    String SOURCE_CODE_COMMIT_HASH = "src.commit.hash";
    String SOURCE_CODE_COMMIT_MESSAGE = "src.commit.message";
    String WORKFLOW_RUN_ID = "workflow.run.id";

    String WORKFLOW_JOB_NAME = "workflow.job.name";
}
