/*
 * Tests the static EnvironmentTerminatorManager. Terminators run in ascending order, a throwing
 * one does not stop those after it, and a second terminate call runs none again. Among equal
 * orders, the one registered last runs first. The helper builds terminators that record their
 * order and throw when that order is 1.
 */
package io.ixmevo.agent.core.terminate;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EnvironmentTerminatorManagerTest {

    private static EnvironmentTerminator terminator(final int order, final List<Integer> calls) {
        return new EnvironmentTerminator() {
            @Override
            public int order() {
                return order;
            }

            @Override
            public void terminate() {
                calls.add(order);
                if (order == 1) {
                    throw new IllegalStateException("failing terminator");
                }
            }
        };
    }

    @Test
    void terminatorsRunOnceAscendingByOrderEvenIfOneFails() {
        List<Integer> calls = Collections.synchronizedList(new ArrayList<Integer>());
        // Registered out of order, from Integer.MAX_VALUE down to -5, so the result shows sorting
        // rather than registration order.
        EnvironmentTerminatorManager.registerEnvironmentTerminator(terminator(Integer.MAX_VALUE, calls));
        EnvironmentTerminatorManager.registerEnvironmentTerminator(terminator(1, calls));
        EnvironmentTerminatorManager.registerEnvironmentTerminator(terminator(-5, calls));
        // A lambda gets the default order 0
        EnvironmentTerminatorManager.registerEnvironmentTerminator(() -> calls.add(0));

        EnvironmentTerminatorManager.terminate();
        // The second call must add nothing, since the expected list holds each order once.
        EnvironmentTerminatorManager.terminate();

        // Trace: -5, then the lambda's 0, then 1, which records and then throws, and still
        // MAX_VALUE runs after it.
        assertEquals(Arrays.asList(-5, 0, 1, Integer.MAX_VALUE), calls);
    }

    @Test
    void ofTheSameOrderTheLatestRegisteredRunsFirst() {
        // as a reporter registered later reports into one registered earlier
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        EnvironmentTerminatorManager.registerEnvironmentTerminator(() -> calls.add("wrapped"));
        EnvironmentTerminatorManager.registerEnvironmentTerminator(() -> calls.add("wrapping"));

        EnvironmentTerminatorManager.terminate();

        // The reverse of registration order.
        assertEquals(Arrays.asList("wrapping", "wrapped"), calls);
    }

}
