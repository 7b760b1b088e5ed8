package io.ixmevo.agent.instrument;

import java.lang.instrument.Instrumentation;

public class Installer {

    /**
     * Set by premain at startup or agentmain on attach; volatile for cross-thread visibility.
     */
    public static volatile Instrumentation INSTRUMENTATION;

    public static void agentmain(String args, Instrumentation inst) {
        INSTRUMENTATION = inst;
    }

    public static void premain(String args, Instrumentation inst) {
        INSTRUMENTATION = inst;
    }

}
