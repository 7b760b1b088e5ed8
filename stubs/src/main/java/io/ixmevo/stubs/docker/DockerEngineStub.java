/*
 * Stand-in for the Docker Engine API (no Docker engine can run here): a plain-HTTP engine endpoint on 127.0.0.1
 * (docker-java: tcp://127.0.0.1:<port>) that keeps images, containers and exec instances in memory, built from
 * the requests it gets: image pull (streamed progress), container create/start/remove, exec create/start. An
 * exec runs only `echo` (its arguments go to stdout as a multiplexed stream); any other command fails as one
 * that is not in the image (an error on stderr). Paths may carry a /v1.xx prefix.
 */
package io.ixmevo.stubs.docker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static io.ixmevo.stubs.docker.Json.obj;

public final class DockerEngineStub implements AutoCloseable {

    private static final Pattern VERSION_PREFIX = Pattern.compile("^/v[0-9.]+(/.*)$");
    private static final Pattern CONTAINER = Pattern.compile("^/containers/([^/]+)(/[a-z]+)?$");
    private static final Pattern EXEC = Pattern.compile("^/exec/([^/]+)/start$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    /** "name:tag" of the images pulled. */
    private final Set<String> images = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Object>> containers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> execs = new ConcurrentHashMap<>();

    private DockerEngineStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DockerEngineStub start(int port) throws IOException {
        return new DockerEngineStub(port);
    }

    /** The docker host URI for docker-java. */
    public String dockerHost() {
        return "tcp://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            route(ex);
        }
    }

    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher v = VERSION_PREFIX.matcher(path);
            if (v.matches()) {
                path = v.group(1);
            }
            String method = ex.getRequestMethod();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher c = CONTAINER.matcher(path);
            Matcher e = EXEC.matcher(path);
            if ("POST".equals(method) && "/images/create".equals(path)) {
                pull(ex, query);
            } else if ("POST".equals(method) && "/containers/create".equals(path)) {
                create(ex, query, Json.parseObject(body));
            } else if (c.matches()) {
                container(ex, method, c.group(1), c.group(2), Json.parseObject(body));
            } else if (e.matches()) {
                exec(ex, method, e.group(1));
            } else {
                json(ex, 404, obj("message", "page not found"));
            }
        } catch (RuntimeException e) {
            json(ex, 500, obj("message", String.valueOf(e)));
        }
    }

    private void pull(HttpExchange ex, Map<String, String> query) throws IOException {
        String image = query.get("fromImage");
        if (image == null || image.isEmpty()) {
            json(ex, 400, obj("message", "fromImage is required"));
            return;
        }
        String ref = normalize(image, query.get("tag"));
        String name = ref.substring(0, ref.lastIndexOf(':'));
        String tag = ref.substring(ref.lastIndexOf(':') + 1);
        String digest = "sha256:" + sha256(ref);
        boolean known = !images.add(ref);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        List<Map<String, Object>> progress = new ArrayList<>();
        progress.add(obj("status", "Pulling from " + (name.contains("/") ? name : "library/" + name), "id", tag));
        progress.add(obj("status", "Digest: " + digest));
        progress.add(obj("status", "Status: " + (known ? "Image is up to date for " : "Downloaded newer image for ") + ref));
        for (Map<String, Object> item : progress) {
            out.write((Json.write(item) + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private void create(HttpExchange ex, Map<String, String> query, Map<String, Object> config) throws IOException {
        Object image = config.get("Image");
        String ref = image == null ? null : normalize(image.toString(), null);
        if (ref == null || !images.contains(ref)) {
            json(ex, 404, obj("message", "No such image: " + ref));
            return;
        }
        String id = newId();
        String name = query.getOrDefault("name", "stand-in-" + id.substring(0, 12));
        Map<String, Object> container = obj("Id", id, "Name", "/" + name, "State", obj("Running", false));
        containers.put(id, container);
        json(ex, 201, obj("Id", id, "Warnings", new ArrayList<>()));
    }

    @SuppressWarnings("unchecked")
    private void container(HttpExchange ex, String method, String idOrName, String action, Map<String, Object> body)
            throws IOException {
        Map<String, Object> container = findContainer(idOrName);
        if (container == null) {
            json(ex, 404, obj("message", "No such container: " + idOrName));
            return;
        }
        Map<String, Object> state = (Map<String, Object>) container.get("State");
        String id = (String) container.get("Id");
        boolean running = Boolean.TRUE.equals(state.get("Running"));
        if (action == null && "DELETE".equals(method)) {
            if (running && !"true".equals(query(ex.getRequestURI().getRawQuery()).get("force"))) {
                json(ex, 409, obj("message", "You cannot remove a running container " + id + ". Stop the container before attempting removal or force remove"));
                return;
            }
            containers.remove(id);
            execs.values().removeIf(x -> id.equals(x.get("ContainerID")));
            send(ex, 204, null, null);
        } else if ("/start".equals(action) && "POST".equals(method)) {
            if (running) {
                send(ex, 304, null, null);
                return;
            }
            state.put("Running", true);
            send(ex, 204, null, null);
        } else if ("/exec".equals(action) && "POST".equals(method)) {
            if (!running) {
                json(ex, 409, obj("message", "Container " + id + " is not running"));
                return;
            }
            Object cmd = body.get("Cmd");
            if (!(cmd instanceof List) || ((List<?>) cmd).isEmpty()) {
                json(ex, 400, obj("message", "No exec command specified"));
                return;
            }
            String execId = newId();
            execs.put(execId, obj("ContainerID", id,
                    "ProcessConfig", obj("entrypoint", ((List<?>) cmd).get(0), "arguments", ((List<?>) cmd).subList(1, ((List<?>) cmd).size())),
                    "AttachStdout", Boolean.TRUE.equals(body.get("AttachStdout")),
                    "AttachStderr", Boolean.TRUE.equals(body.get("AttachStderr"))));
            json(ex, 201, obj("Id", execId));
        } else {
            json(ex, 404, obj("message", "page not found"));
        }
    }

    @SuppressWarnings("unchecked")
    private void exec(HttpExchange ex, String method, String execId) throws IOException {
        Map<String, Object> exec = execs.get(execId);
        if (exec == null) {
            json(ex, 404, obj("message", "No such exec instance: " + execId));
            return;
        }
        if ("POST".equals(method)) {
            Map<String, Object> process = (Map<String, Object>) exec.get("ProcessConfig");
            String entrypoint = (String) process.get("entrypoint");
            List<Object> args = (List<Object>) process.get("arguments");
            ex.getResponseHeaders().set("Content-Type", "application/vnd.docker.raw-stream");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            if ("echo".equals(entrypoint)) {
                StringBuilder line = new StringBuilder();
                for (Object a : args) {
                    line.append(line.length() > 0 ? " " : "").append(a);
                }
                if (Boolean.TRUE.equals(exec.get("AttachStdout"))) {
                    frame(out, 1, line + "\n");
                }
            } else {
                if (Boolean.TRUE.equals(exec.get("AttachStderr"))) {
                    frame(out, 2, "exec: \"" + entrypoint + "\": executable file not found in $PATH\n");
                }
            }
        } else {
            json(ex, 404, obj("message", "page not found"));
        }
    }

    /** One frame of Docker's multiplexed stream: stream type, three zero bytes, big-endian size, payload. */
    private static void frame(OutputStream out, int stream, String text) throws IOException {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(8).put((byte) stream).put(new byte[3]).putInt(payload.length).array());
        out.write(payload);
        out.flush();
    }

    private Map<String, Object> findContainer(String idOrName) {
        for (Map<String, Object> c : containers.values()) {
            String id = (String) c.get("Id");
            if (id.startsWith(idOrName) || ("/" + idOrName).equals(c.get("Name"))) {
                return c;
            }
        }
        return null;
    }

    /** "busybox" -> "busybox:latest"; a tag given apart wins over none in the name. */
    private static String normalize(String image, String tag) {
        int slash = image.lastIndexOf('/');
        boolean hasTag = image.indexOf(':', slash + 1) >= 0;
        if (hasTag) {
            return image;
        }
        return image + ":" + (tag == null || tag.isEmpty() ? "latest" : tag);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String val = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(val, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String newId() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Usage: DockerEngineStub [port]; then e.g. DOCKER_HOST=tcp://127.0.0.1:2375. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2375;
        DockerEngineStub stub = start(port);
        System.out.println("Docker Engine API stand-in listening on " + stub.dockerHost());
    }
}
