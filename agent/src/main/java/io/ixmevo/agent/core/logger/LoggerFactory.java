/*
 * Hands out SLF4J loggers from the copy bundled under the agent's thirdparty package, delegating
 * each call to its factory.
 */
package io.ixmevo.agent.core.logger;

import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

public final class LoggerFactory {

    /**
     * Private so this static-only class cannot be instantiated.
     */
    private LoggerFactory() {

    }

    public static Logger getLogger(String name) {
        // Fully qualified because this class shares the simple name LoggerFactory.
        return io.ixmevo.agent.thirdparty.org.slf4j.LoggerFactory.getLogger(name);
    }

    public static Logger getLogger(Class<?> clazz) {
        return io.ixmevo.agent.thirdparty.org.slf4j.LoggerFactory.getLogger(clazz);
    }
}
