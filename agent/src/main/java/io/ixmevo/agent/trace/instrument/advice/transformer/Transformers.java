/*
 * Supplies one shared transformer that hands back the builder it receives without changing it, so
 * the matched types get nothing beyond their own advices from it.
 */
package io.ixmevo.agent.trace.instrument.advice.transformer;

import io.ixmevo.agent.thirdparty.net.bytebuddy.agent.builder.AgentBuilder;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.dynamic.DynamicType;
import io.ixmevo.agent.thirdparty.net.bytebuddy.utility.JavaModule;

import java.security.ProtectionDomain;

/**
 * Transformers applied to every type an advice instrumenter matches, before its own advices.
 */
public final class Transformers {

    /**
     * Holds no state, so a single instance can serve every matched type and every thread.
     */
    private static final AgentBuilder.Transformer DEFAULT_TRANSFORMERS = new AgentBuilder.Transformer() {
        @Override
        public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder,
                                                TypeDescription typeDescription,
                                                ClassLoader classLoader,
                                                JavaModule module,
                                                ProtectionDomain protectionDomain) {
            // Nothing is needed on top of the advices for now
            return builder;
        }
    };

    private Transformers() {
    }

    /**
     * Returns the same instance on each call, so callers can chain it with other transformers and
     * it leaves the builder unchanged.
     */
    public static AgentBuilder.Transformer defaultTransformers() {
        return DEFAULT_TRANSFORMERS;
    }

}
