package io.ixmevo.agent.instrument;

import io.ixmevo.agent.core.util.PropertyUtils;

import java.lang.instrument.Instrumentation;

/**
 * Access to the JVM Instrumentation handle that Installer received at agent start.
 */
public final class InstrumentSupport {

    /**
     * Read once, when the class loads. When set, nothing is instrumented.
     */
    public static final boolean INSTRUMENTATION_DISABLED =
            PropertyUtils.getBooleanProperty("ixmevo.agent.instrument.disable", false);

    private InstrumentSupport() {
    }

    /**
     * Tells whether instrumentation can be used: it is not disabled and the agent was started with
     * an Instrumentation handle (premain or agentmain).
     */
    public static boolean ensureActivated() {
        return !INSTRUMENTATION_DISABLED && Installer.INSTRUMENTATION != null;
    }

    /**
     * Null when the agent was not started through premain or agentmain.
     */
    public static Instrumentation getInstrumentation() {
        return Installer.INSTRUMENTATION;
    }

    /**
     * Fails when instrumentation is disabled, so that classes which only make sense with it are
     * not initialized.
     */
    public static void checkEnabled() {
        if (INSTRUMENTATION_DISABLED) {
            throw new IllegalStateException("Instrumentation is disabled");
        }
    }

}
