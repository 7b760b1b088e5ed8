/*
 * Runs small AWS SDK v1 programs in a JVM with the agent attached, through AgentRun, against an
 * AwsStub started for each test, and passes the stub's endpoint as the program's only argument.
 * The first test hands the run's result to AwsSpans.assertServiceSpans, which expects one AWS span
 * per call and finds the span context in what the stub received. The second test checks that
 * sending one request object twice still gives two separate spans. Every client comes from
 * Main.client, which fixes the endpoint, region and static credentials, so no environment settings
 * are needed.
 */
package io.ixmevo.agent.trace.integrations.aws;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import io.ixmevo.stubs.aws.AwsStub;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static io.ixmevo.agent.trace.integrations.aws.AwsSpans.QUEUE_PATH;
import static io.ixmevo.agent.trace.integrations.aws.AwsSpans.STATE_MACHINE_ARN;
import static io.ixmevo.agent.trace.integrations.aws.AwsSpans.TOPIC_ARN;
import static io.ixmevo.agent.trace.integrations.aws.AwsSpans.span;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AWS SDK v1 clients, pointed at the local AWS stand-in, make one call per traced service; each call
 * becomes an AWS span with the service's tags, and the span context rides along in SQS and SNS message
 * attributes, the Lambda client context and the Step Functions input.
 */
class AwsSdkV1IT {

    /** One call per service (S3 and SQS: a round trip) against the endpoint given as the argument. */
    public static class Main {
        /**
         * The order of calls is part of the contract: the missing S3 key and the DynamoDB GetItem
         * must fail, and the status codes printed for them are what the shared checks look for in
         * stdout.
         */
        public static void main(String[] args) {
            // The stand-in speaks JSON, not CBOR, for Kinesis
            System.setProperty("com.amazonaws.sdk.disableCbor", "true");
            // Queue URLs are formed by appending QUEUE_PATH to this base URL, and every client
            // below talks to this one endpoint.
            String endpoint = args[0];

            // Path-style access puts the bucket in the URL path rather than in the host name, so
            // the request still reaches the single local endpoint.
            com.amazonaws.services.s3.AmazonS3 s3 = client(com.amazonaws.services.s3.AmazonS3ClientBuilder.standard()
                    .withPathStyleAccessEnabled(true), endpoint);
            s3.putObject("reports", "daily.txt", "hello");
            System.out.println("s3 object=" + s3.getObjectAsString("reports", "daily.txt"));
            try {
                // Expected to fail with 404; its span must carry the error tag and the service's
                // message.
                s3.getObjectAsString("reports", "missing.txt");
            } catch (com.amazonaws.services.s3.model.AmazonS3Exception e) {
                System.out.println("s3 missing " + e.getStatusCode());
            }

            com.amazonaws.services.sqs.AmazonSQS sqs = client(com.amazonaws.services.sqs.AmazonSQSClientBuilder.standard(), endpoint);
            sqs.sendMessage(endpoint + QUEUE_PATH, "order-1");
            // Asking for "All" attributes brings back the x-ixmevo-* attributes the agent added on
            // send, and the printed key set is what the shared checks look for.
            for (com.amazonaws.services.sqs.model.Message message : sqs.receiveMessage(
                    new com.amazonaws.services.sqs.model.ReceiveMessageRequest(endpoint + QUEUE_PATH)
                            .withMessageAttributeNames("All")).getMessages()) {
                System.out.println("sqs received " + message.getBody() + " attributes=" + message.getMessageAttributes().keySet());
            }

            // Only the topic ARN is given; the checks expect its last segment, "alerts", as the
            // span's operation name.
            client(com.amazonaws.services.sns.AmazonSNSClientBuilder.standard(), endpoint).publish(TOPIC_ARN, "disk full");

            client(com.amazonaws.services.kinesis.AmazonKinesisClientBuilder.standard(), endpoint)
                    .putRecord("clicks", ByteBuffer.wrap("click".getBytes(StandardCharsets.UTF_8)), "user-1");

            client(com.amazonaws.services.kinesisfirehose.AmazonKinesisFirehoseClientBuilder.standard(), endpoint)
                    .putRecord(new com.amazonaws.services.kinesisfirehose.model.PutRecordRequest().withDeliveryStreamName("logs")
                            .withRecord(new com.amazonaws.services.kinesisfirehose.model.Record()
                                    .withData(ByteBuffer.wrap("line".getBytes(StandardCharsets.UTF_8)))));

            // The payload returned by Invoke is printed, and the shared checks expect it to equal
            // the payload sent.
            com.amazonaws.services.lambda.model.InvokeResult invoked =
                    client(com.amazonaws.services.lambda.AWSLambdaClientBuilder.standard(), endpoint)
                            .invoke(new com.amazonaws.services.lambda.model.InvokeRequest().withFunctionName("greeter")
                                    .withPayload("{\"name\":\"ixmevo\"}"));
            System.out.println("lambda answered " + StandardCharsets.UTF_8.decode(invoked.getPayload()));

            com.amazonaws.services.dynamodbv2.AmazonDynamoDB dynamoDb =
                    client(com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder.standard(), endpoint);
            // This put succeeds and becomes a DB span; the get on the same key is the call that
            // fails.
            dynamoDb.putItem("users", Map.of("id", new com.amazonaws.services.dynamodbv2.model.AttributeValue("u1")));
            try {
                // The stand-in answers no GetItem: 400
                dynamoDb.getItem("users", Map.of("id", new com.amazonaws.services.dynamodbv2.model.AttributeValue("u1")));
            } catch (com.amazonaws.services.dynamodbv2.model.AmazonDynamoDBException e) {
                System.out.println("dynamodb refused " + e.getStatusCode());
            }

            // The database in the execution context, "sales", is what the checks expect as the
            // span's operation name, and "primary" as the workgroup tag.
            client(com.amazonaws.services.athena.AmazonAthenaClientBuilder.standard(), endpoint)
                    .startQueryExecution(new com.amazonaws.services.athena.model.StartQueryExecutionRequest()
                            .withQueryString("SELECT 1").withWorkGroup("primary")
                            .withQueryExecutionContext(new com.amazonaws.services.athena.model.QueryExecutionContext().withDatabase("sales")));

            client(com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClientBuilder.standard(), endpoint)
                    .sendEmail(new com.amazonaws.services.simpleemail.model.SendEmailRequest().withSource("shop@example.com")
                            .withDestination(new com.amazonaws.services.simpleemail.model.Destination().withToAddresses("buyer@example.com"))
                            .withMessage(new com.amazonaws.services.simpleemail.model.Message(
                                    new com.amazonaws.services.simpleemail.model.Content("Order"),
                                    new com.amazonaws.services.simpleemail.model.Body(new com.amazonaws.services.simpleemail.model.Content("Thanks")))));

            client(com.amazonaws.services.eventbridge.AmazonEventBridgeClientBuilder.standard(), endpoint)
                    .putEvents(new com.amazonaws.services.eventbridge.model.PutEventsRequest().withEntries(
                            new com.amazonaws.services.eventbridge.model.PutEventsRequestEntry().withEventBusName("orders-bus")
                                    .withSource("shop").withDetailType("OrderPlaced").withDetail("{\"id\":1}")));

            // The execution ARN the checks expect is built from the state machine name in this ARN
            // and the execution name "run-1".
            client(com.amazonaws.services.stepfunctions.AWSStepFunctionsClientBuilder.standard(), endpoint)
                    .startExecution(new com.amazonaws.services.stepfunctions.model.StartExecutionRequest()
                            .withStateMachineArn(STATE_MACHINE_ARN).withName("run-1").withInput("{\"order\":1}"));
        }

        /**
         * Generic over the builder type B and the client type C it builds, so one helper serves
         * every v1 service; the endpoint configuration sets both the URL and the signing region.
         */
        static <B extends AwsClientBuilder<B, C>, C> C client(B builder, String endpoint) {
            return builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test")))
                    .build();
        }
    }

    /** Sends one Kinesis request object twice. */
    public static class SameRequestTwice {
        /**
         * Same switch as in Main, since this program talks to Kinesis as well.
         */
        public static void main(String[] args) {
            System.setProperty("com.amazonaws.sdk.disableCbor", "true");
            com.amazonaws.services.kinesis.AmazonKinesis kinesis =
                    Main.client(com.amazonaws.services.kinesis.AmazonKinesisClientBuilder.standard(), args[0]);
            com.amazonaws.services.kinesis.model.PutRecordRequest request = new com.amazonaws.services.kinesis.model.PutRecordRequest()
                    .withStreamName("clicks").withPartitionKey("user-1").withData(ByteBuffer.wrap("click".getBytes(StandardCharsets.UTF_8)));
            // The same request object is sent twice; the test expects two spans with different
            // ids, so the second call must not be merged into the first.
            kinesis.putRecord(request);
            kinesis.putRecord(request);
        }
    }

    @Test
    void callsToEachServiceBecomeAwsSpans() throws Exception {
        // One fresh stub per test keeps its recorded calls limited to this run.
        try (AwsStub aws = AwsStub.start(0)) {
            // The Firehose trace link's seconds come from the GMT Date header, whatever the JVM's time zone
            AgentRun.Result result = AgentRun.with("user.timezone", "Asia/Tokyo").run(Main.class, aws.endpoint());
            // "Workflow" is how the v1 integration spells the Step Functions domain name.
            List<JsonNode> spans = AwsSpans.assertServiceSpans(result, aws, "Workflow");
            // If the send span's scope had been left open, the receive span would carry it as its
            // parent.
            JsonNode receive = span(spans, "AWS-SQS", "ReceiveMessageRequest");
            // The send span went through two start hooks (marshalling, request) but left no scope behind
            assertTrue(receive.path("parentSpanId").isMissingNode() || receive.path("parentSpanId").isNull(), receive::toString);
        }
    }

    @Test
    void aRequestSentTwiceGetsASpanEachTime() throws Exception {
        try (AwsStub aws = AwsStub.start(0)) {
            // No extra settings: the run uses the agent's defaults.
            AgentRun.Result result = AgentRun.with().run(SameRequestTwice.class, aws.endpoint());
            assertEquals(0, result.exitCode, result.toString());
            List<JsonNode> spans = result.items("Span");
            // Exactly two spans are expected, one per putRecord call.
            assertEquals(2, spans.size(), spans::toString);
            spans.forEach(s -> assertEquals("AWS-Kinesis", s.path("className").asText(), s::toString));
            assertNotEquals(spans.get(0).path("id").asText(), spans.get(1).path("id").asText(), spans::toString);
        }
    }
}
