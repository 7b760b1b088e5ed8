/*
 * Immutable record of one local variable: name, type name, text and raw flag, set once by a
 * constructor and only read by the getters and toString.
 */
package io.ixmevo.agent.trace.instrument.value;

/**
 * One local variable visible on a traced line, recorded in LineInfo.localVars. raw has the same
 * meaning as in ArgInfo.
 */
public class LocalVariableInfo {

    private final String name;
    private final String type;
    private final String value;
    private final boolean raw;

    /**
     * Copies type and text from the ValueInfo and marks the value raw; a null valueInfo throws
     * NullPointerException.
     */
    public LocalVariableInfo(String name, ValueInfo valueInfo) {
        this(name, valueInfo.getType(), valueInfo.getValue(), true);
    }

    public LocalVariableInfo(String name, String type, String value, boolean raw) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.raw = raw;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isRaw() {
        return raw;
    }

    @Override
    public String toString() {
        // Null fields print as the word null inside the quotes.
        return "LocalVariableInfo{name='" + name + "', type='" + type + "', value='" + value + "', raw=" + raw + '}';
    }

}
