/*
 * Contract for one pluggable instrumentation: instrument receives the builder built so far and
 * returns an extended one; isEnabled defaults to true.
 */
package io.ixmevo.agent.trace.instrument.advice;

import io.ixmevo.agent.thirdparty.net.bytebuddy.agent.builder.AgentBuilder;

import java.lang.instrument.Instrumentation;

public interface AdviceInstrumenter {

    default boolean isEnabled() {
        return true;
    }

    AgentBuilder instrument(Instrumentation instrumentation,
                            ClassLoader agentClassLoader,
                            AgentBuilder parentAgentBuilder);

}
