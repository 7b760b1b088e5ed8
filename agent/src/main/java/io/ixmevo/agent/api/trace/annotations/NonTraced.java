/*
 * Marker annotation without attributes, retained at runtime so it can be read reflectively from a
 * type or a method.
 */
package io.ixmevo.agent.api.trace.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NonTraced {
}
