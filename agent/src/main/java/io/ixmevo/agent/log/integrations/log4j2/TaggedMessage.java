package io.ixmevo.agent.log.integrations.log4j2;

import org.apache.logging.log4j.message.Message;

import java.util.Map;

/**
 * A log4j 2 message that carries tags. Logged as the message (for example
 * logger.info(new TaggedMessage("text", tags))), its text is the formatted message and the
 * appender copies its tags onto the reported log.
 */
public class TaggedMessage implements Message {

    private static final long serialVersionUID = 1L;

    private final String message;
    private final Map<String, Object> tags;

    public TaggedMessage(String message, Map<String, Object> tags) {
        this.message = message;
        this.tags = tags;
    }

    public Map<String, Object> getTags() {
        return tags;
    }

    @Override
    public String getFormattedMessage() {
        return message;
    }

    @Override
    public String getFormat() {
        return message;
    }

    @Override
    public Object[] getParameters() {
        return null;
    }

    @Override
    public Throwable getThrowable() {
        return null;
    }

    @Override
    public String toString() {
        return message;
    }

}
