package io.ixmevo.agent.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.tasks.testing.Test;
import org.gradle.testfixtures.ProjectBuilder;

class IxmevoTestPluginTest {

    /**
     * As a build script does: the java plugin and this one applied, then the ixmevo block, then evaluation.
     * With the Gradle API jar alone, ProjectBuilder can't run a whole evaluation (it looks for Gradle's
     * module jars), so its end is announced to the project's listeners.
     */
    private static Project evaluatedProjectWithAgentPath(String agentPath) {
        Project project = ProjectBuilder.builder().build();
        project.getPluginManager().apply("java");
        project.getPluginManager().apply("io.ixmevo.agent");
        ((IxmevoExtension) project.getExtensions().getByName("ixmevo")).setAgentPath(agentPath);
        ProjectInternal internal = (ProjectInternal) project;
        internal.getProjectEvaluationBroadcaster().afterEvaluate(internal, internal.getState());
        return project;
    }

    @org.junit.jupiter.api.Test
    void addsJavaAgentToTestTasksCreatedBeforeAndAfterTheBlock() {
        Project project = evaluatedProjectWithAgentPath("/opt/ixmevo-agent.jar");
        Test test = (Test) project.getTasks().getByName("test");
        Test integrationTest = project.getTasks().create("integrationTest", Test.class);
        assertEquals(Collections.singletonList("-javaagent:/opt/ixmevo-agent.jar"), test.getJvmArgs());
        assertEquals(Collections.singletonList("-javaagent:/opt/ixmevo-agent.jar"), integrationTest.getJvmArgs());
    }

    @org.junit.jupiter.api.Test
    void failsTheBuildWhenAgentPathIsEmpty() {
        Throwable failure = assertThrows(RuntimeException.class, () -> evaluatedProjectWithAgentPath(""));
        while (failure.getCause() != null) {
            failure = failure.getCause();
        }
        assertEquals("Ixmevo Agent path is null or empty.", failure.getMessage());
    }
}
