/*
 * Stand-in for the AWS service endpoints (S3, SQS, SNS, Kinesis, Firehose, Lambda, DynamoDB, Athena, SES,
 * EventBridge, Step Functions) that SDK v1 and v2 clients reach through an endpoint override; the real
 * services can't be had here. It listens on 127.0.0.1, tells the service from the request's signing scope and
 * the operation from X-Amz-Target, the Action parameter or the path, and answers from what it was sent: S3
 * keeps the objects put (ETag = MD5), SQS keeps the messages sent until received (with the MD5 digests the
 * SDKs check), Lambda echoes the payload, and the others answer a minimal valid response built from the
 * request. Signatures are not checked. Every call is kept with its input so a test can read what a client sent.
 */
package io.ixmevo.stubs.aws;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.ixmevo.stubs.docker.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.CRC32;

public final class AwsStub implements AutoCloseable {

    /** One call as the stand-in understood it: signing service, operation and the parsed input. */
    public record Call(String service, String operation, Map<String, Object> input) {
    }

    private record Reply(int status, String contentType, Map<String, String> headers, byte[] body) {
    }

    private final HttpServer server;
    private final Consumer<Call> listener;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, Deque<Map<String, Object>>> queues = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong(49_000_000_000L);

    private AwsStub(int port, Consumer<Call> listener) throws IOException {
        this.listener = listener;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AwsStub start(int port) throws IOException {
        return new AwsStub(port, null);
    }

    /** The endpoint to override the clients' endpoints with. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            Reply reply;
            try {
                reply = dispatch(ex, ex.getRequestBody().readAllBytes());
            } catch (RuntimeException e) {
                reply = new Reply(500, "text/plain", Map.of(), String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            Headers headers = ex.getResponseHeaders();
            headers.set("Content-Type", reply.contentType());
            reply.headers().forEach(headers::set);
            boolean noBody = reply.body().length == 0;
            ex.sendResponseHeaders(reply.status(), noBody ? -1 : reply.body().length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body());
                }
            }
        }
    }

    private Reply dispatch(HttpExchange ex, byte[] body) {
        Headers h = ex.getRequestHeaders();
        String service = signingService(h.getFirst("Authorization"));
        String target = h.getFirst("X-Amz-Target");
        if (target != null) {
            String contentType = h.getFirst("Content-Type");
            return json(service, target.substring(target.indexOf('.') + 1),
                    contentType != null ? contentType : "application/x-amz-json-1.0", body);
        }
        if ("s3".equals(service)) {
            return s3(ex.getRequestMethod(), ex.getRequestURI(), h, body);
        }
        if ("lambda".equals(service)) {
            return lambda(ex.getRequestURI(), h, body);
        }
        Map<String, Object> params = form(new String(body, StandardCharsets.UTF_8));
        if (ex.getRequestURI().getRawQuery() != null) {
            params.putAll(form(ex.getRequestURI().getRawQuery()));
        }
        if ("sqs".equals(service)) {
            return sqsQuery(params, "http://" + h.getFirst("Host") + ex.getRequestURI().getPath());
        }
        return query(service, params);
    }

    /** "AWS4-HMAC-SHA256 Credential=AKID/20240101/us-east-1/sqs/aws4_request, ..." gives "sqs". */
    private static String signingService(String authorization) {
        if (authorization == null || !authorization.contains("Credential=")) {
            return "";
        }
        String credential = authorization.substring(authorization.indexOf("Credential=") + "Credential=".length());
        String[] scope = credential.split("[,\\s]")[0].split("/");
        return scope.length > 3 ? scope[3] : "";
    }

    private void record(String service, String operation, Map<String, Object> input) {
        Call call = new Call(service, operation, input);
        calls.add(call);
        if (listener != null) {
            listener.accept(call);
        }
    }

    // ---------------------------------------------------------------- JSON protocols (X-Amz-Target)

    private Reply json(String service, String operation, String contentType, byte[] body) {
        @SuppressWarnings("unchecked")
        Map<String, Object> in = body.length == 0 ? new LinkedHashMap<>()
                : (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
        record(service, operation, in);
        Map<String, Object> out = new LinkedHashMap<>();
        switch (service + ":" + operation) {
            case "sqs:SendMessage" -> out = sqsSend(in);
            case "sqs:ReceiveMessage" -> out = sqsReceive(in);
            case "kinesis:PutRecord" -> {
                out.put("ShardId", "shardId-000000000000");
                // Every record gets this one fixed shard id, whereas Kinesis picks the shard from
                // a hash of the partition key.
                out.put("SequenceNumber", String.valueOf(sequence.incrementAndGet()));
            }
            case "firehose:PutRecord" -> {
                out.put("RecordId", UUID.randomUUID().toString());
                // This is always false here, whatever the delivery stream's server-side
                // encryption; Firehose reports the stream's actual setting.
                out.put("Encrypted", false);
            }
            case "dynamodb:PutItem" -> {
                // No ReturnValues: the answer is empty
            }
            // No query is run here; the returned id refers to nothing.
            case "athena:StartQueryExecution" -> out.put("QueryExecutionId", UUID.randomUUID().toString());
            case "events:PutEvents" -> {
                List<Object> entries = new ArrayList<>();
                for (Object ignored : list(in.get("Entries"))) {
                    entries.add(Map.of("EventId", UUID.randomUUID().toString()));
                }
                // Every entry is reported as accepted, whereas EventBridge can report failed
                // entries with their error codes.
                out.put("FailedEntryCount", 0);
                out.put("Entries", entries);
            }
            case "states:StartExecution" -> {
                String name = in.get("name") != null ? str(in.get("name")) : UUID.randomUUID().toString();
                out.put("executionArn", str(in.get("stateMachineArn")).replace(":stateMachine:", ":execution:")
                        + ":" + name);
                out.put("startDate", System.currentTimeMillis() / 1000.0);
            }
            // Any other operation, SQS DeleteMessage included, gets this 400 error here, though
            // the real services answer it.
            default -> {
                return new Reply(400, contentType, requestId(), Json.write(Map.of(
                        "__type", "UnknownOperationException",
                        "message", "stand-in does not answer " + service + " " + operation)).getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] bytes = Json.write(out).getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new LinkedHashMap<>(requestId());
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        headers.put("x-amz-crc32", String.valueOf(crc32.getValue()));
        return new Reply(200, contentType, headers, bytes);
    }

    private Map<String, Object> sqsSend(Map<String, Object> in) {
        String body = str(in.get("MessageBody"));
        Map<String, Object> attributes = in.get("MessageAttributes") != null ? map(in.get("MessageAttributes")) : Map.of();
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("MessageId", UUID.randomUUID().toString());
        message.put("ReceiptHandle", UUID.randomUUID().toString());
        message.put("Body", body);
        message.put("MD5OfBody", md5(body.getBytes(StandardCharsets.UTF_8)));
        message.put("MessageAttributes", attributes);
        // Any QueueUrl is accepted and its queue is made on the first send, unlike SQS, which
        // answers an error for a queue that does not exist.
        queues.computeIfAbsent(str(in.get("QueueUrl")), q -> new ArrayDeque<>()).add(message);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("MessageId", message.get("MessageId"));
        out.put("MD5OfMessageBody", message.get("MD5OfBody"));
        if (!attributes.isEmpty()) {
            out.put("MD5OfMessageAttributes", attributesMd5(attributes));
        }
        return out;
    }

    /** Hands out the oldest messages, with the attributes asked for ("All", ".*", "prefix.*" or names). */
    private Map<String, Object> sqsReceive(Map<String, Object> in) {
        // The count is not checked against the 1 to 10 range SQS enforces, and WaitTimeSeconds is
        // ignored, so an empty queue answers at once instead of long-polling.
        int max = in.get("MaxNumberOfMessages") != null ? ((Number) in.get("MaxNumberOfMessages")).intValue() : 1;
        List<Object> names = in.get("MessageAttributeNames") != null ? list(in.get("MessageAttributeNames")) : List.of();
        Deque<Map<String, Object>> queue = queues.getOrDefault(str(in.get("QueueUrl")), new ArrayDeque<>());
        List<Object> messages = new ArrayList<>();
        Map<String, Object> message;
        // Polling removes the message for good, while in SQS a received message only hides for the
        // visibility timeout and comes back unless it is deleted.
        while (messages.size() < max && (message = queue.poll()) != null) {
            Map<String, Object> attributes = new TreeMap<>();
            map(message.get("MessageAttributes")).forEach((name, value) -> {
                for (Object wanted : names) {
                    String w = str(wanted);
                    if (w.equals("All") || w.equals(".*") || w.equals(name)
                            || (w.endsWith(".*") && name.startsWith(w.substring(0, w.length() - 1)))) {
                        attributes.put(name, value);
                    }
                }
            });
            Map<String, Object> out = new LinkedHashMap<>(message);
            out.remove("MessageAttributes");
            if (!attributes.isEmpty()) {
                out.put("MessageAttributes", attributes);
                out.put("MD5OfMessageAttributes", attributesMd5(attributes));
            }
            messages.add(out);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (!messages.isEmpty()) {
            out.put("Messages", messages);
        }
        return out;
    }

    /**
     * SQS over the query protocol (SDK v1): the client sends to the queue's URL without a QueueUrl parameter.
     * The form is read into the JSON shape (QueueUrl, MessageBody, MessageAttributes name -> {DataType,
     * StringValue|BinaryValue}, MaxNumberOfMessages, MessageAttributeNames), kept as such, and the same answer
     * is written as XML.
     */
    private Reply sqsQuery(Map<String, Object> params, String queueUrl) {
        String action = str(params.getOrDefault("Action", ""));
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("QueueUrl", params.getOrDefault("QueueUrl", queueUrl));
        StringBuilder result = new StringBuilder();
        switch (action) {
            case "SendMessage" -> {
                in.put("MessageBody", str(params.get("MessageBody")));
                Map<String, Object> attributes = new LinkedHashMap<>();
                for (int i = 1; params.containsKey("MessageAttribute." + i + ".Name"); i++) {
                    String prefix = "MessageAttribute." + i + ".Value.";
                    Map<String, Object> value = new LinkedHashMap<>();
                    for (String field : List.of("DataType", "StringValue", "BinaryValue")) {
                        if (params.containsKey(prefix + field)) {
                            value.put(field, params.get(prefix + field));
                        }
                    }
                    attributes.put(str(params.get("MessageAttribute." + i + ".Name")), value);
                }
                if (!attributes.isEmpty()) {
                    in.put("MessageAttributes", attributes);
                }
                record("sqs", action, in);
                sqsSend(in).forEach((name, value) -> xmlElement(result, name, value));
            }
            case "ReceiveMessage" -> {
                if (params.get("MaxNumberOfMessages") != null) {
                    in.put("MaxNumberOfMessages", Integer.valueOf(str(params.get("MaxNumberOfMessages"))));
                }
                List<Object> names = new ArrayList<>();
                for (int i = 1; params.containsKey("MessageAttributeName." + i); i++) {
                    names.add(params.get("MessageAttributeName." + i));
                }
                in.put("MessageAttributeNames", names);
                record("sqs", action, in);
                for (Object message : list(sqsReceive(in).get("Messages"))) {
                    result.append("<Message>");
                    map(message).forEach((name, value) -> {
                        if (!name.equals("MessageAttributes")) {
                            xmlElement(result, name, value);
                            return;
                        }
                        map(value).forEach((attribute, attributeValue) -> {
                            result.append("<MessageAttribute>");
                            xmlElement(result, "Name", attribute);
                            result.append("<Value>");
                            map(attributeValue).forEach((field, v) -> xmlElement(result, field, v));
                            result.append("</Value></MessageAttribute>");
                        });
                    });
                    result.append("</Message>");
                }
            }
            default -> {
                return query("sqs", params);
            }
        }
        String requestId = UUID.randomUUID().toString();
        String xml = "<" + action + "Response xmlns=\"http://queue.amazonaws.com/doc/2012-11-05/\"><" + action + "Result>"
                + result + "</" + action + "Result><ResponseMetadata><RequestId>" + requestId
                + "</RequestId></ResponseMetadata></" + action + "Response>";
        return new Reply(200, "text/xml", Map.of("x-amzn-RequestId", requestId), xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void xmlElement(StringBuilder out, String name, Object value) {
        out.append('<').append(name).append('>')
                .append(str(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }

    /** SQS digest of message attributes: sorted by name, each length-prefixed name, type and value. */
    private static String attributesMd5(Map<String, Object> attributes) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new TreeMap<>(attributes).forEach((name, v) -> {
            Map<String, Object> value = map(v);
            lengthPrefixed(bytes, name.getBytes(StandardCharsets.UTF_8));
            lengthPrefixed(bytes, str(value.get("DataType")).getBytes(StandardCharsets.UTF_8));
            if (value.get("StringValue") != null) {
                bytes.write(1);
                lengthPrefixed(bytes, str(value.get("StringValue")).getBytes(StandardCharsets.UTF_8));
            } else {
                bytes.write(2);
                lengthPrefixed(bytes, Base64.getDecoder().decode(str(value.get("BinaryValue"))));
            }
        });
        return md5(bytes.toByteArray());
    }

    private static void lengthPrefixed(ByteArrayOutputStream out, byte[] value) {
        out.writeBytes(ByteBuffer.allocate(4).putInt(value.length).array());
        out.writeBytes(value);
    }

    // ---------------------------------------------------------------- query protocol (SNS, SES)

    private Reply query(String service, Map<String, Object> params) {
        String action = str(params.getOrDefault("Action", ""));
        record(service, action, params);
        String namespace = switch (service + ":" + action) {
            case "sns:Publish" -> "http://sns.amazonaws.com/doc/2010-03-31/";
            case "email:SendEmail", "ses:SendEmail" -> "http://ses.amazonaws.com/doc/2010-12-01/";
            default -> null;
        };
        String requestId = UUID.randomUUID().toString();
        String xml = namespace == null
                ? "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code><Message>stand-in does not answer "
                + service + " " + action + "</Message></Error><RequestId>" + requestId + "</RequestId></ErrorResponse>"
                : "<" + action + "Response xmlns=\"" + namespace + "\"><" + action + "Result><MessageId>"
                + UUID.randomUUID() + "</MessageId></" + action + "Result><ResponseMetadata><RequestId>" + requestId
                + "</RequestId></ResponseMetadata></" + action + "Response>";
        return new Reply(namespace == null ? 400 : 200, "text/xml", Map.of("x-amzn-RequestId", requestId),
                xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- Lambda (REST-JSON)

    /** POST /2015-03-31/functions/{name}/invocations: the function answers with the payload it got. */
    private Reply lambda(URI uri, Headers h, byte[] body) {
        String[] path = uri.getPath().split("/");
        if (path.length < 5 || !"functions".equals(path[2]) || !"invocations".equals(path[4])) {
            return new Reply(404, "application/json", requestId(),
                    "{\"Type\":\"User\",\"message\":\"stand-in does not answer this path\"}".getBytes(StandardCharsets.UTF_8));
        }
        String invocationType = h.getFirst("X-Amz-Invocation-Type") != null ? h.getFirst("X-Amz-Invocation-Type") : "RequestResponse";
        Map<String, Object> input = new LinkedHashMap<>();
        // Any function name is answered, unlike Lambda, which returns ResourceNotFoundException
        // for a function that does not exist.
        input.put("FunctionName", URLDecoder.decode(path[3], StandardCharsets.UTF_8));
        input.put("InvocationType", invocationType);
        if (h.getFirst("X-Amz-Client-Context") != null) {
            input.put("ClientContext", new String(Base64.getDecoder().decode(h.getFirst("X-Amz-Client-Context")), StandardCharsets.UTF_8));
        }
        input.put("Payload", new String(body, StandardCharsets.UTF_8));
        record("lambda", "Invoke", input);
        Map<String, String> headers = new LinkedHashMap<>(requestId());
        headers.put("X-Amz-Executed-Version", "$LATEST");
        return switch (invocationType) {
            case "Event" -> new Reply(202, "application/json", headers, new byte[0]);
            case "DryRun" -> new Reply(204, "application/json", headers, new byte[0]);
            default -> new Reply(200, "application/json", headers, body.length == 0 ? "null".getBytes(StandardCharsets.UTF_8) : body);
        };
    }

    // ---------------------------------------------------------------- S3 (REST-XML, path-style)

    private Reply s3(String method, URI uri, Headers h, byte[] body) {
        // Only path-style addressing is read here, while S3 also takes the bucket from a
        // virtual-hosted Host name.
        String path = uri.getPath().substring(1);
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("x-amz-request-id", UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
        headers.put("x-amz-id-2", Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)));
        String operation = switch (method) {
            case "PUT" -> key.isEmpty() ? method : "PutObject";
            // A GET on a bucket itself comes here with an empty key and ends as NoSuchKey, where
            // S3 would list the bucket's objects.
            case "GET" -> "GetObject";
            // HEAD, DELETE, POST and bucket-level PUT such as CreateBucket fall through to the 405
            // below, though S3 answers them.
            default -> method;
        };
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("Bucket", bucket);
        input.put("Key", key);
        record("s3", operation, input);
        switch (operation) {
            case "PutObject": {
                String sha = h.getFirst("x-amz-content-sha256");
                String encoding = h.getFirst("Content-Encoding");
                byte[] data = (sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))
                        ? decodeAwsChunked(body) : body;
                // Any bucket name is stored into, where S3 answers NoSuchBucket for a bucket that
                // does not exist; the Content-Type and x-amz-meta headers of the put are not kept.
                objects.put(bucket + "/" + key, data);
                headers.put("ETag", "\"" + md5(data) + "\"");
                return new Reply(200, "application/xml", headers, new byte[0]);
            }
            case "GetObject": {
                byte[] data = objects.get(bucket + "/" + key);
                if (data == null) {
                    return new Reply(404, "application/xml", headers, ("<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message><Key>"
                            + key + "</Key><RequestId>" + headers.get("x-amz-request-id") + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8));
                }
                headers.put("ETag", "\"" + md5(data) + "\"");
                // This is the time of this read, while S3 gives the time the object was uploaded.
                headers.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
                // The type is always octet-stream here, while S3 returns the Content-Type given
                // when the object was put.
                return new Reply(200, "application/octet-stream", headers, data);
            }
            default:
                return new Reply(405, "application/xml", headers, ("<Error><Code>MethodNotAllowed</Code><Message>stand-in does not answer "
                        + method + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** "aws-chunked" body: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...\r\n" [trailers]. */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int eol = i;
            while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n')) {
                eol++;
            }
            String header = new String(body, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> requestId() {
        return Map.of("x-amzn-RequestId", UUID.randomUUID().toString());
    }

    private static Map<String, Object> form(String encoded) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : List.of();
    }

    /** Usage: AwsStub [port]; prints every call it answers, one per line. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4566;
        AwsStub stub = new AwsStub(port, call -> System.out.println(call.service() + " " + call.operation() + " " + Json.write(call.input())));
        System.out.println("AWS endpoint stand-in listening on " + stub.endpoint());
    }
}
