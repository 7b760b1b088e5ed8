/*
 * Runtime-retained marker annotation with no attributes that may be placed on methods and on
 * types.
 */
package io.ixmevo.agent.test.trace.runner.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NotInstrumented {
}
