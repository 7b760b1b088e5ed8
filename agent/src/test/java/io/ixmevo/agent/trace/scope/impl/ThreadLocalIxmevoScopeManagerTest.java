/*
 * Tests that the thread-local scope manager keeps activated scopes as a stack for each thread.
 * Closing a scope that is not on top, or closing it from another thread, leaves the active scope
 * unchanged, while closing the top scope restores the one below. The flag passed to activate
 * decides whether closing also finishes the span, and the test reads this through the finish
 * timestamp.
 */
package io.ixmevo.agent.trace.scope.impl;

import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.impl.StandardIxmevoSpan;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class ThreadLocalIxmevoScopeManagerTest {

    private static IxmevoSpan span(String id) {
        return new StandardIxmevoSpan(id, null, null, null, null, null, null, null, null, null, null,
                null, null, "trace", "txn", id, 1, id, 1_000, 1, true, true, false, false);
    }

    @Test
    void closeRestoresThePreviousScopeAndFinishesOnlyWhenAsked() throws Exception {
        ThreadLocalIxmevoScopeManager scopeManager = new ThreadLocalIxmevoScopeManager();
        IxmevoSpan outerSpan = span("outer");
        IxmevoSpan innerSpan = span("inner");
        IxmevoScope outer = scopeManager.activate(outerSpan, false);
        IxmevoScope inner = scopeManager.activate(innerSpan, true);
        assertSame(innerSpan, scopeManager.activeSpan());

        outer.close();
        assertSame(inner, scopeManager.active(), "a scope that is not active is not closed");

        Thread other = new Thread(inner::close);
        other.start();
        other.join();
        assertSame(inner, scopeManager.active(), "another thread cannot close this thread's scope");

        // A closing time of 2,000,000 comes back as a finish timestamp of 2,000. This happens
        // because inner was activated with finishing on close.
        inner.close(2_000_000);
        assertEquals(2_000, innerSpan.getFinishTimestamp());
        assertSame(outer, scopeManager.active());

        outer.close();
        // Zero means outer was never finished, because it was activated with false.
        assertEquals(0, outerSpan.getFinishTimestamp());
        assertNull(scopeManager.active());
    }
}
