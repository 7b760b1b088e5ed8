package io.ixmevo.agent.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import org.gradle.api.Project;
import org.gradle.api.tasks.testing.Test;
import org.gradle.testfixtures.ProjectBuilder;

class IxmevoTestPluginTest {

    private static Project projectWithAgentPath(String agentPath) {
        Project project = ProjectBuilder.builder().build();
        project.getPluginManager().apply("io.ixmevo.agent");
        ((IxmevoExtension) project.getExtensions().getByName("ixmevo")).setAgentPath(agentPath);
        return project;
    }

    @org.junit.jupiter.api.Test
    void addsJavaAgentToTestTasksCreatedAfterwards() {
        Test test = projectWithAgentPath("/opt/ixmevo-agent.jar").getTasks().create("integrationTest", Test.class);
        assertEquals(Collections.singletonList("-javaagent:/opt/ixmevo-agent.jar"), test.getJvmArgs());
    }

    @org.junit.jupiter.api.Test
    void failsTheBuildWhenAgentPathIsEmpty() {
        Project project = projectWithAgentPath("");
        Throwable failure = assertThrows(RuntimeException.class, () -> project.getTasks().create("integrationTest", Test.class));
        while (failure.getCause() != null) {
            failure = failure.getCause();
        }
        assertEquals("Ixmevo Agent path is null or empty.", failure.getMessage());
    }
}
