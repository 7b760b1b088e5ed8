/*
 * Mirrors the stderr wrapper for standard output. Its Log records use level INFO, code 2, and
 * context STDOUT.
 */
package io.ixmevo.agent.log.stream;

import io.ixmevo.agent.log.LogSupport;
import io.ixmevo.agent.log.model.Log;

import java.io.PrintStream;

public class LogAwareStdoutStream extends BaseLogAwareStream {

    private final PrintStream stdOut;

    public LogAwareStdoutStream(PrintStream stdOut) {
        super(stdOut);
        this.stdOut = stdOut;
    }

    public PrintStream getStdOut() {
        return this.stdOut;
    }

    @Override
    protected Log createLog(String message) {
        return LogSupport.builder()
                .withLogMessage(message)
                .withLogLevel("INFO")
                .withLogLevelCode(2)
                .withLogTimestamp(System.currentTimeMillis())
                .withLogContextName("STDOUT")
                .build();
    }

    public static void directPrintln(String message) {
        PrintStream stdOut = System.out;
        // Unwraps System.out only if it is this wrapper. Any other stream, including one already
        // replaced by something else, is printed to as is.
        if (stdOut instanceof LogAwareStdoutStream) {
            stdOut = ((LogAwareStdoutStream) stdOut).getStdOut();
        }
        stdOut.println(message);
    }

}
