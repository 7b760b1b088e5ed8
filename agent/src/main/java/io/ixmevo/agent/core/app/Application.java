package io.ixmevo.agent.core.app;

import io.ixmevo.agent.core.MonitoringSupport;

/**
 * Static access to the information of the monitored application
 */
public final class Application {

    private Application() {
    }

    /**
     * @return a new copy of the current application info
     */
    public static ApplicationInfo getApplicationInfo() {
        return MonitoringSupport.getApplicationInfo();
    }

}
