/*
 * Sets a flag once LogSupport has been initialized; both log4j appenders drop every event until
 * this flag is set.
 */
package io.ixmevo.agent.log.initialize;

import io.ixmevo.agent.core.initialize.EnvironmentInitializer;
import io.ixmevo.agent.log.LogSupport;

public class LogSupportInitializer implements EnvironmentInitializer {

    /**
     * Volatile, so appender threads see the flag as soon as the initializing thread sets it.
     */
    static volatile boolean logSupportActive;

    @Override
    public void initialize() {
        LogSupport.ensureInitialized();
        logSupportActive = true;
    }

    public static boolean isLogSupportActive() {
        return logSupportActive;
    }

}
