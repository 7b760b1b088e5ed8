package io.ixmevo.agent.core.terminate;

import io.ixmevo.agent.core.entity.Ordered;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ThreadUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the registered {@link EnvironmentTerminator}s and runs them when the JVM shuts down
 * (through one shutdown hook, added on the first registration) or when {@link #terminate()}
 * is called. Terminators run once each, ascending by their order, so the ones with
 * {@link Integer#MAX_VALUE} (the reporters) run last; of the same order, the latest registered
 * runs first.
 */
public final class EnvironmentTerminatorManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentTerminatorManager.class);

    private static final List<EnvironmentTerminator> environmentTerminators = new ArrayList<EnvironmentTerminator>();

    private static boolean shutdownHookRegistered;

    private EnvironmentTerminatorManager() {
    }

    public static void registerEnvironmentTerminator(EnvironmentTerminator environmentTerminator) {
        synchronized (environmentTerminators) {
            environmentTerminators.add(environmentTerminator);
            if (!shutdownHookRegistered) {
                shutdownHookRegistered = true;
                try {
                    Runtime.getRuntime().addShutdownHook(ThreadUtils.newThread(new Runnable() {
                        @Override
                        public void run() {
                            terminate();
                        }
                    }, "environment-terminator"));
                } catch (IllegalStateException e) {
                    // The JVM is already shutting down
                    LOGGER.debug("Unable to register shutdown hook: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs the registered terminators which have not run yet, ascending by their order.
     * A failing terminator is logged and the others still run.
     */
    public static void terminate() {
        List<EnvironmentTerminator> terminators;
        synchronized (environmentTerminators) {
            terminators = new ArrayList<EnvironmentTerminator>(environmentTerminators);
            environmentTerminators.clear();
        }
        // Of the same order, the latest registered runs first: a reporter registered later reports
        // into one registered earlier, so it must flush before that one closes
        Collections.reverse(terminators);
        Collections.sort(terminators, Comparator.comparingInt(Ordered::order));
        for (EnvironmentTerminator terminator : terminators) {
            try {
                terminator.terminate();
            } catch (Throwable t) {
                LOGGER.error("Error occurred while running environment terminator " + terminator, t);
            }
        }
    }

}
