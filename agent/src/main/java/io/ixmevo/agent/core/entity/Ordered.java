package io.ixmevo.agent.core.entity;

/**
 * Implemented by components whose position among their kind matters (agent awares, environment
 * initializers and terminators, property providers, ...). Lower values come first: components are
 * sorted ascending by {@link #order()}.
 */
public interface Ordered {

    /**
     * Defaults to 0; a component that must run last returns {@link Integer#MAX_VALUE}.
     */
    default int order() {
        return 0;
    }

}
