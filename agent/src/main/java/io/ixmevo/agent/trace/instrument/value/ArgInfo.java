package io.ixmevo.agent.trace.instrument.value;

/**
 * One method argument as recorded in the "method.args" tag. When raw is true the value is the
 * JSON (or plain) text of the argument; when false it is a message about why it could not be
 * serialized.
 */
public class ArgInfo {

    private final String name;
    private final String type;
    private final String value;
    private final boolean raw;

    public ArgInfo(String name, ValueInfo valueInfo) {
        this(name, valueInfo.getType(), valueInfo.getValue(), true);
    }

    public ArgInfo(String name, String type, String value, boolean raw) {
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
        return "ArgInfo{name='" + name + "', type='" + type + "', value='" + value + "', raw=" + raw + '}';
    }

}
