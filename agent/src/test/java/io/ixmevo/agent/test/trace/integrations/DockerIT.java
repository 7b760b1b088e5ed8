/*
 * Runs DockerProgram under the agent against a DockerEngineStub, whose dockerHost() becomes the
 * program's args[0], then checks the spans the agent reports for docker-java commands. The sync
 * commands are checked for their request and response tags, the refused create for its error flag,
 * and the async pull and exec start for the last item their callbacks got. named filters spans by
 * operationName and sorts them by startTimestamp, so index 0 is the earlier call. only insists on
 * exactly one span.
 */
package io.ixmevo.agent.test.trace.integrations;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import io.ixmevo.stubs.docker.DockerEngineStub;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** docker-java commands, sync and async, run under the agent against the Docker Engine API stand-in. */
class DockerIT {

    @Test
    void syncAndAsyncCommandsBecomeSpansWithRequestAndResponse() throws Exception {
        AgentRun.Result result;
        // The try block closes the engine once run() returns, so every assertion below works on
        // the captured result alone.
        try (DockerEngineStub docker = DockerEngineStub.start(0)) {
            result = AgentRun.with().run(DockerProgram.class, docker.dockerHost());
        }
        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("exec output: hello"), result.toString());
        List<JsonNode> spans = result.items("Span");

        // sync: request and response as docker-java's own mapper writes them
        List<JsonNode> creates = named(spans, "CreateContainer");
        // One CreateContainer span for busybox and one for the refused never-pulled image; named
        // sorts them by start time, so get(0) is the busybox one.
        assertEquals(2, creates.size(), spans.toString());
        JsonNode create = creates.get(0);
        JsonNode tags = create.path("tags");
        assertEquals("Test", create.path("domainName").asText(), create.toString());
        assertEquals("Docker", create.path("className").asText(), create.toString());
        assertEquals("127.0.0.1", tags.path("docker.host.name").asText(), tags.toString());
        assertEquals("busybox:latest", tags.path("docker.cmd.request").path("Image").asText(), tags.toString());
        assertEquals("sleep", tags.path("docker.cmd.request").path("Cmd").path(0).asText(), tags.toString());
        // Only the id's length is checked, not its value.
        assertEquals(64, tags.path("docker.cmd.response").path("Id").asText().length(), tags.toString());
        // asBoolean() on an absent error tag gives false, so a successful span may leave the tag
        // out.
        assertFalse(tags.path("error").asBoolean(), tags.toString());
        // a refused command is an error span with no response
        JsonNode refused = creates.get(1).path("tags");
        assertEquals("never-pulled", refused.path("docker.cmd.request").path("Image").asText(), refused.toString());
        assertTrue(refused.path("error").asBoolean(), refused.toString());

        // async: the span ends with the callback and holds the last item the callback got
        JsonNode pull = only(spans, "PullImage").path("tags");
        assertEquals("busybox", pull.path("docker.cmd.request").path("repository").asText(), pull.toString());
        assertEquals("Status: Downloaded newer image for busybox:latest",
                pull.path("docker.cmd.response").path("status").asText(), pull.toString());
        JsonNode execStart = only(spans, "ExecStart").path("tags").path("docker.cmd.response");
        assertEquals("STDOUT", execStart.path("streamType").asText(), execStart.toString());
        // binaryValue() decodes the payload's base64 text into bytes; the trailing newline is
        // still here, while the program trims it before printing.
        assertEquals("hello\n", new String(execStart.path("payload").binaryValue()), execStart.toString());
        // ExecCreate is a sync command, so its request tag holds the exec's Cmd with "echo" first.
        assertEquals("echo", only(spans, "ExecCreate").path("tags").path("docker.cmd.request").path("Cmd").path(0).asText());
    }

    private static List<JsonNode> named(List<JsonNode> spans, String operation) {
        // Long.compare avoids the overflow a subtraction of timestamps could hit; spans with equal
        // timestamps keep their list order, since sorted is stable on an ordered stream.
        return spans.stream().filter(s -> operation.equals(s.path("operationName").asText()))
                .sorted((a, b) -> Long.compare(a.path("startTimestamp").asLong(), b.path("startTimestamp").asLong()))
                .collect(Collectors.toList());
    }

    private static JsonNode only(List<JsonNode> spans, String operation) {
        List<JsonNode> found = named(spans, operation);
        // The message names the operation and lists every span, so a wrong count shows what was
        // reported.
        assertEquals(1, found.size(), operation + " in " + spans);
        return found.get(0);
    }
}
