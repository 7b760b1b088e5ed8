package io.ixmevo.agent.trace.instrument.advice.matcher;

import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.not;

/**
 * Byte Buddy matchers over types. Both walk the whole type hierarchy, so interfaces inherited
 * through superclasses and super-interfaces count too.
 */
public final class TypeMatchers {

    private TypeMatchers() {
    }

    /**
     * Matches classes (not interfaces) that implement, directly or not, an interface matching the
     * given matcher.
     */
    public static ElementMatcher.Junction<TypeDescription> implementsInterface(
            ElementMatcher<? super TypeDescription> matcher) {
        return not(ElementMatchers.<TypeDescription>isInterface())
                .and(hasInterface(matcher));
    }

    /**
     * Matches types that are, or implement or extend, an interface matching the given matcher.
     */
    public static ElementMatcher.Junction<TypeDescription> hasInterface(
            ElementMatcher<? super TypeDescription> matcher) {
        return hasSuperType(ElementMatchers.<TypeDescription>isInterface().and(matcher));
    }

}
