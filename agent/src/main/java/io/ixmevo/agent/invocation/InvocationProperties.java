package io.ixmevo.agent.invocation;

/**
 * Keys prefixed IXMEVO:: under which invocation state is stored.
 */
public interface InvocationProperties {

    String INVOCATION_CONTEXT = "IXMEVO::INVOCATION_CONTEXT";
    String INVOCATION_IS_AUTO_MANAGED = "IXMEVO::INVOCATION_IS_AUTO_MANAGED";
    String INVOCATION_IS_MANUAL_MANAGED = "IXMEVO::INVOCATION_IS_MANUAL_MANAGED";
    String INVOCATION_IS_PROPAGATED = "IXMEVO::INVOCATION_IS_PROPAGATED";

}
