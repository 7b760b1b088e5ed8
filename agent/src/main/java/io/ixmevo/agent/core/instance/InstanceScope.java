package io.ixmevo.agent.core.instance;

/**
 * Scope of the instances handed out by {@link InstanceProvider}.
 * <p>
 * The ordinals are embedded into instrumented code, so constants must keep their order
 * and new ones can only be appended.
 */
public enum InstanceScope {

    /**
     * One shared instance per class
     */
    GLOBAL

}
