/*
 * Gathers the test run environment settings from properties once, when the class is initialized,
 * and exposes them in two forms: an EnvironmentInfo for test run events and a tag map for spans
 * and invocations. The info is built first and the tag map is derived from it, so both reflect the
 * same snapshot and later property changes are not seen. Callers use getEnvironmentInfo, getTags,
 * tagSpan or tagInvocation, and none of them reads properties again.
 */
package io.ixmevo.agent.test.trace.runner.core.environment;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.test.trace.runner.core.TestRunnerTags;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the environment of the test run (CI environment, source revision, workflow) once from
 * properties and puts it on test run events, spans and invocations. Each property can also be
 * given as an environment variable (e.g. IXMEVO_AGENT_TEST_SRC_BRANCH), so a CI job can map its
 * own variables to them.
 */
public final class EnvironmentSupport {

    /**
     * When not set, the workflow run id is used as the test run id.
     */
    public static final String TEST_RUN_ID_PROP_NAME = "ixmevo.agent.test.run.id";
    /**
     * Each property is read only during class initialization, so setting one after this class has
     * loaded has no effect.
     */
    public static final String TEST_ENVIRONMENT_PROP_NAME = "ixmevo.agent.test.env";
    public static final String SOURCE_CODE_REPO_URL_PROP_NAME = "ixmevo.agent.test.src.repo.url";
    public static final String SOURCE_CODE_REPO_NAME_PROP_NAME = "ixmevo.agent.test.src.repo.name";
    public static final String SOURCE_CODE_BRANCH_PROP_NAME = "ixmevo.agent.test.src.branch";
    public static final String SOURCE_CODE_COMMIT_HASH_PROP_NAME = "ixmevo.agent.test.src.commit.hash";
    public static final String SOURCE_CODE_COMMIT_MESSAGE_PROP_NAME = "ixmevo.agent.test.src.commit.message";
    public static final String WORKFLOW_RUN_ID_PROP_NAME = "ixmevo.agent.test.workflow.run.id";
    public static final String WORKFLOW_JOB_NAME_PROP_NAME = "ixmevo.agent.test.workflow.job.name";

    /**
     * Null when none of the properties is set.
     */
    private static final EnvironmentInfo environmentInfo = createEnvironmentInfo();

    /**
     * The set values only, keyed by the TestRunnerTags names; empty without environment info.
     */
    private static final Map<String, Object> tags = createTags(environmentInfo);

    private EnvironmentSupport() {
    }

    private static EnvironmentInfo createEnvironmentInfo() {
        String environment = PropertyUtils.getStringProperty(TEST_ENVIRONMENT_PROP_NAME);
        String repositoryUrl = PropertyUtils.getStringProperty(SOURCE_CODE_REPO_URL_PROP_NAME);
        String repositoryName = PropertyUtils.getStringProperty(SOURCE_CODE_REPO_NAME_PROP_NAME);
        String branch = PropertyUtils.getStringProperty(SOURCE_CODE_BRANCH_PROP_NAME);
        String commitHash = PropertyUtils.getStringProperty(SOURCE_CODE_COMMIT_HASH_PROP_NAME);
        String commitMessage = PropertyUtils.getStringProperty(SOURCE_CODE_COMMIT_MESSAGE_PROP_NAME);
        String workflowRunId = PropertyUtils.getStringProperty(WORKFLOW_RUN_ID_PROP_NAME);
        String workflowJobName = PropertyUtils.getStringProperty(WORKFLOW_JOB_NAME_PROP_NAME);
        // Read last because it may fall back to the workflow run id read above.
        String testRunId = PropertyUtils.getStringProperty(TEST_RUN_ID_PROP_NAME);
        // Null and empty both count as unset. For example, with no run id property and a workflow
        // run id of 123, the test run id becomes 123.
        if (StringUtils.isNullOrEmpty(testRunId)) {
            testRunId = workflowRunId;
        }
        // The workflow run id needs no check of its own here. If it has a value, the fallback
        // above has already copied it into testRunId, which keeps this test false.
        if (StringUtils.isNullOrEmpty(testRunId)
                && StringUtils.isNullOrEmpty(environment)
                && StringUtils.isNullOrEmpty(repositoryUrl)
                && StringUtils.isNullOrEmpty(repositoryName)
                && StringUtils.isNullOrEmpty(branch)
                && StringUtils.isNullOrEmpty(commitHash)
                && StringUtils.isNullOrEmpty(commitMessage)
                && StringUtils.isNullOrEmpty(workflowJobName)) {
            return null;
        }
        // Reached when at least one value is set, so the remaining fields may still be null or
        // empty.
        return new EnvironmentInfo(testRunId, environment, repositoryUrl, repositoryName, branch,
                commitHash, commitMessage, workflowRunId, workflowJobName);
    }

    /**
     * Called from the tags field initializer, which is declared after environmentInfo, so the info
     * already exists. Declaring tags first would pass null here and leave the map empty.
     */
    private static Map<String, Object> createTags(EnvironmentInfo environmentInfo) {
        // A LinkedHashMap keeps the insertion order below, so tags are applied to spans and
        // invocations in a fixed order.
        Map<String, Object> tags = new LinkedHashMap<String, Object>();
        if (environmentInfo != null) {
            // The test run id is not turned into a tag. It is carried only in EnvironmentInfo.
            putTag(tags, TestRunnerTags.TEST_ENVIRONMENT, environmentInfo.getEnvironment());
            putTag(tags, TestRunnerTags.SOURCE_CODE_REPO_URL, environmentInfo.getRepositoryUrl());
            putTag(tags, TestRunnerTags.SOURCE_CODE_REPO_NAME, environmentInfo.getRepositoryName());
            putTag(tags, TestRunnerTags.SOURCE_CODE_BRANCH, environmentInfo.getBranch());
            putTag(tags, TestRunnerTags.SOURCE_CODE_COMMIT_HASH, environmentInfo.getCommitHash());
            putTag(tags, TestRunnerTags.SOURCE_CODE_COMMIT_MESSAGE, environmentInfo.getCommitMessage());
            putTag(tags, TestRunnerTags.WORKFLOW_RUN_ID, environmentInfo.getWorkflowRunId());
            putTag(tags, TestRunnerTags.WORKFLOW_JOB_NAME, environmentInfo.getWorkflowJobName());
        }
        // Wrapped read-only because getTags hands this same map to every caller.
        return Collections.unmodifiableMap(tags);
    }

    private static void putTag(Map<String, Object> tags, String name, String value) {
        // Values that fail StringUtils.hasValue are left out rather than tagged, so no tag is set
        // for an unset setting.
        if (StringUtils.hasValue(value)) {
            tags.put(name, value);
        }
    }

    public static EnvironmentInfo getEnvironmentInfo() {
        return environmentInfo;
    }

    public static Map<String, Object> getTags() {
        return tags;
    }

    /**
     * Without environment info the map is empty, so the span is left untouched.
     */
    public static void tagSpan(IxmevoSpan span) {
        for (Map.Entry<String, Object> tag : tags.entrySet()) {
            span.setTag(tag.getKey(), tag.getValue());
        }
    }

    public static void tagInvocation(MutableInvocation invocation) {
        for (Map.Entry<String, Object> tag : tags.entrySet()) {
            invocation.setTag(tag.getKey(), tag.getValue());
        }
    }

}
