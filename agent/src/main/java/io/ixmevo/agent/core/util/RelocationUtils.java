/*
 * Strips a single leading "$$$" marker from hidden type name prefixes.
 */
package io.ixmevo.agent.core.util;

public final class RelocationUtils {

    public static final String HIDDEN_TYPE_NAME_PREFIX = "$$$";

    private RelocationUtils() {
    }

    public static String normalizeHiddenTypeNamePrefix(String hiddenTypeNamePrefix) {
        // Only one marker is removed, so "$$$$$$Foo" becomes "$$$Foo", and input without the
        // marker comes back unchanged.
        if (hiddenTypeNamePrefix.startsWith(HIDDEN_TYPE_NAME_PREFIX)) {
            hiddenTypeNamePrefix = hiddenTypeNamePrefix.substring(HIDDEN_TYPE_NAME_PREFIX.length());
        }
        return hiddenTypeNamePrefix;
    }

}
