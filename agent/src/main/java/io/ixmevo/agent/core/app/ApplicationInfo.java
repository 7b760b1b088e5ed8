/*
 * Carries ten application fields from a provider to the monitoring data built with them.
 * StandardApplicationInfoProvider fills one instance through the ten-argument constructor and
 * hands out copies made by the copy constructor, and MonitoringSupport.getApplicationInfo copies
 * once more before returning. Callers adjust a copy through the setters or the chained with
 * methods, and application-aware data reads it back through the getters in setApplicationInfo. No
 * method here checks or normalises a value, so any field may be null.
 */
package io.ixmevo.agent.core.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Information of the monitored application, copied into the reported monitoring data.
 * Mutable: callers adjust the instance they get, so providers hand out a new instance per call.
 */
public class ApplicationInfo {
    /**
     * Each field stays null until a constructor, setter or with method assigns it.
     */
    private String applicationId;
    private String applicationInstanceId;
    private String applicationDomainName;
    private String applicationClassName;
    private String applicationName;
    private String applicationVersion;
    private String applicationStage;
    private String applicationRuntime;
    private String applicationRuntimeVersion;
    /**
     * Tag name to value. StandardApplicationInfoProvider fills it from the properties under
     * ixmevo.agent.application.tag. and leaves it null, not empty, when there are none.
     */
    private Map<String, Object> applicationTags;

    /**
     * Leaves all ten fields null, to be filled through the setters and with methods.
     */
    public ApplicationInfo() {
    }

    /**
     * Stores each argument as given. The tags map is kept by reference, so later changes to that
     * map show in this instance and in whatever reads its tags.
     */
    public ApplicationInfo(String applicationId, String applicationInstanceId,
                           String applicationDomainName, String applicationClassName,
                           String applicationName, String applicationVersion, String applicationStage,
                           String applicationRuntime, String applicationRuntimeVersion,
                           Map<String, Object> applicationTags) {
        this.applicationId = applicationId;
        this.applicationInstanceId = applicationInstanceId;
        this.applicationDomainName = applicationDomainName;
        this.applicationClassName = applicationClassName;
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.applicationStage = applicationStage;
        this.applicationRuntime = applicationRuntime;
        this.applicationRuntimeVersion = applicationRuntimeVersion;
        this.applicationTags = applicationTags;
    }

    /**
     * A copy with a tags map of its own, so adjusting the copy leaves the original as it is.
     */
    public ApplicationInfo(ApplicationInfo applicationInfo) {
        // The nine strings can be shared because strings cannot change, while the tags go into a
        // new HashMap, so putting or removing a tag on the copy leaves the source map untouched;
        // the tag values themselves are still shared. A null source map stays null, and a null
        // argument throws NullPointerException as soon as its fields are read.
        this(applicationInfo.applicationId,
                applicationInfo.applicationInstanceId,
                applicationInfo.applicationDomainName,
                applicationInfo.applicationClassName,
                applicationInfo.applicationName,
                applicationInfo.applicationVersion,
                applicationInfo.applicationStage,
                applicationInfo.applicationRuntime,
                applicationInfo.applicationRuntimeVersion,
                applicationInfo.applicationTags != null ? new HashMap<String, Object>(applicationInfo.applicationTags) : null);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Unlike a builder, the with methods change this instance and return it. A chain such as
     * info.withApplicationId(a).withApplicationName(n) adjusts one object, so call them on a copy
     * obtained from the provider.
     */
    public ApplicationInfo withApplicationId(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public String getApplicationInstanceId() {
        return applicationInstanceId;
    }

    /**
     * The instance id has no plain setter, so after construction this method is its only writer.
     * The standard provider defaults it to a random UUID when its property is absent.
     */
    public ApplicationInfo withApplicationInstanceId(String applicationInstanceId) {
        this.applicationInstanceId = applicationInstanceId;
        return this;
    }

    public String getApplicationDomainName() {
        return applicationDomainName;
    }

    public void setApplicationDomainName(String applicationDomainName) {
        this.applicationDomainName = applicationDomainName;
    }

    public ApplicationInfo withApplicationDomainName(String applicationDomainName) {
        this.applicationDomainName = applicationDomainName;
        return this;
    }

    public String getApplicationClassName() {
        return applicationClassName;
    }

    public void setApplicationClassName(String applicationClassName) {
        this.applicationClassName = applicationClassName;
    }

    public ApplicationInfo withApplicationClassName(String applicationClassName) {
        this.applicationClassName = applicationClassName;
        return this;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public ApplicationInfo withApplicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public ApplicationInfo withApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
        return this;
    }

    public String getApplicationStage() {
        return applicationStage;
    }

    public ApplicationInfo withApplicationStage(String applicationStage) {
        this.applicationStage = applicationStage;
        return this;
    }

    public String getApplicationRuntime() {
        return applicationRuntime;
    }

    /**
     * In the standard provider the runtime is MonitoringSupport.APPLICATION_PLATFORM ("java") and
     * its version the java.version system property. These with methods let a caller report other
     * values.
     */
    public ApplicationInfo withApplicationRuntime(String applicationRuntime) {
        this.applicationRuntime = applicationRuntime;
        return this;
    }

    public String getApplicationRuntimeVersion() {
        return applicationRuntimeVersion;
    }

    public ApplicationInfo withApplicationRuntimeVersion(String applicationRuntimeVersion) {
        this.applicationRuntimeVersion = applicationRuntimeVersion;
        return this;
    }

    /**
     * Returns the live map, not a copy, so a caller holding a copied info can add tags to it
     * directly. The result is null when the instance was built without tags, since no setter
     * replaces this map.
     */
    public Map<String, Object> getApplicationTags() {
        return applicationTags;
    }

    @Override
    public String toString() {
        // Concatenation prints null fields as null and the tags through the map's own toString.
        return "ApplicationInfo{" +
                "applicationId=" + applicationId +
                ", applicationInstanceId=" + applicationInstanceId +
                ", applicationDomainName=" + applicationDomainName +
                ", applicationClassName=" + applicationClassName +
                ", applicationName=" + applicationName +
                ", applicationVersion=" + applicationVersion +
                ", applicationStage=" + applicationStage +
                ", applicationRuntime=" + applicationRuntime +
                ", applicationRuntimeVersion=" + applicationRuntimeVersion +
                ", applicationTags=" + applicationTags +
                "}";
    }

}
