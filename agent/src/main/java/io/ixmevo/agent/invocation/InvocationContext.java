/*
 * Collects per-invocation state around a MutableInvocation: two tag maps, a property map, merged
 * resources and outgoing trace links. Every map and set is concurrent, so onSpan and the setters
 * can be called from several threads. onSpan turns a span tagged as a topology vertex into one or
 * more Resource records, merges them by id, gathers the span's trace links and raises security
 * flags. Readers get unmodifiable views over the live collections, and the reported flag marks the
 * invocation as already sent.
 */
package io.ixmevo.agent.invocation;

import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.invocation.model.Resource;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class InvocationContext {

    private final MutableInvocation invocation;

    /**
     * Keyed by Resource.getId(). The first resource seen for an id is kept, and later ones are
     * merged into it.
     */
    private final Map<String, Resource> resources = new ConcurrentHashMap<String, Resource>();
    private final Set<String> outgoingTraceLinks = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Agent-set tags. The plain getTag and setTag methods work on userTags below, not on this map.
     */
    private final Map<String, Object> tags = new ConcurrentHashMap<String, Object>();
    private final Map<String, Object> userTags = new ConcurrentHashMap<String, Object>();
    private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

    private volatile boolean reported = false;

    public InvocationContext(MutableInvocation invocation) {
        this.invocation = invocation;
    }

    public MutableInvocation getInvocation() {
        return invocation;
    }

    /**
     * The view is live, so it reflects resources added or merged after the call.
     */
    public Collection<Resource> getResources() {
        return Collections.unmodifiableCollection(resources.values());
    }

    public Set<String> getOutgoingTraceLinks() {
        return Collections.unmodifiableSet(outgoingTraceLinks);
    }

    public <T> T getAgentTag(String tag) {
        return (T) tags.get(tag);
    }

    public Map<String, Object> getAgentTags() {
        return Collections.unmodifiableMap(tags);
    }

    /**
     * Null values are dropped because ConcurrentHashMap rejects them. setAgentTags has no such
     * check, so a null key or value passed there throws NullPointerException.
     */
    public void setAgentTag(String tagKey, Object tagValue) {
        if (tagValue != null) {
            tags.put(tagKey, tagValue);
        }
    }

    public void setAgentTags(Map<String, Object> tags) {
        this.tags.putAll(tags);
    }

    public <T> T removeAgentTag(String tagKey) {
        return (T) tags.remove(tagKey);
    }

    public void removeAgentTags() {
        tags.clear();
    }

    public <T> T getTag(String tag) {
        return (T) userTags.get(tag);
    }

    public Map<String, Object> getTags() {
        return Collections.unmodifiableMap(userTags);
    }

    public void setTag(String tagKey, Object tagValue) {
        if (tagValue != null) {
            userTags.put(tagKey, tagValue);
        }
    }

    public void setTags(Map<String, Object> tags) {
        this.userTags.putAll(tags);
    }

    public <T> T removeTag(String tagKey) {
        return (T) userTags.remove(tagKey);
    }

    public void removeTags() {
        userTags.clear();
    }

    public void onSpan(IxmevoSpan span) {
        Collection<Resource> spanResources = getResources(span);
        if (spanResources != null) {
            spanResources.forEach(resource -> {
                String resourceId = resource.getId();
                // putIfAbsent is atomic, so two threads with the same id cannot both insert; the
                // one that loses merges its resource into the stored one.
                Resource existingResource = resources.putIfAbsent(resourceId, resource);
                if (existingResource != null) {
                    existingResource.merge(resource);
                }
            });
        }

        Collection<String> traceLinks = getOutgoingTraceLinks(span);
        if (traceLinks != null) {
            outgoingTraceLinks.addAll(traceLinks);
        }

        checkSecurityIssue(span);
    }

    /**
     * Returns null unless the span's tags include topology.vertex equal to true. Tag values are
     * cast directly, so a tag of another type throws ClassCastException.
     */
    private static Collection<Resource> getResources(IxmevoSpan span) {
        Map<String, Object> tags = span.getTags();
        if (tags == null) {
            return null;
        }

        Boolean topologyVertex = (Boolean) tags.get("topology.vertex");
        if (!Boolean.TRUE.equals(topologyVertex)) {
            return null;
        }

        String className = span.getClassName();
        String operationName = span.getOperationName();
        String operationType = (String) tags.get("operation.type");
        long duration = span.getDuration();
        Boolean hasError = (Boolean) tags.get("error");
        String errorType = (String) tags.get("error.kind");
        Boolean hasSecurityViolation = (Boolean) tags.get("security.violated");
        Boolean hasSecurityBlock = (Boolean) tags.get("security.blocked");

        List<Resource> spanResources = new ArrayList<Resource>();

        Collection<String> resourceTraceLinks =
                (Collection<String>) span.getProperty("IXMEVO::RESOURCE_TRACE_LINKS");

        Collection<String> resourceNames = (Collection<String>) span.getProperty("IXMEVO::RESOURCE_NAMES");
        // Without resource names the span yields one resource named by its operation. With names
        // ["a", "b"] it yields two resources, each using its name in place of the operation name
        // and sharing the class name, type, error and security values.
        if (resourceNames == null || resourceNames.isEmpty()) {
            // Each new resource starts with count 1, an error count of 1 or 0, and a blank error
            // type stored as null. It also gets the span duration three times and security counts
            // of 1 or 0 from the tags.
            spanResources.add(
                    new Resource(
                            className,
                            operationName,
                            operationType,
                            1,
                            Boolean.TRUE.equals(hasError) ? 1L : 0L,
                            StringUtils.hasValue(errorType) ? errorType : null,
                            duration, duration, duration,
                            Boolean.TRUE.equals(hasSecurityViolation) ? 1L : 0L,
                            Boolean.TRUE.equals(hasSecurityBlock) ? 1L : 0L,
                            resourceTraceLinks
                    ));
        } else {
            List<Resource> resources = resourceNames.stream()
                    .map(resourceName -> new Resource(
                            className,
                            resourceName,
                            operationType,
                            1,
                            Boolean.TRUE.equals(hasError) ? 1L : 0L,
                            StringUtils.hasValue(errorType) ? errorType : null,
                            duration, duration, duration,
                            Boolean.TRUE.equals(hasSecurityViolation) ? 1L : 0L,
                            Boolean.TRUE.equals(hasSecurityBlock) ? 1L : 0L,
                            resourceTraceLinks
                    ))
                    .collect(Collectors.toList());
            spanResources.addAll(resources);
        }

        return spanResources;
    }

    /**
     * Reads the trace.links tag as a string collection; a span with no tags or without that tag
     * adds nothing.
     */
    private Collection<String> getOutgoingTraceLinks(IxmevoSpan span) {
        Map<String, Object> tags = span.getTags();
        if (tags == null) {
            return null;
        }

        return (Collection<String>) tags.get("trace.links");
    }

    /**
     * Only true tags are recorded, and they go through InvocationSupport.setAgentTag rather than
     * this object's tags map. A false tag never clears an earlier true.
     */
    private void checkSecurityIssue(IxmevoSpan span) {
        if (Boolean.TRUE.equals(span.getTag("security.blocked"))) {
            InvocationSupport.setAgentTag("security.blocked", true);
        }
        if (Boolean.TRUE.equals(span.getTag("security.violated"))) {
            InvocationSupport.setAgentTag("security.violated", true);
        }
    }

    public <T> T getProperty(String property) {
        return (T) properties.get(property);
    }

    /**
     * There is no null check here, so a null value makes the ConcurrentHashMap throw
     * NullPointerException.
     */
    public void putProperty(String property, Object value) {
        properties.put(property, value);
    }

    public <T> T removeProperty(String property) {
        return (T) properties.remove(property);
    }

    public boolean isReported() {
        return reported;
    }

    /**
     * The flag is one-way and volatile, so once it is set every thread sees the invocation as
     * reported.
     */
    public void setReported() {
        this.reported = true;
    }

}
