/*
 * Runtime-retained annotation for methods and types that carries tracing options. By default,
 * methodModifiers holds only Modifier.PUBLIC, the name attributes are empty strings, and
 * traceError is true. Every other flag is false by default.
 */
package io.ixmevo.agent.api.trace.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Modifier;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Traced {

    boolean justMarker() default false;

    int[] methodModifiers() default {Modifier.PUBLIC};

    String operationName() default "";

    String serviceName() default "";

    String className() default "";

    String domainName() default "";

    boolean traceArguments() default false;

    boolean traceReturnValue() default false;

    boolean traceError() default true;

    boolean traceLineByLine() default false;

    boolean entryPoint() default false;

}
