/*
 * Wraps another ApplicationInfoProvider and fills in Spring web defaults on the info object it
 * returns, changing that object in place: domain "API", class "Spring" and name "MySpringWebApp"
 * are set only where the wrapped value is null or empty.
 */
package io.ixmevo.agent.integrations.spring.web.app.impl;

import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.app.ApplicationInfoProvider;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.integrations.spring.web.SpringWebSupport;

public class SpringWebApplicationInfoProvider implements ApplicationInfoProvider {

    private final ApplicationInfoProvider applicationInfoProvider;

    public SpringWebApplicationInfoProvider(ApplicationInfoProvider applicationInfoProvider) {
        this.applicationInfoProvider = applicationInfoProvider;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        ApplicationInfo applicationInfo = applicationInfoProvider.getApplicationInfo();
        if (StringUtils.isNullOrEmpty(applicationInfo.getApplicationDomainName())) {
            applicationInfo.setApplicationDomainName("API");
        }
        if (StringUtils.isNullOrEmpty(applicationInfo.getApplicationClassName())) {
            applicationInfo.setApplicationClassName("Spring");
        }
        if (StringUtils.isNullOrEmpty(applicationInfo.getApplicationName())) {
            applicationInfo.setApplicationName("MySpringWebApp");
        }
        // The id is overwritten on every call, even when the wrapped provider set one, so it
        // follows the final name, e.g. the prefix followed by "MySpringWebApp" when no name was
        // given.
        applicationInfo.setApplicationId(SpringWebSupport.SPRING_APP_ID_PREFIX + applicationInfo.getApplicationName());
        return applicationInfo;
    }

}
