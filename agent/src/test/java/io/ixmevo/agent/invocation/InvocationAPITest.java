/*
 * Checks that InvocationAPI.setTag is ignored until InvocationSupport.ensureInitialized has run.
 * After that call, setTag writes into the invocation context installed for the current thread. The
 * test installs its own context and removes it when done.
 */
package io.ixmevo.agent.invocation;

import io.ixmevo.agent.api.invocation.annotations.InvocationAPI;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** InvocationAPI does nothing until invocation support is initialized, then tags the current invocation. */
class InvocationAPITest {

    @Test
    void tagsOnlyOnceInvocationSupportIsInitialized() {
        // Wraps a freshly built invocation in a context. The cast relies on the builder producing
        // a MutableInvocation.
        InvocationContext context = new InvocationContext((MutableInvocation) InvocationSupport.builder().build());
        InvocationSupport.setCurrentInvocationContext(context);
        try {
            InvocationAPI.setTag("before", "start");
            Object before = context.getTag("before");
            assertNull(before);

            InvocationSupport.ensureInitialized();
            InvocationAPI.setTag("after", "start");
            Object after = context.getTag("after");
            assertEquals("start", after);
        } finally {
            // Removed in finally so the thread-bound context does not outlive this test on this
            // thread, even when an assertion fails.
            InvocationSupport.removeCurrentInvocationContext();
        }
    }
}
