/*
 * Type-level marker annotation, kept at run time so it can be read by reflection.
 */
package io.ixmevo.agent.trace.instrument.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Transformed {
}
