/*
 * Agent start hook that hands the JVM Instrumentation to TraceInstrumentSupportInitializer so
 * trace instrumentation is set up at agent start; the arguments string is not used.
 */
package io.ixmevo.agent.trace.instrument;

import io.ixmevo.agent.instrument.AgentAware;
import io.ixmevo.agent.trace.instrument.initialize.TraceInstrumentSupportInitializer;

import java.lang.instrument.Instrumentation;

public class TraceAgentAware implements AgentAware {

    @Override
    public void onAgentStart(String arguments, Instrumentation instrumentation) {
        TraceInstrumentSupportInitializer.ensureInitialized(instrumentation);
    }

}
