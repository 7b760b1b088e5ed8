/*
 * Runs ProxyApp with a proxy argument injector on Registry.register. It checks that the listener
 * registered inside the traced setUp call still yields a child span of setUp when it is fired
 * later, outside any span. It also checks that a malformed injector config does not stop the valid
 * one, that a proxied listener's exception reaches the caller as itself, and that no span is
 * recorded for register.
 */
package io.ixmevo.agent.trace.instrument;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.util.List;

import static io.ixmevo.agent.trace.instrument.SpanAssertions.assertChildOf;
import static io.ixmevo.agent.trace.instrument.SpanAssertions.span;
import static io.ixmevo.agent.trace.instrument.SpanAssertions.spans;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxyInjectionIT {

    @Test
    void callsThroughTheInjectedProxyRunUnderTheRegisteringSpan() throws Exception {
        // In the injector's regex the dots and the nested-class dollar are escaped; the part after
        // # names the method.
        AgentRun.Result result = AgentRun.with(
                "ixmevo.agent.trace.instrument.traceableprefixes", ProxyApp.class.getName(),
                "ixmevo.agent.trace.instrument.proxy.arg.injector.config1",
                "io\\.ixmevo\\.agent\\.trace\\.instrument\\.ProxyApp\\$Registry#register",
                // Malformed: skipped with an error, the other still applies
                "ixmevo.agent.trace.instrument.proxy.retval.injector.config2", "ProxyApp#lookup;bad")
                .run(ProxyApp.class);
        List<JsonNode> spans = spans(result);

        JsonNode setUp = span(spans, "ProxyApp$Service.setUp");
        JsonNode onEvent = span(spans, "ProxyApp$Handler.onEvent");
        assertChildOf(setUp, onEvent);
        // onEvent asks for its arguments to be traced, so the first argument's value is the fired
        // event "ping".
        assertEquals("ping", onEvent.path("tags").path("method.args").path(0).path("value").asText(),
                onEvent::toString);
        // An exception of the proxied listener reaches the caller unwrapped
        assertTrue(result.stdout.contains("rejected pong"), result::toString);
        // The injector's own span is not recorded
        assertFalse(spans.stream().anyMatch(s -> s.path("operationName").asText().endsWith(".register")),
                spans::toString);
    }

}
