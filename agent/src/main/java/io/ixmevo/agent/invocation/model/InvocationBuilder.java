/*
 * Declares the fluent builder for Invocation values. Each with-method returns the builder, so
 * calls chain into a single expression. The two type arguments bind the inherited builder's result
 * type to Invocation and its self type to InvocationBuilder.
 */
package io.ixmevo.agent.invocation.model;

import io.ixmevo.agent.core.model.ApplicationAwareMonitoringDataBuilder;

import java.util.Collection;
import java.util.Map;

/**
 * Fluent builder of Invocations.
 */
public interface InvocationBuilder extends ApplicationAwareMonitoringDataBuilder<Invocation, InvocationBuilder> {

    InvocationBuilder withTraceId(String traceId);

    InvocationBuilder withTransactionId(String transactionId);

    InvocationBuilder withSpanId(String spanId);

    InvocationBuilder withApplicationPlatform(String applicationPlatform);

    InvocationBuilder withApplicationResourceName(String applicationResourceName);

    InvocationBuilder withApplicationRegion(String applicationRegion);

    InvocationBuilder withStartTimestamp(long startTimestamp);

    /**
     * Timestamps are milliseconds, and Invocation.getDuration subtracts start from finish: a start
     * of 1000 and a finish of 1250 give a duration of 250.
     */
    InvocationBuilder withFinishTimestamp(long finishTimestamp);

    InvocationBuilder withErroneous(boolean erroneous);

    InvocationBuilder withErrorType(String errorType);

    InvocationBuilder withErrorMessage(String errorMessage);

    InvocationBuilder withErrorCode(int errorCode);

    InvocationBuilder withColdStart(boolean coldStart);

    InvocationBuilder withTimeout(boolean timeout);

    InvocationBuilder withTag(String name, Object value);

    InvocationBuilder withTags(Map<String, Object> tags);

    InvocationBuilder withResource(Resource resource);

    InvocationBuilder withResources(Collection<Resource> resources);

}
