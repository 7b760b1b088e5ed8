package io.ixmevo.agent.test.trace.integrations;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import io.ixmevo.stubs.browserstack.BrowserStackStub;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Selenium RemoteWebDriver commands in a traced JUnit 5 test, run under the agent: against headless Chromium
 * (Debian packages chromium and chromium-driver) and in a BrowserStack session on the BrowserStack stand-in.
 */
class SeleniumIT {

    private static final String BROWSER_TEST = SeleniumProgram.BrowserTest.class.getName() + ".browse";

    @Test
    void commandsInATestBecomeSpansScreenshotsBinariesAndTheTraceReachesThePage() throws Exception {
        AgentRun.Result result = AgentRun.with().run(SeleniumProgram.class);
        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("text: arrived"), result.toString());
        List<JsonNode> spans = result.items("Span");
        JsonNode test = only(spans, BROWSER_TEST);

        for (String command : new String[] {"newSession", "get", "clickElement", "getElementText", "screenshot", "quit"}) {
            JsonNode span = only(spans, command);
            assertEquals("Test", span.path("domainName").asText(), span.toString());
            assertEquals("Selenium", span.path("className").asText(), span.toString());
            assertEquals(command, span.path("tags").path("selenium.command.name").asText(), span.toString());
            assertEquals(0, span.path("tags").path("selenium.command.response.status").asInt(-1), span.toString());
        }
        assertEquals(2, named(spans, "findElement").size(), spans.toString());
        assertEquals("arrived", only(spans, "getElementText").path("tags").path("selenium.command.response.value").asText());
        assertTrue(named(spans, "addCookie").isEmpty() && named(spans, "deleteCookie").isEmpty(), spans.toString());

        // get: an API span under the test, whose trace context the page receives as query parameters, before the fragment
        JsonNode get = spans.stream().filter(s -> "API".equals(s.path("domainName").asText())).findFirst().orElseThrow();
        assertEquals(test.path("id").asText(), get.path("parentSpanId").asText(), get.toString());
        assertEquals(get.path("id").asText(), only(spans, "get").path("parentSpanId").asText());
        String traceId = test.path("traceId").asText();
        assertTrue(result.stdout.contains("page / query=x-ixmevo-trace-id=" + traceId + "&x-ixmevo-transaction-id="
                + get.path("transactionId").asText() + "&x-ixmevo-span-id=" + get.path("id").asText() + "&"), result.stdout);
        // a click carries the trace context to the page it opens as cookies, the span id being the click's
        JsonNode click = only(spans, "clickElement");
        assertEquals(test.path("id").asText(), click.path("parentSpanId").asText(), click.toString());
        assertTrue(result.stdout.contains("page /next query=null cookie=user=alice; x-ixmevo-span-id=" + click.path("id").asText()
                + "; x-ixmevo-trace-id=" + traceId + "; x-ixmevo-transaction-id="), result.stdout);

        // the screenshot is a PNG binary linked to the test's span
        JsonNode screenshot = only(spans, "screenshot");
        List<JsonNode> binaries = result.items("Binary");
        assertEquals(1, binaries.size(), binaries.toString());
        JsonNode binary = binaries.get(0);
        assertEquals(screenshot.path("tags").path("selenium.ss.filename").asText(), binary.path("fileName").asText());
        assertEquals("image/png", binary.path("contentType").asText());
        assertEquals(traceId, binary.path("traceId").asText());
        assertEquals(test.path("id").asText(), binary.path("spanId").asText());
        byte[] png = Base64.getDecoder().decode(binary.path("contentData").asText());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertTrue(result.items().stream().anyMatch(i -> "Binary".equals(i.path("type").asText())
                && "io.ixmevo.agent.test.trace.integrations.selenium.model.SeleniumScreenshot".equals(i.path("class").asText())), result.items().toString());
    }

    @Test
    void browserStackSessionGetsScreenshotUrlsFromItsLogsAndTheDashboardUrl() throws Exception {
        AgentRun.Result result;
        try (BrowserStackStub browserStack = BrowserStackStub.start(0)) {
            result = AgentRun.with("ixmevo.agent.test.trace.integrations.selenium.browserstack.api.url", browserStack.apiUrl())
                    .run(BrowserStackProgram.class, browserStack.hubUrl("alice", "key123"));
        }
        assertEquals(0, result.exitCode, result.toString());
        String sessionId = result.stdout.split("session: ")[1].split("\\s")[0];
        List<JsonNode> spans = result.items("Span");

        // every command but the timeouts carries its span id to the vendor, whose logs then link the command to the
        // screenshot debug mode took (the agent turned debug mode on); the span is reported again with that URL
        List<JsonNode> gets = named(spans, "get");
        JsonNode get = gets.get(gets.size() - 1);
        assertEquals(get.path("id").asText(), get.path("tags").path("selenium.command.params").path("x-ixmevo-span-id").asText());
        assertEquals(BrowserStackStub.SCREENSHOT_URL_PREFIX + sessionId + "/screenshot-1.png",
                get.path("tags").path("selenium.browserstack.ss.url").asText(), gets.toString());

        // the test's invocation is reported again with the session's dashboard URL
        String dashboard = result.items("Invocation").stream()
                .map(i -> i.path("tags").path("selenium.browserstack.dashboard.url").asText())
                .filter(u -> !u.isEmpty()).findFirst().orElse("");
        assertTrue(dashboard.endsWith("/automate/builds/sessions/" + sessionId), result.items("Invocation").toString());
    }

    private static List<JsonNode> named(List<JsonNode> spans, String operation) {
        return spans.stream().filter(s -> operation.equals(s.path("operationName").asText())).collect(Collectors.toList());
    }

    private static JsonNode only(List<JsonNode> spans, String operation) {
        List<JsonNode> found = named(spans, operation);
        assertEquals(1, found.size(), operation + " in " + spans);
        return found.get(0);
    }
}
