/*
 * Before an instrumented call runs, this action swaps the call's single argument for a dynamic
 * proxy over that argument's one interface. Every call made on that proxy then runs with the span
 * that was active when the instrumented call began. The captured span is read from a property that
 * the proxy injector span factory puts on the call's span.
 */
package io.ixmevo.agent.trace.instrument.proxy;

import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.lang.reflect.Proxy;

public class TraceAwareArgProxyInjectorAction implements TraceableAction {
    @Override
    public void onBefore(CallContext callContext, IxmevoSpan span, Object target, Object[] args) {
        // This is null when no span was active at span creation. The handler then forwards calls
        // without activating anything.
        IxmevoSpan activeSpan = (IxmevoSpan) span.getProperty(TraceAwareProxyInjectorSpanFactory.ACTIVE_SPAN);
        IxmevoTracer tracer = TraceSupport.getTracer();

        if (args != null && args.length == 1) {
            Object arg = args[0];
            if (arg != null) {
                Class<?> argClass = arg.getClass();
                Class<?>[] interfaces = argClass.getInterfaces();
                // getInterfaces lists only the interfaces declared directly on the class. A class
                // declaring two interfaces, or none of its own, is passed through unchanged.
                if (interfaces.length == 1) {
                    Class<?> iface = interfaces[0];
                    Object proxy = Proxy.newProxyInstance(
                            argClass.getClassLoader(),
                            new Class[]{iface},
                            new TraceAwareInvocationHandler(arg, tracer, activeSpan));
                    // The callee sees only the interface, so a cast to the concrete class would
                    // fail. Configs using this action have update-arguments set by the config
                    // provider.
                    callContext.setArg(0, proxy);
                }
            }
        }
    }
}
