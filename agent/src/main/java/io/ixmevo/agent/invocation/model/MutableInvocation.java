package io.ixmevo.agent.invocation.model;

import io.ixmevo.agent.core.model.MutableApplicationAwareMonitoringData;

import java.util.Collection;
import java.util.Map;

/**
 * Invocation that is filled in while it runs. Collection and map setters merge into what is
 * already held.
 */
public interface MutableInvocation extends Invocation, MutableApplicationAwareMonitoringData {

    void setTraceId(String traceId);

    void setTransactionId(String transactionId);

    void setSpanId(String spanId);

    void setIncomingTraceLinks(Collection<String> incomingTraceLinks);

    void setOutgoingTraceLinks(Collection<String> outgoingTraceLinks);

    void setApplicationResourceName(String applicationResourceName);

    void setFinishTimestamp(long finishTimestamp);

    void setErroneous(boolean erroneous);

    void setErrorType(String errorType);

    void setErrorMessage(String errorMessage);

    void setErrorCode(int errorCode);

    /**
     * Marks the invocation erroneous with the error's simple class name and message (a null
     * message becomes ""), like InvocationSupport.setError(Class, String).
     */
    default void setError(Throwable error) {
        setErroneous(true);
        setErrorType(error.getClass().getSimpleName());
        setErrorMessage(error.getMessage() != null ? error.getMessage() : "");
    }

    void setTimeout(boolean timeout);

    void setTags(Map<String, Object> tags);

    void setTag(String name, Object value);

    void setUserTags(Map<String, Object> userTags);

    void setResources(Collection<Resource> resources);

}
