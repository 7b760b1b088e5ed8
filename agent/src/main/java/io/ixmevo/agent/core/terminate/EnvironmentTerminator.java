/*
 * Callback with a single terminate method that also carries the Ordered contract.
 */
package io.ixmevo.agent.core.terminate;

import io.ixmevo.agent.core.entity.Ordered;

public interface EnvironmentTerminator extends Ordered {

    void terminate();

}
