/*
 * Drives the stdout and stderr wrappers directly: every byte written goes through to an underlying
 * PrintStream, and each completed non-empty line is sent as a Log to a reporter that collects into
 * a list. Setup initializes log support and swaps in that reporter. Teardown restores the
 * monitoring reporter and resets the sampler, so neither replacement leaks into other tests.
 */
package io.ixmevo.agent.log.stream;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.log.LogSupport;
import io.ixmevo.agent.log.initialize.LogSupportInitializer;
import io.ixmevo.agent.log.model.Log;
import io.ixmevo.agent.log.sample.LogSampler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogAwareStreamTest {

    private final List<Log> reported = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream original = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() {
        new LogSupportInitializer().initialize();
        // The cast gives the method reference its target type.
        LogSupport.setLogReporter((MonitoringDataReporter<Log>) reported::add);
    }

    @AfterEach
    void tearDown() {
        LogSupport.setLogReporter(MonitoringSupport.getMonitoringDataReporter());
        LogSupport.resetLogSampler();
    }

    @Test
    void everyCompletedNonEmptyLineBecomesOneLog() {
        LogAwareStdoutStream out = new LogAwareStdoutStream(new PrintStream(original, true));
        // Split over two prints, "par" and "tial\n" join into the single log "partial".
        out.print("par");
        out.print("tial\n");
        // An empty line is written through but yields no log.
        out.println();
        out.printf("formatted %d%n", 7);
        // The carriage return before the newline is stripped from the reported text, leaving
        // "crlf".
        out.write("crlf\r\n".getBytes(StandardCharsets.US_ASCII), 0, 6);
        // No newline follows, so this text is never reported, though its bytes already reached the
        // underlying stream.
        out.print("unfinished");

        assertEquals(Arrays.asList("partial", "formatted 7", "crlf"),
                reported.stream().map(Log::getLogMessage).collect(Collectors.toList()));
        assertTrue(reported.stream().allMatch(l -> "STDOUT".equals(l.getLogContextName()) && l.getLogLevelCode() == 2));
        assertTrue(original.toString().endsWith("crlf\r\nunfinished"), original.toString());
    }

    @Test
    void lineRejectedBySamplerIsWrittenButNotReported() {
        // A sampler that refuses every log.
        LogSupport.setLogSampler((LogSampler) log -> false);
        LogAwareStdoutStream out = new LogAwareStdoutStream(new PrintStream(original, true));
        out.println("dropped");

        assertEquals(0, reported.size());
        assertTrue(original.toString().startsWith("dropped"));
    }

    @Test
    void whatTheReporterPrintsIsNotCapturedAgain() {
        LogAwareStderrStream err = new LogAwareStderrStream(new PrintStream(original, true));
        LogSupport.setLogReporter((MonitoringDataReporter<Log>) log -> {
            reported.add(log);
            // Printing to the same wrapper from inside the reporter is written through but not
            // reported again; otherwise each report would trigger another.
            err.println("reporter echo " + log.getLogMessage());
        });
        err.println("once");

        assertEquals(1, reported.size());
        assertEquals("STDERR", reported.get(0).getLogContextName());
        assertTrue(original.toString().contains("reporter echo once"), original.toString());
    }

}
