/*
 * Scans every agent property for three name prefixes and builds a traceable config from each
 * match. The first two prefixes give configs that may replace arguments and run the argument proxy
 * action. The third prefix gives configs that may replace return values and run the return-value
 * proxy action. All of these configs use the proxy injector span factory, which captures the
 * caller's active span for the actions to restore.
 */
package io.ixmevo.agent.trace.instrument.proxy;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.config.TraceableConfigProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Turns agent properties into traceable configs; each matching property's value is parsed as one
 * config, and a malformed one is logged and skipped.
 */
public class TraceAwareProxyInjectorConfigProvider implements TraceableConfigProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(TraceAwareProxyInjectorConfigProvider.class);

    private static final String PROXY_INJECTOR_CONFIG_PROP_PREFIX =
            "ixmevo.agent.trace.instrument.proxy.injector.config";
    private static final String PROXY_ARG_INJECTOR_CONFIG_PROP_PREFIX =
            "ixmevo.agent.trace.instrument.proxy.arg.injector.config";
    private static final String PROXY_RETURN_VALUE_INJECTOR_CONFIG_PROP_PREFIX =
            "ixmevo.agent.trace.instrument.proxy.retval.injector.config";

    @Override
    public Collection<TraceableConfig> getTraceableConfigs() {
        List<TraceableConfig> traceableConfigs = new ArrayList<TraceableConfig>();

        for (Map.Entry<String, String> entry : PropertyUtils.getProperties().entrySet()) {
            String propName = entry.getKey();
            try {
                // Matching is by prefix, so keys such as the prefix plus ".1" and plus ".2" each
                // add their own config. None of the three prefixes is a prefix of another, so a
                // property lands in at most one branch.
                if (propName.startsWith(PROXY_INJECTOR_CONFIG_PROP_PREFIX) ||
                        propName.startsWith(PROXY_ARG_INJECTOR_CONFIG_PROP_PREFIX)) {

                    String propValue = entry.getValue();
                    // A parse that throws IllegalArgumentException drops only this property. Any
                    // other exception leaves the loop and aborts the whole scan.
                    TraceableConfig traceableConfig = TraceableConfig.parseFrom(propValue);
                    traceableConfig.setUpdateArguments(true);
                    traceableConfig.setSpanFactory(TraceAwareProxyInjectorSpanFactory.class);
                    traceableConfig.setAction(TraceAwareArgProxyInjectorAction.class);
                    traceableConfigs.add(traceableConfig);
                } else if (propName.startsWith(PROXY_RETURN_VALUE_INJECTOR_CONFIG_PROP_PREFIX)) {
                    String propValue = entry.getValue();
                    TraceableConfig traceableConfig = TraceableConfig.parseFrom(propValue);
                    traceableConfig.setUpdateReturnValue(true);
                    traceableConfig.setSpanFactory(TraceAwareProxyInjectorSpanFactory.class);
                    traceableConfig.setAction(TraceAwareReturnValueProxyInjectorAction.class);
                    traceableConfigs.add(traceableConfig);
                }
            } catch (IllegalArgumentException e) {
                // The property name is logged rather than the value, so the bad entry can be found
                // in the agent configuration.
                LOGGER.error("Skipping invalid proxy injector config " + propName, e);
            }
        }

        // The list is empty when no property carries any of the prefixes.
        return traceableConfigs;
    }

}
