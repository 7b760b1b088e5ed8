/*
 * Checks Resource identity and merging. Two resources built with the same first three constructor
 * values share an id, and changing the third changes it. merge adds the counters and durations,
 * keeps the smaller minimum and the larger maximum, and gathers error names and trace links.
 */
package io.ixmevo.agent.invocation.model;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ResourceTest {

    @Test
    void mergeSumsCountsAndDurationsAndKeepsExtremes() {
        Resource first = new Resource("DB", "orders", "SELECT", 1, 0, null, 40, 40, 40, 0, 0, null);
        Resource second = new Resource("DB", "orders", "SELECT", 1, 1, "Timeout", 10, 10, 10, 1, 0,
                Collections.singletonList("link"));
        assertEquals(first.getId(), second.getId());
        assertNotEquals(first.getId(), new Resource("DB", "orders", "UPDATE", 1, 0, null, 1, 1, 1, 0, 0, null).getId());

        first.merge(second);

        // Worked: count 1+1=2, errors 0+1=1, duration 40+10=50, min(40,10)=10, max(40,10)=40,
        // security violations 0+1=1. The null error name of first adds nothing to the error list.
        assertEquals(2, first.getResourceCount());
        assertEquals(1, first.getResourceErrorCount());
        assertEquals(50, first.getResourceDuration());
        assertEquals(10, first.getResourceMinDuration());
        assertEquals(40, first.getResourceMaxDuration());
        assertEquals(1, first.getResourceSecurityViolatedCount());
        assertEquals(Arrays.asList("Timeout"), first.getResourceErrors());
        assertEquals(Arrays.asList("link"), first.getResourceTraceLinks());
    }
}
