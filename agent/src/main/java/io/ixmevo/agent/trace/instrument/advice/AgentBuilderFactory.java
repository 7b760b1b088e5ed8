package io.ixmevo.agent.trace.instrument.advice;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.net.bytebuddy.agent.builder.AgentBuilder;
import io.ixmevo.agent.thirdparty.net.bytebuddy.utility.JavaModule;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isSynthetic;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.nameStartsWith;

/**
 * Creates the agent builder that every advice instrumenter extends.
 */
public final class AgentBuilderFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgentBuilderFactory.class);

    private AgentBuilderFactory() {
    }

    /**
     * The builder retransforms already loaded classes (e.g. java.lang.Thread) without changing
     * their shape, and unlike Byte Buddy's default it does not ignore bootstrap classes, which the
     * thread and executor advices target. Byte Buddy's own classes, reflection accessors and
     * synthetic types are ignored.
     */
    public static AgentBuilder getAgentBuilder() {
        return new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(new AgentBuilder.Listener.Adapter() {
                    @Override
                    public void onError(String typeName, ClassLoader classLoader, JavaModule module,
                                        boolean loaded, Throwable throwable) {
                        LOGGER.debug("Couldn't instrument " + typeName + " with advices", throwable);
                    }
                })
                .ignore(nameStartsWith("io.ixmevo.agent.thirdparty.net.bytebuddy.")
                        .or(nameStartsWith("net.bytebuddy."))
                        .or(nameStartsWith("sun.reflect."))
                        .or(nameStartsWith("jdk.internal.reflect."))
                        .or(isSynthetic()));
    }

}
