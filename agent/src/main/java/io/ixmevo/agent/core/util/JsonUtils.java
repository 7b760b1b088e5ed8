package io.ixmevo.agent.core.util;

import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.type.TypeReference;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public final class JsonUtils {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {
    };

    private JsonUtils() {
    }

    /**
     * Parses a JSON object. Invalid JSON throws an unchecked {@link IllegalArgumentException}.
     */
    public static Map<String, Object> jsonToMap(String json) {
        try {
            return OBJECT_MAPPER.readValue(json, MAP_TYPE);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to parse JSON: " + e.getMessage(), e);
        }
    }

}
