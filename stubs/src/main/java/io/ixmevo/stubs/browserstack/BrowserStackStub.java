/*
 * Stand-in for BrowserStack Automate (the real service can't be had here). On one 127.0.0.1 port it plays both the
 * remote WebDriver hub a test connects to (http://<user>:<key>@127.0.0.1:<port>/wd/hub, W3C protocol) and the REST
 * API (GET /automate/sessions/<id>/logs and /automate/sessions/<id>.json, Basic auth of the session's user and key).
 * The hub keeps, per session, the URL it was sent to, and writes every command it gets into the session's text log
 * in BrowserStack's layout: "<date> <time> REQUEST [<date> <time>] <METHOD> <path> <JSON body>", then, when the
 * session asked for browserstack.debug, "DEBUG <screenshot URL>", then "RESPONSE <JSON>". Credentials come from
 * the hub URL (Basic auth) or the browserstack.user / browserstack.key capabilities; a session without them is refused.
 */
package io.ixmevo.stubs.browserstack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.ixmevo.stubs.docker.Json;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static io.ixmevo.stubs.docker.Json.obj;

public final class BrowserStackStub implements AutoCloseable {

    /** Where BrowserStack keeps the screenshots of debug sessions; only named in the logs, never fetched. */
    public static final String SCREENSHOT_URL_PREFIX = "https://s3.amazonaws.com/testautomation/";

    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-M-d HH:mm:ss:SSS");
    private static final Pattern SESSION_COMMAND = Pattern.compile("^/session/([^/]+)(/.*)?$");
    private static final Pattern API = Pattern.compile("^/automate/sessions/([^/]+?)(/logs|\\.json)$");

    private static final class Session {
        final String id;
        final String credentials;
        final Map<String, Object> capabilities;
        final boolean debug;
        final long started = System.currentTimeMillis();
        final List<String> log = new ArrayList<>();
        volatile String url;
        volatile boolean done;
        int screenshots;

        Session(String id, String credentials, Map<String, Object> capabilities) {
            this.id = id;
            this.credentials = credentials;
            this.capabilities = capabilities;
            this.debug = "true".equals(String.valueOf(capabilities.get("browserstack.debug")));
        }
    }

    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private BrowserStackStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BrowserStackStub start(int port) throws IOException {
        return new BrowserStackStub(port);
    }

    /** Base URL of the REST API (for the agent's BrowserStack API URL setting). */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Hub URL carrying the given credentials, as BrowserStack users write it. */
    public String hubUrl(String user, String key) {
        return "http://" + user + ":" + key + "@127.0.0.1:" + server.getAddress().getPort() + "/wd/hub";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher api = API.matcher(path);
            if (path.startsWith("/wd/hub/")) {
                hub(ex, path.substring("/wd/hub".length()), body);
            } else if (api.matches() && "GET".equals(ex.getRequestMethod())) {
                api(ex, api.group(1), api.group(2));
            } else {
                send(ex, 404, "application/json", Json.write(obj("message", "Not found")));
            }
        }
    }

    private void hub(HttpExchange ex, String path, String body) throws IOException {
        String method = ex.getRequestMethod();
        if ("POST".equals(method) && "/session".equals(path)) {
            newSession(ex, body);
            return;
        }
        Matcher m = SESSION_COMMAND.matcher(path);
        Session session = m.matches() ? sessions.get(m.group(1)) : null;
        if (session == null || session.done) {
            w3cError(ex, 404, "invalid session id", "No active session with id " + (m.matches() ? m.group(1) : ""));
            return;
        }
        String command = m.group(2) == null ? "" : m.group(2);
        String time = LocalDateTime.now().format(LOG_TIME);
        log(session, time + " REQUEST [" + time + "] " + method + " " + path + (body.isBlank() ? "" : " " + oneLine(body)));
        Object value;
        if ("DELETE".equals(method) && command.isEmpty()) {
            session.done = true;
            value = null;
        } else if ("POST".equals(method) && "/url".equals(command)) {
            Object url = Json.parseObject(body).get("url");
            if (url == null) {
                w3cError(ex, 400, "invalid argument", "url is required");
                return;
            }
            session.url = url.toString();
            value = null;
        } else if ("GET".equals(method) && "/url".equals(command)) {
            value = session.url == null ? "about:blank" : session.url;
        } else {
            // Only three commands are served: navigate to a URL, get the current URL and delete
            // the session. Any other command gets a 404 "unknown command" here, whereas the real
            // BrowserStack hub runs the whole W3C WebDriver command set in a real browser.
            w3cError(ex, 404, "unknown command", "Unsupported command " + method + " " + path);
            return;
        }
        if (session.debug) {
            log(session, LocalDateTime.now().format(LOG_TIME) + " DEBUG " + SCREENSHOT_URL_PREFIX + session.id
                    + "/screenshot-" + (++session.screenshots) + ".png");
        }
        String response = Json.write(obj("state", "success", "sessionId", session.id, "value", value));
        log(session, LocalDateTime.now().format(LOG_TIME) + " RESPONSE " + response);
        send(ex, 200, "application/json", Json.write(obj("value", value)));
    }

    @SuppressWarnings("unchecked")
    private void newSession(HttpExchange ex, String body) throws IOException {
        Map<String, Object> payload = Json.parseObject(body);
        Map<String, Object> w3c = (Map<String, Object>) payload.getOrDefault("capabilities", new LinkedHashMap<>());
        // legacy capabilities (browserstack.*) come as desiredCapabilities, W3C ones as alwaysMatch / firstMatch
        Map<String, Object> caps = new LinkedHashMap<>((Map<String, Object>) payload.getOrDefault("desiredCapabilities", new LinkedHashMap<>()));
        caps.putAll((Map<String, Object>) w3c.getOrDefault("alwaysMatch", new LinkedHashMap<>()));
        List<Object> firstMatch = (List<Object>) w3c.get("firstMatch");
        if (firstMatch != null && !firstMatch.isEmpty()) {
            caps.putAll((Map<String, Object>) firstMatch.get(0));
        }
        String credentials = basic(ex);
        if (credentials == null && caps.get("browserstack.user") != null && caps.get("browserstack.key") != null) {
            credentials = caps.get("browserstack.user") + ":" + caps.get("browserstack.key");
        }
        // Credentials are only checked for presence, so any user and key start a session here,
        // whereas BrowserStack refuses credentials that don't belong to an account.
        if (credentials == null) {
            w3cError(ex, 401, "session not created", "Authorization required");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Session session = new Session(id, credentials, caps);
        sessions.put(id, session);
        String time = LocalDateTime.now().format(LOG_TIME);
        log(session, time + " REQUEST [" + time + "] POST /session " + oneLine(body));
        Map<String, Object> returned = new LinkedHashMap<>(caps);
        returned.remove("browserstack.key");
        String response = Json.write(obj("value", obj("sessionId", id, "capabilities", returned)));
        log(session, LocalDateTime.now().format(LOG_TIME) + " RESPONSE " + response);
        send(ex, 200, "application/json", response);
    }

    private void api(HttpExchange ex, String id, String what) throws IOException {
        Session session = sessions.get(id);
        if (session == null) {
            send(ex, 404, "application/json", Json.write(obj("message", "Session not found")));
            return;
        }
        if (!session.credentials.equals(basic(ex))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Automate\"");
            send(ex, 401, "application/json", Json.write(obj("message", "Unauthorized")));
            return;
        }
        if ("/logs".equals(what)) {
            StringBuilder text = new StringBuilder();
            synchronized (session.log) {
                session.log.forEach(l -> text.append(l).append('\n'));
            }
            send(ex, 200, "text/plain", text.toString());
        } else {
            String user = session.credentials.substring(0, session.credentials.indexOf(':'));
            send(ex, 200, "application/json", Json.write(obj("automation_session", obj(
                    "hashed_id", id,
                    "status", session.done ? "done" : "running",
                    "duration", (System.currentTimeMillis() - session.started) / 1000,
                    "browser", session.capabilities.get("browserName"),
                    "user", user,
                    "browser_url", apiUrl() + "/automate/builds/sessions/" + id,
                    "logs", apiUrl() + "/automate/sessions/" + id + "/logs"))));
        }
    }

    /** A JSON body as one log line (clients may send it pretty-printed). */
    private static String oneLine(String json) {
        return Json.write(Json.parse(json));
    }

    private static void log(Session session, String line) {
        synchronized (session.log) {
            session.log.add(line);
        }
    }

    /** "user:key" from a Basic Authorization header, or null. */
    private static String basic(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    }

    private static void w3cError(HttpExchange ex, int status, String error, String message) throws IOException {
        send(ex, status, "application/json", Json.write(obj("value", obj("error", error, "message", message, "stacktrace", ""))));
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Usage: BrowserStackStub [port]; prints the hub and API URLs to use. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8098;
        BrowserStackStub stub = start(port);
        System.out.println("BrowserStack stand-in: hub " + stub.hubUrl("<user>", "<key>") + ", API " + stub.apiUrl()
                + " (-Dixmevo.agent.test.trace.integrations.selenium.browserstack.api.url=" + stub.apiUrl() + ")");
    }
}
