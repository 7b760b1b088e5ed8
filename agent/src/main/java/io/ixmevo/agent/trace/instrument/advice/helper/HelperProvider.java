package io.ixmevo.agent.trace.instrument.advice.helper;

import java.util.Collection;

/**
 * API definition for the providers of names of helper classes which are used in advice classes.
 */
public interface HelperProvider {

    /**
     * Names of helper classes this provider contributes; HelperManager merges them across all
     * providers.
     */
    Collection<String> helperClassNames();

}
