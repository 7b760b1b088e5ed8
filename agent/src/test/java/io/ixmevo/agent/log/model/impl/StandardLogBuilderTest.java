/*
 * Checks how StandardLogBuilder fills a Log. The log order comes from a shared counter unless set
 * explicitly, and error tags are derived from a throwable alongside any other tags.
 */
package io.ixmevo.agent.log.model.impl;

import io.ixmevo.agent.log.model.Log;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandardLogBuilderTest {

    @Test
    void logOrderComesFromTheSharedCounterUnlessGiven() {
        AtomicLong counter = new AtomicLong(10);
        // With the counter at 10, the first build takes 11. The explicit order 5 leaves the
        // counter untouched, so the next build takes 12.
        assertEquals(11, new StandardLogBuilder(counter).build().getLogOrder());
        assertEquals(5, new StandardLogBuilder(counter).withLogOrder(5).build().getLogOrder());
        assertEquals(12, new StandardLogBuilder(counter).build().getLogOrder());
    }

    @Test
    void errorTagDescribesTheThrowable() {
        Log log = new StandardLogBuilder(new AtomicLong())
                .withTag("k", "v")
                .withErrorTag(new IllegalStateException("boom"))
                .build();
        assertEquals(Boolean.TRUE, log.getTag("error"));
        assertEquals("IllegalStateException", log.getTag("error.kind"));
        assertEquals("boom", log.getTag("error.message"));
        // The stack tag's text includes the exception message.
        assertTrue(log.<String>getTag("error.stack").contains("boom"));
        assertEquals("v", log.getTag("k"));
    }

}
