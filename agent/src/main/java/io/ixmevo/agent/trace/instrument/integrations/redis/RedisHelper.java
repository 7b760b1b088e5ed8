/*
 * Classifies Redis commands for tracing and holds the Redis integration's settings. The two
 * property-backed constants are read once, when the class is first loaded. isEnabled() decides
 * whether the Jedis instrumentation is installed. getOperationType() maps an uppercased command
 * name to a READ, WRITE, DELETE or EXECUTE category through a fixed lookup table; JedisHelper puts
 * that category on each span.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis;

import io.ixmevo.agent.core.util.PropertyUtils;

import java.util.HashMap;
import java.util.Map;

public final class RedisHelper {

    /**
     * When true, JedisHelper leaves the full command text out of the span tags but still records
     * the command name and its category.
     */
    public static final boolean MASK_REDIS_COMMAND = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.redis.command.mask", false);
    public static final String REDIS_CLASS_PREFIX = PropertyUtils.getStringProperty("ixmevo.agent.trace.integrations.redis.class.prefix");

    /**
     * Domain and class names that JedisHelper gives every Redis span it builds.
     */
    public static final String REDIS_DOMAIN_NAME = "Cache";
    public static final String REDIS_CLASS_NAME = "Redis";
    public static final String REDIS_OPERATION_NAME = "RedisCommand";

    /**
     * Built once by an instance initializer of an anonymous HashMap subclass and only read
     * afterwards. Keys are uppercase command names, so callers must uppercase before looking up.
     * Pop and removal commands such as BLPOP, SPOP and ZREMRANGEBYSCORE count as DELETE, since
     * they take elements out. EVAL and EVALSHA are the only EXECUTE entries.
     */
    private static final Map<String, String> OPERATION_TYPES = new HashMap<String, String>() {
        {
            put("APPEND", "WRITE");
            put("BGREWRITEAOF", "WRITE");
            put("BGSAVE", "WRITE");
            put("BITCOUNT", "READ");
            put("BGSAVE", "WRITE");
            put("BITFIELD", "WRITE");
            put("BITOP", "WRITE");
            put("BITPOS", "READ");
            put("BLPOP", "DELETE");
            put("BRPOP", "DELETE");
            put("BRPOPLPUSH", "WRITE");
            put("BZPOPMIN", "DELETE");
            put("BZPOPMAX", "DELETE");
            put("DBSIZE", "READ");
            put("DECR", "WRITE");
            put("DECRBY", "WRITE");
            put("DEL", "DELETE");
            put("EVAL", "EXECUTE");
            put("EVALSHA", "EXECUTE");
            put("EXISTS", "READ");
            put("EXPIRE", "WRITE");
            put("EXPIREAT", "WRITE");
            put("FLUSHALL", "DELETE");
            put("FLUSHDB", "DELETE");
            put("GEOADD", "WRITE");
            put("GEOHASH", "READ");
            put("GEOPOS", "READ");
            put("GEODIST", "READ");
            put("GEORADIUS", "READ");
            put("GEORADIUSBYMEMBER", "READ");
            put("GET", "READ");
            put("GETBIT", "READ");
            put("GETRANGE", "READ");
            put("GETSET", "WRITE");
            put("HDEL", "DELETE");
            put("HEXISTS", "READ");
            put("HGET", "READ");
            put("HGETALL", "READ");
            put("HINCRBY", "WRITE");
            put("HINCRBYFLOAT", "WRITE");
            put("HKEYS", "READ");
            put("HLEN", "READ");
            put("HMGET", "READ");
            put("HMSET", "WRITE");
            put("HSET", "WRITE");
            put("HSETNX", "WRITE");
            put("HSTRLEN", "READ");
            put("HVALS", "READ");
            put("INCR", "WRITE");
            put("INCRBY", "WRITE");
            put("INCRBYFLOAT", "WRITE");
            put("KEYS", "READ");
            put("LINDEX", "READ");
            put("LINSERT", "WRITE");
            put("LLEN", "READ");
            put("LPOP", "DELETE");
            put("LPUSH", "WRITE");
            put("LPUSHX", "WRITE");
            put("LRANGE", "READ");
            put("LREM", "DELETE");
            put("LSET", "WRITE");
            put("LTRIM", "DELETE");
            put("MGET", "READ");
            put("MSET", "WRITE");
            put("MSETNX", "WRITE");
            put("PERSIST", "WRITE");
            put("PEXPIRE", "WRITE");
            put("PEXPIREAT", "WRITE");
            put("PFADD", "WRITE");
            put("PFCOUNT", "READ");
            put("PFMERGE", "WRITE");
            put("PSETEX", "WRITE");
            put("PUBLISH", "WRITE");
            put("RPOP", "DELETE");
            put("RPOPLPUSH", "WRITE");
            put("RPUSH", "WRITE");
            put("RPUSHX", "WRITE");
            put("SADD", "WRITE");
            put("SCARD", "READ");
            put("SDIFFSTORE", "WRITE");
            put("SET", "WRITE");
            put("SETBIT", "WRITE");
            put("SETEX", "WRITE");
            put("SETNX", "WRITE");
            put("SETRANGE", "WRITE");
            put("SINTER", "READ");
            put("SINTERSTORE", "WRITE");
            put("SISMEMBER", "READ");
            put("SMEMBERS", "READ");
            put("SMOVE", "WRITE");
            put("SORT", "WRITE");
            put("SPOP", "DELETE");
            put("SRANDMEMBER", "READ");
            put("SREM", "DELETE");
            put("STRLEN", "READ");
            put("SUNION", "READ");
            put("SUNIONSTORE", "WRITE");
            put("ZADD", "WRITE");
            put("ZCARD", "READ");
            put("ZCOUNT", "READ");
            put("ZINCRBY", "WRITE");
            put("ZINTERSTORE", "WRITE");
            put("ZLEXCOUNT", "READ");
            put("ZPOPMAX", "DELETE");
            put("ZPOPMIN", "DELETE");
            put("ZRANGE", "READ");
            put("ZRANGEBYLEX", "READ");
            put("ZREVRANGEBYLEX", "READ");
            put("ZRANGEBYSCORE", "READ");
            put("ZRANK", "READ");
            put("ZREM", "DELETE");
            put("LPOP", "DELETE");
            put("ZREMRANGEBYLEX", "DELETE");
            put("ZREMRANGEBYRANK", "DELETE");
            put("ZREMRANGEBYSCORE", "DELETE");
            put("ZREVRANGE", "READ");
            put("ZREVRANGEBYSCORE", "READ");
            put("ZREVRANK", "READ");
            put("ZSCORE", "READ");
            put("ZUNIONSTORE", "WRITE");
            put("SCAN", "READ");
            put("SSCAN", "READ");
            put("HSCAN", "READ");
            put("ZSCAN", "READ");
            put("XADD", "WRITE");
            put("XRANGE", "READ");
            put("XREVRANGE", "READ");
            put("XLEN", "READ");
            put("XREAD", "READ");
            put("XREADGROUP", "READ");
            put("XPENDING", "READ");
        }
    };

    private RedisHelper() {
    }

    /**
     * The Redis-specific switch, when it is set at all, overrides the global integrations switch.
     * For example, redis.disable=false keeps Redis tracing on even with integrations.disable=true.
     * Only when the Redis property is absent (null) does the global flag decide, and it defaults
     * to enabled.
     */
    public static boolean isEnabled() {
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.redis.disable");
        if (disabled != null) {
            return !disabled;
        }

        return !PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.disable", false);
    }

    /**
     * The lookup is case-sensitive, so "get" gives "<unknown>" while "GET" gives "READ". A null
     * command also gives "<unknown>", because HashMap.get(null) returns null here. Any command
     * missing from the table, such as PING, also gives "<unknown>".
     */
    public static String getOperationType(String command) {
        String operationType = OPERATION_TYPES.get(command);
        if (operationType == null) {
            return "<unknown>";
        }
        return operationType;
    }

}
