/*
 * Configures log4j 1.x from a properties resource beside this class, then logs four events. They
 * are a debug below the configured level, an info, an error with a throwable, and a warn carrying
 * a TaggedMessage whose map the test expects as tags.
 */
package io.ixmevo.agent.log;

import io.ixmevo.agent.log.integrations.log4j1.TaggedMessage;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import java.util.Collections;

/**
 * Child program of Log4jIT: a log4j 1.x program whose configuration names the agent's appender.
 */
public class Log4j1Program {

    public static void main(String[] args) {
        PropertyConfigurator.configure(Log4j1Program.class.getResource("ixmevo-log4j1.properties"));
        Logger logger = Logger.getLogger("log4j1.program");
        logger.debug("log4j1 debug is below the configured level");
        logger.info("log4j1 info");
        logger.error("log4j1 error", new IllegalStateException("log4j1 failure"));
        logger.warn(new TaggedMessage("log4j1 tagged", Collections.<String, Object>singletonMap("order", "o-1")));
    }

}
