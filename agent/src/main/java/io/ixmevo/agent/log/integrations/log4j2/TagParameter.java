/*
 * Pairs a tag name with a value; passed as a trailing argument of a log4j 2 logging call, it
 * becomes a tag on the reported Log.
 */
package io.ixmevo.agent.log.integrations.log4j2;

public class TagParameter {

    private final String tagName;
    private final Object tagValue;

    public TagParameter(String tagName, Object tagValue) {
        this.tagName = tagName;
        this.tagValue = tagValue;
    }

    public String getTagName() {
        return tagName;
    }

    public Object getTagValue() {
        return tagValue;
    }

}
