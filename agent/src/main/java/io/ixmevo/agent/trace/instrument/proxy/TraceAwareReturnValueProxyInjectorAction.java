/*
 * After an instrumented call returns, replaces a non-null return value with a proxy over its
 * single directly declared interface. Each call on that proxy runs with the span captured by the
 * span factory active again.
 */
package io.ixmevo.agent.trace.instrument.proxy;

import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.lang.reflect.Proxy;

public class TraceAwareReturnValueProxyInjectorAction implements TraceableAction {
    @Override
    public void onAfter(CallContext callContext, IxmevoSpan span, Object target, Object retVal) {
        IxmevoSpan activeSpan = (IxmevoSpan) span.getProperty(TraceAwareProxyInjectorSpanFactory.ACTIVE_SPAN);
        IxmevoTracer tracer = TraceSupport.getTracer();

        if (retVal != null) {
            Object delegate = retVal;
            if (delegate != null) {
                Class<?> delegateClass = delegate.getClass();
                Class<?>[] interfaces = delegateClass.getInterfaces();
                // The one-interface rule matches the argument action. Values whose class declares
                // several interfaces, or none directly, are returned unchanged.
                if (interfaces.length == 1) {
                    Class<?> iface = interfaces[0];
                    Object proxy = Proxy.newProxyInstance(
                            delegateClass.getClassLoader(),
                            new Class[]{iface},
                            new TraceAwareInvocationHandler(delegate, tracer, activeSpan));
                    // Configs using this action have update-return-value set by the config
                    // provider. The caller receives an interface-only proxy, not the original
                    // class.
                    callContext.setReturnValue(proxy);
                }
            }
        }
    }
}
