/*
 * Runs in two roles: in the host JVM, start() launches a child JVM whose main method is this
 * class's main, and in that child a bridge thread connects to a broker over WebSocket and relays
 * traffic to a local debugger socket. The two processes talk only over localhost UDP: the child
 * sends 8-byte heartbeat times that the host's receiver thread stores in latestHeartbeatTime, and
 * the host sends JSON commands that the child's command receiver dispatches through
 * commandHandlerMap. waitForDebugger in the host polls latestHeartbeatTime to decide when the
 * debugger has gone idle or the broker has closed. Most static fields are used by only one of the
 * two processes.
 */
package io.ixmevo.agent.debug.core;

import io.ixmevo.agent.core.app.Application;
import io.ixmevo.agent.core.app.ApplicationInfo;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.core.util.ExecutorUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.core.util.ThreadUtils;
import io.ixmevo.agent.debug.core.stream.StreamCallback;
import io.ixmevo.agent.debug.core.stream.StreamFactory;
import io.ixmevo.agent.debug.core.stream.StreamPumper;
import io.ixmevo.agent.debug.core.ws.WebSocketClient;
import io.ixmevo.agent.debug.core.ws.WebSocketFactory;
import io.ixmevo.agent.debug.core.ws.WebSocketHandshakeException;
import io.ixmevo.agent.debug.core.ws.WebSocketMessageCallback;
import io.ixmevo.agent.debug.core.ws.impl.OutputStreamMessageCallback;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.ObjectMapper;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings({"UseOfSystemOutOrSystemErr", "rawtypes", "unchecked"})
public class DebuggerBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebuggerBridge.class);

    // Upper bound in milliseconds on one waitForDebugger call; once it passes, the wait ends and
    // returns true.
    public static final int DEBUG_WAIT_MAX_TIME =
            PropertyUtils.getIntegerProperty("ixmevo.agent.debugger.wait.max",
                    60 * 1000);
    // Milliseconds without a heartbeat after which waitForDebugger treats the debugger as idle and
    // stops waiting.
    public static final int DEBUG_IDLE_LIMIT =
            PropertyUtils.getIntegerProperty("ixmevo.agent.debugger.idle.limit",
                    5000);
    // Idle limit used instead of DEBUG_IDLE_LIMIT when waitForDebugger is called with
    // reusingSession set.
    public static final int DEBUG_IDLE_LIMIT_WHEN_REUSING_SESSION =
            PropertyUtils.getIntegerProperty("ixmevo.agent.debugger.session.reuse.idle.limit",
                    2000);
    // Subtracted from the absolute timeout in a ScheduleTimeout command so the Timeout close fires
    // early; a timeout at 100000 ms fires at 99000 ms.
    public static final int DEBUG_TIMEOUT_MARGIN =
            PropertyUtils.getIntegerProperty("ixmevo.agent.debugger.timeout.margin",
                    1000);

    // Localhost UDP port that the host's heartbeat receiver binds and that doSendHeartbeat
    // targets.
    public static final int HEARTBEAT_SOCKET_PORT =
            PropertyUtils.getIntegerProperty("ixmevo.agent.debugger.heartbeat.port",
                    1234);

    // Localhost UDP port that the child's command receiver binds and that doSendCommand targets.
    public static final int COMMAND_SOCKET_PORT =
            PropertyUtils.getIntegerProperty("ixmevo.agent.debugger.command.port",
                    1235);

    // Local TCP port the child connects to for the debugger, and only after the broker sends its
    // first message.
    public static final int DEBUG_SOCKET_PORT =
            PropertyUtils.getIntegerProperty("ixmevo.agent.debugger.port",
                    1111);

    // Port and host of the broker that each bridge session connects to over WebSocket.
    public static final int PROXY_SOCKET_PORT =
            PropertyUtils.getIntegerProperty("ixmevo.agent.debugger.broker.port",
                    444);

    public static final String PROXY_SOCKET_HOST =
            PropertyUtils.getStringProperty("ixmevo.agent.debugger.broker.host",
                    "relay.example");
    // Passed unchanged to WebSocketFactory.createWebSocketClient for every bridge session.
    public static final String AUTH_TOKEN =
            PropertyUtils.getStringProperty("ixmevo.agent.debugger.auth.token");
    // start() passes this value explicitly to the child, so both processes resolve the same
    // session name.
    public static final String SESSION_NAME =
            PropertyUtils.getStringProperty("ixmevo.agent.debugger.session.name", getSessionDefaultDebugSessionName());

    // Sleep between checks in waitForDebugger, so state changes are noticed within about one
    // second.
    private static final int DEBUG_IDLE_CHECK_INTERVAL = 1000;

    // Heartbeat value meaning no live debugger traffic; waitForDebugger keeps waiting while it
    // sees this value.
    private static final long RESET_HEARTBEAT = 0;
    // Sentinel sent over UDP only; the receiver stores RESET_HEARTBEAT instead and bumps the
    // counter of any active WaitSession.
    private static final long RESET_HEARTBEAT_WITH_DEBUGGER_CLOSED_GRACEFULLY = -1;
    // onDataRead sends a heartbeat only for sizes strictly above this, so reads of 0 or -1 bytes
    // send nothing.
    private static final int MIN_DATA_SIZE_TO_SEND_HEARTBEAT = 0;

    // Key of each JSON command map whose value selects the handler in commandHandlerMap.
    private static final String COMMAND_TYPE_PROP_NAME = "type";

    private static final String TIMEOUT_COMMAND_TYPE = "Timeout";

    private static final String SCHEDULE_TIMEOUT_COMMAND_TYPE = "ScheduleTimeout";
    // Key holding the absolute epoch-millisecond deadline in a ScheduleTimeout command.
    private static final String TIMEOUT_PROP_NAME = "timeout";

    private static final String CANCEL_TIMEOUT_COMMAND_TYPE = "CancelTimeout";

    private static final String PING_BROKER_COMMAND_TYPE = "PingBroker";

    private static final String STOP_COMMAND_TYPE = "Stop";

    // Close code and reason sent to the broker when the Timeout handler fires.
    private static final int TIMEOUT_CLOSE_CODE = 4000;
    private static final String TIMEOUT_CLOSE_REASON = "SessionTimeout";

    // Child process handle; non-null means a child was started and not yet stopped, and start()
    // and stop() read and write it only under the class lock.
    private static Process process;
    // Started once by the first start() and kept across stop() and start(), so the heartbeat port
    // is bound only once.
    private static Thread heartbeatReceiver;

    // Unbound UDP socket shared for outgoing heartbeats; if creation failed it is null and every
    // heartbeat is skipped.
    private static DatagramSocket heartbeatSender = createSocketIfAvailable();

    // Written by the heartbeat receiver and by stop(), read by waitForDebugger; holds an epoch
    // time or RESET_HEARTBEAT.
    private static final AtomicLong latestHeartbeatTime = new AtomicLong();

    private static DatagramSocket commandSender = createSocketIfAvailable();

    // The three handlers put here stay for the life of the JVM, while PingBroker and Timeout are
    // added for each bridge session and removed when it ends. The map is concurrent because the
    // command receiver and the timeout scheduler read it while the bridge thread changes it.
    private static final Map<String, CommandHandler> commandHandlerMap =
            new ConcurrentHashMap<String, CommandHandler>() {
                {
                    put(SCHEDULE_TIMEOUT_COMMAND_TYPE, new ScheduleTimeoutCommandHandler());
                    put(CANCEL_TIMEOUT_COMMAND_TYPE, new CancelTimeoutCommandHandler());
                    put(STOP_COMMAND_TYPE, new StopCommandHandler());
                }
            };


    // Shared JSON mapper that serializes outgoing command maps and parses incoming datagrams.
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // Runs the delayed Timeout command and also serves as the lock that guards timeoutFuture.
    private static final ScheduledExecutorService scheduledExecService =
            ExecutorUtils.newScheduledExecutorService("debugger-timeout-scheduler");
    // Pending Timeout task; read and replaced only inside synchronized (scheduledExecService).
    private static ScheduledFuture timeoutFuture;

    // Non-null only while waitForDebugger runs, so graceful-close signals that arrive outside a
    // wait are not counted.
    private static volatile WaitSession waitSession;

    // Set by main in the child and interrupted by the Stop handler to break the bridge loop.
    private static volatile Thread debugProxyBridge;

    // Set by the Stop handler; the bridge loop checks it before each new session and when it
    // catches an InterruptedException.
    private static volatile boolean stopping;

    // Returns the application instance id only when the useappinstanceidasname property is true
    // and the id is present and has a value; otherwise returns "default".
    private static String getSessionDefaultDebugSessionName() {
        final boolean useAppInstanceIdAsName = PropertyUtils.getBooleanProperty(
                "ixmevo.agent.debugger.session.useappinstanceidasname", false);
        if (useAppInstanceIdAsName) {
            final ApplicationInfo applicationInfo = Application.getApplicationInfo();
            if (applicationInfo != null) {
                final String applicationInstanceId = applicationInfo.getApplicationInstanceId();
                if (StringUtils.hasValue(applicationInstanceId)) {
                    return applicationInstanceId;
                }
            }
        }
        return "default";
    }

    // Binds an ephemeral local UDP port for sending; on failure it logs and returns null, and the
    // senders then skip quietly.
    private static DatagramSocket createSocketIfAvailable() {
        try {
            return new DatagramSocket();
        } catch (SocketException e1) {
            LOGGER.error("Unable to create UDP socket");
            return null;
        }
    }

    // Idempotent while a child exists: it returns the same Process until stop() clears it. The
    // heartbeat receiver is started first, so the host is listening before the child can send
    // anything.
    public static synchronized Process start() throws Exception {
        if (process != null) {
            return process;
        }

        if (heartbeatReceiver == null) {
            heartbeatReceiver = startHeartbeatReceiver();
        }

        // Child environment starts as a copy of this process's environment; run() removes
        // JAVA_TOOL_OPTIONS from it.
        final Map<String, String> envVars = new HashMap<String, String>(System.getenv());

        // Insertion-ordered set, so arguments keep their order and identical strings are added
        // once.
        final Set<String> args = new LinkedHashSet<String>();

        // Fixed 64 MB heap for the child JVM.
        args.add("-Xmx64m");
        args.add("-Xms64m");

        // Code-source location of this class, put before the application classpath so the child
        // can load DebuggerBridge and its dependencies.
        final String debuggerBridgeClassPath =
                new File(DebuggerBridge.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        final String appClassPath = System.getProperty("java.class.path");
        args.add("-classpath");
        args.add(debuggerBridgeClassPath + File.pathSeparator + appClassPath);

        // Forwards every agent debugger property as a -D option so the child sees the same
        // configuration.
        final Map<String, String> props = PropertyUtils.getProperties();
        for (String propName : props.keySet()) {
            if (propName.startsWith("ixmevo.agent.debugger")) {
                final String propValue = props.get(propName);
                args.add("-D" + propName + "=" + propValue);
            }
        }
        // Added after the copied properties, so an identical copied session-name option collapses
        // into this one in the set.
        args.add("-Dixmevo.agent.debugger.session.name=" + SESSION_NAME);
        // The main class is this one, so the child runs main() below.
        args.add(DebuggerBridge.class.getName());

        // Uses the java executable from this JVM's java.home.
        process = run(envVars, args, System.getProperty("java.home") + "/bin/java");
        return process;
    }

    // Sends the Stop command over UDP, then waits up to 5 s for the child to exit and destroys it
    // if it is still running. The finally block runs on every path, so the heartbeat is reset and
    // process cleared, and a later start() can launch a new child.
    public static synchronized void stop() {
        if (process != null) {
            stopProxy();
            try {
                boolean terminated = process.waitFor(5, TimeUnit.SECONDS);
                if (!terminated) {
                    process.destroy();
                    Thread.sleep(500);
                }
            } catch (Throwable e) {
                // Ignored
                return;
            } finally {
                latestHeartbeatTime.set(RESET_HEARTBEAT);
                process = null;
            }
        }
    }

    // Holds one bridge session's TCP connection to the local debugger and the pumper thread that
    // reads from it.
    private static class DebugSocketContext {
        private final Socket ds;
        private final InputStream is;
        private final OutputStream os;
        private final Thread it;

        private DebugSocketContext(final Socket ds,
                                   final InputStream is,
                                   final OutputStream os,
                                   final Thread it) {
            this.ds = ds;
            this.is = is;
            this.os = os;
            this.it = it;
        }

        /**
         * Connects to the debugger port and starts a StreamPumper that reads the socket into a
         * callback built for this WebSocket client. The pumper shares finishLatch with the bridge
         * loop.
         */
        private static DebugSocketContext create(WebSocketClient webSocketClient, CountDownLatch finishLatch) throws IOException {
            final Socket ds = new Socket("localhost", DebuggerBridge.DEBUG_SOCKET_PORT);
            final InputStream is = ds.getInputStream();
            final OutputStream os = ds.getOutputStream();

            final StreamCallback sc = StreamFactory.createStreamCallback(webSocketClient);
            final StreamPumper sp = new StreamPumper(is, sc, StreamPumper.DEFAULT_SIZE, finishLatch);
            final Thread it = ThreadUtils.newThread(sp, "debugger-io-pumper");
            it.start();

            return new DebugSocketContext(ds, is, os, it);
        }
    }

    // Each loop pass is one broker session: connect, open the debugger socket on the first broker
    // message, block on finishLatch, tear everything down, report the outcome by heartbeat, then
    // sleep 1 s and reconnect. The loop ends only when stopping is set, either at the top of a
    // pass or on an interrupt.
    public static Thread startDebugProxyBridge() {

        final Thread debuggerProxyBridgeThread = ThreadUtils.newDaemonThread(() -> {
            while (!stopping) {
                // Set from a WebSocket callback and read by this thread, hence the atomic
                // reference; it stays null if no broker message arrived.
                final AtomicReference<DebugSocketContext> debugSocketContextRef = new AtomicReference<>(null);

                WebSocketClient wsc = null;
                boolean itInterrupted = false;
                boolean debuggerClosedGracefully = false;

                // One latch per session, shared by the WebSocket client and the debugger pumper;
                // await below returns once it is counted down.
                final CountDownLatch finishLatch = new CountDownLatch(1);

                LOGGER.info("Bridging between broker and debugger ...");

                try {
                    // fmc completes this future with the debugger socket's output stream before
                    // handing the first message to omc, which is built around the same future.
                    final CompletableFuture<OutputStream> outputStreamFuture = new CompletableFuture<>();
                    final WebSocketMessageCallback omc = new OutputStreamMessageCallback(outputStreamFuture);
                    final WebSocketMessageCallback fmc = new WebSocketMessageCallback() {

                        private final AtomicBoolean messageReceived = new AtomicBoolean(false);

                        @Override
                        public void onMessage(WebSocketClient webSocketClient, byte[] message) {
                            // compareAndSet lets only the first message open the debugger socket;
                            // every message, including the first, is then handed to omc.
                            if (messageReceived.compareAndSet(false, true)) {
                                try {
                                    final DebugSocketContext debugSocketContext =
                                            DebugSocketContext.create(webSocketClient, finishLatch);
                                    debugSocketContextRef.set(debugSocketContext);
                                    outputStreamFuture.complete(debugSocketContext.os);
                                } catch (Throwable t) {
                                    // Rethrows checked exceptions such as the connect IOException
                                    // through a callback method that declares none.
                                    ExceptionUtils.sneakyThrow(t);
                                }
                            }
                            omc.onMessage(webSocketClient, message);
                        }

                        @Override
                        public void onMessage(WebSocketClient webSocketClient, String message) {
                            // Same lazy, once-only socket opening as the binary overload, for text
                            // messages.
                            if (messageReceived.compareAndSet(false, true)) {
                                try {
                                    final DebugSocketContext debugSocketContext =
                                            DebugSocketContext.create(webSocketClient, finishLatch);
                                    debugSocketContextRef.set(debugSocketContext);
                                    outputStreamFuture.complete(debugSocketContext.os);
                                } catch (Throwable t) {
                                    ExceptionUtils.sneakyThrow(t);
                                }
                            }
                            omc.onMessage(webSocketClient, message);
                        }
                    };

                    // A handshake failure is marked as a graceful close before rethrowing, so the
                    // finally block sends the -1 heartbeat and a waiting waitForDebugger returns
                    // false.
                    try {
                        wsc = WebSocketFactory.createWebSocketClient(
                                PROXY_SOCKET_HOST, PROXY_SOCKET_PORT,
                                AUTH_TOKEN, SESSION_NAME, fmc, finishLatch, null);
                    } catch (WebSocketHandshakeException e) {
                        debuggerClosedGracefully = true;
                        ExceptionUtils.sneakyThrow(e);
                    }

                    // Effectively final copy so the handler lambdas can capture this session's
                    // client.
                    final WebSocketClient wsClient = wsc;
                    // Bound to this session's client only; the finally block removes it, so a
                    // PingBroker command between sessions gets the no-handler warning.
                    commandHandlerMap.put(PING_BROKER_COMMAND_TYPE, (CommandHandler) command -> {
                        if (!wsClient.isClosed()) {
                            try {
                                wsClient.ping();
                            } catch (IOException e) {
                                LOGGER.error("Unable to ping", e);
                            }
                        }
                    });

                    // Triggered by the scheduled timer or by the host's onTimeout; asks the broker
                    // to close the session with the timeout code.
                    commandHandlerMap.put(TIMEOUT_COMMAND_TYPE, (CommandHandler) command -> {
                        if (!wsClient.isClosed()) {
                            try {
                                wsClient.sendCloseMessage(TIMEOUT_CLOSE_CODE, TIMEOUT_CLOSE_REASON);
                            } catch (IOException e) {
                                LOGGER.error("Unable to send close message", e);
                            }
                        }
                    });

                    // Blocks until the WebSocket client or the pumper counts the latch down, or
                    // until the Stop handler interrupts this thread.
                    finishLatch.await();

                    // Interrupts the pumper and half-closes the debugger socket's output;
                    // itInterrupted stops the finally block from interrupting it again.
                    final DebugSocketContext debugSocketContext = debugSocketContextRef.get();
                    if (debugSocketContext != null) {
                        final Thread it = debugSocketContext.it;
                        it.interrupt();
                        itInterrupted = true;
                        final Socket ds = debugSocketContext.ds;
                        if (ds != null && !ds.isClosed()) {
                            try {
                                ds.shutdownOutput();
                            } catch (SocketException e) {
                                // Ignored
                            }
                        }
                    }

                    // Closes the client only if it is still open, waiting up to 5 s before
                    // destroying it.
                    if (!wsc.isClosed()) {
                        wsc.close();
                        wsc.waitUntilClosed(5, TimeUnit.SECONDS);
                        wsc.destroy();
                    }

                    // The client's own graceful-close flag decides which reset heartbeat the
                    // finally block sends.
                    debuggerClosedGracefully = wsc.isClosedGracefully();

                } catch (Throwable t) {
                    // An interrupt from the Stop handler ends the loop; the finally block below
                    // still runs before the break takes effect.
                    if (t instanceof InterruptedException && stopping) {
                        break;
                    }
                    // Handshake failures log only their message; other errors log with the stack
                    // trace.
                    if (t instanceof WebSocketHandshakeException) {
                        LOGGER.error(t.getMessage());
                    } else {
                        LOGGER.error("Error occurred while bridging between debug and proxy sockets", t);
                    }
                } finally {
                    // Unregisters the session-bound handlers first, so commands cannot reach a
                    // client that is being torn down.
                    commandHandlerMap.remove(PING_BROKER_COMMAND_TYPE);
                    commandHandlerMap.remove(TIMEOUT_COMMAND_TYPE);

                    // Runs on every exit path: stops the pumper unless it was already interrupted,
                    // then closes the debugger socket.
                    final DebugSocketContext debugSocketContext = debugSocketContextRef.get();
                    if (debugSocketContext != null) {
                        final Socket ds = debugSocketContext.ds;
                        if (ds != null) {
                            if (ds != null) {
                                final Thread it = debugSocketContext.it;
                                if (it != null) {
                                    if (!itInterrupted) {
                                        it.interrupt();
                                    }
                                }
                                try {
                                    ds.close();
                                } catch (IOException e) {
                                    LOGGER.error("Error occurred while closing debug socket", e);
                                }
                            }
                        }
                    }

                    if (wsc != null) {
                        wsc.close();
                        wsc.waitUntilClosed(5, TimeUnit.SECONDS);
                        wsc.destroy();
                    }

                    // Sends -1 if the broker closed gracefully, otherwise 0, so the host stops
                    // treating the old traffic as recent.
                    resetHeartbeat(debuggerClosedGracefully);
                }

                // Pauses before reconnecting; an interrupt here is ignored and the loop condition
                // checks stopping instead.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignored
                }
            }
        }, "debugger-proxy-bridge");
        debuggerProxyBridgeThread.start();
        return debuggerProxyBridgeThread;
    }

    // Builds the command as cmd followed by the arguments in set order, sets the given
    // environment, and inherits stdin, stdout and stderr so the child's output goes to this
    // process's console.
    private static Process run(Map<String, String> envVars,
                               Set<String> arguments,
                               String cmd) throws Exception {
        final List<String> cmdList = new ArrayList<String>();
        cmdList.add(cmd);
        if (arguments != null) {
            for (String arg : arguments) {
                cmdList.add(arg);
            }
        }
        final List<String> enVarList = new ArrayList<String>();
        if (envVars != null) {
            for (String k : envVars.keySet()) {
                enVarList.add(k + "=" + envVars.get(k));
            }
        }

        final ProcessBuilder processBuilder = new ProcessBuilder(cmdList);

        // Environment variables
        final Map<String, String> env = processBuilder.environment();
        if (envVars != null) {
            for (String k : envVars.keySet()) {
                env.put(k, envVars.get(k));
            }
        }
        // Keeps the child JVM from taking JVM options from this environment variable.
        env.remove("JAVA_TOOL_OPTIONS");

        processBuilder.inheritIO();

        return processBuilder.start();
    }

    // Created for each waitForDebugger call; counts graceful-close signals that arrive during that
    // wait.
    private static final class WaitSession {

        private final AtomicInteger debuggerClosedGracefullyCounter = new AtomicInteger(0);

    }

    // Returns false only when a graceful-close signal arrives during the wait; returns true on
    // timeout or once the debugger has been idle past the limit. Each pass sleeps one second,
    // checks the deadline, then compares now with the latest heartbeat. For example, with limit
    // 5000 and a heartbeat at 10000, the check at 15001 ends the wait.
    public static synchronized boolean waitForDebugger(final boolean reusingSession) {
        // Asks the child to ping the broker before waiting starts.
        pingBroker();
        waitSession = new WaitSession();
        try {
            LOGGER.info("Waiting for debugger ...");

            boolean waitForDebugger = false;
            boolean timeout = false;
            long debugIdleLimit = reusingSession ? DEBUG_IDLE_LIMIT_WHEN_REUSING_SESSION : DEBUG_IDLE_LIMIT;

            final long deadline = System.currentTimeMillis() + DEBUG_WAIT_MAX_TIME;

            while (true) {
                // Checked before each sleep, so a close signal ends the wait within about one
                // check interval.
                if (waitSession.debuggerClosedGracefullyCounter.get() > 0) {
                    LOGGER.info("Skipping waiting as broker has closed connection");
                    return false;
                }
                try {
                    Thread.sleep(DEBUG_IDLE_CHECK_INTERVAL);
                } catch (InterruptedException e) {
                }

                final long curTime = System.currentTimeMillis();

                // Checked before the heartbeat, so a wait that never sees a heartbeat ends after
                // DEBUG_WAIT_MAX_TIME.
                if (curTime > deadline) {
                    timeout = true; // timeout
                    break;
                }

                final long latActTime = latestHeartbeatTime.get();
                // The reset value never counts as idle, so the loop waits for real traffic; the
                // flag only controls the log message below.
                if (latActTime == RESET_HEARTBEAT) {
                    waitForDebugger = true; // really wait for debugger
                } else {
                    if ((curTime - latActTime) > debugIdleLimit) {
                        break;
                    }
                }
            }

            if (timeout) {
                LOGGER.warn("Skipping waiting because of timeout");
                return true;
            }

            if (waitForDebugger) {
                LOGGER.info("Connected to debugger");
            }
        } finally {
            // Cleared on every exit so the heartbeat receiver stops counting into this session.
            waitSession = null;
        }
        return true;
    }

    private static void resetHeartbeat(boolean debuggerClosedGracefully) {
        if (debuggerClosedGracefully) {
            doSendHeartbeat(RESET_HEARTBEAT_WITH_DEBUGGER_CLOSED_GRACEFULLY);
        } else {
            doSendHeartbeat(RESET_HEARTBEAT);
        }
    }

    // A positive read size is turned into a heartbeat carrying the current time.
    public static void onDataRead(int dataSize) {
        if (dataSize > MIN_DATA_SIZE_TO_SEND_HEARTBEAT) {
            sendHeartbeat();
        }
    }

    private static void sendHeartbeat() {
        doSendHeartbeat(System.currentTimeMillis());
    }

    // Encodes the time as 8 big-endian bytes (ByteBuffer's default order) and sends one datagram
    // to the localhost heartbeat port; send errors are logged and dropped.
    private static void doSendHeartbeat(long heartbeatTime) {
        try {
            if (heartbeatSender == null) {
                return;
            }
            final ByteBuffer bb = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
            bb.putLong(heartbeatTime);
            final byte[] buf = bb.array();
            final DatagramPacket heartbeat =
                    new DatagramPacket(buf, buf.length, InetAddress.getByName("localhost"), HEARTBEAT_SOCKET_PORT);
            heartbeatSender.send(heartbeat);
        } catch (IOException e) {
            LOGGER.error("Error occurred while sending heartbeat to main process", e);
        }
    }

    private static Thread startHeartbeatReceiver() {
        final Thread thread = ThreadUtils.newDaemonThread(new HeartbeatReceiver(), "debugger-heartbeat-receiver");
        thread.start();
        return thread;
    }

    // Binds the heartbeat port on localhost and loops forever; if binding fails it logs once and
    // the thread ends, leaving latestHeartbeatTime unchanged.
    private static class HeartbeatReceiver implements Runnable {

        @Override
        public void run() {
            try {
                final DatagramSocket heartbeatReceiver =
                        new DatagramSocket(HEARTBEAT_SOCKET_PORT, InetAddress.getByName("localhost"));
                while (true) {
                    try {
                        // A fresh 8-byte buffer each time, matching the size of one encoded long.
                        final byte[] buffer = new byte[Long.SIZE / Byte.SIZE];
                        final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        heartbeatReceiver.receive(packet);

                        final ByteBuffer bb = ByteBuffer.wrap(packet.getData());
                        long heartbeatTime = bb.getLong();

                        // The graceful-close sentinel becomes RESET_HEARTBEAT and also counts into
                        // the active WaitSession, if there is one.
                        if (heartbeatTime == RESET_HEARTBEAT_WITH_DEBUGGER_CLOSED_GRACEFULLY) {
                            latestHeartbeatTime.set(RESET_HEARTBEAT);
                            final WaitSession ws = waitSession;
                            if (ws != null) {
                                ws.debuggerClosedGracefullyCounter.incrementAndGet();
                            }
                        } else {
                            latestHeartbeatTime.set(heartbeatTime);
                        }
                    } catch (IOException e) {
                        LOGGER.error("Error occurred while receiving heartbeat from debug proxy", e);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Error occurred while receiving heartbeat from debug proxy", e);
            }
        }

    }

    // Runs in the child, and main starts it before the bridge, so Stop and timeout commands can
    // reach it.
    private static void startCommandReceiver() {
        final Thread t = ThreadUtils.newDaemonThread(new CommandReceiver(), "debugger-command-receiver");
        t.start();
    }

    // Binds the command port on localhost; each datagram is parsed as a JSON map and dispatched,
    // and parse or receive errors are logged for that packet while the loop continues.
    private static class CommandReceiver implements Runnable {

        @Override
        public void run() {
            try {
                final DatagramSocket commandReceiver =
                        new DatagramSocket(COMMAND_SOCKET_PORT, InetAddress.getByName("localhost"));
                while (true) {
                    try {
                        final byte[] buffer = new byte[1024];
                        final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        commandReceiver.receive(packet);

                        final ByteBuffer bb = ByteBuffer.wrap(packet.getData());
                        final Map command = objectMapper.readValue(bb.array(), Map.class);
                        handleCommand(command);
                    } catch (IOException e) {
                        LOGGER.error("Error occurred while receiving command from main process", e);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Error occurred while receiving command from main process", e);
            }
        }

    }

    // Looks up the handler by the type value; a missing type, an unknown type and handler
    // exceptions are all logged and never rethrown, so the receiver and scheduler threads keep
    // running.
    private static void handleCommand(Map command) {
        final String commandType = (String) command.get(COMMAND_TYPE_PROP_NAME);
        if (commandType != null) {
            final CommandHandler commandHandler = commandHandlerMap.get(commandType);
            if (commandHandler != null) {
                try {
                    commandHandler.handleCommand(command);
                } catch (Throwable t) {
                    LOGGER.error("Error occurred while handling command: " + command, t);
                }
            } else {
                LOGGER.warn("No handler found for the received command: " + command);
            }
        } else {
            LOGGER.error("No command type found in the received command: " + command);
        }
    }

    // Replaces any pending timer with one that runs the Timeout command locally at the deadline
    // minus the margin. For example, with timeout 80000, margin 1000 and now 50000, the delay is
    // 29000 ms. A negative delay runs the task at once.
    private static class ScheduleTimeoutCommandHandler implements CommandHandler {

        @Override
        public void handleCommand(Map command) {
            // Read as Number because JSON parsing may produce an Integer or a Long.
            final Number timeout = (Number) command.get(TIMEOUT_PROP_NAME);
            if (timeout != null) {
                synchronized (scheduledExecService) {
                    if (timeoutFuture != null) {
                        timeoutFuture.cancel(true);
                        timeoutFuture = null;
                    }

                    final long timeoutWithMargin = timeout.longValue() - DEBUG_TIMEOUT_MARGIN;
                    final long delay = timeoutWithMargin - System.currentTimeMillis();

                    LOGGER.debug("Scheduling timer for timeout: " + new Date(timeoutWithMargin));

                    timeoutFuture = scheduledExecService.schedule(() -> {
                        final Map timeoutCommand = createTimeoutCommand();
                        // Dispatched locally, so the close is sent only if a bridge session has
                        // registered a Timeout handler.
                        DebuggerBridge.handleCommand(timeoutCommand);
                    }, delay, TimeUnit.MILLISECONDS);
                }
            }
        }

    }

    // Cancels the pending timer, if any, under the same lock as scheduling.
    private static class CancelTimeoutCommandHandler implements CommandHandler {

        @Override
        public void handleCommand(Map command) {
            synchronized (scheduledExecService) {
                LOGGER.debug("Cancelling timer for timeout: " + timeoutFuture);
                if (timeoutFuture != null) {
                    timeoutFuture.cancel(true);
                    timeoutFuture = null;
                }
            }
        }

    }

    // Sets the flag before interrupting, so the bridge loop sees stopping when the interrupt
    // reaches it.
    private static class StopCommandHandler implements CommandHandler {

        @Override
        public void handleCommand(Map command) {
            stopping = true;
            debugProxyBridge.interrupt();
        }

    }

    // Serializes the map to JSON and sends it as one datagram to the localhost command port;
    // returns false if there is no socket or the send fails, and gets no reply.
    private static boolean doSendCommand(final Map command) {
        try {
            if (commandSender == null) {
                return false;
            }
            final byte[] buf = objectMapper.writeValueAsBytes(command);
            final DatagramPacket heartbeat =
                    new DatagramPacket(buf, buf.length, InetAddress.getByName("localhost"), COMMAND_SOCKET_PORT);
            commandSender.send(heartbeat);
            return true;
        } catch (IOException e) {
            LOGGER.error("Error occurred while sending command to debug proxy", e);
            return false;
        }
    }

    // Builds the minimal Timeout command; it is used both locally by the timer and sent by
    // onTimeout.
    private static Map createTimeoutCommand() {
        final Map timeoutCommand = new HashMap();
        timeoutCommand.put(COMMAND_TYPE_PROP_NAME, TIMEOUT_COMMAND_TYPE);
        return timeoutCommand;
    }

    // Asks the child to close the broker session now rather than on a schedule.
    public static void onTimeout() {
        final Map timeoutCommand = createTimeoutCommand();
        doSendCommand(timeoutCommand);
    }

    // The timeout is an absolute epoch time in milliseconds; the child subtracts the margin.
    public static void scheduleTimeout(long timeout) {
        final Map scheduleTimeoutCommand = new HashMap();
        scheduleTimeoutCommand.put(COMMAND_TYPE_PROP_NAME, SCHEDULE_TIMEOUT_COMMAND_TYPE);
        scheduleTimeoutCommand.put(TIMEOUT_PROP_NAME, timeout);
        doSendCommand(scheduleTimeoutCommand);
    }

    public static void cancelTimeout() {
        final Map cancelTimeoutCommand = new HashMap();
        cancelTimeoutCommand.put(COMMAND_TYPE_PROP_NAME, CANCEL_TIMEOUT_COMMAND_TYPE);
        doSendCommand(cancelTimeoutCommand);
    }

    // Sent by waitForDebugger before it starts waiting; the child pings only if a session client
    // is registered and open.
    public static void pingBroker() {
        final Map pingBrokerCommand = new HashMap();
        pingBrokerCommand.put(COMMAND_TYPE_PROP_NAME, PING_BROKER_COMMAND_TYPE);
        doSendCommand(pingBrokerCommand);
    }

    // Used by stop() to end the child's bridge loop so main can exit.
    public static void stopProxy() {
        final Map stopCommand = new HashMap();
        stopCommand.put(COMMAND_TYPE_PROP_NAME, STOP_COMMAND_TYPE);
        doSendCommand(stopCommand);
    }

    // Child entry point: waits on the bridge thread until the loop ends, then System.exit ends the
    // JVM regardless of any threads still running.
    public static void main(String[] args) throws Exception {
        startCommandReceiver();
        debugProxyBridge = startDebugProxyBridge();
        debugProxyBridge.join();
        debugProxyBridge = null;
        System.exit(0);
    }

    // One handler per command type; it receives the whole parsed command map.
    private interface CommandHandler {
        void handleCommand(Map command);
    }

}
