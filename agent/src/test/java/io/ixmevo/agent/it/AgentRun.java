/*
 * Launches a main class of the test class path in a child java process under the packaged agent
 * jar. Each start gets a new CollectorStub, whose base URL becomes the report URL unless one was
 * set. Settings accumulate on a fluent builder as system properties and JVM arguments, and start
 * assembles the command line and launches the process. Running.await then waits for exit and
 * gathers the printed output and the requests the collector received. The collector is closed only
 * in await, so every started run should be awaited.
 */
package io.ixmevo.agent.it;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.ixmevo.stubs.collector.CollectorStub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs a main class of the test class path in a child JVM the way a user runs the agent: with
 * {@code -javaagent:<packaged agent jar>}, reporting to a fresh collector stand-in.
 */
public final class AgentRun {

    /**
     * Passed by default as ixmevo.agent.apikey; tests compare the Authorization header and each
     * item's apiKey with it.
     */
    public static final String API_KEY = "test-key";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Insertion-ordered, so -D options appear in the order they were set; a null value marks a key
     * that start leaves off the command line.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final List<String> jvmArgs = new ArrayList<>();
    private boolean withAgent = true;
    private final List<String> excludedClassPathEntries = new ArrayList<>();

    private AgentRun() {
        properties.put("ixmevo.agent.apikey", API_KEY);
    }

    /** Default settings (API key, collector URL) plus the given system properties: key, value, key, value... */
    public static AgentRun with(String... keyValues) {
        AgentRun run = new AgentRun();
        // Values are read two at a time, and a trailing key without a value is ignored: three
        // arguments give one property. A repeated key keeps its last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            run.properties.put(keyValues[i], keyValues[i + 1]);
        }
        return run;
    }

    public AgentRun set(String key, String value) {
        properties.put(key, value);
        return this;
    }

    public AgentRun without(String key) {
        // Mapped to null, so start writes no -D option for it. A null report base URL is still
        // filled in, because putIfAbsent treats null as absent.
        properties.put(key, null);
        return this;
    }

    public AgentRun jvmArg(String arg) {
        jvmArgs.add(arg);
        return this;
    }

    /** Starts the program without the agent (for programs that attach it themselves). */
    /** Leaves the test class path's entries that contain the given text (a library's jars) out of the child's. */
    public AgentRun withoutClassPathEntries(String containing) {
        excludedClassPathEntries.add(containing);
        return this;
    }

    /**
     * Drops only the -javaagent option; the properties, including the API key and collector URL,
     * are still passed.
     */
    public AgentRun withoutAgent() {
        withAgent = false;
        return this;
    }

    public Result run(Class<?> mainClass, String... args) throws Exception {
        return start(mainClass, args).await();
    }

    public Running start(Class<?> mainClass, String... args) throws IOException {
        CollectorStub collector = CollectorStub.start(0);
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        if (withAgent) {
            command.add("-javaagent:" + agentJar());
        }
        // Done here, after all builder calls, so an explicitly set base URL wins over the
        // collector's.
        properties.putIfAbsent("ixmevo.agent.report.rest.baseurl", collector.baseUrl());
        properties.forEach((k, v) -> {
            if (v != null) {
                command.add("-D" + k + "=" + v);
            }
        });
        // JVM options must precede -cp and the main class, because anything after the class name
        // reaches the program as arguments.
        command.addAll(jvmArgs);
        command.add("-cp");
        // Filtered twice: childClassPath removes the agent's own classes, then entries containing
        // any excluded substring are removed too.
        command.add(Arrays.stream(childClassPath().split(File.pathSeparator))
                .filter(e -> excludedClassPathEntries.stream().noneMatch(e::contains))
                .collect(Collectors.joining(File.pathSeparator)));
        command.add(mainClass.getName());
        command.addAll(Arrays.asList(args));
        // Output goes to files rather than pipes, so a child that prints a lot cannot stall on a
        // full pipe that nobody reads.
        Path out = Files.createTempFile("agent-run", ".out");
        Path err = Files.createTempFile("agent-run", ".err");
        Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        return new Running(process, collector, out, err);
    }

    public static String agentJar() {
        return System.getProperty("ixmevo.test.agent.jar");
    }

    /** The test class path without the agent's own classes: those come from the agent jar only. */
    static String childClassPath() {
        // Uses Surefire's test class path when that property is set, otherwise this JVM's own
        // class path.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        return Arrays.stream(cp.split(File.pathSeparator))
                .filter(e -> !e.endsWith(File.separator + "classes") && !e.endsWith(File.separator + "classes" + File.separator))
                .filter(e -> !e.contains("ixmevo-agent") && !e.contains("ixmevo-thirdparty"))
                .collect(Collectors.joining(File.pathSeparator));
    }

    /** A started child JVM. */
    public static final class Running {
        public final Process process;
        public final CollectorStub collector;
        private final Path out;
        private final Path err;

        Running(Process process, CollectorStub collector, Path out, Path err) {
            this.process = process;
            this.collector = collector;
            this.out = out;
            this.err = err;
        }

        public String stdout() throws IOException {
            return Files.readString(out, StandardCharsets.UTF_8);
        }

        public Result await() throws Exception {
            try {
                // Waits at most 120 seconds; a child still running then is killed, and its stderr
                // goes into the failure message.
                if (!process.waitFor(120, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new IllegalStateException("child JVM did not exit in time:\n" + Files.readString(err));
                }
                return new Result(process.exitValue(), stdout(), Files.readString(err, StandardCharsets.UTF_8),
                        collector.requests());
            } finally {
                // Runs in finally, so a timeout or a read failure still closes the collector.
                collector.close();
            }
        }
    }

    /** What the child printed and what the collector stand-in received from it. */
    public static final class Result {
        public final int exitCode;
        public final String stdout;
        public final String stderr;
        public final List<CollectorStub.Request> requests;

        Result(int exitCode, String stdout, String stderr, List<CollectorStub.Request> requests) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
            this.requests = requests;
        }

        /** Every wrapped item received, in order. */
        public List<JsonNode> items() throws IOException {
            List<JsonNode> items = new ArrayList<>();
            for (CollectorStub.Request request : requests) {
                JsonNode body = MAPPER.readTree(request.body);
                // A batch is a JSON array whose elements are flattened into the list; any other
                // body counts as one item.
                if (body.isArray()) {
                    body.forEach(items::add);
                } else {
                    items.add(body);
                }
            }
            return items;
        }

        /** The {@code data} of every item of the given type. */
        public List<JsonNode> items(String type) throws IOException {
            // An item without a type yields an empty string and never matches; a missing data
            // field yields a missing node rather than null.
            return items().stream().filter(i -> type.equals(i.path("type").asText()))
                    .map(i -> i.path("data")).collect(Collectors.toList());
        }

        @Override
        public String toString() {
            // Serves as the assertion message, so a failure shows the exit code and both streams.
            return "exit " + exitCode + "\n--- stdout\n" + stdout + "\n--- stderr\n" + stderr;
        }
    }
}
