/*
 * Runs two mains under the agent, with the same run id, branch and status report frequency set
 * through agentRun(). JUnit5Main launches SampleJUnit5Suite on the JUnit Platform, and JUnit4Main
 * runs SampleJUnit4Suite through JUnitCore. assertRunSuiteAndTests checks what both runs share:
 * one run start and one run finish event, status events, the suite span and one span per test with
 * its status. Each test then counts the before and after spans, and for JUnit 4 also the rule
 * spans, that its framework produces. Both samples must have four tests named passes, fails,
 * aborts and skipped.
 */
package io.ixmevo.agent.test.trace.runner;

import com.fasterxml.jackson.databind.JsonNode;
import io.ixmevo.agent.it.AgentRun;
import org.junit.jupiter.api.Test;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.runner.JUnitCore;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A small test project run with the agent attached as a Surefire argLine attaches it, reporting
 * its test run and spans to the collector stand-in.
 */
class JUnitRunIT {

    /** Runs the JUnit 5 sample on the JUnit Platform, as Surefire's platform provider does. */
    public static class JUnit5Main {
        /**
         * main only prints a count and returns normally, so the process exits 0 even though the
         * sample has a failing test; assertRunSuiteAndTests relies on that when it requires exit
         * code 0.
         */
        public static void main(String[] args) {
            SummaryGeneratingListener summary = new SummaryGeneratingListener();
            LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request()
                    .selectors(DiscoverySelectors.selectClass(SampleJUnit5Suite.class)).build(), summary);
            System.out.println("tests found: " + summary.getSummary().getTestsFoundCount());
        }
    }

    /** Runs the JUnit 4 sample with JUnit 4's own runner, as Surefire's junit4 provider does. */
    public static class JUnit4Main {
        public static void main(String[] args) {
            // Returns normally whatever the results are, so the failing and aborted sample tests
            // do not change the exit code.
            System.out.println("tests run: " + new JUnitCore().run(SampleJUnit4Suite.class).getRunCount());
        }
    }

    /**
     * The run id "ci-run-7" and branch "main" set here are read back from the run events and from
     * every test span in assertRunSuiteAndTests.
     */
    private static AgentRun agentRun() {
        return AgentRun.with(
                "ixmevo.agent.test.status.report.freq", "1",
                "ixmevo.agent.test.run.id", "ci-run-7",
                "ixmevo.agent.test.src.branch", "main");
    }

    @Test
    void jUnit5RunReportsRunSuiteTestsAndBeforeAfterMethods() throws Exception {
        AgentRun.Result result = agentRun().run(JUnit5Main.class);

        List<JsonNode> spans = assertRunSuiteAndTests(result, SampleJUnit5Suite.class);
        // Class-level operations run once per suite, so each needs exactly one span.
        for (String operation : new String[] {"beforeAll", "beforeAllMethods", "afterAll", "afterAllMethods"}) {
            assertEquals(1, named(spans, operation).size(), operation + " in " + result);
        }
        // Three tests ran; the disabled one has no before/after-each methods.
        assertEquals(3, named(spans, "beforeEachMethods").size(), result.toString());
        assertEquals(3, named(spans, "afterEachMethods").size(), result.toString());
    }

    @Test
    void jUnit4RunReportsRunSuiteTestsAndBeforeAfterMethodsAndRules() throws Exception {
        AgentRun.Result result = agentRun().run(JUnit4Main.class);

        List<JsonNode> spans = assertRunSuiteAndTests(result, SampleJUnit4Suite.class);
        // JUnit 4 spans use different names from JUnit 5, with beforeEach instead of
        // beforeEachMethods and separate rule spans; each per-test count of 3 covers the three
        // tests that ran, leaving out the skipped one.
        assertEquals(1, named(spans, "beforeAll").size(), result.toString());
        assertEquals(1, named(spans, "afterAll").size(), result.toString());
        assertEquals(3, named(spans, "beforeEach").size(), result.toString());
        assertEquals(3, named(spans, "afterEach").size(), result.toString());
        assertEquals(1, named(spans, "beforeAllRule").size(), result.toString());
        assertEquals(1, named(spans, "afterAllRule").size(), result.toString());
        assertEquals(3, named(spans, "beforeEachRule").size(), result.toString());
        assertEquals(3, named(spans, "afterEachRule").size(), result.toString());
    }

    /**
     * The run events, the suite span with its counts and a span for each test with its status;
     * returns all spans.
     */
    private static List<JsonNode> assertRunSuiteAndTests(AgentRun.Result result, Class<?> suite) throws Exception {
        assertEquals(0, result.exitCode, result.toString());

        // Exactly one run start, so the agent must not start a second run for the same process.
        List<JsonNode> starts = result.items("TestRunStart");
        assertEquals(1, starts.size(), result.toString());
        JsonNode start = starts.get(0);
        // The run id and tags come from the environment properties.
        assertEquals("ci-run-7", start.path("id").asText());
        assertEquals("main", start.path("tags").path("src.branch").asText());
        // At least one status event is required; how many depends on the status report frequency
        // set in agentRun() and on how long the run takes.
        assertFalse(result.items("TestRunStatus").isEmpty(), result.toString());
        List<JsonNode> finishes = result.items("TestRunFinish");
        assertEquals(1, finishes.size(), result.toString());
        JsonNode finish = finishes.get(0);
        // The taskId values are compared as JSON nodes, so both their type and their value must
        // match.
        assertEquals(start.path("taskId"), finish.path("taskId"));
        // Four tests, one per status: 1 successful + 1 failed + 1 aborted + 1 ignored = 4.
        assertEquals(4, finish.path("totalCount").asInt(), finish.toString());
        assertEquals(1, finish.path("successfulCount").asInt(), finish.toString());
        assertEquals(1, finish.path("failedCount").asInt(), finish.toString());
        assertEquals(1, finish.path("abortedCount").asInt(), finish.toString());
        assertEquals(1, finish.path("ignoredCount").asInt(), finish.toString());

        List<JsonNode> spans = result.items("Span");
        // The suite span's operation name is the suite's fully qualified class name; test spans
        // add "." and the method name.
        List<JsonNode> suiteSpans = named(spans, suite.getName());
        assertEquals(1, suiteSpans.size(), result.toString());
        JsonNode suiteSpan = suiteSpans.get(0);
        assertEquals("TestSuite", suiteSpan.path("domainName").asText());
        assertEquals(4, suiteSpan.path("tags").path("test.suite.total.count").asInt(), suiteSpan.toString());
        // The skipped count of 1 is the skipped test, which is also the one counted as ignored in
        // the run finish.
        assertEquals(1, suiteSpan.path("tags").path("test.suite.skipped.count").asInt(), suiteSpan.toString());

        // Each pair holds a test method name and the test.status value its span must carry.
        String[][] tests = {{"passes", "SUCCESSFUL"}, {"fails", "FAILED"}, {"aborts", "ABORTED"}, {"skipped", "SKIPPED"}};
        for (String[] test : tests) {
            List<JsonNode> testSpans = named(spans, suite.getName() + "." + test[0]);
            assertEquals(1, testSpans.size(), test[0] + " in " + result);
            JsonNode tags = testSpans.get(0).path("tags");
            assertEquals(test[1], tags.path("test.status").asText(), tags.toString());
            assertEquals("ci-run-7", tags.path("test.run.id").asText(), tags.toString());
            assertEquals("main", tags.path("src.branch").asText(), tags.toString());
        }
        // get(0) cannot fail here, because the loop above already asserted exactly one span for
        // "fails".
        assertTrue(named(spans, suite.getName() + ".fails").get(0).path("tags").path("error").asBoolean());
        return spans;
    }

    private static List<JsonNode> named(List<JsonNode> spans, String operationName) {
        // Keeps the spans in reported order; unlike DockerIT's helper, it does not sort them.
        return spans.stream().filter(s -> operationName.equals(s.path("operationName").asText()))
                .collect(Collectors.toList());
    }
}
