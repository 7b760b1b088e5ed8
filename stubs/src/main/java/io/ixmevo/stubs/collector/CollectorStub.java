/*
 * Stand-in for the monitoring-data collector the agent reports to (the real service can't be had here).
 * It listens on 127.0.0.1, takes POST <base url>/monitoring-data, refuses a request without an Authorization
 * header (401), and keeps every request it accepted so a test can read it; run by hand it prints each body.
 */
package io.ixmevo.stubs.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class CollectorStub implements AutoCloseable {

    public static final String BASE_PATH = "/v1/";
    public static final String DATA_PATH = BASE_PATH + "monitoring-data";

    /** One accepted request: its path, Authorization header and body. */
    public static final class Request {
        public final String path;
        public final String authorization;
        public final String body;

        Request(String path, String authorization, String body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<Request> listener;

    private CollectorStub(int port, Consumer<Request> listener) throws IOException {
        this.listener = listener;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE_PATH, this::handle);
        server.start();
    }

    public static CollectorStub start(int port) throws IOException {
        return new CollectorStub(port, null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            int status;
            if (!"POST".equals(ex.getRequestMethod()) || !DATA_PATH.equals(ex.getRequestURI().getPath())) {
                status = 404;
            } else if (authorization == null || authorization.isEmpty()) {
                status = 401;
            } else {
                Request request = new Request(ex.getRequestURI().getPath(), authorization, readBody(ex.getRequestBody()));
                requests.add(request);
                if (listener != null) {
                    listener.accept(request);
                }
                status = 200;
            }
            ex.sendResponseHeaders(status, -1);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Usage: CollectorStub [port]; prints the body of every accepted request, one per line. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        CollectorStub stub = new CollectorStub(port, r -> System.out.println(r.body));
        System.out.println("collector stand-in listening on " + stub.baseUrl());
    }
}
