package io.ixmevo.agent.trace.instrument.span;

import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.span.IxmevoSpan;

/**
 * Factory interface for producing spans to be instrumented by automated tracing
 *
 * @param <T> Type of the instrumentable
 */
public interface TraceableSpanFactory<T> {

    /**
     * Creates a span for the specified instrumentable
     *
     * @param callContext   Call context to be instrumented
     * @param traceable     Traceable to be traced as a span
     * @param tracer        Tracer to be used in creating span
     * @param operationName Name of the operation the instrumentable represents
     * @param serviceName   Name of the service the instrumentable belongs
     * @param className     Name of the class the instrumentable belongs
     * @param domainName    Name of the domain the instrumentable belongs
     * @param args          Arguments of the call if resolved
     * @return Returns created span for representing instrumentable
     */
    IxmevoSpan createSpan(CallContext callContext, T traceable, IxmevoTracer tracer, String operationName,
                                  String serviceName, String className, String domainName, Object[] args);

}
