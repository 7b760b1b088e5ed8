package io.ixmevo.agent.trace.instrument.config;

import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.action.TraceableLongRunAction;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.instrument.value.TraceableValueProcessor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Modifier;

/**
 * Marks a method, or the methods of a type, to be traced by the traceable transformer. On a type,
 * methods are selected by methodModifiers unless justMarker is set, in which case only the methods
 * annotated themselves are traced. The attributes mirror those of TraceableConfig.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Traceable {

    boolean justMarker() default false;

    /**
     * Modifier masks; a method is selected when it has all bits of one of the masks.
     */
    int[] methodModifiers() default {Modifier.PUBLIC};

    String operationName() default "";

    String serviceName() default "";

    String className() default "";

    String domainName() default "";

    boolean entryPoint() default false;

    int traceLevel() default 0;

    boolean traceArguments() default false;

    boolean updateArguments() default false;

    boolean traceArgumentNames() default true;

    boolean serializeArgumentsAsJson() default false;

    boolean traceReturnValue() default false;

    boolean updateReturnValue() default false;

    boolean serializeReturnValueAsJson() default false;

    boolean traceError() default true;

    boolean traceLineByLine() default false;

    boolean traceLinesWithSource() default false;

    TraceableLineMode traceLineMode() default TraceableLineMode.SEQUENTIAL;

    boolean traceLocalVariables() default false;

    boolean serializeLocalVariablesAsJson() default false;

    SpanFactory spanFactory() default @SpanFactory;

    ValueProcessor valueProcessor() default @ValueProcessor;

    Action action() default @Action;

    LongRunAction longRunAction() default @LongRunAction;

    /**
     * The base interface as the factory class means no factory.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface SpanFactory {

        Class<? extends TraceableSpanFactory> spanFactory() default TraceableSpanFactory.class;

        InstanceScope spanFactoryScope() default InstanceScope.GLOBAL;

    }

    /**
     * The base interface as the processor class means no processor.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface ValueProcessor {

        Class<? extends TraceableValueProcessor> valueProcessor() default TraceableValueProcessor.class;

        InstanceScope valueProcessorScope() default InstanceScope.GLOBAL;

    }

    /**
     * The base interface as the action class means no action.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Action {

        Class<? extends TraceableAction> action() default TraceableAction.class;

        InstanceScope actionScope() default InstanceScope.GLOBAL;

    }

    /**
     * The base interface as the action class means no long run action. A real action needs a
     * positive limit in milliseconds.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface LongRunAction {

        Class<? extends TraceableLongRunAction> longRunAction() default TraceableLongRunAction.class;

        InstanceScope longRunActionScope() default InstanceScope.GLOBAL;

        long longRunLimit() default -1;

    }

}
