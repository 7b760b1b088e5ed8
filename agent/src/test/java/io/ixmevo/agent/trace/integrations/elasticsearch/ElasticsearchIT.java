/*
 * Runs a small program under the agent against a local Elasticsearch stub and checks the spans the
 * agent reports. ElasticsearchMain sends a PUT, a GET and a POST in that order. Each test reads
 * the run's exit code, its standard output and the Span items that AgentRun collected. It then
 * looks up each request's span by HTTP method through span(). The second test sets the body-mask
 * property and checks that request bodies are then left out of the tags.
 */
package io.ixmevo.agent.trace.integrations.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import io.ixmevo.stubs.elasticsearch.ElasticsearchStub;
import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Requests made through the Elasticsearch low-level REST client 6.x become Elasticsearch spans, run as a user
 * runs the agent against the Elasticsearch stand-in on 127.0.0.1.
 */
class ElasticsearchIT {

    /** Indexes a document, gets it back and searches its index. Args: port of the stand-in. */
    public static class ElasticsearchMain {
        public static void main(String[] args) throws Exception {
            // The port comes from args[0], and parseInt throws on a missing or non-numeric
            // argument, so the run exits non-zero. Closing the client in try-with-resources ends
            // its I/O so the program can return from main.
            try (RestClient client = RestClient.builder(new HttpHost("127.0.0.1", Integer.parseInt(args[0]))).build()) {
                Request index = new Request("PUT", "/shop/_doc/1");
                index.setJsonEntity("{\"item\":\"book\"}");
                // The PUT must come first because the GET below reads back the same document id.
                client.performRequest(index);
                // The first test looks in stdout for the `_source` this GET returns.
                System.out.println(EntityUtils.toString(client.performRequest(new Request("GET", "/shop/_doc/1")).getEntity()));
                Request search = new Request("POST", "/shop/_search");
                search.setJsonEntity("{\"query\":{\"match_all\":{}}}");
                System.out.println(EntityUtils.toString(client.performRequest(search).getEntity()));
            }
        }
    }

    @Test
    void restClientRequestsBecomeElasticsearchSpans() throws Exception {
        AgentRun.Result result;
        // The stub is started with 0 and its actual port is read back through port(). It is closed
        // once the agent run has finished.
        try (ElasticsearchStub elasticsearch = ElasticsearchStub.start(0)) {
            result = AgentRun.with().run(ElasticsearchMain.class, String.valueOf(elasticsearch.port()));
        }

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("\"_source\":{\"item\":\"book\"}"), result.toString());
        // Only DB/ELASTICSEARCH spans are kept, and exactly three are expected, one per request.
        List<JsonNode> spans = result.items("Span").stream()
                .filter(s -> "DB".equals(s.path("domainName").asText()) && "ELASTICSEARCH".equals(s.path("className").asText()))
                .collect(Collectors.toList());
        assertEquals(3, spans.size(), result.items("Span") + "\n" + result);

        JsonNode index = span(spans, "PUT");
        // The operation name is the URI cut to its first segment: "/shop/_doc/1" gives "/shop",
        // the same value as the normalized_uri tag.
        assertEquals("/shop", index.path("operationName").asText());
        assertEquals("/shop/_doc/1", index.path("tags").path("elasticsearch.uri").asText());
        assertEquals("/shop", index.path("tags").path("elasticsearch.normalized_uri").asText());
        assertEquals("{\"item\":\"book\"}", index.path("tags").path("elasticsearch.body").asText());
        assertEquals("127.0.0.1", index.path("tags").path("elasticsearch.host").asText());
        assertEquals("elasticsearch", index.path("tags").path("db.type").asText());
        assertEquals("PUT", index.path("tags").path("operation.type").asText());

        JsonNode get = span(spans, "GET");
        assertEquals("/shop/_doc/1", get.path("tags").path("elasticsearch.uri").asText());
        // The GET carries no entity, so no body tag is expected.
        assertTrue(get.path("tags").path("elasticsearch.body").isMissingNode(), get.toString());
        JsonNode search = span(spans, "POST");
        assertEquals("/shop/_search", search.path("tags").path("elasticsearch.uri").asText());
        assertEquals("{\"query\":{\"match_all\":{}}}", search.path("tags").path("elasticsearch.body").asText());
    }

    @Test
    void maskedBodyIsNotTagged() throws Exception {
        AgentRun.Result result;
        try (ElasticsearchStub elasticsearch = ElasticsearchStub.start(0)) {
            result = AgentRun.with("ixmevo.agent.trace.integrations.elasticsearch.body.mask", "true")
                    .run(ElasticsearchMain.class, String.valueOf(elasticsearch.port()));
        }

        assertEquals(0, result.exitCode, result.toString());
        // Here all Span items are searched without the DB filter, but span() still requires
        // exactly one with method PUT.
        JsonNode index = span(result.items("Span"), "PUT");
        assertEquals("/shop/_doc/1", index.path("tags").path("elasticsearch.uri").asText());
        // With the mask on, the URI is still tagged but the body is not.
        assertTrue(index.path("tags").path("elasticsearch.body").isMissingNode(), index.toString());
    }

    /** The one span of the given request method. */
    private static JsonNode span(List<JsonNode> spans, String method) {
        // Matching is on the elasticsearch.method tag. Asserting a count of 1 makes the test fail
        // on zero or duplicate spans rather than silently pick one.
        List<JsonNode> found = spans.stream()
                .filter(s -> method.equals(s.path("tags").path("elasticsearch.method").asText()))
                .collect(Collectors.toList());
        assertEquals(1, found.size(), spans.toString());
        return found.get(0);
    }
}
