package io.ixmevo.agent.log.integrations.log4j1;

import java.util.Map;

/**
 * A log4j 1 message object that carries tags. Logged as the message (for example
 * logger.info(new TaggedMessage("text", tags))), its text is toString() and the appender copies its
 * tags onto the reported log.
 */
public class TaggedMessage {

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
    public String toString() {
        return message;
    }

}
