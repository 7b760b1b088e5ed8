/*
 * Tests TraceableConfig.parseFrom on expressions made of a class regex, an optional '#' and method
 * regex, and ';'-separated name=value attributes. The tests cover a fully set expression, the
 * defaults left by a bare class name, inputs that must be rejected, and how parsed configs sort
 * and compare.
 */
package io.ixmevo.agent.trace.instrument.config;

import io.ixmevo.agent.core.instance.InstanceScope;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceableConfigTest {

    @Test
    void parsesClassMethodAndAttributes() {
        // Spaces around segments and a trailing ';' are tolerated, booleans ignore case ("TRUE"),
        // and dots in the patterns are escaped because both parts are regular expressions.
        TraceableConfig config = TraceableConfig.parseFrom(
                " com\\.example\\.Orders#place.* ; traceArguments=true; entryPoint=TRUE;operationName=place;"
                        + "order=3;traceLineMode=spanned;methodModifiers=public|static,protected;"
                        + "argumentsSignature=java\\.lang\\.String,int;instrumentOnLoad=false;longRunLimit=500");

        assertTrue(config.getClassPattern().matcher("com.example.Orders").matches());
        // "place.*" must match the whole method name, so "placeOrder" passes.
        assertTrue(config.getMethodPattern().matcher("placeOrder").matches());
        assertTrue(config.isTraceArguments());
        assertTrue(config.isEntryPoint());
        assertEquals("place", config.getOperationName());
        assertEquals(Integer.valueOf(3), config.getOrder());
        assertEquals(TraceableLineMode.SPANNED, config.getTraceLineMode());
        // Within one alternative '|' ORs flags together, and ',' starts another alternative:
        // public|static gives 1 | 8 = 9, protected gives 4, so the array is {9, 4}.
        assertArrayEquals(new int[]{Modifier.PUBLIC | Modifier.STATIC, Modifier.PROTECTED}, config.getMethodModifiers());
        assertTrue(config.getArgumentsSignaturePattern().matcher("java.lang.String,int").matches());
        assertFalse(config.isInstrumentOnLoad());
        assertEquals(500L, config.getLongRunLimit());
    }

    @Test
    void defaultsAreSafeToPasteIntoGeneratedCode() {
        // A class name with no '#' and no attributes: every getter below returns its default.
        TraceableConfig config = TraceableConfig.parseFrom("com.example.Orders");

        // With no method part the pattern is null, not a match-all pattern.
        assertNull(config.getMethodPattern());
        // Text attributes default to empty strings rather than null.
        assertEquals("", config.getOperationName());
        assertEquals("", config.getDomainName());
        assertEquals(TraceableLineMode.SEQUENTIAL, config.getTraceLineMode());
        assertEquals(InstanceScope.GLOBAL, config.getSpanFactoryScope());
        assertTrue(config.isTraceError());
        assertTrue(config.isInstrumentOnLoad());
        // No order attribute leaves the order null, which counts as unordered when sorting.
        assertNull(config.getOrder());
    }

    @Test
    void rejectsMalformedExpressions() {
        // Each of these fails: blank input, a method with no class, an unknown attribute, a
        // non-boolean value, an attribute without '=', and a spanFactory class that cannot be
        // found.
        assertThrows(IllegalArgumentException.class, () -> TraceableConfig.parseFrom(" "));
        assertThrows(IllegalArgumentException.class, () -> TraceableConfig.parseFrom("#run"));
        assertThrows(IllegalArgumentException.class, () -> TraceableConfig.parseFrom("a.B;noSuchAttribute=1"));
        assertThrows(IllegalArgumentException.class, () -> TraceableConfig.parseFrom("a.B;traceArguments=yes"));
        assertThrows(IllegalArgumentException.class, () -> TraceableConfig.parseFrom("a.B;traceArguments"));
        assertThrows(IllegalArgumentException.class, () -> TraceableConfig.parseFrom("a.B;spanFactory=no.Such"));
    }

    @Test
    void sortsByOrderWithUnorderedLastAndIsEqualByValue() {
        TraceableConfig unordered = TraceableConfig.parseFrom("a.A");
        TraceableConfig second = TraceableConfig.parseFrom("a.B;order=2");
        TraceableConfig first = TraceableConfig.parseFrom("a.C;order=1");
        List<TraceableConfig> configs = new ArrayList<>(Arrays.asList(unordered, second, first));

        // A null comparator means natural ordering, so TraceableConfig is Comparable: lower order
        // first, a null order after any number.
        configs.sort(null);

        assertEquals(Arrays.asList(first, second, unordered), configs);
        // Equality goes by parsed value, so a second parse of the same text equals the first.
        assertEquals(TraceableConfig.parseFrom("a.B;order=2"), second);
        assertTrue(configs.remove(TraceableConfig.parseFrom("a.C;order=1")));
        // Adding traceArguments makes the configs unequal, so that attribute takes part in
        // equality.
        assertFalse(configs.contains(TraceableConfig.parseFrom("a.C;order=1;traceArguments=true")));
    }

}
