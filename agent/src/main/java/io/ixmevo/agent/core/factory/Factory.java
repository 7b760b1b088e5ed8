package io.ixmevo.agent.core.factory;

/**
 * Creates instances of the given type, e.g. for the "*.factory" properties of
 * {@link io.ixmevo.agent.core.util.InstanceUtils}.
 *
 * @param <T> type of the created instances
 */
public interface Factory<T> {

    T create();

}
