package io.ixmevo.agent.trace.instrument.advice.exception;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

/**
 * {@link ExceptionLogger} is a utility that logs exceptions.
 */
public final class ExceptionLogger {

    /**
     * Public and static so callers can log exceptions without an instance; the class is only a
     * holder.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(ExceptionLogger.class);

    private ExceptionLogger() {
    }

}
