package io.ixmevo.agent.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.tasks.testing.Test;

public class IxmevoTestPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        IxmevoExtension extension = project.getExtensions().create("ixmevo", IxmevoExtension.class);
        // Only Test tasks added after this registration receive the agent flag.
        project.getTasks().withType(Test.class).whenTaskAdded(extension::apply);
    }
}
