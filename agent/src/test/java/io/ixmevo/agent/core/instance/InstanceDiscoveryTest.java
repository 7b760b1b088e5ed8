package io.ixmevo.agent.core.instance;

import org.junit.jupiter.api.Test;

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

    /**
     * The providers are listed in the test resource META-INF/services/ named after Probe.
     */
    @Test
    void providersWhichCannotBeLoadedOrCreatedAreSkipped() {
        List<Probe> probes = InstanceDiscovery.instancesOf(Probe.class);
        assertEquals(1, probes.size());
        assertTrue(probes.get(0) instanceof WorkingProbe);
    }

}
