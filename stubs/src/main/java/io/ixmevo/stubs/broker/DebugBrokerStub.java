/*
 * Stand-in for the remote debug broker the agent's debugger bridge connects to (the real service can't be had here).
 * It listens on 127.0.0.1 twice: a WebSocket endpoint for the bridge (ws://127.0.0.1:<port>/), which it accepts only
 * when the x-ixmevo-auth-token header matches its token (401 otherwise), and a plain TCP port where a debugger such
 * as jdb attaches. It relays the debugger's bytes as binary frames to the bridge and the bridge's frames back to the
 * debugger; when either side goes away it closes the other. JDK only (RFC 6455 framing written out here).
 */
package io.ixmevo.stubs.broker;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class DebugBrokerStub implements AutoCloseable {

    public static final String AUTH_TOKEN_HEADER = "x-ixmevo-auth-token";
    public static final String SESSION_NAME_HEADER = "x-ixmevo-session-name";

    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /** The bridge's own frame limit (NettyWebSocketClient.MAX_WS_FRAME_LENGTH). */
    private static final int MAX_FRAME_LENGTH = 1280000;
    private static final int OP_CONTINUATION = 0x0, OP_TEXT = 0x1, OP_BINARY = 0x2, OP_CLOSE = 0x8, OP_PING = 0x9, OP_PONG = 0xA;

    private final String token;
    private final Consumer<String> log;
    private final ServerSocket agentServer;
    private final ServerSocket debuggerServer;

    private final List<String> acceptedSessions = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger refused = new AtomicInteger();
    private final AtomicLong bytesToAgent = new AtomicLong();
    private final AtomicLong bytesToDebugger = new AtomicLong();

    private final Object lock = new Object();
    private AgentSession agent;          // the bridge connection debuggers are relayed to (latest accepted)
    private OutputStream debuggerOut;    // the attached debugger, if any
    private volatile boolean closed;

    private DebugBrokerStub(int agentPort, int debuggerPort, String token, Consumer<String> log) throws IOException {
        this.token = token;
        this.log = log != null ? log : s -> { };
        InetAddress loopback = InetAddress.getLoopbackAddress();
        agentServer = new ServerSocket(agentPort, 50, loopback);
        debuggerServer = new ServerSocket(debuggerPort, 1, loopback);
        daemon(this::acceptAgents, "broker-stub-agents").start();
        daemon(this::acceptDebuggers, "broker-stub-debuggers").start();
    }

    /** Starts on the given ports (0 = any free port); bridges must send {@code token}. */
    public static DebugBrokerStub start(int agentPort, int debuggerPort, String token) throws IOException {
        return new DebugBrokerStub(agentPort, debuggerPort, token, null);
    }

    /** The port for {@code ixmevo.agent.debugger.broker.port} (host {@code ws://127.0.0.1}). */
    public int agentPort() {
        return agentServer.getLocalPort();
    }

    /** The port a debugger attaches to, e.g. {@code jdb -attach 127.0.0.1:<port>}. */
    public int debuggerPort() {
        return debuggerServer.getLocalPort();
    }

    /** Session names of the bridge connections accepted so far, in order. */
    public List<String> acceptedSessions() {
        synchronized (acceptedSessions) {
            return new ArrayList<>(acceptedSessions);
        }
    }

    /** Number of bridge connections refused (bad token or not a WebSocket upgrade). */
    public int refusedCount() {
        return refused.get();
    }

    public long bytesToAgent() {
        return bytesToAgent.get();
    }

    public long bytesToDebugger() {
        return bytesToDebugger.get();
    }

    /** Waits until a bridge is connected; false when none came within the time. */
    public boolean awaitAgent(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (agent == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                lock.wait(left);
            }
            return true;
        }
    }

    @Override
    public void close() {
        closed = true;
        closeQuietly(agentServer);
        closeQuietly(debuggerServer);
        AgentSession a;
        synchronized (lock) {
            a = agent;
        }
        if (a != null) {
            closeQuietly(a.socket);
        }
    }

    // ---- bridge side (WebSocket server) ----

    private void acceptAgents() {
        while (!closed) {
            try {
                Socket s = agentServer.accept();
                daemon(() -> serveAgent(s), "broker-stub-agent").start();
            } catch (IOException e) {
                if (!closed) {
                    log.accept("agent accept failed: " + e);
                }
            }
        }
    }

    private void serveAgent(Socket socket) {
        AgentSession session = null;
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Map<String, String> headers = readRequestHeaders(in);
            String key = headers.get("sec-websocket-key");
            if (key == null || !"websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                refused.incrementAndGet();
                respond(out, "400 Bad Request", "Not a WebSocket upgrade request (debug broker stand-in)");
                return;
            }
            if (!token.equals(headers.get(AUTH_TOKEN_HEADER))) {
                refused.incrementAndGet();
                log.accept("refused bridge: bad auth token");
                respond(out, "401 Unauthorized", "Authentication failed: bad debugger auth token (debug broker stand-in)");
                return;
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + acceptKey(key) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            String sessionName = headers.get(SESSION_NAME_HEADER);
            session = new AgentSession(s, out);
            AgentSession previous;
            synchronized (lock) {
                previous = agent;
                agent = session;
                acceptedSessions.add(sessionName);
                lock.notifyAll();
            }
            if (previous != null) {
                previous.sendClose(1000, "replaced");
            }
            log.accept("bridge connected, session " + sessionName);
            readFrames(new DataInputStream(in), session);
        } catch (IOException e) {
            if (!closed) {
                log.accept("bridge connection ended: " + e);
            }
        } finally {
            if (session != null) {
                detachAgent(session);
            }
        }
    }

    /** Reads the bridge's frames until close or EOF; data frames go to the attached debugger. */
    private void readFrames(DataInputStream in, AgentSession session) throws IOException {
        while (true) {
            int b0 = in.read();
            if (b0 < 0) {
                return;
            }
            int b1 = in.readUnsignedByte();
            int opcode = b0 & 0x0F;
            long length = b1 & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            if (length > MAX_FRAME_LENGTH) {
                session.sendClose(1009, "Frame too big");
                return;
            }
            byte[] mask = null;
            // Frames whose mask bit is clear are accepted here and their payload is used as it is,
            // whereas the WebSocket protocol has a server fail the connection when a client frame
            // arrives unmasked.
            if ((b1 & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i & 3];
                }
            }
            switch (opcode) {
                // The FIN bit is never read and a continuation frame is relayed without checking
                // that an unfinished fragment came before it, so fragments go to the debugger as
                // they arrive; the WebSocket protocol treats a continuation frame with no fragment
                // before it as a protocol error.
                case OP_CONTINUATION:
                case OP_TEXT:
                case OP_BINARY:
                    toDebugger(payload);
                    break;
                case OP_PING:
                    session.send(OP_PONG, payload, 0, payload.length);
                    break;
                case OP_CLOSE:
                    session.send(OP_CLOSE, payload, 0, payload.length);
                    return;
                default:
                    break; // pong and reserved opcodes: nothing to do
            }
        }
    }

    private void toDebugger(byte[] data) {
        synchronized (lock) {
            if (debuggerOut == null) {
                return; // no debugger attached: dropped
            }
            try {
                debuggerOut.write(data);
                debuggerOut.flush();
                bytesToDebugger.addAndGet(data.length);
            } catch (IOException e) {
                log.accept("write to debugger failed: " + e);
            }
        }
    }

    private void detachAgent(AgentSession session) {
        synchronized (lock) {
            if (agent != session) {
                return;
            }
            agent = null;
            if (debuggerOut != null) {
                closeQuietly(debuggerOut); // the debugger's session is gone with the bridge
                debuggerOut = null;
            }
        }
        log.accept("bridge disconnected");
    }

    // ---- debugger side (plain TCP) ----

    private void acceptDebuggers() {
        while (!closed) {
            try (Socket s = debuggerServer.accept()) {
                s.setTcpNoDelay(true);
                AgentSession session;
                synchronized (lock) {
                    session = agent;
                    if (session != null) {
                        debuggerOut = s.getOutputStream();
                    }
                }
                if (session == null) {
                    log.accept("debugger refused: no bridge connected");
                    continue;
                }
                log.accept("debugger attached");
                InputStream in = s.getInputStream();
                byte[] buf = new byte[16384];
                int n;
                try {
                    while ((n = in.read(buf)) > 0) {
                        session.send(OP_BINARY, buf, 0, n);
                        bytesToAgent.addAndGet(n);
                    }
                } catch (IOException e) {
                    log.accept("debugger connection ended: " + e);
                }
                synchronized (lock) {
                    debuggerOut = null;
                }
                // A new debugger needs a fresh JDWP connection: ending the session makes the bridge reconnect.
                session.sendClose(1000, "Debugger detached");
                detachAgent(session);
                log.accept("debugger detached");
            } catch (IOException e) {
                if (!closed) {
                    log.accept("debugger accept failed: " + e);
                }
            }
        }
    }

    // ---- helpers ----

    private static final class AgentSession {
        final Socket socket;
        final OutputStream out;

        AgentSession(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        /** Writes one unmasked, final frame (server frames are never masked). */
        synchronized void send(int opcode, byte[] data, int off, int len) throws IOException {
            ByteArrayOutputStream header = new ByteArrayOutputStream(10);
            header.write(0x80 | opcode);
            if (len < 126) {
                header.write(len);
            } else if (len <= 0xFFFF) {
                header.write(126);
                header.write(len >>> 8);
                header.write(len);
            } else {
                header.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    header.write((int) ((long) len >>> shift));
                }
            }
            header.writeTo(out);
            out.write(data, off, len);
            out.flush();
        }

        void sendClose(int code, String reason) {
            byte[] r = reason.getBytes(StandardCharsets.UTF_8);
            byte[] payload = new byte[2 + r.length];
            payload[0] = (byte) (code >>> 8);
            payload[1] = (byte) code;
            System.arraycopy(r, 0, payload, 2, r.length);
            try {
                send(OP_CLOSE, payload, 0, payload.length);
            } catch (IOException e) {
                closeQuietly(socket);
            }
        }
    }

    /** Reads the HTTP request head; header names are lower-cased. */
    private static Map<String, String> readRequestHeaders(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0; // counts the bytes of "\r\n\r\n" seen so far
        while (state < 4) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException("connection closed during the HTTP request");
            }
            head.write(c);
            state = (c == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : (c == '\r' ? 1 : 0);
            if (head.size() > 65536) {
                throw new IOException("HTTP request head too large");
            }
        }
        Map<String, String> headers = new HashMap<>();
        String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static void respond(OutputStream out, String status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    private static String acceptKey(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception e) {
            // ignored
        }
    }

    /** Usage: DebugBrokerStub [agentPort [debuggerPort [token]]]; prints what happens, one line per event. */
    public static void main(String[] args) throws Exception {
        int agentPort = args.length > 0 ? Integer.parseInt(args[0]) : 18444;
        int debuggerPort = args.length > 1 ? Integer.parseInt(args[1]) : 15005;
        String token = args.length > 2 ? args[2] : "secret";
        DebugBrokerStub stub = new DebugBrokerStub(agentPort, debuggerPort, token, System.out::println);
        System.out.println("debug broker stand-in: bridge -> ws://127.0.0.1:" + stub.agentPort() + " (token " + token
                + "), debugger -> jdb -attach 127.0.0.1:" + stub.debuggerPort());
        Thread.currentThread().join();
    }
}
