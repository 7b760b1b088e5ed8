package io.ixmevo.agent.trace.codec;

/**
 * Names under which span context values travel between processes (headers, message attributes,
 * query parameters, cookies).
 */
public enum IxmevoSpanContextKeys {

    TRACE_ID("trace-id"),
    TRANSACTION_ID("transaction-id"),
    SPAN_ID("span-id"),
    RESOURCE_NAME("resource-name"),
    TRIGGER_DOMAIN_NAME("trigger-domain-name"),
    TRIGGER_CLASS_NAME("trigger-class-name"),
    TRIGGER_OPERATION_NAME("trigger-operation-name");

    public static final String PREFIX = "x-ixmevo-";

    private final String name;

    IxmevoSpanContextKeys(String suffix) {
        this.name = PREFIX + suffix;
    }

    public String getName() {
        return name;
    }

}
