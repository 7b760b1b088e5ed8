/*
 * Runs BinaryProgram as a separate process under the agent and checks that exactly one Binary item
 * reaches the collector with the file name, content type, trace id and content that the program
 * set.
 */
package io.ixmevo.agent.binary;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BinaryIT {

    @Test
    void reportedBinaryReachesTheCollector() throws Exception {
        AgentRun.Result r = AgentRun.with().run(BinaryProgram.class);
        // The exit code is asserted first, with the whole run as message, so a crash in the child
        // shows its cause instead of an empty item list.
        assertEquals(0, r.exitCode, r.toString());
        List<JsonNode> binaries = r.items("Binary");
        assertEquals(1, binaries.size(), r.items().toString());
        JsonNode binary = binaries.get(0);
        assertEquals("screenshot.png", binary.path("fileName").asText());
        assertEquals("image/png", binary.path("contentType").asText());
        assertEquals("binary-trace", binary.path("traceId").asText());
        // The content arrives Base64 encoded, so decoding it back to the UTF-8 text proves the
        // bytes passed through unchanged.
        assertEquals("not really a png",
                new String(Base64.getDecoder().decode(binary.path("contentData").asText()), StandardCharsets.UTF_8));
    }

}
