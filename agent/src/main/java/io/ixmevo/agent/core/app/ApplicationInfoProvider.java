package io.ixmevo.agent.core.app;

/**
 * Provides the information of the monitored application
 */
public interface ApplicationInfoProvider {

    /**
     * Version of the Java runtime the application runs on
     */
    String APPLICATION_RUNTIME_VERSION = System.getProperty("java.version");

    /**
     * @return the application info; a new instance on every call, since callers may change it
     */
    ApplicationInfo getApplicationInfo();

}
