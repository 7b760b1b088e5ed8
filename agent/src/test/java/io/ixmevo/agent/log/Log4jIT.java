/*
 * Runs each logging program under the agent and checks the reported Log items. The checks cover
 * the logger name as context, level names with their codes (INFO 2, ERROR 4), throwable details as
 * error tags, and user tags. They also confirm that debug events below the configured level are
 * absent. byMessage finds a log by its exact message or fails, listing every log.
 */
package io.ixmevo.agent.log;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Log4jIT {

    @Test
    void log4j1EventsAreReportedAsLogs() throws Exception {
        AgentRun.Result r = AgentRun.with().run(Log4j1Program.class);
        assertEquals(0, r.exitCode, r.toString());
        List<JsonNode> logs = r.items("Log");

        // Matched on the exact message text, so a change in the reported wording fails the lookup
        // instead of picking another log.
        JsonNode info = byMessage(logs, "log4j1 info");
        assertEquals("log4j1.program", info.path("logContextName").asText());
        assertEquals("INFO", info.path("logLevel").asText());
        assertEquals(2, info.path("logLevelCode").asInt());

        JsonNode error = byMessage(logs, "log4j1 error");
        assertEquals(4, error.path("logLevelCode").asInt());
        assertTrue(error.path("tags").path("error").asBoolean(), error.toString());
        assertEquals("IllegalStateException", error.path("tags").path("error.kind").asText());
        assertEquals("log4j1 failure", error.path("tags").path("error.message").asText());

        JsonNode tagged = byMessage(logs, "log4j1 tagged");
        // The TaggedMessage's map arrives as tags, while its first argument is the message text.
        assertEquals("o-1", tagged.path("tags").path("order").asText(), tagged.toString());
        assertFalse(logs.stream().anyMatch(l -> l.path("logMessage").asText().contains("debug")), logs.toString());
    }

    @Test
    void log4j2EventsAreReportedAsLogs() throws Exception {
        AgentRun.Result r = AgentRun.with().run(Log4j2Program.class);
        assertEquals(0, r.exitCode, r.toString());
        List<JsonNode> logs = r.items("Log");

        // The {} placeholder was filled with "formatted"; the trailing TagParameter does not
        // appear in the text but becomes the tag order=o-2.
        JsonNode info = byMessage(logs, "log4j2 info formatted");
        assertEquals("log4j2.program", info.path("logContextName").asText());
        assertEquals("INFO", info.path("logLevel").asText());
        assertEquals(2, info.path("logLevelCode").asInt());
        assertEquals("o-2", info.path("tags").path("order").asText(), info.toString());

        JsonNode error = byMessage(logs, "log4j2 error");
        assertEquals(4, error.path("logLevelCode").asInt());
        assertEquals("IllegalStateException", error.path("tags").path("error.kind").asText(), error.toString());
        // Both debug calls contain "debug" in their text, so any debug event reported would match
        // here.
        assertFalse(logs.stream().anyMatch(l -> l.path("logMessage").asText().contains("debug")), logs.toString());
    }

    private static JsonNode byMessage(List<JsonNode> logs, String message) {
        return logs.stream().filter(l -> message.equals(l.path("logMessage").asText()))
                .findFirst().orElseThrow(() -> new AssertionError(message + " not in " + logs));
    }

}
