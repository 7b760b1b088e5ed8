/*
 * Starts the Java agent. Both premain (at launch) and agentmain (on attach) store the
 * Instrumentation and then enter one synchronized start routine. That routine discovers AgentAware
 * and EnvironmentInitializer instances, orders them by their order value and calls them in phases.
 * A failure in any phase is logged and startup continues, and every async pre-initialization call
 * finishes before any initialize call begins.
 */
package io.ixmevo.agent.instrument;

import io.ixmevo.agent.all.AgentSupport;
import io.ixmevo.agent.core.entity.Ordered;
import io.ixmevo.agent.core.initialize.EnvironmentAsyncInitializer;
import io.ixmevo.agent.core.initialize.EnvironmentInitializer;
import io.ixmevo.agent.core.instance.InstanceDiscovery;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Installer {

    /**
     * Assigned on every premain or agentmain call, even when start then returns early, so a second
     * attach replaces the stored instance.
     */
    public static volatile Instrumentation INSTRUMENTATION;

    private static boolean started;

    public static void agentmain(String args, Instrumentation inst) {
        INSTRUMENTATION = inst;
        start(args, inst);
    }

    public static void premain(String args, Instrumentation inst) {
        INSTRUMENTATION = inst;
        start(args, inst);
    }

    /**
     * Starts the agent once per JVM: reporting first, then every {@link AgentAware}, then every
     * {@link EnvironmentInitializer}, each sorted ascending by order. A failing part is logged and
     * skipped; nothing is thrown into the JVM. Terminators run from the shutdown hook that the
     * terminator manager registers.
     */
    private static synchronized void start(String args, Instrumentation inst) {
        // The flag is set before any work, so a step that throws never causes a rerun on a later
        // attach. Because start is synchronized, two concurrent entries cannot both pass this
        // check.
        if (started) {
            return;
        }
        started = true;
        Logger logger = LoggerFactory.getLogger(Installer.class);
        try {
            AgentSupport.ensureInitialized();
        } catch (Throwable t) {
            logger.error("Unable to initialize agent support", t);
        }
        for (AgentAware agentAware : sorted(AgentAware.class)) {
            try {
                agentAware.onAgentStart(args, inst);
            } catch (Throwable t) {
                logger.error("Unable to start " + agentAware.getClass().getName(), t);
            }
        }
        List<EnvironmentInitializer> initializers = sorted(EnvironmentInitializer.class);
        for (EnvironmentInitializer initializer : initializers) {
            // In this first pass every async initializer gets preInitializeAsync before the second
            // loop calls initialize on any of them.
            if (initializer instanceof EnvironmentAsyncInitializer) {
                try {
                    ((EnvironmentAsyncInitializer) initializer).preInitializeAsync();
                } catch (Throwable t) {
                    logger.error("Unable to pre-initialize " + initializer.getClass().getName(), t);
                }
            }
        }
        for (EnvironmentInitializer initializer : initializers) {
            try {
                initializer.initialize();
            } catch (Throwable t) {
                logger.error("Unable to initialize " + initializer.getClass().getName(), t);
            }
        }
    }

    /**
     * Copies the discovered instances into a new list and sorts it ascending. List.sort is stable,
     * so orders 5, -1, 5 give -1 first and then the two 5s in discovery order.
     */
    private static <T extends Ordered> List<T> sorted(Class<T> type) {
        List<T> instances = new ArrayList<>(InstanceDiscovery.instancesOf(type));
        instances.sort(Comparator.comparingInt(Ordered::order));
        return instances;
    }

}
