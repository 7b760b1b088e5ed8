package io.ixmevo.agent.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.tasks.testing.Test;

public class IxmevoTestPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        IxmevoExtension extension = project.getExtensions().create("ixmevo", IxmevoExtension.class);
        // Once the build script has set the extension, every Test task, created before or after, receives the agent flag.
        project.afterEvaluate(evaluated -> evaluated.getTasks().withType(Test.class, extension::apply));
    }
}
