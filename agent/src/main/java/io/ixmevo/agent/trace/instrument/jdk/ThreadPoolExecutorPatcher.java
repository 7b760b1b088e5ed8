/*
 * Exposes a patch step that makes sure instrument support is activated and then fetches its
 * instrumentation, and an unpatch step with an empty body.
 */
package io.ixmevo.agent.trace.instrument.jdk;

import io.ixmevo.agent.instrument.InstrumentSupport;

public class ThreadPoolExecutorPatcher {

    public void patch() {
        InstrumentSupport.ensureActivated();
        InstrumentSupport.getInstrumentation();
    }

    public void unpatch() {

    }
}
