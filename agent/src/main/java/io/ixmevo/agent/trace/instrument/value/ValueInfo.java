package io.ixmevo.agent.trace.instrument.value;

/**
 * Type and text of a traced value, taken with String.valueOf. The length of the text counts
 * against the per-span budget of TraceableInterceptorInternal.
 */
public class ValueInfo {

    private final String type;
    private final String value;

    public ValueInfo(Object value) {
        this.type = value == null ? null : value.getClass().getName();
        this.value = toText(value);
    }

    private static String toText(Object value) {
        try {
            return String.valueOf(value);
        } catch (Throwable t) {
            // A failing toString must not break the traced call
            return "<" + t.getClass().getName() + " in toString>";
        }
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ValueInfo{type='" + type + "', value='" + value + "'}";
    }

}
