/*
 * Immutable value holder for the nine strings that describe where a test run executes.
 * EnvironmentSupport builds it once, and it is then carried unchanged inside test run events. Any
 * field may be null or empty, because the constructor accepts whatever the properties held without
 * checking.
 */
package io.ixmevo.agent.test.trace.runner.core.environment;

/**
 * Where a test run runs: the CI environment, the source revision and the workflow. It is sent
 * inside every test run event. The test run id is shared by all JVMs (tasks) of one CI run, so
 * their events belong to one run.
 */
public class EnvironmentInfo {

    /**
     * Set from the test run id property, or from the workflow run id when that property is null or
     * empty, so the two fields can hold the same value.
     */
    private final String testRunId;
    private final String environment;
    private final String repositoryUrl;
    private final String repositoryName;
    private final String branch;
    private final String commitHash;
    private final String commitMessage;
    private final String workflowRunId;
    private final String workflowJobName;

    /**
     * All arguments are positional strings, so swapping two of them still compiles.
     * EnvironmentSupport passes them in declaration order.
     */
    public EnvironmentInfo(String testRunId,
                           String environment,
                           String repositoryUrl,
                           String repositoryName,
                           String branch,
                           String commitHash,
                           String commitMessage,
                           String workflowRunId,
                           String workflowJobName) {
        this.testRunId = testRunId;
        this.environment = environment;
        this.repositoryUrl = repositoryUrl;
        this.repositoryName = repositoryName;
        this.branch = branch;
        this.commitHash = commitHash;
        this.commitMessage = commitMessage;
        this.workflowRunId = workflowRunId;
        this.workflowJobName = workflowJobName;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getBranch() {
        return branch;
    }

    public String getCommitHash() {
        return commitHash;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public String getWorkflowRunId() {
        return workflowRunId;
    }

    public String getWorkflowJobName() {
        return workflowJobName;
    }

    @Override
    public String toString() {
        // Concatenation prints unset fields as null and includes the commit message verbatim, line
        // breaks included.
        return "EnvironmentInfo{testRunId=" + testRunId
                + ", environment=" + environment
                + ", repositoryUrl=" + repositoryUrl
                + ", repositoryName=" + repositoryName
                + ", branch=" + branch
                + ", commitHash=" + commitHash
                + ", commitMessage=" + commitMessage
                + ", workflowRunId=" + workflowRunId
                + ", workflowJobName=" + workflowJobName + "}";
    }

}
