package io.ixmevo.agent.trace.integrations.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Requests sent through Apache HttpClient 4.x and OkHttp 3.x to a local JDK HTTP server become
 * HTTP client spans, and the span context travels to the server in the request headers.
 */
class HttpClientIT {

    /**
     * Local server on 127.0.0.1: "/missing" answers 404, "/secure" without an Authorization header 401 with a
     * Basic challenge, anything else 200 "pong". It prints the trace headers of each request it receives as
     * "received path=... trace-id=... span-id=..." (all values of each, comma-separated).
     */
    static HttpServer startServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("received path=" + exchange.getRequestURI().getPath()
                    + " trace-id=" + String.join(",", exchange.getRequestHeaders().getOrDefault("x-ixmevo-trace-id", List.of()))
                    + " span-id=" + String.join(",", exchange.getRequestHeaders().getOrDefault("x-ixmevo-span-id", List.of())));
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            boolean challenge = exchange.getRequestURI().getPath().equals("/secure")
                    && !exchange.getRequestHeaders().containsKey("Authorization");
            if (challenge) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ixmevo\"");
            }
            exchange.sendResponseHeaders(challenge ? 401 : exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * GET /api/items/42?x=1 (200), GET /missing (404), then PROPFIND /dav (200, a method that HttpMethod lacks)
     * through a default Apache client.
     */
    public static class ApacheMain {
        public static void main(String[] args) throws Exception {
            HttpServer server = startServer();
            try (org.apache.http.impl.client.CloseableHttpClient client =
                         org.apache.http.impl.client.HttpClients.createDefault()) {
                for (String path : new String[]{"/api/items/42?x=1", "/missing", "/dav"}) {
                    try (org.apache.http.client.methods.CloseableHttpResponse response = client.execute(
                            org.apache.http.client.methods.RequestBuilder.create(path.equals("/dav") ? "PROPFIND" : "GET")
                                    .setUri(baseUrl(server) + path).build())) {
                        System.out.println("status=" + response.getStatusLine().getStatusCode() + " body="
                                + org.apache.http.util.EntityUtils.toString(response.getEntity()));
                    }
                }
            } finally {
                server.stop(0);
            }
        }
    }

    /** GET /secure through an Apache client with credentials: a 401 challenge, then the retry with them. */
    public static class ApacheChallengeMain {
        public static void main(String[] args) throws Exception {
            HttpServer server = startServer();
            org.apache.http.impl.client.BasicCredentialsProvider credentials = new org.apache.http.impl.client.BasicCredentialsProvider();
            credentials.setCredentials(org.apache.http.auth.AuthScope.ANY, new org.apache.http.auth.UsernamePasswordCredentials("user", "secret"));
            try (org.apache.http.impl.client.CloseableHttpClient client =
                         org.apache.http.impl.client.HttpClients.custom().setDefaultCredentialsProvider(credentials).build();
                 org.apache.http.client.methods.CloseableHttpResponse response =
                         client.execute(new org.apache.http.client.methods.HttpGet(baseUrl(server) + "/secure"))) {
                System.out.println("status=" + response.getStatusLine().getStatusCode());
            } finally {
                server.stop(0);
            }
        }
    }

    /** The same three requests through an OkHttp 3 client. */
    public static class OkHttpMain {
        public static void main(String[] args) throws Exception {
            HttpServer server = startServer();
            try {
                okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
                for (String path : new String[]{"/api/items/42?x=1", "/missing", "/dav"}) {
                    okhttp3.Request request = new okhttp3.Request.Builder().url(baseUrl(server) + path)
                            .method(path.equals("/dav") ? "PROPFIND" : "GET", null).build();
                    try (okhttp3.Response response = client.newCall(request).execute()) {
                        System.out.println("status=" + response.code() + " body=" + response.body().string());
                    }
                }
                client.dispatcher().executorService().shutdown();
                client.connectionPool().evictAll();
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    void apacheHttpClientRequestsBecomeHttpSpans() throws Exception {
        assertHttpSpans(AgentRun.with().run(ApacheMain.class));
    }

    @Test
    void apacheHttpClientRetryAfterChallengeCarriesOnlyItsOwnSpanContext() throws Exception {
        AgentRun.Result result = AgentRun.with().run(ApacheChallengeMain.class);
        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("status=200"), result.toString());
        // One span per attempt: the challenged one (401) and the retry with credentials (200)
        List<JsonNode> spans = result.items("Span");
        assertEquals(Set.of(401, 200), spans.stream().map(s -> tags(s).path("http.status_code").asInt()).collect(Collectors.toSet()));
        assertEquals(2, spans.size(), spans + "\n" + result);
        // Each attempt reached the server with one set of trace headers: its own span's
        for (JsonNode attempt : spans) {
            assertTrue(result.stdout.contains("received path=/secure trace-id=" + attempt.path("traceId").asText()
                    + " span-id=" + attempt.path("id").asText() + System.lineSeparator()), result.toString());
        }
    }

    @Test
    void okHttpRequestsBecomeHttpSpans() throws Exception {
        assertHttpSpans(AgentRun.with().run(OkHttpMain.class));
    }

    private static void assertHttpSpans(AgentRun.Result result) throws Exception {
        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("status=200 body=pong"), result.toString());
        assertTrue(result.stdout.contains("status=404 body=pong"), result.toString());
        List<JsonNode> spans = result.items("Span").stream()
                .filter(s -> "API".equals(s.path("domainName").asText()) && "HTTP".equals(s.path("className").asText()))
                .collect(Collectors.toList());
        // One span per request: no second span from another hook on the same call
        assertEquals(3, spans.size(), spans + "\n" + result);

        // The operation is host and path cut to one segment; the URL tag is host and path
        JsonNode ok = span(spans, "127.0.0.1/api");
        assertEquals("127.0.0.1/api/items/42", tags(ok).path("http.url").asText());
        assertEquals("127.0.0.1", tags(ok).path("http.host").asText());
        assertEquals("GET", tags(ok).path("http.method").asText());
        assertEquals("x=1", tags(ok).path("http.query_params").asText());
        assertEquals(200, tags(ok).path("http.status_code").asInt());
        assertTrue(tags(ok).path("error").isMissingNode(), ok.toString());
        // The server saw this span's context in the request headers
        assertTrue(result.stdout.contains("received path=/api/items/42 trace-id=" + ok.path("traceId").asText()
                + " span-id=" + ok.path("id").asText()), result.toString());

        JsonNode missing = span(spans, "127.0.0.1/missing");
        assertEquals(404, tags(missing).path("http.status_code").asInt());
        assertTrue(tags(missing).path("error").asBoolean(), missing.toString());
        assertEquals("NOT_FOUND", tags(missing).path("error.kind").asText());

        // A method that HttpMethod lacks is traced under its own name
        JsonNode propfind = span(spans, "127.0.0.1/dav");
        assertEquals("PROPFIND", tags(propfind).path("http.method").asText());
        assertEquals("PROPFIND", tags(propfind).path("operation.type").asText());
    }

    private static JsonNode span(List<JsonNode> spans, String operationName) {
        List<JsonNode> matching = spans.stream()
                .filter(s -> operationName.equals(s.path("operationName").asText()))
                .collect(Collectors.toList());
        assertEquals(1, matching.size(), "spans named " + operationName + ": " + spans);
        return matching.get(0);
    }

    private static JsonNode tags(JsonNode span) {
        return span.path("tags");
    }
}
