package io.ixmevo.agent.core.model;

import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base interface of every reported monitoring data
 */
public interface MonitoringData {

    String getId();

    /**
     * The type name under which the data is reported. Defaults to the simple class name;
     * kinds of data override it (e.g. "Log", "Metric"). It is not part of the serialized data
     * itself, since the wrapping envelope carries it.
     */
    @JsonIgnore
    default String getType() {
        return getClass().getSimpleName();
    }

}
