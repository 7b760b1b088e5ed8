package io.ixmevo.agent.core.serde.impl;

import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.serde.MonitoringDataSerDe;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.annotation.JsonInclude;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ObjectMapper;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ObjectWriter;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

/**
 * Serializes monitoring data to JSON through its getters (Jackson bean conventions;
 * getters annotated with <code>@JsonIgnore</code> are left out). Null values are left out,
 * and objects without properties become <code>{}</code> instead of failing.
 */
public class JsonMonitoringDataSerDe implements MonitoringDataSerDe {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private final ObjectWriter objectWriter;

    /**
     * Creates a serializer producing compact (single line) JSON
     */
    public JsonMonitoringDataSerDe() {
        this(false);
    }

    /**
     * @param prettyPrint whether the JSON is indented over multiple lines
     */
    public JsonMonitoringDataSerDe(boolean prettyPrint) {
        this.objectWriter = prettyPrint ? OBJECT_MAPPER.writerWithDefaultPrettyPrinter() : OBJECT_MAPPER.writer();
    }

    @Override
    public String serialize(MonitoringData monitoringData) throws IOException {
        return objectWriter.writeValueAsString(monitoringData);
    }

}
