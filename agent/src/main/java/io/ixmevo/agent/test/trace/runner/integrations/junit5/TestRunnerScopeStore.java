/*
 * Keeps the open scope of each running test or test class in one process-wide concurrent map keyed
 * by the JUnit unique id, so the listener callback that starts a test can hand its scope to the
 * callback that finishes it.
 */
package io.ixmevo.agent.test.trace.runner.integrations.junit5;

import io.ixmevo.agent.trace.scope.IxmevoScope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.platform.launcher.TestIdentifier;

public class TestRunnerScopeStore {

    /**
     * A second add for the same unique id replaces the earlier scope, and remove or get return
     * null when nothing is stored.
     */
    private static final Map<String, IxmevoScope> testIdentifierScopeMap = new ConcurrentHashMap<String, IxmevoScope>();

    private TestRunnerScopeStore() {
    }

    public static IxmevoScope get(TestIdentifier testIdentifier) {
        return testIdentifierScopeMap.get(testIdentifier.getUniqueId());
    }

    public static void add(TestIdentifier testIdentifier, IxmevoScope testRunnerSpan) {
        testIdentifierScopeMap.put(testIdentifier.getUniqueId(), testRunnerSpan);
    }

    public static IxmevoScope remove(TestIdentifier testIdentifier) {
        return testIdentifierScopeMap.remove(testIdentifier.getUniqueId());
    }

}
