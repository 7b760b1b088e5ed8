/*
 * Shared base for the Redis trace config providers. It holds the span naming constants, plus a
 * command-masking flag and an optional class-name prefix that are read from agent properties once,
 * when the class initializes. It also decides whether Redis tracing is enabled.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.instrument.config.TraceableConfigProvider;

public abstract class AbstractRedisTraceableConfigProvider implements TraceableConfigProvider {

    protected static final String REDIS_DOMAIN_NAME = "Cache";
    protected static final String REDIS_CLASS_NAME = "Redis";
    protected static final String REDIS_OPERATION_NAME = "RedisCommand";

    protected static final boolean MASK_REDIS_COMMAND = PropertyUtils
            .getBooleanProperty("ixmevo.agent.trace.integrations.redis.command.mask", false);
    protected static final String REDIS_CLASS_PREFIX = PropertyUtils
            .getStringProperty("ixmevo.agent.trace.integrations.redis.class.prefix");

    @Override
    public boolean isEnabled() {
        // The Redis-specific switch wins whenever it is set, in either direction. Only when it is
        // absent does the general integrations switch apply, and that switch defaults to enabled.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.redis.disable");
        if (disabled != null) {
            return !disabled;
        } else {
            return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
        }
    }

}
