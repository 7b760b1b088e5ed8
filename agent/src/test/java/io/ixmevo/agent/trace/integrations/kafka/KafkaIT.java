/*
 * Starts a single Kafka node in a separate JVM once for all tests. Each test then runs a small
 * main class under the agent through AgentRun and inspects the spans that run reports. startBroker
 * writes a KRaft config with two ports chosen by the OS, formats storage, launches the server and
 * waits until the client port accepts a connection. Every test passes bootstrap and a topic name
 * of its own to a main class, so records on the shared broker never mix. stopBroker ends the
 * process and deletes the temp directory. The span helper requires exactly one matching span per
 * operation type.
 */
package io.ixmevo.agent.trace.integrations.kafka;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Kafka producer's send and a consumer's poll become Kafka spans, and the trace context travels from the
 * producer to the consumer in the record headers; run as a user runs the agent against a Kafka broker started
 * (KRaft mode, one node on 127.0.0.1) from the Kafka jars of the test class path in its own JVM.
 */
class KafkaIT {

    /**
     * Holds server.properties, the data logs and broker.log. It is set first in startBroker
     * because java() and log() resolve paths against it.
     */
    private static Path dir;
    /**
     * Stays null if startup failed before the launch, which stopBroker checks.
     */
    private static Process broker;
    private static String bootstrap;

    /** Creates a topic, sends one record to it and polls it back, printing its headers. Args: bootstrap, topic. */
    public static class KafkaMain {
        public static void main(String[] args) throws Exception {
            Properties properties = new Properties();
            // Admin, producer and consumer all share these properties, so only the bootstrap
            // address is configured for them.
            properties.put("bootstrap.servers", args[0]);
            String topic = args[1];
            try (Admin admin = Admin.create(properties)) {
                // One partition and replication factor 1 suit the single node. get() blocks until
                // the topic exists, so the send below never targets a missing topic.
                admin.createTopics(Collections.singleton(new NewTopic(topic, 1, (short) 1))).all().get();
            }
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer())) {
                // Sending to partition 0 explicitly and waiting on get() makes the offset known.
                // On a fresh topic it is 0, which the tests assert in the offset tag.
                System.out.println("sent at offset " + producer.send(new ProducerRecord<>(topic, 0, "k1", "v1")).get().offset());
            }
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
                TopicPartition partition = new TopicPartition(topic, 0);
                // assign takes partition 0 directly, with no consumer group. seekToBeginning makes
                // the read start at the record just sent rather than at the end of the log.
                consumer.assign(Collections.singleton(partition));
                consumer.seekToBeginning(Collections.singleton(partition));
                // Starting empty lets the loop run. It polls at most 60 times for 500 ms each,
                // about 30 s, and stops at the first non-empty batch. Empty polls yield spans that
                // span() filters out by their name "poll".
                ConsumerRecords<String, String> records = ConsumerRecords.empty();
                for (int i = 0; i < 60 && records.isEmpty(); i++) {
                    records = consumer.poll(Duration.ofMillis(500));
                }
                for (ConsumerRecord<String, String> record : records) {
                    System.out.println("received " + record.value());
                    // Printing every header lets the test see the trace context that the producer
                    // side put on the record.
                    for (Header header : record.headers()) {
                        System.out.println("header " + header.key() + "=" + new String(header.value(), StandardCharsets.UTF_8));
                    }
                }
            }
        }
    }

    /** Creates a topic and sends it an Integer value through a StringSerializer, which makes send() throw. Args: bootstrap, topic. */
    public static class RefusedSendMain {
        public static void main(String[] args) throws Exception {
            Properties properties = new Properties();
            properties.put("bootstrap.servers", args[0]);
            try (Admin admin = Admin.create(properties)) {
                admin.createTopics(Collections.singleton(new NewTopic(args[1], 1, (short) 1))).all().get();
            }
            // Serializers are given by class name because the producer is typed for Object values.
            // The StringSerializer then receives the Integer 42 and send() throws
            // SerializationException.
            properties.put("key.serializer", StringSerializer.class.getName());
            properties.put("value.serializer", StringSerializer.class.getName());
            try (KafkaProducer<String, Object> producer = new KafkaProducer<>(properties)) {
                // The returned future is never awaited, because the expected failure comes from
                // send() itself.
                producer.send(new ProducerRecord<>(args[1], 0, "k1", 42));
            } catch (SerializationException e) {
                // Catching the exception keeps the exit code at 0, which
                // sendThatThrowsIsReportedWithItsError asserts.
                System.out.println("send threw " + e.getClass().getSimpleName());
            }
        }
    }

    @BeforeAll
    static void startBroker() throws Exception {
        dir = Files.createTempDirectory("kafka-it");
        // One port is for client connections (PLAINTEXT) and one for the controller quorum; the
        // KRaft config below needs both.
        int port = freePort();
        int controllerPort = freePort();
        bootstrap = "127.0.0.1:" + port;
        Path config = dir.resolve("server.properties");
        // The node holds both broker and controller roles and is the only voter. Internal topics
        // get replication factor and min ISR of 1, since the defaults assume a cluster of three
        // brokers.
        Files.writeString(config, String.join("\n",
                "process.roles=broker,controller",
                "node.id=1",
                "controller.quorum.voters=1@127.0.0.1:" + controllerPort,
                "listeners=PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort,
                "advertised.listeners=PLAINTEXT://127.0.0.1:" + port,
                "inter.broker.listener.name=PLAINTEXT",
                "controller.listener.names=CONTROLLER",
                "listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT",
                "log.dirs=" + dir.resolve("data"),
                "offsets.topic.replication.factor=1",
                "transaction.state.log.replication.factor=1",
                "transaction.state.log.min.isr=1"));
        // KRaft storage must be formatted with a cluster id before the server starts. This process
        // runs to completion before the broker is launched.
        Process format = java("kafka.tools.StorageTool", "format",
                // "=" keeps an id that starts with "-" from being read as an option
                "--cluster-id=" + Uuid.randomUuid(), "-c", config.toString());
        // The && makes exitValue() run only after the process has ended, since it throws while the
        // process is still running. The broker log is the failure message.
        assertTrue(format.waitFor(60, TimeUnit.SECONDS) && format.exitValue() == 0, log());
        // The broker is left running for every test in the class, and its output appends to the
        // same broker.log.
        broker = java("kafka.Kafka", config.toString());
        // Readiness means the client port accepts a TCP connection. It is retried every 200 ms for
        // up to 90 s.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                // Stops waiting early if the broker process died, showing its log.
                assertTrue(broker.isAlive() && System.nanoTime() < deadline, "broker did not start:\n" + log());
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopBroker() throws Exception {
        if (broker != null) {
            broker.destroy();
            // Normal termination comes first; the process is killed only if it has not exited
            // after 30 s.
            if (!broker.waitFor(30, TimeUnit.SECONDS)) {
                broker.destroyForcibly().waitFor();
            }
        }
        if (dir != null) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order places deeper paths before their parents, so each directory is
                // already empty when its own delete runs.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    void sendAndPollBecomeKafkaSpansLinkedThroughRecordHeaders() throws Exception {
        // The topic "orders" is used only by this test, so its spans cannot mix with other tests'
        // runs on the shared broker.
        AgentRun.Result result = AgentRun.with().run(KafkaMain.class, bootstrap, "orders");

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("received v1"), result.toString());
        JsonNode send = span(result, "WRITE");
        assertEquals("orders", send.path("tags").path("kafka.topic.name").asText());
        // asInt(-1) makes a missing partition or offset tag fail the check instead of reading as
        // 0.
        assertEquals(0, send.path("tags").path("kafka.topic.partition").asInt(-1));
        assertEquals(0, send.path("tags").path("kafka.topic.partition.offset").asInt(-1));
        // The send span lists its own id as its first trace link. The poll span expects this same
        // id among its incoming links.
        assertEquals(send.path("id").asText(), send.path("tags").path("trace.links").path(0).asText(), send.toString());
        // Without the unmask property the record contents are not tagged.
        assertTrue(send.path("tags").path("kafka.produced.record").isMissingNode(), send.toString());

        JsonNode poll = span(result, "READ");
        // The consumer's poll span links back to the producer's send span through its id, which
        // ties the two sides into one flow.
        assertEquals(send.path("id").asText(), poll.path("tags").path("trace.links.incoming").path(0).asText(), poll.toString());
        assertEquals("Stream", poll.path("tags").path("trigger.domainName").asText());
        assertEquals("Kafka", poll.path("tags").path("trigger.className").asText());
        assertEquals("orders", poll.path("tags").path("trigger.operationNames").path(0).asText());
        // Trigger data (the consumed records) is only present when unmasking is on.
        assertTrue(poll.path("tags").path("trigger.data").isMissingNode(), poll.toString());
        // The consumer sees the producer's context in the record headers
        assertTrue(result.stdout.contains("header x-ixmevo-span-id=" + send.path("id").asText()), result.stdout);
        // The trace id header must equal the traceId of the send span, not a new one.
        assertTrue(result.stdout.contains("header x-ixmevo-trace-id=" + send.path("traceId").asText()), result.stdout);
    }

    @Test
    void unmaskedRecordsAreTagged() throws Exception {
        // With unmasking on, the produced record is tagged with its topic, key and value, and each
        // consumed record with its value and offset.
        AgentRun.Result result = AgentRun.with("ixmevo.agent.trace.integrations.kafka.record.unmask", "true")
                .run(KafkaMain.class, bootstrap, "payments");

        assertEquals(0, result.exitCode, result.toString());
        JsonNode produced = span(result, "WRITE").path("tags").path("kafka.produced.record");
        assertEquals("payments", produced.path("topic").asText(), produced.toString());
        assertEquals("k1", produced.path("key").asText(), produced.toString());
        assertEquals("v1", produced.path("value").asText(), produced.toString());
        // trigger.data is an array of consumed records; path(0) is the single record sent.
        JsonNode consumed = span(result, "READ").path("tags").path("trigger.data").path(0);
        assertEquals("v1", consumed.path("value").asText(), consumed.toString());
        assertEquals(0, consumed.path("offset").asInt(-1), consumed.toString());
    }

    @Test
    void sendThatThrowsIsReportedWithItsError() throws Exception {
        // The "refused" topic exists, but the record never gets past serialization.
        AgentRun.Result result = AgentRun.with().run(RefusedSendMain.class, bootstrap, "refused");

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("send threw SerializationException"), result.toString());
        JsonNode send = span(result, "WRITE");
        assertEquals("refused", send.path("tags").path("kafka.topic.name").asText(), send.toString());
        // The span is still reported although send() threw. It carries the error flag and the
        // simple class name of the exception.
        assertTrue(send.path("tags").path("error").asBoolean(), send.toString());
        assertEquals("SerializationException", send.path("tags").path("error.kind").asText(), send.toString());
    }

    /** The one Kafka span of the given operation type named after a topic (empty polls are named "poll"). */
    private static JsonNode span(AgentRun.Result result, String operationType) throws IOException {
        // Keeps only Stream/Kafka spans with the wanted operation.type. It drops those named
        // "poll" so the count does not depend on how many empty polls ran.
        List<JsonNode> spans = result.items("Span").stream()
                .filter(s -> "Stream".equals(s.path("domainName").asText()) && "Kafka".equals(s.path("className").asText()))
                .filter(s -> operationType.equals(s.path("tags").path("operation.type").asText()))
                .filter(s -> !"poll".equals(s.path("operationName").asText()))
                .collect(Collectors.toList());
        // Exactly one match is required. The message lists all spans and the whole run result for
        // diagnosis.
        assertEquals(1, spans.size(), operationType + " spans in " + result.items("Span") + "\n" + result);
        return spans.get(0);
    }

    /** Starts a main class of the test class path in a JVM of its own, its output going to the broker log. */
    private static Process java(String mainClass, String... args) throws IOException {
        // Uses the java binary of the running JDK. It prefers the surefire.test.class.path
        // property when set and falls back to java.class.path, so the child sees the Kafka jars.
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), mainClass));
        command.addAll(List.of(args));
        // Both the format run and the broker append to this one file, so log() shows the output of
        // both.
        File log = dir.resolve("broker.log").toFile();
        // stderr is merged into stdout, and appendTo keeps any earlier output instead of
        // truncating it.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    }

    private static String log() {
        try {
            // The text serves as an assertion message, so a read failure becomes that text instead
            // of an exception that would hide the assertion.
            return Files.readString(dir.resolve("broker.log"));
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port. The socket closes on return, so the broker
        // can bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
