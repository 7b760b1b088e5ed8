/*
 * Holds a Java agent path set from the build script and adds it as a JVM flag to a task that forks
 * a JVM; apply fails the build when the path is unset or empty, so it must be set first.
 */
package io.ixmevo.agent.gradle;

import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.process.JavaForkOptions;

public class IxmevoExtension {

    private static final Logger LOGGER = Logging.getLogger(IxmevoExtension.class);

    private String agentPath;

    public String getAgentPath() {
        return agentPath;
    }

    public void setAgentPath(String agentPath) {
        this.agentPath = agentPath;
    }

    public <T extends Task & JavaForkOptions> void apply(T task) {
        if (getAgentPath() == null || getAgentPath().isEmpty()) {
            throw new GradleException("Ixmevo Agent path is null or empty.");
        }

        LOGGER.debug("Add Ixmevo Java agent " + getAgentPath() + " to " + task.getName());
        // jvmArgs appends, so applying twice to one task adds the flag twice.
        task.jvmArgs(getJvmArgs());
    }


    private String getJvmArgs() {
        try {
            // For example, the path "lib/agent.jar" yields "-javaagent:lib/agent.jar".
            return "-javaagent:" + getAgentPath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
