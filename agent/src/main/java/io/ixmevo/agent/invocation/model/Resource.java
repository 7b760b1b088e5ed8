package io.ixmevo.agent.invocation.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A resource an invocation used (a table, a queue, a remote endpoint, ...), with its counts and
 * durations summed over every span that used it. Resources with the same type, name and
 * operation have the same id and are merged into one. Durations are milliseconds.
 */
public class Resource {

    private final String resourceType;
    private final String resourceName;
    private final String resourceOperation;

    private long resourceCount;
    private long resourceErrorCount;
    private final Set<String> resourceErrors = new LinkedHashSet<String>();
    private long resourceDuration;
    private long resourceMinDuration;
    private long resourceMaxDuration;
    private long resourceSecurityViolatedCount;
    private long resourceSecurityBlockedCount;
    private final Set<String> resourceTraceLinks = new LinkedHashSet<String>();

    /**
     * @param resourceDuration    total duration
     * @param resourceMinDuration shortest single duration
     * @param resourceMaxDuration longest single duration
     * @param resourceErrorType   error type, or null when there was no error
     * @param resourceTraceLinks  trace links, may be null
     */
    public Resource(String resourceType, String resourceName, String resourceOperation,
                    long resourceCount, long resourceErrorCount, String resourceErrorType,
                    long resourceDuration, long resourceMinDuration, long resourceMaxDuration,
                    long resourceSecurityViolatedCount, long resourceSecurityBlockedCount,
                    Collection<String> resourceTraceLinks) {
        this.resourceType = resourceType;
        this.resourceName = resourceName;
        this.resourceOperation = resourceOperation;
        this.resourceCount = resourceCount;
        this.resourceErrorCount = resourceErrorCount;
        if (resourceErrorType != null) {
            this.resourceErrors.add(resourceErrorType);
        }
        this.resourceDuration = resourceDuration;
        this.resourceMinDuration = resourceMinDuration;
        this.resourceMaxDuration = resourceMaxDuration;
        this.resourceSecurityViolatedCount = resourceSecurityViolatedCount;
        this.resourceSecurityBlockedCount = resourceSecurityBlockedCount;
        if (resourceTraceLinks != null) {
            this.resourceTraceLinks.addAll(resourceTraceLinks);
        }
    }

    /**
     * Type, name and operation joined by '$'.
     */
    public String getId() {
        return resourceType + "$" + resourceName + "$" + resourceOperation;
    }

    /**
     * Adds the other resource's counts and durations to this one and takes the union of the
     * error types and trace links. Several threads may merge into one resource; the merged-in
     * resource is a fresh one that no other thread changes.
     */
    public synchronized void merge(Resource resource) {
        resourceCount += resource.resourceCount;
        resourceErrorCount += resource.resourceErrorCount;
        resourceErrors.addAll(resource.resourceErrors);
        resourceDuration += resource.resourceDuration;
        resourceMinDuration = Math.min(resourceMinDuration, resource.resourceMinDuration);
        resourceMaxDuration = Math.max(resourceMaxDuration, resource.resourceMaxDuration);
        resourceSecurityViolatedCount += resource.resourceSecurityViolatedCount;
        resourceSecurityBlockedCount += resource.resourceSecurityBlockedCount;
        resourceTraceLinks.addAll(resource.resourceTraceLinks);
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceOperation() {
        return resourceOperation;
    }

    public synchronized long getResourceCount() {
        return resourceCount;
    }

    public synchronized long getResourceErrorCount() {
        return resourceErrorCount;
    }

    public synchronized Collection<String> getResourceErrors() {
        return new ArrayList<String>(resourceErrors);
    }

    public synchronized long getResourceDuration() {
        return resourceDuration;
    }

    public synchronized long getResourceMinDuration() {
        return resourceMinDuration;
    }

    public synchronized long getResourceMaxDuration() {
        return resourceMaxDuration;
    }

    public synchronized long getResourceSecurityViolatedCount() {
        return resourceSecurityViolatedCount;
    }

    public synchronized long getResourceSecurityBlockedCount() {
        return resourceSecurityBlockedCount;
    }

    public synchronized Collection<String> getResourceTraceLinks() {
        return new ArrayList<String>(resourceTraceLinks);
    }

    @Override
    public synchronized String toString() {
        return "Resource{" +
                "resourceType='" + resourceType + '\'' +
                ", resourceName='" + resourceName + '\'' +
                ", resourceOperation='" + resourceOperation + '\'' +
                ", resourceCount=" + resourceCount +
                ", resourceErrorCount=" + resourceErrorCount +
                ", resourceDuration=" + resourceDuration +
                '}';
    }

}
