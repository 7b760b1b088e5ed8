package io.ixmevo.agent.core.serde.impl;

import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.serde.MonitoringDataSerDe;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.IOException;

/**
 * Serializes monitoring data to JSON wrapped in the envelope the collector receives:
 * <pre>
 * {"type":"&lt;type&gt;","class":"&lt;data class name&gt;","apiKey":"&lt;API key&gt;","data":{...}}
 * </pre>
 */
public class JsonWrappedMonitoringDataSerDe implements MonitoringDataSerDe {

    private final JsonMonitoringDataSerDe jsonMonitoringDataSerDe = new JsonMonitoringDataSerDe(false);

    public JsonWrappedMonitoringDataSerDe() {
    }

    @Override
    public String serialize(MonitoringData monitoringData) throws IOException {
        return wrap(jsonMonitoringDataSerDe.serialize(monitoringData),
                monitoringData.getType(), monitoringData.getClass(), PropertyUtils.getApiKey());
    }

    /**
     * Wraps already serialized (JSON) monitoring data into the envelope.
     * Null type, class or API key become JSON null.
     */
    public static String wrap(String serializedData, String type, Class<?> dataClass, String apiKey) {
        StringBuilder sb = new StringBuilder(serializedData.length() + 128);
        sb.append("{\"type\":");
        appendString(sb, type);
        sb.append(",\"class\":");
        appendString(sb, dataClass != null ? dataClass.getName() : null);
        sb.append(",\"apiKey\":");
        appendString(sb, apiKey);
        sb.append(",\"data\":").append(serializedData).append('}');
        return sb.toString();
    }

    private static void appendString(StringBuilder sb, String value) {
        if (value == null) {
            sb.append("null");
        } else {
            sb.append('"');
            sb.append(JsonStringEncoder.getInstance().quoteAsString(value));
            sb.append('"');
        }
    }

}
