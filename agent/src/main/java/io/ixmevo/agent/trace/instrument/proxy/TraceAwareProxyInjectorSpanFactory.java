/*
 * Starts an unrecorded, active span for each instrumented call. It stores on that span whichever
 * span was active just before, so the proxy injector actions can later restore that earlier span
 * inside wrapped objects.
 */
package io.ixmevo.agent.trace.instrument.proxy;

import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.span.IxmevoSpan;

public class TraceAwareProxyInjectorSpanFactory implements TraceableSpanFactory {

    static final String ACTIVE_SPAN = "IXMEVO::PROXY_INJECTOR::ACTIVE_SPAN";

    @Override
    public IxmevoSpan createSpan(CallContext callContext, Object target, IxmevoTracer tracer, String operationName,
                                  String serviceName,  String className, String domainName, Object[] args) {
        // This must be read before startActive. Reading it afterwards would return the new span
        // itself instead of the caller's span.
        IxmevoSpan activeSpan = tracer.activeSpan();

        IxmevoSpan span = tracer.buildSpan(operationName)
                .withServiceName(serviceName)
                .withClassName(className)
                .withDomainName(domainName)
                .dontRecord()
                .startActive(true)
                .span();
        // With no prior active span the property stays unset, and the actions read null from it.
        if (activeSpan != null) {
            span.putProperty(ACTIVE_SPAN, activeSpan);
        }
        return span;
    }

}
