package io.ixmevo.agent.core.instance;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstanceDiscoveryTest {

    public interface Probe {
    }

    public static class WorkingProbe implements Probe {
    }

    /**
     * Stands for a provider linking against an optional library which is absent
     */
    public static class UnlinkableProbe implements Probe {
        static {
            fail();
        }

        private static void fail() {
            throw new NoClassDefFoundError("optional/library/Missing");
        }
    }

    public static class FailingConstructorProbe implements Probe {
        public FailingConstructorProbe() {
            throw new NoClassDefFoundError("optional/library/Missing");
        }
    }

    @Test
    void providersWhichCannotBeLoadedOrCreatedAreSkipped(@TempDir Path dir) throws Exception {
        Path services = dir.resolve("META-INF/services");
        Files.createDirectories(services);
        Files.write(services.resolve(Probe.class.getName()), (
                "# comment\n"
                        + UnlinkableProbe.class.getName() + "\n"
                        + "io.ixmevo.agent.core.instance.DoesNotExist\n"
                        + FailingConstructorProbe.class.getName() + "\n"
                        + WorkingProbe.class.getName() + "  # trailing comment\n"
        ).getBytes(StandardCharsets.UTF_8));

        try (URLClassLoader classLoader = new URLClassLoader(new URL[] {dir.toUri().toURL()},
                InstanceDiscoveryTest.class.getClassLoader())) {
            List<Probe> probes = InstanceDiscovery.instancesOf(Probe.class, classLoader);
            assertEquals(1, probes.size());
            assertTrue(probes.get(0) instanceof WorkingProbe);
        }
    }

}
