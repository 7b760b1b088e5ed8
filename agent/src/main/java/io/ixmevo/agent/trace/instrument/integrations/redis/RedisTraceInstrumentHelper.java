/*
 * Classifies a Redis command name as one of four categories: READ, WRITE, DELETE or EXECUTE. It
 * looks the name up in a fixed, static table built once when the class loads and never modified
 * afterwards. A caller passes the command verb, and gets back the category or the placeholder
 * "<unknown>". The class only exposes a static method and cannot be instantiated.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis;

import java.util.HashMap;
import java.util.Map;

public final class RedisTraceInstrumentHelper {

    /**
     * Keys are upper-case command verbs only, so lookups are case-sensitive: "GET" maps to READ
     * but "get" is not found. Blocking and non-blocking pops, trims and removals count as DELETE.
     * EVAL and EVALSHA are the only EXECUTE entries. The table is populated in an
     * anonymous-subclass initializer. A repeated put for an existing key simply overwrites the
     * earlier entry.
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

    /**
     * Private so the helper is used only through its static lookup.
     */
    private RedisTraceInstrumentHelper() {

    }

    /**
     * For example, "ZADD" returns "WRITE" and "LPOP" returns "DELETE". Any verb missing from the
     * table, including lower-case spellings and a null argument, returns "<unknown>". The caller
     * therefore never receives null.
     */
    public static String getOperationType(String command) {
        String operationType = OPERATION_TYPES.get(command);
        // HashMap.get returns null both for absent keys and for a null key, and both cases end up
        // here.
        if (operationType == null) {
            return "<unknown>";
        }
        return operationType;
    }

}
