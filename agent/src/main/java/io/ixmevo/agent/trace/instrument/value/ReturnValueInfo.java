package io.ixmevo.agent.trace.instrument.value;

/**
 * The return value as recorded in the "method.return_value" tag. raw has the same meaning as in
 * ArgInfo.
 */
public class ReturnValueInfo {

    private final String type;
    private final String value;
    private final boolean raw;

    public ReturnValueInfo(ValueInfo valueInfo) {
        this(valueInfo.getType(), valueInfo.getValue(), true);
    }

    public ReturnValueInfo(String type, String value, boolean raw) {
        this.type = type;
        this.value = value;
        this.raw = raw;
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
        return "ReturnValueInfo{type='" + type + "', value='" + value + "', raw=" + raw + '}';
    }

}
