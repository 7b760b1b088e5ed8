/*
 * Enables the instrumenter only while the bootstrap-instrumentation property, default true, is on.
 */
package io.ixmevo.agent.trace.instrument.advice;

public interface BootstrapInjectionAwareAdviceInstrumenter extends AdviceInstrumenter {

    @Override
    default boolean isEnabled() {
        return AdviceInstrumentSupport.isBootstrapInstrumentationEnabled();
    }

}
