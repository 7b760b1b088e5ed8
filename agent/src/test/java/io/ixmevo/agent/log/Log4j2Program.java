/*
 * Configures log4j 2.x from an XML resource beside this class. It then logs a debug below the
 * configured level, an info whose placeholder is filled and whose extra TagParameter carries a
 * tag, and an error with a throwable.
 */
package io.ixmevo.agent.log;

import io.ixmevo.agent.log.integrations.log4j2.TagParameter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Child program of Log4jIT: a log4j 2.x program whose configuration names the agent's appender.
 */
public class Log4j2Program {

    public static void main(String[] args) throws Exception {
        Configurator.initialize(null, Log4j2Program.class.getResource("ixmevo-log4j2.xml").toURI().toString());
        Logger logger = LogManager.getLogger("log4j2.program");
        logger.debug("log4j2 debug is below the configured level");
        logger.info("log4j2 info {}", "formatted", new TagParameter("order", "o-2"));
        logger.error("log4j2 error", new IllegalStateException("log4j2 failure"));
        // Shuts log4j down before main returns, stopping its context and appenders.
        LogManager.shutdown();
    }

}
