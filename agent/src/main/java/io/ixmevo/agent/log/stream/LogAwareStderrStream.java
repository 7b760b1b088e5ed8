/*
 * Wraps a standard-error PrintStream and keeps the original for direct access. createLog turns a
 * message into a Log record at level ERROR, code 4, context STDERR, stamped with the current time.
 */
package io.ixmevo.agent.log.stream;

import io.ixmevo.agent.log.LogSupport;
import io.ixmevo.agent.log.model.Log;

import java.io.PrintStream;

public class LogAwareStderrStream extends BaseLogAwareStream {

    private final PrintStream stdErr;

    public LogAwareStderrStream(PrintStream stdErr) {
        super(stdErr);
        this.stdErr = stdErr;
    }

    public PrintStream getStdErr() {
        return this.stdErr;
    }

    @Override
    protected Log createLog(String message) {
        return LogSupport.builder()
                .withLogMessage(message)
                .withLogLevel("ERROR")
                .withLogLevelCode(4)
                .withLogTimestamp(System.currentTimeMillis())
                .withLogContextName("STDERR")
                .build();
    }

    public static void directPrintln(String message) {
        PrintStream stdErr = System.err;
        // When System.err has been replaced by this wrapper, unwrap it so the message goes
        // straight to the original stream instead of through the wrapper.
        if (stdErr instanceof LogAwareStderrStream) {
            stdErr = ((LogAwareStderrStream) stdErr).getStdErr();
        }
        stdErr.println(message);
    }

}
