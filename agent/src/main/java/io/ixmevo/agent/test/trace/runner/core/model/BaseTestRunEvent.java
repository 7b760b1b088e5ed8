/*
 * Common base of the test run events. It stores the project, task, start time, host, environment
 * and tags taken from a builder, and hands the id to the base monitoring data. Subclasses add
 * their own fields through a builder subclass and extend toString by overriding fieldsToString.
 */
package io.ixmevo.agent.test.trace.runner.core.model;

import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.model.impl.BaseStandardMonitoringData;
import io.ixmevo.agent.core.model.impl.BaseStandardMonitoringDataBuilder;
import io.ixmevo.agent.test.trace.runner.core.environment.EnvironmentInfo;

import java.util.Map;

/**
 * Fields shared by the test run start, status and finish events. The id is the test run id, the
 * same for every JVM (task) of one run; the task id tells the JVMs apart.
 */
public abstract class BaseTestRunEvent extends BaseStandardMonitoringData {

    private final String projectId;
    private final String taskId;
    private final long startTimestamp;
    private final String hostName;
    private final EnvironmentInfo environmentInfo;
    private final Map<String, Object> tags;

    /**
     * The id comes from getId, so an event built without withId passes null to the superclass.
     */
    protected BaseTestRunEvent(Builder<?, ?> builder) {
        super(builder.getId());
        this.projectId = builder.projectId;
        this.taskId = builder.taskId;
        this.startTimestamp = builder.startTimestamp;
        this.hostName = builder.hostName;
        this.environmentInfo = builder.environmentInfo;
        // Stores the map reference the builder received, not a copy, so changes made to that map
        // after build are visible through getTags.
        this.tags = builder.tags;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getTaskId() {
        return taskId;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getHostName() {
        return hostName;
    }

    public EnvironmentInfo getEnvironmentInfo() {
        return environmentInfo;
    }

    public Map<String, Object> getTags() {
        return tags;
    }

    /**
     * Fields of the subclass, appended by toString.
     */
    protected String fieldsToString() {
        // Returning empty makes the base output end right after tags. Overrides must begin with a
        // comma separator, as TestRunFinish does.
        return "";
    }

    @Override
    public String toString() {
        // The leading name is taken from getType of the base monitoring data.
        return getType() + "{id=" + getId()
                + ", projectId=" + projectId
                + ", taskId=" + taskId
                + ", startTimestamp=" + startTimestamp
                + ", hostName=" + hostName
                + ", environmentInfo=" + environmentInfo
                + ", tags=" + tags
                + fieldsToString() + "}";
    }

    /**
     * Self-typed builder. Each setter casts this to B, an unchecked cast that holds only if every
     * concrete subclass passes itself as B, as TestRunFinish.Builder does.
     */
    @SuppressWarnings("unchecked")
    public static abstract class Builder<M extends MonitoringData, B extends Builder<M, B>>
            extends BaseStandardMonitoringDataBuilder<M, B> {

        private String projectId;
        private String taskId;
        private long startTimestamp;
        private String hostName;
        private EnvironmentInfo environmentInfo;
        private Map<String, Object> tags;

        /**
         * The id set with withId, or null.
         */
        protected String getId() {
            return id;
        }

        public B withProjectId(String projectId) {
            this.projectId = projectId;
            return (B) this;
        }

        public B withTaskId(String taskId) {
            this.taskId = taskId;
            return (B) this;
        }

        /**
         * Left unset, the start timestamp stays 0.
         */
        public B withStartTimestamp(long startTimestamp) {
            this.startTimestamp = startTimestamp;
            return (B) this;
        }

        public B withHostName(String hostName) {
            this.hostName = hostName;
            return (B) this;
        }

        /**
         * May receive null, which is what EnvironmentSupport.getEnvironmentInfo returns when no
         * environment property is set.
         */
        public B withEnvironmentInfo(EnvironmentInfo environmentInfo) {
            this.environmentInfo = environmentInfo;
            return (B) this;
        }

        public B withTags(Map<String, Object> tags) {
            this.tags = tags;
            return (B) this;
        }

    }

}
