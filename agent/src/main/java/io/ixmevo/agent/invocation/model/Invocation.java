package io.ixmevo.agent.invocation.model;

import io.ixmevo.agent.core.model.ApplicationAwareMonitoringData;

import java.util.Collection;
import java.util.Map;

/**
 * One execution of an entry point (a request, a test, ...) reported as monitoring data of type
 * Invocation, with the resources its spans used. Timestamps are milliseconds.
 */
public interface Invocation extends ApplicationAwareMonitoringData {

    @Override
    default String getType() {
        return "Invocation";
    }

    String getTraceId();

    String getTransactionId();

    String getSpanId();

    Collection<String> getIncomingTraceLinks();

    Collection<String> getOutgoingTraceLinks();

    String getApplicationPlatform();

    String getApplicationResourceName();

    String getApplicationRegion();

    long getStartTimestamp();

    long getFinishTimestamp();

    default long getDuration() {
        return getFinishTimestamp() - getStartTimestamp();
    }

    boolean isErroneous();

    String getErrorType();

    String getErrorMessage();

    int getErrorCode();

    boolean isColdStart();

    boolean isTimeout();

    /**
     * Tags set by the agent.
     */
    Map<String, Object> getTags();

    <T> T getTag(String name);

    /**
     * Tags set by user code (InvocationAPI, InvocationSupport.setTag).
     */
    Map<String, Object> getUserTags();

    <T> T getUserTag(String name);

    Collection<Resource> getResources();

}
