/*
 * Tests the agent's Spring web integration end to end by launching SpringWebApp twice as a child
 * process under the agent, once with the spring-security class path entries removed.
 * runApplication does both runs up front and stores them in RUNS. Each parameterized test then
 * only reads the recorded Run for its flag and makes no HTTP calls of its own. run sends a fixed
 * sequence of requests, and awaitPort polls the child's output for the port line. withTraceId and
 * one narrow the collected JSON items down to the single item a test checks. The counts asserted
 * below depend on that exact request sequence.
 */
package io.ixmevo.agent.trace.integrations.spring;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Spring Boot web application under the agent, once with Spring Security on its class path (requests
 * pass its FilterChainProxy) and once without: requests to it become server spans and invocations,
 * and its RestTemplate calls become client spans whose context reaches the called server.
 */
class SpringWebIT {

    /** What one run of the application gave the collector and the client. */
    private static final class Run {
        /**
         * Set in the finally block after the process has ended, so it is filled even when a
         * request threw.
         */
        AgentRun.Result result;
        String helloBody;
        String callBody;
        String echoBody;
        int boomStatus;
        /**
         * Values of the resource-name response header for /orders/17 and /orders/18, in request
         * order, with null where the header was missing.
         */
        List<String> orderResourceNames = new ArrayList<>();
    }

    /** By whether Spring Security was on the class path. */
    private static final Map<Boolean, Run> RUNS = new HashMap<>();

    @BeforeAll
    static void runApplication() throws Exception {
        // Both runs happen before any test. If either run fails, @BeforeAll fails and no test in
        // the class can pass.
        RUNS.put(true, run(true));
        RUNS.put(false, run(false));
    }

    /**
     * Starts the application with request and response bodies unmasked (responses captured up to
     * 10 bytes), calls GET /hello (with a caller's trace headers), GET /call, POST /echo, GET /boom,
     * GET /orders/17 and GET /orders/18, stops it.
     */
    private static Run run(boolean springSecurity) throws Exception {
        // Response bodies are captured up to 10 bytes, and no request body limit is set here.
        AgentRun agentRun = AgentRun.with(
                "ixmevo.agent.trace.integrations.spring.web.request.unmask", "true",
                "ixmevo.agent.trace.integrations.spring.web.response.unmask", "true",
                "ixmevo.agent.trace.integrations.spring.web.response.size.max", "10");
        if (!springSecurity) {
            // Removing these entries makes the ConditionalOnClass on SpringWebApp.Security false,
            // so no security filter chain bean is declared.
            agentRun.withoutClassPathEntries("spring-security");
        }
        AgentRun.Running running = agentRun.start(SpringWebApp.class);
        Run run = new Run();
        try {
            int port = awaitPort(running);
            HttpClient client = HttpClient.newHttpClient();
            // The caller's trace, transaction and span headers should make the server continue
            // that trace. The query x=1 is checked later as the http.query_params tag.
            run.helloBody = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/hello?x=1"))
                            .header("x-ixmevo-trace-id", "caller-trace")
                            .header("x-ixmevo-transaction-id", "caller-transaction")
                            .header("x-ixmevo-span-id", "caller-span").build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // /call makes the application call itself, which yields a client span and a second
            // /hello server span. This one request therefore accounts for two of the seven
            // entry-point spans.
            run.callBody = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/call")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // The body has sixteen characters, against the ten-byte response limit. The client
            // must still get the whole body back even though the captured response is cut.
            run.echoBody = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/echo"))
                            .POST(HttpRequest.BodyPublishers.ofString("0123456789abcdef")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            run.boomStatus = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/boom")).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode();
            for (String id : new String[] {"17", "18"}) {
                // The application never sets this header itself, so its value shows the resource
                // name attached to the response under the agent.
                run.orderResourceNames.add(client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/orders/" + id)).build(),
                        HttpResponse.BodyHandlers.discarding()).headers().firstValue("x-ixmevo-resource-name").orElse(null));
            }
        } finally {
            // Closing the child's standard input ends the read loop in SpringWebApp.main. This
            // sits in finally so that the process also stops when a request throws.
            running.process.getOutputStream().close();
            run.result = running.await();
        }
        // Exit code 0 shows that the application shut down normally once its input ended. The
        // whole result is used as the failure message.
        assertEquals(0, run.result.exitCode, run.result.toString());
        return run;
    }

    private static int awaitPort(AgentRun.Running running) throws Exception {
        Pattern pattern = Pattern.compile("port=(\\d+)");
        // 1200 polls 100 ms apart give the application about two minutes to print its port. The
        // loop also stops early if the process dies, and in either case the exception carries the
        // output seen so far.
        for (int i = 0; i < 1200 && running.process.isAlive(); i++) {
            // The whole output returned by stdout() is searched on each poll, so the port is found
            // whatever was printed before it.
            Matcher matcher = pattern.matcher(running.stdout());
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("application did not start:\n" + running.stdout());
    }

    @ParameterizedTest(name = "Spring Security on the class path: {0}")
    @ValueSource(booleans = {true, false})
    void requestBecomesServerSpanAndInvocationContinuingCallersTrace(boolean springSecurity) throws Exception {
        AgentRun.Result result = RUNS.get(springSecurity).result;
        assertEquals("hello trace-id=caller-trace span-id=caller-span", RUNS.get(springSecurity).helloBody);
        // One server span and one invocation per request: /hello, /call, the /hello it calls, /echo, /boom, /orders/17, /orders/18
        assertEquals(7, result.items("Span").stream().filter(s -> s.path("entryPoint").asBoolean()).count(), result.toString());
        assertEquals(7, result.items("Invocation").size(), result.toString());

        // Only the /hello request carried the caller's trace id, so exactly one span and exactly
        // one invocation must have it.
        JsonNode span = one(withTraceId(result, "Span", "caller-trace"));
        // The parent is the caller's span id from the header, which shows the server span
        // continued the incoming context.
        assertEquals("caller-span", span.path("parentSpanId").asText());
        assertEquals("/hello", span.path("operationName").asText());
        assertEquals("API", span.path("domainName").asText());
        assertEquals("HTTP", span.path("className").asText());
        assertEquals("GET", span.path("tags").path("http.method").asText());
        assertEquals("/hello", span.path("tags").path("http.path").asText());
        assertEquals("x=1", span.path("tags").path("http.query_params").asText());
        assertEquals(200, span.path("tags").path("http.status_code").asInt());
        assertSpringApplication(span);

        JsonNode invocation = one(withTraceId(result, "Invocation", "caller-trace"));
        assertEquals(span.path("id").asText(), invocation.path("spanId").asText());
        assertEquals("/hello", invocation.path("applicationResourceName").asText());
        // Compared as serialized JSON, so it must be an array that holds exactly the caller's span
        // id.
        assertEquals("[\"caller-span\"]", invocation.path("incomingTraceLinks").toString());
        assertEquals("GET", invocation.path("tags").path("http.method").asText());
        assertEquals("/hello", invocation.path("tags").path("http.path").asText());
        assertEquals(200, invocation.path("tags").path("http.status_code").asInt());
        assertSpringApplication(invocation);
    }

    /** The application's spring.application.name, not the name SpringWebSupportInitializer's provider fills in. */
    private static void assertSpringApplication(JsonNode item) {
        // The message suppliers print the whole item only when an assertion fails.
        assertEquals("spring-web-it", item.path("applicationName").asText(), item::toString);
        // The id joins a fixed prefix with the application name, so renaming spring-web-it in
        // SpringWebApp changes both expected values.
        assertEquals("java:spring:global:spring-web-it", item.path("applicationId").asText(), item::toString);
        assertEquals("API", item.path("applicationDomainName").asText(), item::toString);
        assertEquals("Spring", item.path("applicationClassName").asText(), item::toString);
    }

    @ParameterizedTest(name = "Spring Security on the class path: {0}")
    @ValueSource(booleans = {true, false})
    void restTemplateCallBecomesClientSpanAndCarriesTraceHeaders(boolean springSecurity) throws Exception {
        List<JsonNode> spans = RUNS.get(springSecurity).result.items("Span");
        // Exactly one span is named /call and exactly one has an http.url tag, which singles out
        // the RestTemplate client span.
        JsonNode call = one(spans.stream().filter(s -> "/call".equals(s.path("operationName").asText())).collect(Collectors.toList()));
        JsonNode client = one(spans.stream().filter(s -> s.path("tags").has("http.url")).collect(Collectors.toList()));
        assertEquals(call.path("id").asText(), client.path("parentSpanId").asText());
        assertEquals(call.path("traceId").asText(), client.path("traceId").asText());
        assertEquals("API", client.path("domainName").asText());
        assertEquals("HTTP", client.path("className").asText());
        assertEquals("127.0.0.1/hello", client.path("tags").path("http.url").asText());
        assertEquals("POST", client.path("tags").path("http.method").asText());
        assertEquals(200, client.path("tags").path("http.status_code").asInt());
        // The operation is the resource name the called server answered with
        assertEquals("/hello", client.path("operationName").asText());

        // The called server received the client span's context and continued its trace
        assertEquals("hello trace-id=" + client.path("traceId").asText() + " span-id=" + client.path("id").asText(), RUNS.get(springSecurity).callBody);
        // The called server span is the one whose parent is the client span, which shows the
        // outgoing request carried that span's context.
        JsonNode called = one(spans.stream().filter(s -> client.path("id").asText().equals(s.path("parentSpanId").asText()))
                .collect(Collectors.toList()));
        assertEquals("/hello", called.path("operationName").asText());
        assertEquals(client.path("traceId").asText(), called.path("traceId").asText());
    }

    @ParameterizedTest(name = "Spring Security on the class path: {0}")
    @ValueSource(booleans = {true, false})
    void unmaskedBodiesAreCapturedUpToTheLimitWhileTheClientGetsThemWhole(boolean springSecurity) throws Exception {
        assertEquals("echo 0123456789abcdef", RUNS.get(springSecurity).echoBody);
        JsonNode echo = one(RUNS.get(springSecurity).result.items("Span").stream().filter(s -> "/echo".equals(s.path("operationName").asText()))
                .collect(Collectors.toList()));
        assertEquals("0123456789abcdef", echo.path("tags").path("trigger.data").asText());
        // The 16-character request body is captured whole, while the response is cut to its first
        // 10 characters: "echo 0123456789abcdef" becomes "echo 01234".
        assertEquals("echo 01234", echo.path("tags").path("response.data").asText());
    }

    @ParameterizedTest(name = "Spring Security on the class path: {0}")
    @ValueSource(booleans = {true, false})
    void requestEndingInAnExceptionCarriesTheStatusTheClientGets(boolean springSecurity) throws Exception {
        AgentRun.Result result = RUNS.get(springSecurity).result;
        // Both the span and the invocation must record the same 500 that the client received for
        // the unhandled exception.
        assertEquals(500, RUNS.get(springSecurity).boomStatus);
        JsonNode span = one(result.items("Span").stream().filter(s -> "/boom".equals(s.path("operationName").asText()))
                .collect(Collectors.toList()));
        assertEquals(500, span.path("tags").path("http.status_code").asInt(), span::toString);
        // Looked up by the span's trace id. one() then requires exactly one invocation in that
        // trace.
        JsonNode invocation = one(withTraceId(result, "Invocation", span.path("traceId").asText()));
        assertEquals(500, invocation.path("tags").path("http.status_code").asInt(), invocation::toString);
        assertTrue(invocation.path("erroneous").asBoolean(), invocation::toString);
    }

    @ParameterizedTest(name = "Spring Security on the class path: {0}")
    @ValueSource(booleans = {true, false})
    void requestsToOneMappingWithAPathVariableAreNamedAfterItsPattern(boolean springSecurity) throws Exception {
        AgentRun.Result result = RUNS.get(springSecurity).result;
        // Both ids match the same mapping, so the header carries the template rather than the
        // concrete path.
        assertEquals(List.of("/orders/{id}", "/orders/{id}"), RUNS.get(springSecurity).orderResourceNames);
        List<JsonNode> spans = result.items("Span").stream().filter(s -> s.path("tags").path("http.path").asText().startsWith("/orders/"))
                .collect(Collectors.toList());
        // The paths are sorted before the comparison, so the order in which items were collected
        // does not matter.
        assertEquals(List.of("/orders/17", "/orders/18"),
                spans.stream().map(s -> s.path("tags").path("http.path").asText()).sorted().collect(Collectors.toList()), result.toString());
        for (JsonNode span : spans) {
            assertEquals("/orders/{id}", span.path("operationName").asText(), span::toString);
            JsonNode invocation = one(withTraceId(result, "Invocation", span.path("traceId").asText()));
            assertEquals("/orders/{id}", invocation.path("applicationResourceName").asText(), invocation::toString);
        }
    }

    /**
     * Keeps only the items of the given type whose traceId text equals the given id exactly.
     */
    private static List<JsonNode> withTraceId(AgentRun.Result result, String type, String traceId) throws Exception {
        return result.items(type).stream()
                .filter(s -> traceId.equals(s.path("traceId").asText()))
                .collect(Collectors.toList());
    }

    private static JsonNode one(List<JsonNode> nodes) {
        // Fails with the list printed when there are zero or several matches, so callers can rely
        // on a single item.
        assertEquals(1, nodes.size(), nodes::toString);
        return nodes.get(0);
    }

}
