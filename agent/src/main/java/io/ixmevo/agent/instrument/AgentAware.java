/*
 * Ordered callback that receives agent name and Instrumentation at agent start.
 */
package io.ixmevo.agent.instrument;

import io.ixmevo.agent.core.entity.Ordered;

import java.lang.instrument.Instrumentation;

public interface AgentAware extends Ordered {

    void onAgentStart(String agentName, Instrumentation inst);

}
