package io.ixmevo.agent.trace.instrument.advice.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread call depth counters, one per key class. Advices use them to act only on the outermost
 * of nested calls into the same library.
 */
public final class CallDepthThreadLocalMap {

    private static final ThreadLocal<Map<Class<?>, Integer>> CALL_DEPTHS = new ThreadLocal<Map<Class<?>, Integer>>() {
        @Override
        protected Map<Class<?>, Integer> initialValue() {
            return new HashMap<Class<?>, Integer>();
        }
    };

    private CallDepthThreadLocalMap() {
    }

    /**
     * Increments the depth of the key on the current thread.
     *
     * @param key key class
     * @return the depth before the increment, so 0 for the outermost call
     */
    public static int incrementCallDepth(Class<?> key) {
        Map<Class<?>, Integer> callDepths = CALL_DEPTHS.get();
        Integer depth = callDepths.get(key);
        int currentDepth = depth == null ? 0 : depth;
        callDepths.put(key, currentDepth + 1);
        return currentDepth;
    }

    /**
     * Clears the depth of the key on the current thread, so the next call counts as outermost
     * again.
     */
    public static void reset(Class<?> key) {
        CALL_DEPTHS.get().remove(key);
    }

}
