package io.ixmevo.agent.log.stream;

import io.ixmevo.agent.core.sample.Sampler;
import io.ixmevo.agent.core.util.thread.ManagedThread;
import io.ixmevo.agent.log.LogSupport;
import io.ixmevo.agent.log.initialize.LogSupportInitializer;
import io.ixmevo.agent.log.model.Log;
import io.ixmevo.agent.log.model.MutableLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * A PrintStream that writes everything through to the original stream and, once log support is
 * active, turns every line written into a log: built by createLog, associated with the active
 * trace, sampled with LogSupport's sampler and reported with LogSupport. Each thread collects its
 * own line, so output of concurrent threads is not mixed. An empty line is not reported. While a
 * thread is reporting, what it prints to any of these streams (a console reporter, an agent
 * logger) is written through but not captured again; nor is what the agent's own threads print.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseLogAwareStream extends PrintStream {

    /**
     * Shared by the stdout and stderr streams, so a log reported from one and printed to the other
     * does not come back.
     */
    private static final ThreadLocal<Boolean> REPORTING = new ThreadLocal<Boolean>();

    private final ThreadLocal<ByteArrayOutputStream> lineBuffer = new ThreadLocal<ByteArrayOutputStream>() {
        @Override
        protected ByteArrayOutputStream initialValue() {
            return new ByteArrayOutputStream();
        }
    };

    protected BaseLogAwareStream(PrintStream original) {
        // print and println encode text and pass the bytes to write, where lines are collected.
        super(original, true);
    }

    protected abstract Log createLog(String message);

    @Override
    public void write(int b) {
        super.write(b);
        if (isCapturing()) {
            collect(new byte[]{(byte) b}, 0, 1);
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        if (isCapturing()) {
            collect(buf, off, len);
        }
    }

    private static boolean isCapturing() {
        return LogSupportInitializer.isLogSupportActive() && REPORTING.get() == null
                && !(Thread.currentThread() instanceof ManagedThread);
    }

    /**
     * Adds the bytes to this thread's line and reports each line completed by a newline; a
     * trailing carriage return is dropped.
     */
    private void collect(byte[] buf, int off, int len) {
        ByteArrayOutputStream buffer = lineBuffer.get();
        int start = off;
        for (int i = off; i < off + len; i++) {
            if (buf[i] == '\n') {
                buffer.write(buf, start, i - start);
                start = i + 1;
                String line = new String(buffer.toByteArray(), Charset.defaultCharset());
                buffer.reset();
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (!line.isEmpty()) {
                    report(line);
                }
            }
        }
        buffer.write(buf, start, off + len - start);
    }

    private void report(String line) {
        REPORTING.set(Boolean.TRUE);
        try {
            Log log = createLog(line);
            if (log instanceof MutableLog) {
                LogSupport.associateWithTraceIfAvailable((MutableLog) log);
            }
            Sampler sampler = LogSupport.getLogSampler();
            if (sampler == null || sampler.isSampled(log)) {
                LogSupport.reportLog(log);
            }
        } catch (Throwable t) {
            // A failed report must not break the program's printing; the line itself was written.
        } finally {
            REPORTING.remove();
        }
    }

}
