/*
 * Decides at initialization whether to start the debugger bridge. Startup needs four things: the
 * debugger is enabled through properties, the JVM was launched with a JDWP argument, and both an
 * auth token and a session name are set. When all hold, it starts DebuggerBridge and registers a
 * terminator that stops it. If the debugger is not enabled, it returns silently. If it is enabled
 * but any later condition fails, it logs an error and skips startup.
 */
package io.ixmevo.agent.debug;

import io.ixmevo.agent.core.initialize.EnvironmentInitializer;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.terminate.EnvironmentTerminatorManager;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.debug.core.DebuggerBridge;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.lang.management.ManagementFactory;
import java.util.List;

public class DebugEnvironmentInitializer implements EnvironmentInitializer {

    private static final String DEBUG_MODE = "DEBUG";

    private static final Logger LOGGER = LoggerFactory.getLogger(DebugEnvironmentInitializer.class);

    /**
     * The mode defaults to DEBUG and is compared ignoring case, so any other mode disables the
     * debugger. With no explicit enable flag, the presence of the auth token decides. For example,
     * mode "debug" with no enable property and a token set gives true, while an explicit false
     * wins even when a token is set.
     */
    private static boolean isDebuggerEnabled() {
        String debuggerMode = PropertyUtils.getStringProperty("ixmevo.agent.debugger.mode", DEBUG_MODE);
        if (!DEBUG_MODE.equalsIgnoreCase(debuggerMode)) {
            return false;
        }
        Boolean debuggerEnabled = PropertyUtils.getBooleanProperty("ixmevo.agent.debugger.enable");
        if (debuggerEnabled == null) {
            return DebuggerBridge.AUTH_TOKEN != null;
        }
        return debuggerEnabled;
    }

    /**
     * Only the JVM's launch arguments are inspected: an exact "-Xdebug" or any argument starting
     * with "-agentlib:jdwp" counts as debugging.
     */
    private static boolean isInDebuggingMode() {
        final List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        // Look for JVM arguments that enable JDWP debugging
        for (String argument : arguments) {
            if ("-Xdebug".equals(argument))
                return true;
            if (argument.startsWith("-agentlib:jdwp"))
                return true;
        }
        return false;
    }

    @Override
    public void initialize() {
        Boolean debuggerEnabled = isDebuggerEnabled();
        if (debuggerEnabled) {
            boolean inDebuggingMode = isInDebuggingMode();
            if (!inDebuggingMode) {
                LOGGER.error(
                        "Debugging was configured but JVM is not running in debug mode. So Ixmevo debugger will not be activated");
                return;
            }
            if (DebuggerBridge.AUTH_TOKEN != null) {
                if (DebuggerBridge.SESSION_NAME != null) {
                    // Catching Throwable keeps any failure while starting the bridge inside
                    // initialize, where it is only logged.
                    try {
                        LOGGER.info("Connecting to debug broker at {} with session name {} for debugging ...",
                                DebuggerBridge.PROXY_SOCKET_HOST, DebuggerBridge.SESSION_NAME);

                        DebuggerBridge.start();

                        // Register termination hook
                        EnvironmentTerminatorManager.registerEnvironmentTerminator(() -> {
                            LOGGER.debug("Stopping debugger bridge ...");
                            DebuggerBridge.stop();
                        });
                    } catch (Throwable t) {
                        LOGGER.error("Error occurred while starting debugger bridge", t);
                    }
                } else {
                    LOGGER.error(
                            "For debugging, you must set debug session name through 'ixmevo.agent.debugger.session.name' property (or environment variable)");
                }
            } else {
                LOGGER.error(
                        "For debugging, you must set debug authentication token through 'ixmevo.agent.debugger.auth.token' property (or environment variable)");
            }
        }
    }

}
