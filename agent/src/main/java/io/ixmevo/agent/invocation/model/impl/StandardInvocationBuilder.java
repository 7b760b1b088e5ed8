/*
 * Collects invocation fields through chained with-methods and turns them into a StandardInvocation
 * in build(). Every with-method stores its value and returns the same builder, so calls can be
 * chained in any order. Link, tag and resource calls accumulate across calls instead of replacing
 * earlier input. build() copies each field through the invocation's setters, which add the
 * builder's elements into containers of the invocation's own, so later builder calls do not reach
 * an invocation already built. The builder is not reset, so repeated build() calls give separate
 * invocations with the same contents.
 */
package io.ixmevo.agent.invocation.model.impl;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.model.impl.BaseStandardApplicationAwareMonitoringDataBuilder;
import io.ixmevo.agent.invocation.model.Invocation;
import io.ixmevo.agent.invocation.model.InvocationBuilder;
import io.ixmevo.agent.invocation.model.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardInvocationBuilder
        extends BaseStandardApplicationAwareMonitoringDataBuilder<Invocation, InvocationBuilder>
        implements InvocationBuilder {

    private String traceId;
    private String transactionId;
    private String spanId;

    /**
     * Null until the first call that adds to them; build() passes them on only when they are
     * non-null.
     */
    private List<String> incomingTraceLinks;
    private List<String> outgoingTraceLinks;

    private String applicationPlatform;
    private String applicationResourceName;
    private String applicationRegion;

    private long startTimestamp;
    private long finishTimestamp;

    private boolean erroneous;

    /**
     * These defaults match StandardInvocation's, so an invocation built without error details
     * carries the same initial values as one constructed directly.
     */
    private String errorType = "";
    private String errorMessage = "";
    private int errorCode = -1;

    private boolean coldStart;

    private boolean timeout;

    private Map<String, Object> tags;

    private List<Resource> resources;

    @Override
    public InvocationBuilder withTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    @Override
    public InvocationBuilder withTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    @Override
    public InvocationBuilder withSpanId(String spanId) {
        this.spanId = spanId;
        return this;
    }

    /**
     * The argument must be non-null, because addAll is called on it. Repeated calls append, so
     * links from earlier calls are kept.
     */
    public InvocationBuilder withIncomingTraceLinks(Collection<String> incomingTraceLinks) {
        if (this.incomingTraceLinks == null) {
            this.incomingTraceLinks = new ArrayList<>();
        }
        this.incomingTraceLinks.addAll(incomingTraceLinks);
        return this;
    }

    /**
     * Appends like withIncomingTraceLinks and has the same non-null precondition.
     */
    public InvocationBuilder withOutgoingTraceLinks(Collection<String> outgoingTraceLinks) {
        if (this.outgoingTraceLinks == null) {
            this.outgoingTraceLinks = new ArrayList<>();
        }
        this.outgoingTraceLinks.addAll(outgoingTraceLinks);
        return this;
    }

    @Override
    public InvocationBuilder withApplicationPlatform(String applicationPlatform) {
        this.applicationPlatform = applicationPlatform;
        return this;
    }

    @Override
    public InvocationBuilder withApplicationResourceName(String applicationResourceName) {
        this.applicationResourceName = applicationResourceName;
        return this;
    }

    @Override
    public InvocationBuilder withApplicationRegion(String applicationRegion) {
        this.applicationRegion = applicationRegion;
        return this;
    }

    @Override
    public InvocationBuilder withStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
        return this;
    }

    @Override
    public InvocationBuilder withFinishTimestamp(long finishTimestamp) {
        this.finishTimestamp = finishTimestamp;
        return this;
    }

    @Override
    public InvocationBuilder withErroneous(boolean erroneous) {
        this.erroneous = erroneous;
        return this;
    }

    @Override
    public InvocationBuilder withErrorType(String errorType) {
        this.errorType = errorType;
        return this;
    }

    @Override
    public InvocationBuilder withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    @Override
    public InvocationBuilder withErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    @Override
    public InvocationBuilder withColdStart(boolean coldStart) {
        this.coldStart = coldStart;
        return this;
    }

    @Override
    public InvocationBuilder withTimeout(boolean timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Unlike StandardInvocation.setTag, this stores a null value. build() copies the map with
     * putAll, so such an entry reaches the invocation as a null-valued tag. The builder has no
     * user-tag methods; only the tags map is filled.
     */
    @Override
    public InvocationBuilder withTag(String name, Object value) {
        if (tags == null) {
            tags = new HashMap<>();
        }
        tags.put(name, value);
        return this;
    }

    /**
     * Merges with putAll, so later calls overwrite matching keys. The argument must be non-null.
     */
    @Override
    public InvocationBuilder withTags(Map<String, Object> tags) {
        if (this.tags == null) {
            this.tags = new HashMap<>();
        }
        this.tags.putAll(tags);
        return this;
    }

    /**
     * Adds one resource to the same list that withResources appends to, so mixing both calls keeps
     * their order.
     */
    @Override
    public InvocationBuilder withResource(Resource resource) {
        if (resources == null) {
            resources = new ArrayList<>();
        }
        resources.add(resource);
        return this;
    }

    @Override
    public InvocationBuilder withResources(Collection<Resource> resources) {
        if (this.resources == null) {
            this.resources = new ArrayList<>();
        }
        this.resources.addAll(resources);
        return this;
    }

    @Override
    public Invocation build() {
        // An application info set on this builder wins. Otherwise the one from MonitoringSupport
        // is used at build time, not at the time the builder was created.
        ApplicationInfo applicationInfo = this.applicationInfo != null
                ? this.applicationInfo : MonitoringSupport.getApplicationInfo();

        StandardInvocation standardInvocation = new StandardInvocation(id, applicationInfo);

        standardInvocation.setTraceId(traceId);
        standardInvocation.setTransactionId(transactionId);
        standardInvocation.setSpanId(spanId);

        // The invocation's setters also ignore null, so these checks only skip calls that would do
        // nothing.
        if (incomingTraceLinks != null) {
            standardInvocation.setIncomingTraceLinks(incomingTraceLinks);
        }
        if (outgoingTraceLinks != null) {
            standardInvocation.setOutgoingTraceLinks(outgoingTraceLinks);
        }

        standardInvocation.setApplicationPlatform(applicationPlatform);
        standardInvocation.setApplicationResourceName(applicationResourceName);
        standardInvocation.setApplicationRegion(applicationRegion);

        standardInvocation.setStartTimestamp(startTimestamp);
        standardInvocation.setFinishTimestamp(finishTimestamp);

        standardInvocation.setErroneous(erroneous);
        standardInvocation.setErrorType(errorType);
        // If withErrorMessage(null) was called, setErrorMessage ignores it and the invocation
        // keeps its empty-string message. A null error type, by contrast, is stored as null.
        standardInvocation.setErrorMessage(errorMessage);
        standardInvocation.setErrorCode(errorCode);

        standardInvocation.setColdStart(coldStart);

        standardInvocation.setTimeout(timeout);

        // setTags copies the entries into a new map owned by the invocation, so later withTag
        // calls on this builder do not change it.
        if (tags != null) {
            standardInvocation.setTags(tags);
        }

        if (resources != null) {
            standardInvocation.setResources(resources);
        }

        return standardInvocation;
    }

}
