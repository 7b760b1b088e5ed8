package io.ixmevo.agent.core.util.map;

import io.ixmevo.agent.thirdparty.com.blogspot.mydailyjava.weaklockfree.WeakConcurrentMap;

/**
 * Concurrent map with weak keys (compared by identity). Stale entries are expunged on access,
 * so no cleaner thread is started.
 */
public class ConcurrentWeakMap<K, V> extends WeakConcurrentMap.WithInlinedExpunction<K, V> {

    public ConcurrentWeakMap() {
        super();
    }

}
