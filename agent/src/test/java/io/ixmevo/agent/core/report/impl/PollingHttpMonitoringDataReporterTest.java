/*
 * Puts a PollingMonitoringDataReporter in front of an HttpMonitoringDataReporter and points it at
 * a JDK HttpServer on a free loopback port. It reports seven items, closes the reporter and only
 * then stops the server. It then checks every captured POST: its path, a batch size of one to
 * three, the wrapping fields of each item, and an Authorization header that matches the apiKey
 * each item carries. The static block sets the API key property before the HTTP reporter class
 * loads. SampleData is shared with CompositeMonitoringDataReporterTest.
 */
package io.ixmevo.agent.core.report.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import io.ixmevo.agent.core.model.impl.BaseStandardMonitoringData;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PollingHttpMonitoringDataReporterTest {

    static {
        // Read by HttpMonitoringDataReporter when it loads
        System.setProperty("ixmevo.agent.apikey", "test-key");
    }

    /**
     * Minimal monitoring data with one int, which the assertions read back as data.value; the
     * data.id they check comes from BaseStandardMonitoringData, as this class declares none.
     */
    public static class SampleData extends BaseStandardMonitoringData {

        private final int value;

        SampleData(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    @Test
    void pollingReporterPostsWrappedItemsInBatches() throws Exception {
        // Synchronized because the server's handler thread adds to it; each entry holds the path,
        // the Authorization header and the body text, in that order.
        final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
        // Port 0 lets the system pick a free port, read back below for the base URL, and a backlog
        // of 0 asks for the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            requests.add(new String[] {exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(body.toByteArray(), StandardCharsets.UTF_8)});
            // Length -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
            PollingMonitoringDataReporter<SampleData> reporter = new PollingMonitoringDataReporter<SampleData>(
                    new HttpMonitoringDataReporter<SampleData>(baseUrl, "monitoring-data", false), 100, 1, 3);
            for (int i = 0; i < 7; i++) {
                reporter.report(new SampleData(i));
            }
            // The reporter is closed while the server still runs, so every item must have been
            // posted by now for the count of seven below to hold.
            reporter.close();
        } finally {
            server.stop(0);
        }

        ObjectMapper mapper = new ObjectMapper();
        Set<Integer> values = new HashSet<Integer>();
        for (String[] request : requests) {
            assertEquals("/v1/monitoring-data", request[0]);
            JsonNode batch = mapper.readTree(request[2]);
            // Seven items in batches of at most three take at least three requests.
            assertTrue(batch.isArray() && batch.size() >= 1 && batch.size() <= 3, request[2]);
            for (JsonNode item : batch) {
                assertEquals("SampleData", item.get("type").asText());
                assertEquals(SampleData.class.getName(), item.get("class").asText());
                // The header is "ApiKey " followed by the key found in each item of that request.
                assertEquals("ApiKey " + item.get("apiKey").asText(), request[1]);
                assertTrue(item.get("data").get("id").isTextual());
                values.add(item.get("data").get("value").asInt());
            }
        }
        // The values 0 to 6 are distinct, so a set of size seven shows each one arrived at least
        // once.
        assertEquals(7, values.size());
    }

}
