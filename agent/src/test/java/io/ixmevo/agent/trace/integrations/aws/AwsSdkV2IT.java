/*
 * Runs AWS SDK v2 programs in a JVM with the agent attached, through AgentRun, against an AwsStub
 * started for each test, with the stub's endpoint as the only argument. Main makes the same calls
 * as in the v1 test, and the second test repeats the shared AwsSpans.assertServiceSpans checks
 * while adding checks only v2 gives, such as the Kinesis shard link and the execution start date.
 * TracedPublish wraps an SNS publish in a traced entry point, so the test can check that the
 * span's outgoing links are copied to the surrounding invocation.
 */
package io.ixmevo.agent.trace.integrations.aws;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.api.trace.annotations.Traced;
import io.ixmevo.agent.it.AgentRun;
import io.ixmevo.stubs.aws.AwsStub;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.client.builder.SdkSyncClientBuilder;
import software.amazon.awssdk.regions.Region;

import java.net.URI;
import java.util.List;
import java.util.Map;

import static io.ixmevo.agent.trace.integrations.aws.AwsSpans.QUEUE_PATH;
import static io.ixmevo.agent.trace.integrations.aws.AwsSpans.STATE_MACHINE_ARN;
import static io.ixmevo.agent.trace.integrations.aws.AwsSpans.TOPIC_ARN;
import static io.ixmevo.agent.trace.integrations.aws.AwsSpans.span;
import static io.ixmevo.agent.trace.integrations.aws.AwsSpans.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AWS SDK v2 clients with the SDK's default (Apache) HTTP client, pointed at the local AWS stand-in, make
 * one call per traced service; the agent's execution interceptor (registered through the SDK's global
 * interceptor resource) makes each call an AWS span with the service's tags, and the span context rides
 * along in SQS and SNS message attributes, the Lambda client context and the Step Functions input.
 */
class AwsSdkV2IT {

    /** One call per service (S3 and SQS: a round trip) against the endpoint given as the argument. */
    public static class Main {
        /**
         * This is the v2 property for turning CBOR off, the counterpart of the v1 system property.
         */
        public static void main(String[] args) {
            // The stand-in speaks JSON, not CBOR, for Kinesis
            System.setProperty("aws.cborEnabled", "false");
            String endpoint = args[0];

            // Path-style addressing keeps the bucket in the URL path, so requests reach the single
            // local endpoint.
            software.amazon.awssdk.services.s3.S3Client s3 = client(
                    software.amazon.awssdk.services.s3.S3Client.builder().forcePathStyle(true), endpoint);
            s3.putObject(b -> b.bucket("reports").key("daily.txt"),
                    software.amazon.awssdk.core.sync.RequestBody.fromString("hello"));
            System.out.println("s3 object=" + s3.getObjectAsBytes(b -> b.bucket("reports").key("daily.txt")).asUtf8String());
            try {
                // In v2 the 404 for a missing key surfaces as NoSuchKeyException, and its status
                // code is printed for the shared checks.
                s3.getObjectAsBytes(b -> b.bucket("reports").key("missing.txt"));
            } catch (software.amazon.awssdk.services.s3.model.NoSuchKeyException e) {
                System.out.println("s3 missing " + e.statusCode());
            }

            software.amazon.awssdk.services.sqs.SqsClient sqs = client(software.amazon.awssdk.services.sqs.SqsClient.builder(), endpoint);
            // The queue URL is formed by appending QUEUE_PATH to the stub's endpoint.
            sqs.sendMessage(b -> b.queueUrl(endpoint + QUEUE_PATH).messageBody("order-1"));
            for (software.amazon.awssdk.services.sqs.model.Message message : sqs.receiveMessage(
                    b -> b.queueUrl(endpoint + QUEUE_PATH).messageAttributeNames("All")).messages()) {
                System.out.println("sqs received " + message.body() + " attributes=" + message.messageAttributes().keySet());
            }

            client(software.amazon.awssdk.services.sns.SnsClient.builder(), endpoint)
                    .publish(b -> b.topicArn(TOPIC_ARN).message("disk full"));

            client(software.amazon.awssdk.services.kinesis.KinesisClient.builder(), endpoint)
                    .putRecord(b -> b.streamName("clicks").data(SdkBytes.fromUtf8String("click")).partitionKey("user-1"));

            client(software.amazon.awssdk.services.firehose.FirehoseClient.builder(), endpoint)
                    .putRecord(b -> b.deliveryStreamName("logs").record(r -> r.data(SdkBytes.fromUtf8String("line"))));

            // The printed payload must equal the one sent, as the shared checks expect.
            System.out.println("lambda answered " + client(software.amazon.awssdk.services.lambda.LambdaClient.builder(), endpoint)
                    .invoke(b -> b.functionName("greeter").payload(SdkBytes.fromUtf8String("{\"name\":\"ixmevo\"}")))
                    .payload().asUtf8String());

            software.amazon.awssdk.services.dynamodb.DynamoDbClient dynamoDb =
                    client(software.amazon.awssdk.services.dynamodb.DynamoDbClient.builder(), endpoint);
            // One key map serves both the successful put and the get that is refused.
            Map<String, software.amazon.awssdk.services.dynamodb.model.AttributeValue> key =
                    Map.of("id", software.amazon.awssdk.services.dynamodb.model.AttributeValue.builder().s("u1").build());
            dynamoDb.putItem(b -> b.tableName("users").item(key));
            try {
                // The stand-in answers no GetItem: 400
                dynamoDb.getItem(b -> b.tableName("users").key(key));
            } catch (software.amazon.awssdk.services.dynamodb.model.DynamoDbException e) {
                System.out.println("dynamodb refused " + e.statusCode());
            }

            client(software.amazon.awssdk.services.athena.AthenaClient.builder(), endpoint)
                    .startQueryExecution(b -> b.queryString("SELECT 1").workGroup("primary")
                            .queryExecutionContext(c -> c.database("sales")));

            client(software.amazon.awssdk.services.ses.SesClient.builder(), endpoint)
                    .sendEmail(b -> b.source("shop@example.com").destination(d -> d.toAddresses("buyer@example.com"))
                            .message(m -> m.subject(c -> c.data("Order")).body(body -> body.text(c -> c.data("Thanks")))));

            client(software.amazon.awssdk.services.eventbridge.EventBridgeClient.builder(), endpoint)
                    .putEvents(b -> b.entries(e -> e.eventBusName("orders-bus").source("shop")
                            .detailType("OrderPlaced").detail("{\"id\":1}")));

            client(software.amazon.awssdk.services.sfn.SfnClient.builder(), endpoint)
                    .startExecution(b -> b.stateMachineArn(STATE_MACHINE_ARN).name("run-1").input("{\"order\":1}"));
        }

        /**
         * The intersection bound limits the helper to synchronous client builders, while
         * AwsClientBuilder supplies the endpoint, region and credentials setters; C is whatever
         * client that builder builds.
         */
        private static <B extends AwsClientBuilder<B, C> & SdkSyncClientBuilder<B, C>, C> C client(B builder, String endpoint) {
            return builder.endpointOverride(URI.create(endpoint)).region(Region.US_EAST_1)
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test")))
                    .build();
        }
    }

    /** Publishes to SNS (endpoint as the argument) inside a traced entry point, whose invocation takes the call. */
    public static class TracedPublish {
        public static void main(String[] args) {
            // The publish call has to go through an instance, so that the traced entry point wraps
            // it.
            new TracedPublish().publish(args[0]);
        }

        /**
         * As an entry point, this method starts the invocation that receives the SNS span's links.
         */
        @Traced(entryPoint = true)
        public void publish(String endpoint) {
            Main.client(software.amazon.awssdk.services.sns.SnsClient.builder(), endpoint)
                    .publish(b -> b.topicArn(TOPIC_ARN).message("disk full"));
        }
    }

    @Test
    void linksTheResponseGivesReachTheInvocation() throws Exception {
        try (AwsStub aws = AwsStub.start(0)) {
            // The property lists this class as traceable, so its @Traced method gets instrumented.
            AgentRun.Result result = AgentRun.with("ixmevo.agent.trace.instrument.traceableprefixes",
                    TracedPublish.class.getName()).run(TracedPublish.class, aws.endpoint());
            // SNS links a publish by the message id its response names
            List<String> links = texts(span(result.items("Span"), "AWS-SNS", "PublishRequest").path("tags").path("trace.links"));
            // The SNS publish span carries exactly one link.
            assertEquals(1, links.size(), result::toString);
            // The first invocation's outgoing trace links must equal the span's links, which shows
            // they reached the invocation.
            assertEquals(links, texts(result.items("Invocation").get(0).path("outgoingTraceLinks")), result::toString);
        }
    }

    @Test
    void callsToEachServiceBecomeAwsSpans() throws Exception {
        try (AwsStub aws = AwsStub.start(0)) {
            // The Firehose trace link's seconds come from the GMT Date header, whatever the JVM's time zone
            AgentRun.Result result = AgentRun.with("user.timezone", "Asia/Tokyo").run(Main.class, aws.endpoint());
            // "WorkFlow" is how the v2 integration spells the Step Functions domain name.
            List<JsonNode> spans = AwsSpans.assertServiceSpans(result, aws, "WorkFlow");
            JsonNode record = span(spans, "AWS-Kinesis", "PutRecordRequest");
            // region:stream:shard:sequence
            assertTrue(record.path("tags").path("trace.links").get(0).asText().startsWith("us-east-1:clicks:shardId-000000000000:"), record::toString);
            JsonNode execution = span(spans, "AWS-StepFunctions", "StartExecutionRequest");
            // The start date comes from the StartExecution response, so any non-empty value
            // passes.
            assertTrue(execution.path("tags").path("aws.sf.execution.start_date").asText().length() > 0, execution::toString);
        }
    }
}
