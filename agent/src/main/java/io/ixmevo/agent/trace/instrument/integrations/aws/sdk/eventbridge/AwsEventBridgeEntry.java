package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.eventbridge;

import java.util.List;
import java.util.Objects;

/**
 * One PutEvents entry as recorded in the aws.eventbridge.entries tag, the same for SDK v1 and v2.
 * The processors collect entries into a set, so equal entries count once. The setters return this
 * so an entry can be built in one expression; the getters make it serializable as a tag value.
 */
public class AwsEventBridgeEntry {

    private String eventBusName;
    private String detailType;
    private String detail;
    private List<String> resources;
    private String source;
    private Long timestamp;

    public String getEventBusName() {
        return eventBusName;
    }

    public AwsEventBridgeEntry setEventBusName(String eventBusName) {
        this.eventBusName = eventBusName;
        return this;
    }

    public String getDetailType() {
        return detailType;
    }

    public AwsEventBridgeEntry setDetailType(String detailType) {
        this.detailType = detailType;
        return this;
    }

    /**
     * Null when the detail is masked.
     */
    public String getDetail() {
        return detail;
    }

    public AwsEventBridgeEntry setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public List<String> getResources() {
        return resources;
    }

    public AwsEventBridgeEntry setResources(List<String> resources) {
        this.resources = resources;
        return this;
    }

    public String getSource() {
        return source;
    }

    public AwsEventBridgeEntry setSource(String source) {
        this.source = source;
        return this;
    }

    /**
     * The entry's time in epoch milliseconds, or null when the entry has none.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public AwsEventBridgeEntry setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AwsEventBridgeEntry)) {
            return false;
        }
        AwsEventBridgeEntry that = (AwsEventBridgeEntry) o;
        return Objects.equals(eventBusName, that.eventBusName)
                && Objects.equals(detailType, that.detailType)
                && Objects.equals(detail, that.detail)
                && Objects.equals(resources, that.resources)
                && Objects.equals(source, that.source)
                && Objects.equals(timestamp, that.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventBusName, detailType, detail, resources, source, timestamp);
    }

}
