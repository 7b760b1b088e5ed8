package io.ixmevo.agent.trace.integrations.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.ixmevo.stubs.aws.AwsStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Lookups and checks shared by the SDK v1 and v2 tests: AWS spans and what the stand-in was sent. */
final class AwsSpans {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final String QUEUE_PATH = "/000000000000/orders";
    static final String TOPIC_ARN = "arn:aws:sns:us-east-1:000000000000:alerts";
    static final String STATE_MACHINE_ARN = "arn:aws:states:us-east-1:000000000000:stateMachine:Checkout";

    private AwsSpans() {
    }

    /** The only span of the given AWS class made for the given request class. */
    static JsonNode span(List<JsonNode> spans, String className, String requestName) {
        List<JsonNode> found = spans.stream()
                .filter(s -> className.equals(s.path("className").asText())
                        && requestName.equals(s.path("tags").path("aws.request.name").asText()))
                .collect(Collectors.toList());
        assertEquals(1, found.size(), () -> className + " " + requestName + " spans in " + spans);
        return found.get(0);
    }

    /** Names, the common AWS tags and the operation type; then tag/value pairs of the service. */
    static void assertAwsSpan(JsonNode span, String domainName, String operationName, String operationType,
                              String... tagValues) {
        assertEquals(domainName, span.path("domainName").asText(), span::toString);
        assertEquals(operationName, span.path("operationName").asText(), span::toString);
        JsonNode tags = span.path("tags");
        assertEquals(span.path("className").asText(), tags.path("aws.service.name").asText(), span::toString);
        assertTrue(tags.path("topology.vertex").asBoolean(), span::toString);
        assertEquals(operationType, tags.path("operation.type").asText(), span::toString);
        for (int i = 0; i + 1 < tagValues.length; i += 2) {
            assertEquals(tagValues[i + 1], tags.path(tagValues[i]).asText(), tagValues[i] + " in " + span);
        }
    }

    /** The only call the stand-in got for the given service and operation. */
    static AwsStub.Call call(AwsStub aws, String service, String operation) {
        List<AwsStub.Call> found = aws.calls().stream()
                .filter(c -> service.equals(c.service()) && operation.equals(c.operation()))
                .collect(Collectors.toList());
        assertEquals(1, found.size(), () -> service + " " + operation + " calls in " + aws.calls());
        return found.get(0);
    }

    /** The span context travelled in a (decoded) map of x-ixmevo-* keys. */
    static void assertContext(JsonNode span, Map<String, String> carried) {
        assertEquals(span.path("traceId").asText(), carried.get("x-ixmevo-trace-id"), carried::toString);
        assertEquals(span.path("id").asText(), carried.get("x-ixmevo-span-id"), carried::toString);
    }

    /** SQS JSON message attributes {"name": {"DataType": "String", "StringValue": "v"}} as name -> value. */
    @SuppressWarnings("unchecked")
    static Map<String, String> sqsAttributes(AwsStub.Call sendMessage) {
        Map<String, Object> attributes = (Map<String, Object>) sendMessage.input().get("MessageAttributes");
        return attributes.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> (String) ((Map<String, Object>) e.getValue()).get("StringValue")));
    }

    /** SNS query parameters MessageAttributes.entry.N.Name / .Value.StringValue as name -> value. */
    static Map<String, String> snsAttributes(AwsStub.Call publish) {
        Map<String, Object> params = publish.input();
        return params.keySet().stream()
                .filter(k -> k.startsWith("MessageAttributes.entry.") && k.endsWith(".Name"))
                .collect(Collectors.toMap(k -> (String) params.get(k),
                        k -> (String) params.get(k.replace(".Name", ".Value.StringValue"))));
    }

    /** The "custom" map of the Lambda client context the function was invoked with. */
    static Map<String, String> lambdaCustomContext(AwsStub.Call invoke) throws Exception {
        JsonNode custom = MAPPER.readTree((String) invoke.input().get("ClientContext")).path("custom");
        return MAPPER.convertValue(custom, Map.class);
    }

    /** The span's trace links must name the "_ixmevo" link written into the execution input. */
    static void assertStepFunctionsLink(JsonNode span, AwsStub.Call startExecution) throws Exception {
        JsonNode input = MAPPER.readTree((String) startExecution.input().get("input"));
        assertEquals(1, input.path("order").asInt(), input::toString);
        assertEquals(0, input.path("_ixmevo").path("step").asInt(), input::toString);
        assertEquals(span.path("tags").path("trace.links").get(0).asText(),
                input.path("_ixmevo").path("trace_link").asText(), input::toString);
    }

    static List<String> texts(JsonNode array) {
        List<String> texts = new ArrayList<>();
        array.forEach(n -> texts.add(n.asText()));
        return texts;
    }
}
