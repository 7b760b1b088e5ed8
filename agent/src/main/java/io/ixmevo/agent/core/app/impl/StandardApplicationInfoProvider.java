package io.ixmevo.agent.core.app.impl;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.app.ApplicationInfoProvider;
import io.ixmevo.agent.core.util.PropertyUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Default {@link ApplicationInfoProvider} which takes the application info from the properties
 * <code>ixmevo.agent.application.{id, instanceid, domainname, classname, name, version, stage}</code>
 * and the tags from the properties prefixed by <code>ixmevo.agent.application.tag.</code>
 * (the rest of the name is the tag name). The properties are read once, at construction.
 * Without <code>ixmevo.agent.application.instanceid</code>, the instance id is a random UUID
 * generated once per JVM. The runtime is "java" and its version the JVM's.
 */
public class StandardApplicationInfoProvider implements ApplicationInfoProvider {

    private static final String PROPERTY_PREFIX = "ixmevo.agent.application.";
    private static final String TAG_PROPERTY_PREFIX = PROPERTY_PREFIX + "tag.";

    private final ApplicationInfo applicationInfo;

    public StandardApplicationInfoProvider() {
        Map<String, Object> applicationTags = null;
        for (Map.Entry<String, String> e : PropertyUtils.getProperties().entrySet()) {
            String propertyName = e.getKey();
            if (propertyName.startsWith(TAG_PROPERTY_PREFIX) && propertyName.length() > TAG_PROPERTY_PREFIX.length()) {
                if (applicationTags == null) {
                    applicationTags = new HashMap<String, Object>();
                }
                applicationTags.put(propertyName.substring(TAG_PROPERTY_PREFIX.length()), e.getValue());
            }
        }
        this.applicationInfo = new ApplicationInfo(
                PropertyUtils.getStringProperty(PROPERTY_PREFIX + "id"),
                PropertyUtils.getStringProperty(PROPERTY_PREFIX + "instanceid", UUID.randomUUID().toString()),
                PropertyUtils.getStringProperty(PROPERTY_PREFIX + "domainname"),
                PropertyUtils.getStringProperty(PROPERTY_PREFIX + "classname"),
                PropertyUtils.getStringProperty(PROPERTY_PREFIX + "name"),
                PropertyUtils.getStringProperty(PROPERTY_PREFIX + "version"),
                PropertyUtils.getStringProperty(PROPERTY_PREFIX + "stage"),
                MonitoringSupport.APPLICATION_PLATFORM,
                APPLICATION_RUNTIME_VERSION,
                applicationTags);
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        // A copy, so a caller that adjusts it leaves the next caller's info as it is.
        return new ApplicationInfo(applicationInfo);
    }

}
