/*
 * Starts a program as a child JVM under JDWP and the agent, with a DebugBrokerStub, and checks the
 * agent's debugger bridge in four cases. jdb attached to the broker's debugger port sees the
 * program's threads and classes. The agent starts from a jar whose directory name has a space. A
 * wrong token is refused and nothing is relayed. A session timeout set through DebuggerBridge ends
 * the session, while a cancelled one does not. Each test gets a fresh broker, and stopAll stops
 * any program still running before closing the broker.
 */
package io.ixmevo.agent.debug;

import io.ixmevo.agent.debug.core.DebuggerBridge;
import io.ixmevo.agent.it.AgentRun;
import io.ixmevo.stubs.broker.DebugBrokerStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A program started with JDWP and the agent is debugged with jdb through the debug broker stand-in. */
class DebuggerBridgeIT {

    /**
     * The broker is started with this token and the agent is given it, except in the refusal test,
     * which passes another.
     */
    private static final String TOKEN = "secret";

    /** The debugged program: its main thread, renamed, sleeps until the test stops the JVM. */
    public static class Target {
        public static final String THREAD_NAME = "debug-target-main";

        public static void main(String[] args) throws Exception {
            // The jdb test looks for this name in the output of "threads".
            Thread.currentThread().setName(THREAD_NAME);
            // A sleep of 120 s keeps the program alive past any test; stopTarget ends it earlier.
            Thread.sleep(120_000);
        }
    }

    /** A program that sets its own session timeout: a line of stdin schedules it that many ms ahead, "cancel" cancels it. */
    public static class TimeoutTarget {
        public static void main(String[] args) throws Exception {
            BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // Reads until stdin closes. Any line other than "cancel" is a delay in ms added to the
            // current time, so "3000" sets a deadline three seconds away.
            for (String line; (line = commands.readLine()) != null; ) {
                if (line.equals("cancel")) {
                    DebuggerBridge.cancelTimeout();
                } else {
                    DebuggerBridge.scheduleTimeout(System.currentTimeMillis() + Long.parseLong(line));
                }
            }
        }
    }

    private DebugBrokerStub broker;
    /**
     * Null when no program is running, so stopAll and stopTarget never stop one twice.
     */
    private AgentRun.Running target;
    /**
     * Output of the last stopped program, which the tests search on stderr.
     */
    private AgentRun.Result result;

    @BeforeEach
    void startBroker() throws Exception {
        broker = DebugBrokerStub.start(0, 0, TOKEN);
    }

    @AfterEach
    void stopAll() throws Exception {
        if (target != null) {
            stopTarget();
        }
        broker.close();
    }

    @Test
    void jdbListsThreadsAndClassesOfTheProgramThroughTheBroker() throws Exception {
        startTarget(TOKEN, Target.class);
        // The 60 s wait covers JVM start-up and the bridge's first connection.
        assertTrue(broker.awaitAgent(60_000), "the bridge did not connect to the broker");

        // "exit" ends jdb, so it returns before the 60 s limit in jdb().
        String jdb = jdb("threads", "classes", "exit");

        assertTrue(jdb.contains(Target.THREAD_NAME), jdb);
        assertTrue(jdb.contains(Target.class.getName()), jdb);
        // Non-zero byte counts in both directions show the traffic went through the broker.
        assertTrue(broker.bytesToAgent() > 0 && broker.bytesToDebugger() > 0);

        // An empty list means every helper process exited within 10 s of the program being
        // stopped.
        assertEquals(List.of(), stopTarget(), "the helper JVM outlived the program");
        // The helper JVM connects under the session name the program resolved (its application instance id).
        Matcher name = Pattern.compile("with session name (\\S+) for debugging").matcher(result.stderr);
        // The pattern captures the session name from the program's stderr, and the broker's first
        // accepted session must carry that same name.
        assertTrue(name.find(), result.toString());
        assertEquals(name.group(1), broker.acceptedSessions().get(0));
    }

    @Test
    void theBridgeStartsFromAnAgentJarInADirectoryWhoseNameHasASpace() throws Exception {
        // The directory name "ixmevo agent" contains the space under test.
        Path dir = Files.createTempDirectory("ixmevo agent");
        Path jar = Files.copy(Path.of(AgentRun.agentJar()), dir.resolve("ixmevo-agent.jar"));
        dir.toFile().deleteOnExit(); // deleted after the jar: in reverse order of registration
        jar.toFile().deleteOnExit();
        // Passing the copied jar makes startTarget load the agent from this path instead of the
        // packaged jar.
        startTarget(TOKEN, Target.class, jar);
        assertTrue(broker.awaitAgent(60_000), "the bridge did not connect to the broker");
    }

    @Test
    void aWrongTokenIsRefusedAndNothingIsRelayed() throws Exception {
        startTarget("not-the-token", Target.class);
        waitUntil(() -> broker.refusedCount() >= 2); // the bridge retries every second

        // With no agent session to pair with, the broker closes the debugger connection, so read
        // returns -1; the 10 s read timeout makes a hang fail instead of block.
        try (Socket debugger = new Socket(InetAddress.getLoopbackAddress(), broker.debuggerPort())) {
            debugger.setSoTimeout(10_000);
            assertEquals(-1, debugger.getInputStream().read(), "no bridge to relay a debugger to");
        }
        stopTarget();

        assertEquals(List.of(), broker.acceptedSessions());
        assertEquals(0, broker.bytesToAgent() + broker.bytesToDebugger());
        // The refusal shows on the program's stderr as a failed handshake.
        assertTrue(result.stderr.contains("Unable to complete handshake: Authentication failed"), result.toString());
    }

    @Test
    void aScheduledTimeoutEndsTheSessionAndACancelledOneEndsNothing() throws Exception {
        startTarget(TOKEN, TimeoutTarget.class);
        assertTrue(broker.awaitAgent(60_000), "the bridge did not connect to the broker");

        // The helper JVM closes the session at the deadline less the 1 s margin; the bridge then connects again.
        command("3000");
        // When the first 3000 ms timeout ends the session, the bridge connects again, which makes
        // two accepted sessions.
        waitUntil(() -> broker.acceptedSessions().size() == 2);
        // A second three-second deadline, cancelled at once; the 5 s sleep outlasts it, so a
        // failed cancel would have produced a third session.
        command("3000");
        command("cancel");
        Thread.sleep(5000);
        stopTarget();

        assertEquals(2, broker.acceptedSessions().size(), "the cancelled timeout ended the session");
        // stderr shows the first session closed with code 4000 and reason SessionTimeout.
        assertTrue(result.stderr.contains("code=4000, reason=SessionTimeout"), result.toString());
    }

    private void command(String line) throws Exception {
        // The child's stdin is this process's output stream. The flush delivers the line now,
        // since TimeoutTarget acts per line.
        OutputStream in = target.process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    private void startTarget(String token, Class<?> mainClass) throws Exception {
        startTarget(token, mainClass, null);
    }

    /** Starts the program with the given agent jar, or with the packaged one when null. */
    private void startTarget(String token, Class<?> mainClass, Path agentJar) throws Exception {
        int jdwpPort;
        // Binding a loopback server socket on port 0 and closing it yields a free port number for
        // JDWP to listen on.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            jdwpPort = s.getLocalPort();
        }
        int heartbeatPort;
        int commandPort;
        // Both UDP sockets are open at the same time, so the heartbeat and command ports get
        // different numbers.
        try (DatagramSocket a = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket b = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            heartbeatPort = a.getLocalPort();
            commandPort = b.getLocalPort();
        }
        AgentRun run = AgentRun.with(
                        "ixmevo.agent.debugger.auth.token", token,
                        "ixmevo.agent.debugger.broker.host", "ws://127.0.0.1",
                        "ixmevo.agent.debugger.broker.port", String.valueOf(broker.agentPort()),
                        "ixmevo.agent.debugger.port", String.valueOf(jdwpPort),
                        "ixmevo.agent.debugger.heartbeat.port", String.valueOf(heartbeatPort),
                        "ixmevo.agent.debugger.command.port", String.valueOf(commandPort),
                        "ixmevo.agent.debugger.session.useappinstanceidasname", "true")
                .jvmArg("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:" + jdwpPort);
        if (agentJar != null) {
            // withoutAgent drops the packaged agent, so only the given jar is attached.
            run.withoutAgent().jvmArg("-javaagent:" + agentJar);
        }
        target = run.start(mainClass);
    }

    /** Stops the program as a user does (SIGTERM); returns the helper JVMs still alive 10 s later, killed. */
    private List<ProcessHandle> stopTarget() throws Exception {
        AgentRun.Running running = target;
        // Cleared before anything can throw, so stopAll never tries to stop this program a second
        // time.
        target = null;
        // Collected while the program runs, because once it has exited its children can no longer
        // be found through it.
        List<ProcessHandle> helpers = running.process.descendants().collect(Collectors.toList());
        // destroy, unlike destroyForcibly, lets the program run its shutdown hooks.
        running.process.destroy();
        result = running.await();
        List<ProcessHandle> left = new ArrayList<>();
        for (ProcessHandle helper : helpers) {
            try {
                // Each helper gets up to 10 s to exit; any still alive is recorded and killed so
                // it cannot outlive the test.
                helper.onExit().get(10, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                left.add(helper);
                helper.destroyForcibly();
            }
        }
        return left;
    }

    /** Runs jdb attached to the broker's debugger port with the given commands on stdin; returns its output. */
    private String jdb(String... commands) throws Exception {
        Path out = Files.createTempFile("jdb", ".out");
        // Uses the jdb of the JVM that runs the tests, with stderr merged into the temp file so
        // the whole transcript is returned.
        Process jdb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jdb").toString(),
                "-attach", "127.0.0.1:" + broker.debuggerPort())
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // Closing stdin after the commands gives jdb end of input.
        try (OutputStream in = jdb.getOutputStream()) {
            in.write((String.join("\n", commands) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // If jdb still runs after 60 s it is killed, and whatever it had written is still
        // returned.
        if (!jdb.waitFor(60, TimeUnit.SECONDS)) {
            jdb.destroyForcibly();
        }
        return Files.readString(out);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms and fails the test once 60 s have passed.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met within 60 s");
            Thread.sleep(100);
        }
    }
}
