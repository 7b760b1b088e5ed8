/*
 * Checks the capture of stdout and stderr once log capture is turned on. Each line printed to
 * stdout becomes an INFO log and each stderr line an ERROR log, while both still reach the real
 * streams. A line printed inside an entry-point span carries that span's trace, transaction and
 * span ids. A second run sends reports to an address with no collector and keeps the child up, to
 * show the agent's own error output is not fed back into logs.
 */
package io.ixmevo.agent.log;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StdoutLogIT {

    @Test
    void stdoutAndStderrLinesAreReportedAsLogsTiedToTheSpan() throws Exception {
        // Capture is enabled explicitly through ixmevo.agent.log.disable=false.
        AgentRun.Result r = AgentRun.with("ixmevo.agent.log.disable", "false").run(StdoutLogProgram.class);
        assertEquals(0, r.exitCode, r.toString());
        // Written through to the real streams as well.
        assertTrue(r.stdout.contains("plain stdout line"), r.toString());
        assertTrue(r.stderr.contains("plain stderr line"), r.toString());
        List<JsonNode> logs = r.items("Log");

        JsonNode out = byMessage(logs, "plain stdout line");
        assertEquals("STDOUT", out.path("logContextName").asText());
        assertEquals("INFO", out.path("logLevel").asText());
        assertEquals(2, out.path("logLevelCode").asInt());

        JsonNode err = byMessage(logs, "plain stderr line");
        assertEquals("STDERR", err.path("logContextName").asText());
        assertEquals("ERROR", err.path("logLevel").asText());
        assertEquals(4, err.path("logLevelCode").asInt());

        JsonNode inSpan = logs.stream().filter(l -> l.path("logMessage").asText().startsWith("in span "))
                .findFirst().orElseThrow(() -> new AssertionError(logs));
        // The line reads "in span <trace> <transaction> <span>", so indices 2 to 4 hold the three
        // ids.
        String[] ids = inSpan.path("logMessage").asText().split(" ");
        assertEquals(ids[2], inSpan.path("traceId").asText(), inSpan.toString());
        assertEquals(ids[3], inSpan.path("transactionId").asText(), inSpan.toString());
        assertEquals(ids[4], inSpan.path("spanId").asText(), inSpan.toString());
        // The invocation opened by the entry-point span has the transaction id printed in that
        // line.
        assertTrue(r.items("Invocation").stream().anyMatch(i -> ids[3].equals(i.path("transactionId").asText())),
                r.items("Invocation").toString());
    }

    @Test
    void agentThreadsOutputIsNotCapturedWhileTheCollectorIsDown() throws Exception {
        AgentRun.Result r = AgentRun.with("ixmevo.agent.log.disable", "false",
                "ixmevo.agent.report.rest.baseurl", "http://127.0.0.1:1/v1/").run(StdoutLogProgram.class, "8000");
        assertEquals(0, r.exitCode, r.toString());
        // The reporter threads' error lines, were they captured as logs, would fail to send and be logged
        // again: thousands of them within these seconds instead of a few.
        long reportErrors = r.stderr.lines().filter(line -> line.contains("Error occurred")).count();
        assertTrue(reportErrors < 100, reportErrors + " report errors");
    }

    private static JsonNode byMessage(List<JsonNode> logs, String message) {
        return logs.stream().filter(l -> message.equals(l.path("logMessage").asText()))
                .findFirst().orElseThrow(() -> new AssertionError(message + " not in " + logs));
    }

}
