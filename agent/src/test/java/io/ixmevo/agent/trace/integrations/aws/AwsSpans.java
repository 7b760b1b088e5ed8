/*
 * Helpers shared by the SDK v1 and v2 tests. span and call each return the single matching entry,
 * either from the agent's span output or from the calls AwsStub recorded, and fail the test on
 * zero or on several matches. The attribute helpers decode how each service carried the agent's
 * context: SQS JSON attributes, SNS query parameters, the Lambda client context and the Step
 * Functions input. assertServiceSpans holds the whole expectation for both Main programs and
 * returns the spans without errors, so a caller can add checks for its own SDK.
 */
package io.ixmevo.agent.trace.integrations.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.ixmevo.agent.it.AgentRun;
import io.ixmevo.stubs.aws.AwsStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Lookups and checks shared by the SDK v1 and v2 tests: AWS spans and what the stand-in was sent. */
final class AwsSpans {

    /**
     * Only used to read JSON text into trees and maps.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The names at the end of these values ("orders", "alerts", "Checkout") are what the checks
     * expect as operation names.
     */
    static final String QUEUE_PATH = "/000000000000/orders";
    static final String TOPIC_ARN = "arn:aws:sns:us-east-1:000000000000:alerts";
    static final String STATE_MACHINE_ARN = "arn:aws:states:us-east-1:000000000000:stateMachine:Checkout";

    private AwsSpans() {
    }

    /** The only span of the given AWS class made for the given request class. */
    static JsonNode span(List<JsonNode> spans, String className, String requestName) {
        // Both the class name and the request name must match, because one service takes several
        // kinds of request (S3: PutObjectRequest and GetObjectRequest).
        List<JsonNode> found = spans.stream()
                .filter(s -> className.equals(s.path("className").asText())
                        && requestName.equals(s.path("tags").path("aws.request.name").asText()))
                .collect(Collectors.toList());
        // Zero or several matches fail, and the message lists every span searched.
        assertEquals(1, found.size(), () -> className + " " + requestName + " spans in " + spans);
        return found.get(0);
    }

    /** Names, the common AWS tags and the operation type; then tag/value pairs of the service. */
    static void assertAwsSpan(JsonNode span, String domainName, String operationName, String operationType,
                              String... tagValues) {
        assertEquals(domainName, span.path("domainName").asText(), span::toString);
        assertEquals(operationName, span.path("operationName").asText(), span::toString);
        JsonNode tags = span.path("tags");
        // The service tag must equal the span's class name, for example "AWS-S3".
        assertEquals(span.path("className").asText(), tags.path("aws.service.name").asText(), span::toString);
        assertTrue(tags.path("topology.vertex").asBoolean(), span::toString);
        assertEquals(operationType, tags.path("operation.type").asText(), span::toString);
        // tagValues is read as name/value pairs: with four values, i takes 0 and 2, and an odd
        // last entry is ignored because i + 1 must stay below the length.
        for (int i = 0; i + 1 < tagValues.length; i += 2) {
            assertEquals(tagValues[i + 1], tags.path(tagValues[i]).asText(), tagValues[i] + " in " + span);
        }
    }

    /** The only call the stand-in got for the given service and operation. */
    static AwsStub.Call call(AwsStub aws, String service, String operation) {
        // Filters on both the service and the operation the stub recorded, for example "sqs" and
        // "SendMessage".
        List<AwsStub.Call> found = aws.calls().stream()
                .filter(c -> service.equals(c.service()) && operation.equals(c.operation()))
                .collect(Collectors.toList());
        assertEquals(1, found.size(), () -> service + " " + operation + " calls in " + aws.calls());
        return found.get(0);
    }

    /** The span context travelled in a (decoded) map of x-ixmevo-* keys. */
    static void assertContext(JsonNode span, Map<String, String> carried) {
        // A missing key reads as null and fails this comparison, so the context must really have
        // been carried.
        assertEquals(span.path("traceId").asText(), carried.get("x-ixmevo-trace-id"), carried::toString);
        assertEquals(span.path("id").asText(), carried.get("x-ixmevo-span-id"), carried::toString);
    }

    /** SQS JSON message attributes {"name": {"DataType": "String", "StringValue": "v"}} as name -> value. */
    @SuppressWarnings("unchecked")
    static Map<String, String> sqsAttributes(AwsStub.Call sendMessage) {
        // The SendMessage input holds the JSON body as maps; each attribute is itself a map with a
        // StringValue entry.
        Map<String, Object> attributes = (Map<String, Object>) sendMessage.input().get("MessageAttributes");
        // Only each attribute's StringValue is kept, so a carried key maps straight to its text.
        return attributes.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> (String) ((Map<String, Object>) e.getValue()).get("StringValue")));
    }

    /** SNS query parameters MessageAttributes.entry.N.Name / .Value.StringValue as name -> value. */
    static Map<String, String> snsAttributes(AwsStub.Call publish) {
        // SNS query parameters are flat keys: for an entry N, "MessageAttributes.entry.N.Name"
        // holds the attribute name, and replacing ".Name" with ".Value.StringValue" gives the key
        // of its value.
        Map<String, Object> params = publish.input();
        return params.keySet().stream()
                .filter(k -> k.startsWith("MessageAttributes.entry.") && k.endsWith(".Name"))
                .collect(Collectors.toMap(k -> (String) params.get(k),
                        k -> (String) params.get(k.replace(".Name", ".Value.StringValue"))));
    }

    /** The "custom" map of the Lambda client context the function was invoked with. */
    static Map<String, String> lambdaCustomContext(AwsStub.Call invoke) throws Exception {
        // ClientContext is read as JSON text, and only its "custom" object is kept.
        JsonNode custom = MAPPER.readTree((String) invoke.input().get("ClientContext")).path("custom");
        // Converts to a raw Map; callers then treat the values as strings.
        return MAPPER.convertValue(custom, Map.class);
    }

    /** The span's trace links must name the "_ixmevo" link written into the execution input. */
    static void assertStepFunctionsLink(JsonNode span, AwsStub.Call startExecution) throws Exception {
        // The execution input must still hold the caller's "order" field, and the agent's
        // "_ixmevo" object is added beside it.
        JsonNode input = MAPPER.readTree((String) startExecution.input().get("input"));
        assertEquals(1, input.path("order").asInt(), input::toString);
        // The link object must carry step 0, and its trace_link must equal the span's first trace
        // link.
        assertEquals(0, input.path("_ixmevo").path("step").asInt(), input::toString);
        assertEquals(span.path("tags").path("trace.links").get(0).asText(),
                input.path("_ixmevo").path("trace_link").asText(), input::toString);
    }

    /**
     * What both SDKs' runs must give: one AWS span a call with the service's tags, and the span context
     * in what the stand-in was sent. Step Functions' domain name is spelled differently in v1 and v2.
     */
    static List<JsonNode> assertServiceSpans(AgentRun.Result result, AwsStub aws, String stepFunctionsDomain)
            throws Exception {
        // A non-zero exit code means the program itself failed, so no span checks would be worth
        // running.
        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("s3 object=hello"), result.toString());
        // These two lines show the expected failures happened, which the error spans below rely
        // on.
        assertTrue(result.stdout.contains("s3 missing 404") && result.stdout.contains("dynamodb refused 400"), result.toString());
        // No span but the AWS ones: the SDK's own HTTP request makes none beside them
        result.items("Span").forEach(s -> assertTrue(s.path("className").asText().startsWith("AWS-"), s::toString));
        // The refused calls are tagged as errors; the lookups below take the other spans
        Map<Boolean, List<JsonNode>> failed = result.items("Span").stream()
                .collect(Collectors.partitioningBy(s -> s.path("tags").path("error").asBoolean()));
        // The failing read is looked up among error spans, so span() can still find exactly one
        // GetObjectRequest in the successful group.
        JsonNode missing = span(failed.get(true), "AWS-S3", "GetObjectRequest");
        assertAwsSpan(missing, "Storage", "reports", "READ", "aws.s3.object.name", "missing.txt");
        assertTrue(missing.path("tags").path("error.message").asText().startsWith("The specified key does not exist."), missing::toString);
        JsonNode refused = span(failed.get(true), "AWS-DynamoDB", "GetItemRequest");
        assertTrue(refused.path("tags").path("error.message").asText().startsWith("stand-in does not answer dynamodb GetItem"), refused::toString);
        // Every check from here on uses only the successful spans.
        List<JsonNode> spans = failed.get(false);

        JsonNode put = span(spans, "AWS-S3", "PutObjectRequest");
        assertAwsSpan(put, "Storage", "reports", "WRITE", "aws.s3.bucket.name", "reports", "aws.s3.object.name", "daily.txt");
        JsonNode get = span(spans, "AWS-S3", "GetObjectRequest");
        assertAwsSpan(get, "Storage", "reports", "READ", "aws.s3.object.name", "daily.txt");
        // request id, then bucket:key:ETag (the MD5 of "hello")
        assertEquals("reports:daily.txt:\"5d41402abc4b2a76b9719d911017c592\"", get.path("tags").path("trace.links").get(1).asText(), get::toString);

        JsonNode send = span(spans, "AWS-SQS", "SendMessageRequest");
        assertAwsSpan(send, "Messaging", "orders", "WRITE", "aws.sqs.queue.name", "orders", "aws.sqs.message", "order-1");
        // The SendMessage call the stub recorded must carry this span's trace and span ids.
        assertContext(send, sqsAttributes(call(aws, "sqs", "SendMessage")));
        assertTrue(result.stdout.contains("sqs received order-1 attributes=["), result.toString());
        assertTrue(result.stdout.contains("x-ixmevo-trace-id"), result.toString());
        JsonNode receive = span(spans, "AWS-SQS", "ReceiveMessageRequest");
        assertAwsSpan(receive, "Messaging", "orders", "READ", "trigger.className", "AWS-SQS");
        // The receive span's incoming links must equal the send span's links, which ties the
        // consumer to the producer.
        assertEquals(texts(send.path("tags").path("trace.links")), texts(receive.path("tags").path("trace.links.incoming")));
        // The received message body is recorded as trigger data.
        assertEquals(List.of("order-1"), texts(receive.path("tags").path("trigger.data")));

        JsonNode publish = span(spans, "AWS-SNS", "PublishRequest");
        assertAwsSpan(publish, "Messaging", "alerts", "WRITE", "aws.sns.topic.name", "alerts", "aws.sns.message", "disk full");
        assertContext(publish, snsAttributes(call(aws, "sns", "Publish")));

        assertAwsSpan(span(spans, "AWS-Kinesis", "PutRecordRequest"), "Stream", "clicks", "WRITE",
                "aws.kinesis.stream.name", "clicks");
        JsonNode firehose = span(spans, "AWS-Firehose", "PutRecordRequest");
        assertAwsSpan(firehose, "Stream", "logs", "WRITE", "aws.firehose.stream.name", "logs");
        // region:stream:seconds:md5, the seconds being the response's, so close to now
        long seconds = Long.parseLong(firehose.path("tags").path("trace.links").path(0).asText().split(":")[2]);
        // A 60-second window catches a time zone mistake, which would shift the value by hours;
        // that is why the runs use a non-UTC JVM time zone.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60, firehose::toString);

        JsonNode invoke = span(spans, "AWS-Lambda", "InvokeRequest");
        assertAwsSpan(invoke, "API", "greeter", "EXECUTE", "aws.lambda.name", "greeter",
                "aws.lambda.invocation.payload", "{\"name\":\"ixmevo\"}");
        assertContext(invoke, lambdaCustomContext(call(aws, "lambda", "Invoke")));
        assertTrue(result.stdout.contains("lambda answered {\"name\":\"ixmevo\"}"), result.toString());

        // DynamoDB spans carry the db.* tags as well as the AWS ones, with the table name as the
        // instance.
        assertAwsSpan(span(spans, "AWS-DynamoDB", "PutItemRequest"), "DB", "users", "WRITE",
                "aws.dynamodb.table.name", "users", "db.instance", "users", "db.type", "aws-dynamodb", "db.statement_type", "WRITE");

        JsonNode query = span(spans, "AWS-Athena", "StartQueryExecutionRequest");
        assertAwsSpan(query, "DB", "sales", "EXECUTE", "db.statement", "SELECT 1", "db.instance", "sales",
                "aws.athena.workgroup.name", "primary");
        // The query execution id comes from the response, so only a non-empty value is required.
        assertTrue(query.path("tags").path("aws.athena.queryExecution.id").asText().length() > 0, query::toString);

        JsonNode email = span(spans, "AWS-SES", "SendEmailRequest");
        assertAwsSpan(email, "Messaging", "SendEmail", "WRITE", "aws.ses.mail.source", "shop@example.com");
        // The destination is stored as an object with a toAddresses array.
        assertEquals("buyer@example.com", email.path("tags").path("aws.ses.mail.destination").path("toAddresses").get(0).asText(), email::toString);

        JsonNode events = span(spans, "AWS-EventBridge", "PutEventsRequest");
        assertAwsSpan(events, "Messaging", "orders-bus", "WRITE");
        assertEquals("OrderPlaced", events.path("tags").path("aws.eventbridge.entries").get(0).path("detailType").asText(), events::toString);
        // One entry sent, one trace link expected.
        assertEquals(1, events.path("tags").path("trace.links").size(), events::toString);

        JsonNode execution = span(spans, "AWS-StepFunctions", "StartExecutionRequest");
        assertAwsSpan(execution, stepFunctionsDomain, "Checkout", "EXECUTE", "aws.sf.state_machine.arn", STATE_MACHINE_ARN,
                "aws.sf.execution.name", "run-1",
                "aws.sf.execution.arn", "arn:aws:states:us-east-1:000000000000:execution:Checkout:run-1");
        // The execution's link must appear both on the span and in the input the stub received.
        assertStepFunctionsLink(execution, call(aws, "states", "StartExecution"));
        return spans;
    }

    /**
     * Collects the text of each array element; a missing node has no elements and gives an empty
     * list.
     */
    static List<String> texts(JsonNode array) {
        List<String> texts = new ArrayList<>();
        array.forEach(n -> texts.add(n.asText()));
        return texts;
    }
}
