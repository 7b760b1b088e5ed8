/*
 * Runs one small main class per Redis client library under the agent through AgentRun and checks
 * the Redis spans that each run reports. Each main sends a fixed sequence of commands on keys of
 * its own. redisSpan picks the single span of a command type and checks its db.type; the tests
 * then compare host, operation name, command text, operation type and error tags. Jedis and
 * Redisson spans carry the command as spaced text, while Lettuce spans carry its wire encoding, so
 * the two Lettuce tests share assertLettuceSpans. Two runs vary the setup: Jedis without the
 * opened JDK packages, and Lettuce 5 with masking on.
 */
package io.ixmevo.agent.trace.integrations.redis;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Redis commands sent through Jedis 2.x, Lettuce 4.x and 5.x and Redisson become Redis spans, run as
 * a user runs the agent against redis-server on 127.0.0.1:6379 (started by .ci/run).
 */
class RedisIT {

    /** Jedis 2.x: SET then GET. */
    public static class JedisMain {
        public static void main(String[] args) {
            // try-with-resources closes the connection so the JVM can exit.
            try (redis.clients.jedis.Jedis jedis = new redis.clients.jedis.Jedis("127.0.0.1", 6379)) {
                jedis.set("jedis-key", "jedis-value");
                System.out.println(jedis.get("jedis-key"));
            }
        }
    }

    /** Lettuce 4.x (com.lambdaworks): SET, GET, PING, then INCR of the text value, which Redis refuses. */
    public static class Lettuce4Main {
        public static void main(String[] args) {
            com.lambdaworks.redis.RedisClient client = com.lambdaworks.redis.RedisClient.create("redis://127.0.0.1:6379");
            try (com.lambdaworks.redis.api.StatefulRedisConnection<String, String> connection = client.connect()) {
                connection.sync().set("lettuce4-key", "lettuce4-value");
                System.out.println(connection.sync().get("lettuce4-key"));
                System.out.println(connection.sync().ping());
                // INCR on a text value gets an error reply from Redis, thrown as
                // RedisCommandExecutionException. Catching it keeps the exit code at 0.
                connection.sync().incr("lettuce4-key");
            } catch (com.lambdaworks.redis.RedisCommandExecutionException e) {
                System.out.println("refused: " + e.getMessage());
            } finally {
                // shutdown in finally stops the client's threads even after the refused command.
                client.shutdown();
            }
        }
    }

    /** Lettuce 5.x (io.lettuce): SET, GET, PING, then INCR of the text value, which Redis refuses. */
    public static class Lettuce5Main {
        public static void main(String[] args) {
            io.lettuce.core.RedisClient client = io.lettuce.core.RedisClient.create("redis://127.0.0.1:6379");
            try (io.lettuce.core.api.StatefulRedisConnection<String, String> connection = client.connect()) {
                connection.sync().set("lettuce5-key", "lettuce5-value");
                System.out.println(connection.sync().get("lettuce5-key"));
                System.out.println(connection.sync().ping());
                // Same refused INCR as the 4.x run, with the 5.x exception type.
                connection.sync().incr("lettuce5-key");
            } catch (io.lettuce.core.RedisCommandExecutionException e) {
                System.out.println("refused: " + e.getMessage());
            } finally {
                client.shutdown();
            }
        }
    }

    /** Redisson: SET then GET of a string bucket. */
    public static class RedissonMain {
        public static void main(String[] args) {
            org.redisson.config.Config config = new org.redisson.config.Config();
            // A minimum idle size of 1 and a pool of 2 keep the number of connections Redisson
            // opens small.
            config.useSingleServer().setAddress("redis://127.0.0.1:6379").setConnectionMinimumIdleSize(1).setConnectionPoolSize(2);
            org.redisson.api.RedissonClient redisson = org.redisson.Redisson.create(config);
            try {
                // StringCodec stores the value as plain text, which is what the command tag is
                // compared with.
                org.redisson.api.RBucket<String> bucket = redisson.getBucket("redisson-key", org.redisson.client.codec.StringCodec.INSTANCE);
                bucket.set("redisson-value");
                System.out.println(bucket.get());
            } finally {
                // Without shutdown Redisson's threads would keep the JVM alive.
                redisson.shutdown();
            }
        }
    }

    @Test
    void jedisCommandsBecomeRedisSpans() throws Exception {
        // Jedis needs java.io and java.net opened to read the host behind its socket stream
        AgentRun.Result result = AgentRun.with().jvmArg("--add-opens=java.base/java.io=ALL-UNNAMED")
                .jvmArg("--add-opens=java.base/java.net=ALL-UNNAMED").run(JedisMain.class);

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("jedis-value"), result.toString());
        // The host is the socket's host name, looked up the way Jedis' socket does
        String host = InetAddress.getByName("127.0.0.1").getHostName();
        JsonNode set = redisSpan(result, "SET");
        // With the host readable, a Jedis span is named after the host rather than the command.
        assertEquals(host, set.path("operationName").asText());
        assertEquals(host, tags(set).path("redis.host").asText());
        assertEquals("SET jedis-key jedis-value", tags(set).path("redis.command").asText());
        assertEquals("WRITE", tags(set).path("operation.type").asText());
        assertEquals("GET jedis-key", tags(redisSpan(result, "GET")).path("redis.command").asText());
    }

    @Test
    void jedisSpanIsNamedByTheCommandWhenTheHostCannotBeRead() throws Exception {
        // No --add-opens here, so the host behind the socket cannot be read.
        AgentRun.Result result = AgentRun.with().run(JedisMain.class);

        assertEquals(0, result.exitCode, result.toString());
        JsonNode set = redisSpan(result, "SET");
        assertEquals("SET", set.path("operationName").asText());
        // Accepts the host tag either absent or a JSON null.
        assertTrue(tags(set).path("redis.host").isMissingNode() || tags(set).path("redis.host").isNull(), set.toString());
        assertEquals("SET jedis-key jedis-value", tags(set).path("redis.command").asText());
        // The unreadable fields are reported once, not at every command
        assertFalse(result.stderr.contains("Error occurred while getting hostname of Redis"), result.stderr);
    }

    @Test
    void lettuce4CommandsBecomeRedisSpans() throws Exception {
        AgentRun.Result result = AgentRun.with().run(Lettuce4Main.class);

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("lettuce4-value"), result.toString());
        assertLettuceSpans(result, "lettuce4-key", "lettuce4-value");
    }

    @Test
    void lettuce5CommandsBecomeRedisSpans() throws Exception {
        AgentRun.Result result = AgentRun.with().run(Lettuce5Main.class);

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("lettuce5-value"), result.toString());
        assertLettuceSpans(result, "lettuce5-key", "lettuce5-value");
    }

    @Test
    void maskedCommandKeepsItsTypeButNotItsText() throws Exception {
        AgentRun.Result result = AgentRun.with("ixmevo.agent.trace.integrations.redis.command.mask", "true")
                .run(Lettuce5Main.class);

        assertEquals(0, result.exitCode, result.toString());
        JsonNode set = redisSpan(result, "SET");
        // Masking removes the text but keeps the host tag.
        assertEquals("127.0.0.1", tags(set).path("redis.host").asText());
        assertTrue(tags(set).path("redis.command").isMissingNode(), set.toString());
        // The command text must not reappear under db.statement either.
        assertTrue(tags(set).path("db.statement").isMissingNode(), set.toString());
    }

    @Test
    void redissonCommandsBecomeRedisSpans() throws Exception {
        AgentRun.Result result = AgentRun.with().run(RedissonMain.class);

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("redisson-value"), result.toString());
        JsonNode set = redisSpan(result, "SET");
        // Redisson names its span after the host, like Lettuce.
        assertEquals("127.0.0.1", set.path("operationName").asText());
        assertEquals("127.0.0.1", tags(set).path("redis.host").asText());
        // The value is handed to the connection as a netty buffer and printed as its text
        assertEquals("SET redisson-key redisson-value", tags(set).path("redis.command").asText());
        // GET is typed READ, the counterpart of SET's WRITE.
        assertEquals("READ", tags(redisSpan(result, "GET")).path("operation.type").asText());
    }

    /** Lettuce tags the command in its wire (RESP) encoding. */
    private static void assertLettuceSpans(AgentRun.Result result, String key, String value) throws Exception {
        JsonNode set = redisSpan(result, "SET");
        assertEquals("127.0.0.1", set.path("operationName").asText());
        assertEquals("127.0.0.1", tags(set).path("redis.host").asText());
        // For key "lettuce5-key" (12 characters) and value "lettuce5-value" (14), this expects
        // "*3\r\n$3\r\nSET\r\n$12\r\nlettuce5-key\r\n$14\r\nlettuce5-value\r\n". That is an array
        // of three bulk strings, each preceded by its length. length() counts characters, which
        // equal bytes only for ASCII keys like these.
        assertEquals("*3\r\n$3\r\nSET\r\n$" + key.length() + "\r\n" + key + "\r\n$" + value.length() + "\r\n" + value + "\r\n",
                tags(set).path("redis.command").asText());
        assertEquals("WRITE", tags(set).path("operation.type").asText());
        assertEquals("READ", tags(redisSpan(result, "GET")).path("operation.type").asText());
        // A command without arguments
        assertEquals("*1\r\n$4\r\nPING\r\n", tags(redisSpan(result, "PING")).path("redis.command").asText());
        // A command that Redis refuses carries the same error tags as one whose dispatch throws
        JsonNode incr = redisSpan(result, "INCR");
        // The error tags must include the exception's simple class name and the error text that
        // Redis sent back.
        assertTrue(tags(incr).path("error").asBoolean(), incr.toString());
        assertEquals("RedisCommandExecutionException", tags(incr).path("error.kind").asText(), incr.toString());
        assertEquals("ERR value is not an integer or out of range", tags(incr).path("error.message").asText());
    }

    /** The one Redis span of the given command type. */
    private static JsonNode redisSpan(AgentRun.Result result, String commandType) throws Exception {
        // Keeps Cache/Redis spans whose redis.command.type tag matches.
        List<JsonNode> spans = result.items("Span").stream()
                .filter(s -> "Cache".equals(s.path("domainName").asText()) && "Redis".equals(s.path("className").asText()))
                .filter(s -> commandType.equals(tags(s).path("redis.command.type").asText()))
                .collect(Collectors.toList());
        // Checked apart from the count so that an absent span gets a message listing every span
        // and the run output.
        assertFalse(spans.isEmpty(), "no Redis span for " + commandType + ": " + result.items("Span") + "\n" + result);
        assertEquals(1, spans.size(), spans.toString());
        JsonNode span = spans.get(0);
        // Every span this returns is also checked for db.type "redis".
        assertEquals("redis", tags(span).path("db.type").asText());
        return span;
    }

    private static JsonNode tags(JsonNode span) {
        // path() returns a missing node rather than null, so chained path() calls on an absent tag
        // never throw.
        return span.path("tags");
    }
}
