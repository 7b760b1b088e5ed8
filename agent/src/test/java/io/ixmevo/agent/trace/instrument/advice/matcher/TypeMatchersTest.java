/*
 * Checks the two interface matchers in TypeMatchers against JDK types described through Byte
 * Buddy. implementsInterface accepts a type when a matching interface turns up anywhere among its
 * supertypes, but rejects an interface even if it extends the matched one. hasInterface also
 * accepts interfaces, including the matched interface itself, and still looks only at interfaces.
 */
package io.ixmevo.agent.trace.instrument.advice.matcher;

import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import org.junit.jupiter.api.Test;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TypeMatchersTest {

    /**
     * Describes a loaded class the way the agent's matchers see types, so the JDK collection
     * classes can serve as test input.
     */
    private static TypeDescription type(Class<?> type) {
        return TypeDescription.ForLoadedType.of(type);
    }

    @Test
    void implementsInterfaceMatchesClassesWithTheInterfaceAnywhereInTheirHierarchy() {
        // ArrayList never declares Collection itself; it reaches it through List, so this passes
        // only if the whole hierarchy is walked.
        assertTrue(TypeMatchers.implementsInterface(named(Collection.class.getName())).matches(type(ArrayList.class)));
        assertTrue(TypeMatchers.implementsInterface(named(Iterable.class.getName())).matches(type(AbstractList.class)));
        // List is an interface that extends Collection, yet implementsInterface does not count an
        // interface as implementing anything.
        assertFalse(TypeMatchers.implementsInterface(named(Collection.class.getName())).matches(type(List.class)));
        // String has no Collection anywhere in its hierarchy.
        assertFalse(TypeMatchers.implementsInterface(named(Collection.class.getName())).matches(type(String.class)));
    }

    @Test
    void hasInterfaceAlsoMatchesInterfacesThemselves() {
        assertTrue(TypeMatchers.hasInterface(named(Collection.class.getName())).matches(type(List.class)));
        // Matching the interface itself is enough for hasInterface.
        assertTrue(TypeMatchers.hasInterface(named(Collection.class.getName())).matches(type(Collection.class)));
        assertTrue(TypeMatchers.hasInterface(named(Collection.class.getName())).matches(type(ArrayList.class)));
        // a class named like the interface is not an interface
        assertFalse(TypeMatchers.hasInterface(named(AbstractList.class.getName())).matches(type(ArrayList.class)));
    }

}
