/*
 * Extends a parent ByteBuddy agent builder for one instrumentation and returns it so the next
 * instrumenter can chain on. It selects types with typeMatcher and classLoaderMatcher, then adds
 * transform steps in a fixed order: the default transformers, an optional helper-injection step,
 * and one advice step per entry of transformers(). Subclasses supply the matchers and the
 * method-to-advice map. beforeInstrument and afterInstrument are hooks that see the builder but
 * cannot replace it.
 */
package io.ixmevo.agent.trace.instrument.advice;

import io.ixmevo.agent.thirdparty.net.bytebuddy.agent.builder.AgentBuilder;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers;
import io.ixmevo.agent.trace.instrument.advice.exception.ExceptionHandlers;
import io.ixmevo.agent.trace.instrument.advice.helper.HelperInjector;
import io.ixmevo.agent.trace.instrument.advice.transformer.Transformers;

import java.lang.instrument.Instrumentation;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public abstract class AbstractAdviceInstrumenter implements AdviceInstrumenter {

    /**
     * Accepts every class loader unless a subclass narrows it.
     */
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        return ElementMatchers.any();
    }

    protected abstract ElementMatcher<? super TypeDescription> typeMatcher();

    /**
     * Keys select methods and values name the advice class for them; each entry becomes its own
     * transform step.
     */
    protected abstract Map<? extends ElementMatcher<? super MethodDescription>, String> transformers();

    protected Collection<String> helperClassNames() {
        return Collections.emptyList();
    }

    @Override
    public AgentBuilder instrument(Instrumentation instrumentation,
                                   ClassLoader agentClassLoader,
                                   AgentBuilder parentAgentBuilder) {
        // Transform steps accumulate on this builder, so their order here is the order ByteBuddy
        // applies them.
        AgentBuilder.Identified.Extendable agentBuilder = parentAgentBuilder
                .type(typeMatcher(), classLoaderMatcher())
                .transform(Transformers.defaultTransformers());

        // The hook returns nothing, so any new builder it derives is not used by instrument.
        beforeInstrument(agentBuilder);

        agentBuilder = injectHelperClasses(instrumentation, agentClassLoader, agentBuilder);

        agentBuilder = applyInstrumentationTransformers(
                instrumentation, agentClassLoader, agentBuilder);

        afterInstrument(agentBuilder);

        return agentBuilder;
    }

    protected void beforeInstrument(AgentBuilder agentBuilder) {
        // Do nothing by default
    }

    protected AgentBuilder.Identified.Extendable applyInstrumentationTransformers(
            Instrumentation instrumentation,
            ClassLoader agentClassLoader,
            AgentBuilder.Identified.Extendable agentBuilder) {
        for (Map.Entry<? extends ElementMatcher<? super MethodDescription>, String> e : transformers().entrySet()) {
            // The system class loader is added for locating advice classes, and exceptions thrown
            // inside advice code go to the default exception handler.
            agentBuilder = agentBuilder.transform(new AgentBuilder.Transformer.ForAdvice()
                    .include(ClassLoader.getSystemClassLoader())
                    .advice(e.getKey(), e.getValue())
                    .withExceptionHandler(ExceptionHandlers.defaultExceptionHandler())
            );
        }
        return agentBuilder;
    }

    protected AgentBuilder.Identified.Extendable injectHelperClasses(
            Instrumentation instrumentation,
            ClassLoader agentClassLoader,
            AgentBuilder.Identified.Extendable agentBuilder) {
        Collection<String> helperClassNames = helperClassNames();
        // With no helper names, no injection step is added at all.
        if (!helperClassNames.isEmpty()) {
            agentBuilder = agentBuilder.transform(new HelperInjector(
                    instrumentation, agentClassLoader, helperClassNames));
        }
        return agentBuilder;
    }

    protected void afterInstrument(AgentBuilder agentBuilder) {
        // Do nothing by default
    }

}
