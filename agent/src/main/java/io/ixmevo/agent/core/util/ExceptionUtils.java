package io.ixmevo.agent.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Throws the given throwable as is, even if it is a checked exception,
     * without the need to declare it.
     */
    public static void sneakyThrow(Throwable t) {
        ExceptionUtils.<RuntimeException>doSneakyThrow(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void doSneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * @return the stack trace of the throwable as text
     */
    public static String toString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

}
