/*
 * A mutable record of one monitored invocation. On top of the application data its superclass
 * holds, it stores trace identifiers and links, platform, resource name and region, start and
 * finish timestamps, error details, cold-start and timeout flags, two tag maps and a resource
 * list. The collection and map setters merge into containers created on first use rather than
 * replacing them, and they ignore null. The getters for links and resources return read-only
 * views, or null if nothing was ever set, while the tag maps are handed out directly.
 */
package io.ixmevo.agent.invocation.model.impl;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.model.impl.BaseStandardApplicationAwareMonitoringData;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.invocation.model.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StandardInvocation extends BaseStandardApplicationAwareMonitoringData
        implements MutableInvocation {

    protected String traceId;
    protected String transactionId;
    protected String spanId;

    /**
     * Both link lists stay null until a setter receives a non-null collection; from then on they
     * only grow, because the setters append and nothing here removes entries.
     */
    protected Collection<String> incomingTraceLinks;
    protected Collection<String> outgoingTraceLinks;

    protected String applicationPlatform;
    protected String applicationResourceName;
    protected String applicationRegion;

    protected long startTimestamp;
    protected long finishTimestamp;

    protected boolean erroneous;

    /**
     * The error fields start as an empty string, an empty string and -1. setErrorMessage never
     * lets the message become null, but setErrorType and setErrorCode store whatever they are
     * given.
     */
    protected String errorType = "";
    protected String errorMessage = "";
    protected int errorCode = -1;

    protected boolean coldStart;

    protected boolean timeout;

    /**
     * tags and userTags are separate maps, each null until its first write. Each has its own set,
     * merge, get and remove methods, and nothing here moves entries between them.
     */
    protected Map<String, Object> tags;
    protected Map<String, Object> userTags;

    /**
     * Null until setResources first gets a non-null collection; after that it only grows.
     */
    protected Collection<Resource> resources;

    public StandardInvocation(String id,
                              String applicationId, String applicationInstanceId,
                              String applicationDomainName, String applicationClassName, String applicationName,
                              String applicationVersion, String applicationStage,
                              String applicationRuntime, String applicationRuntimeVersion,
                              Map<String, Object> applicationTags) {
        super(id,
                applicationId, applicationInstanceId,
                applicationDomainName, applicationClassName, applicationName,
                applicationVersion, applicationStage,
                applicationRuntime, applicationRuntimeVersion,
                applicationTags);
    }

    public StandardInvocation(String id, ApplicationInfo applicationInfo) {
        super(id, applicationInfo);
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    /**
     * The view is backed by the live list, so links added later through setIncomingTraceLinks show
     * up in a view already handed out. Callers must handle null, which is returned when no links
     * were ever set.
     */
    public Collection<String> getIncomingTraceLinks() {
        if (incomingTraceLinks == null) {
            return null;
        } else {
            return Collections.unmodifiableCollection(incomingTraceLinks);
        }
    }

    /**
     * Appends rather than replaces: passing [a, b] and then [c] leaves [a, b, c]. Duplicates are
     * kept, a null argument is ignored, and no method here can clear the list.
     */
    public void setIncomingTraceLinks(Collection<String> incomingTraceLinks) {
        if (incomingTraceLinks == null) {
            return;
        }
        if (this.incomingTraceLinks == null) {
            this.incomingTraceLinks = new ArrayList<>();
        }
        this.incomingTraceLinks.addAll(incomingTraceLinks);
    }

    public Collection<String> getOutgoingTraceLinks() {
        if (outgoingTraceLinks == null) {
            return null;
        } else {
            return Collections.unmodifiableCollection(outgoingTraceLinks);
        }
    }

    /**
     * Same append behaviour as setIncomingTraceLinks: a null argument is ignored and duplicates
     * are kept.
     */
    public void setOutgoingTraceLinks(Collection<String> outgoingTraceLinks) {
        if (outgoingTraceLinks == null) {
            return;
        }
        if (this.outgoingTraceLinks == null) {
            this.outgoingTraceLinks = new ArrayList<>();
        }
        this.outgoingTraceLinks.addAll(outgoingTraceLinks);
    }

    public String getApplicationPlatform() {
        return applicationPlatform;
    }

    public void setApplicationPlatform(String applicationPlatform) {
        this.applicationPlatform = applicationPlatform;
    }

    public String getApplicationResourceName() {
        return applicationResourceName;
    }

    public void setApplicationResourceName(String applicationResourceName) {
        this.applicationResourceName = applicationResourceName;
    }

    public String getApplicationRegion() {
        return applicationRegion;
    }

    public void setApplicationRegion(String functionRegion) {
        this.applicationRegion = functionRegion;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getFinishTimestamp() {
        return finishTimestamp;
    }

    public void setFinishTimestamp(long finishTimestamp) {
        this.finishTimestamp = finishTimestamp;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * A null message is ignored, so the field keeps its previous value, or the initial empty
     * string.
     */
    public void setErrorMessage(String errorMessage) {
        if (errorMessage != null) {
            this.errorMessage = errorMessage;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isErroneous() {
        return erroneous;
    }

    public void setErroneous(boolean erroneous) {
        this.erroneous = erroneous;
    }

    public boolean isColdStart() {
        return coldStart;
    }

    public void setColdStart(boolean coldStart) {
        this.coldStart = coldStart;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the internal map itself, not a view, so a caller's changes to it alter this
     * invocation. Returns null if no tag was ever set.
     */
    public Map<String, Object> getTags() {
        return tags;
    }

    /**
     * Merges with putAll, so keys already present are overwritten: {a=1} followed by {a=2, b=3}
     * gives {a=2, b=3}. Keys absent from the argument stay in the map.
     */
    public void setTags(Map<String, Object> tags) {
        if (tags == null) {
            return;
        }
        if (this.tags == null) {
            this.tags = new HashMap<>();
        }
        this.tags.putAll(tags);
    }

    /**
     * The cast is unchecked. If the caller asks for the wrong T, the ClassCastException arises
     * where the result is assigned, not here. Returns null when the map was never created or the
     * key is missing.
     */
    @SuppressWarnings("unchecked")
    public <T> T getTag(String name) {
        if (tags != null) {
            return (T) tags.get(name);
        } else {
            return null;
        }
    }

    /**
     * A null value is ignored, so this can neither store null nor clear a tag; use removeTag to
     * delete an entry.
     */
    public void setTag(String name, Object value) {
        if (value == null) {
            return;
        }
        if (tags == null) {
            tags = new HashMap<>();
        }
        tags.put(name, value);
    }

    /**
     * Returns the removed value, or null if there was none. The map stays allocated even when it
     * becomes empty.
     */
    @SuppressWarnings("unchecked")
    public <T> T removeTag(String name) {
        if (tags == null) {
            return null;
        } else {
            return (T) tags.remove(name);
        }
    }

    public Map<String, Object> getUserTags() {
        return userTags;
    }

    /**
     * The parameter shadows the tags field, so tags here means the argument and the system tag map
     * is left untouched. Otherwise it merges with putAll, like setTags.
     */
    public void setUserTags(Map<String, Object> tags) {
        if (tags == null) {
            return;
        }
        if (userTags == null) {
            userTags = new HashMap<>();
        }
        userTags.putAll(tags);
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserTag(String name) {
        if (userTags != null) {
            return (T) userTags.get(name);
        } else {
            return null;
        }
    }

    /**
     * As with setTag, a null value is ignored rather than stored or used as a removal.
     */
    public void setUserTag(String name, Object value) {
        if (value == null) {
            return;
        }
        if (userTags == null) {
            userTags = new HashMap<>();
        }
        userTags.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeUserTag(String name) {
        if (userTags == null) {
            return null;
        } else {
            return (T) userTags.remove(name);
        }
    }

    /**
     * A read-only view over the live list, or null if no resources were ever set.
     */
    public Collection<Resource> getResources() {
        if (resources == null) {
            return null;
        } else {
            return Collections.unmodifiableCollection(resources);
        }
    }

    /**
     * Appends to the existing list rather than replacing it, and ignores a null argument.
     */
    public void setResources(Collection<Resource> resources) {
        if (resources == null) {
            return;
        }
        if (this.resources == null) {
            this.resources = new ArrayList<>();
        }
        this.resources.addAll(resources);
    }

    @Override
    public String toString() {
        // Prints the raw fields, including any null collections, together with the superclass's
        // getDuration result.
        return "StandardInvocation{"
                + "traceId='" + traceId + '\''
                + ", transactionId='" + transactionId + '\''
                + ", spanId='" + spanId + '\''
                + ", incomingTraceLinks=" + incomingTraceLinks
                + ", outgoingTraceLinks=" + outgoingTraceLinks
                + ", applicationPlatform='" + applicationPlatform + '\''
                + ", applicationResourceName='" + applicationResourceName + '\''
                + ", applicationRegion='" + applicationRegion + '\''
                + ", startTimestamp=" + startTimestamp
                + ", finishTimestamp=" + finishTimestamp
                + ", duration=" + getDuration()
                + ", erroneous=" + erroneous
                + ", errorType='" + errorType + '\''
                + ", errorMessage='" + errorMessage + '\''
                + ", errorCode=" + errorCode
                + ", coldStart=" + coldStart
                + ", timeout=" + timeout
                + ", tags=" + tags
                + ", userTags=" + userTags
                + ", resources=" + resources
                + '}';
    }

}
