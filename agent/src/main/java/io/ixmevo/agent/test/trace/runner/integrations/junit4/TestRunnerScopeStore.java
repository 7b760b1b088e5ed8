package io.ixmevo.agent.test.trace.runner.integrations.junit4;

import io.ixmevo.agent.trace.scope.IxmevoScope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.runner.Description;

/**
 * Scopes of the JUnit 4 tests that started and have not finished yet, keyed by their description,
 * so the scope stored when a test starts is found again on its failure and finish.
 */
public class TestRunnerScopeStore {

    private static final Map<Description, IxmevoScope> descriptionScopeMap =
            new ConcurrentHashMap<Description, IxmevoScope>();

    private TestRunnerScopeStore() {
    }

    /**
     * Returns null when no scope was added for this description.
     */
    public static IxmevoScope get(Description description) {
        return descriptionScopeMap.get(description);
    }

    public static void add(Description description, IxmevoScope testRunnerScope) {
        descriptionScopeMap.put(description, testRunnerScope);
    }

    /**
     * Returns null if nothing was stored or it was already removed, so only one caller gets the
     * scope.
     */
    public static IxmevoScope remove(Description description) {
        return descriptionScopeMap.remove(description);
    }

}
