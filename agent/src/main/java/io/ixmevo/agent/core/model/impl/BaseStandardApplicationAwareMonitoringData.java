/*
 * Holds the ten application fields of monitoring data and fills them from an ApplicationInfo, from
 * another application-aware data instance, or from explicit values. The ApplicationInfo
 * constructor first passes the id to BaseStandardMonitoringData and then uses setApplicationInfo,
 * so it copies exactly as later calls do. Both setters overwrite all ten fields at once, nulls
 * included. Both share their source's tags map instead of copying it.
 */
package io.ixmevo.agent.core.model.impl;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.model.ApplicationAwareMonitoringData;
import io.ixmevo.agent.core.model.MutableApplicationAwareMonitoringData;

import java.util.Map;

/**
 * Base class of monitoring data carrying application information
 */
public abstract class BaseStandardApplicationAwareMonitoringData extends BaseStandardMonitoringData
        implements MutableApplicationAwareMonitoringData {

    /**
     * Protected so subclasses can read and change the fields directly; nothing here validates
     * them.
     */
    protected String applicationId;
    protected String applicationInstanceId;
    protected String applicationDomainName;
    protected String applicationClassName;
    protected String applicationName;
    protected String applicationVersion;
    protected String applicationStage;
    protected String applicationRuntime;
    protected String applicationRuntimeVersion;
    /**
     * This map is the same object as in the source that filled it: an ApplicationInfo, another
     * data instance or the constructor argument.
     */
    protected Map<String, Object> applicationTags;

    /**
     * A null application info leaves the application fields null.
     */
    public BaseStandardApplicationAwareMonitoringData(String id, ApplicationInfo applicationInfo) {
        super(id);
        setApplicationInfo(applicationInfo);
    }

    /**
     * Takes each value as given, including the tags map, which is kept by reference.
     */
    public BaseStandardApplicationAwareMonitoringData(String id,
                                                      String applicationId, String applicationInstanceId,
                                                      String applicationDomainName, String applicationClassName,
                                                      String applicationName,
                                                      String applicationVersion, String applicationStage,
                                                      String applicationRuntime, String applicationRuntimeVersion,
                                                      Map<String, Object> applicationTags) {
        super(id);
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

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getApplicationInstanceId() {
        return applicationInstanceId;
    }

    @Override
    public String getApplicationDomainName() {
        return applicationDomainName;
    }

    @Override
    public String getApplicationClassName() {
        return applicationClassName;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public String getApplicationStage() {
        return applicationStage;
    }

    @Override
    public String getApplicationRuntime() {
        return applicationRuntime;
    }

    @Override
    public String getApplicationRuntimeVersion() {
        return applicationRuntimeVersion;
    }

    /**
     * Hands out the stored map itself, so changes through the returned map change this data.
     */
    @Override
    public Map<String, Object> getApplicationTags() {
        return applicationTags;
    }

    @Override
    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        // A null info is ignored rather than clearing the fields, so calling with null after an
        // earlier info keeps the earlier values.
        if (applicationInfo == null) {
            return;
        }
        // Every field is overwritten, nulls included. For example, an info with only a name set
        // clears an id that was set before.
        this.applicationId = applicationInfo.getApplicationId();
        this.applicationInstanceId = applicationInfo.getApplicationInstanceId();
        this.applicationDomainName = applicationInfo.getApplicationDomainName();
        this.applicationClassName = applicationInfo.getApplicationClassName();
        this.applicationName = applicationInfo.getApplicationName();
        this.applicationVersion = applicationInfo.getApplicationVersion();
        this.applicationStage = applicationInfo.getApplicationStage();
        this.applicationRuntime = applicationInfo.getApplicationRuntime();
        this.applicationRuntimeVersion = applicationInfo.getApplicationRuntimeVersion();
        // The map is not copied. Data filled from the info returned by
        // MonitoringSupport.getApplicationInfo keeps that copy's tags map, so a caller who keeps
        // changing tags on that info changes them here too.
        this.applicationTags = applicationInfo.getApplicationTags();
    }

    @Override
    public void setApplicationInfoFrom(ApplicationAwareMonitoringData monitoringData) {
        // Same null rule as setApplicationInfo; copies between two data instances without an
        // ApplicationInfo in between.
        if (monitoringData == null) {
            return;
        }
        this.applicationId = monitoringData.getApplicationId();
        this.applicationInstanceId = monitoringData.getApplicationInstanceId();
        this.applicationDomainName = monitoringData.getApplicationDomainName();
        this.applicationClassName = monitoringData.getApplicationClassName();
        this.applicationName = monitoringData.getApplicationName();
        this.applicationVersion = monitoringData.getApplicationVersion();
        this.applicationStage = monitoringData.getApplicationStage();
        this.applicationRuntime = monitoringData.getApplicationRuntime();
        this.applicationRuntimeVersion = monitoringData.getApplicationRuntimeVersion();
        // Both instances now share one tags map, so a tag added through one's getApplicationTags
        // also shows in the other.
        this.applicationTags = monitoringData.getApplicationTags();
    }

}
