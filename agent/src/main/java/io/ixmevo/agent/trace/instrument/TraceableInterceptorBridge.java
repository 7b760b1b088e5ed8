/*
 * Gate between traced code and an observer: forward hands argument arrays to a static Observer,
 * using a per-thread flag so the observer's own work cannot trigger forward again on that thread.
 * isAvailable(int) compares a level against the threshold AtomicInteger it fetches by reflection
 * from TraceInstrumentSupport as loaded by the system class loader, so both classes share one
 * threshold.
 */
package io.ixmevo.agent.trace.instrument;

import java.lang.reflect.Field;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

public final class TraceableInterceptorBridge {

    private static Observer observer;
    private static final ThreadLocal<Boolean> threadLocalAvailable = new ThreadLocal<Boolean>();
    private static final AtomicInteger traceLevel;

    static {
        // If the class or field lookup fails, the stack trace is printed, traceLevel stays null
        // and isAvailable(int) then lets every level through.
        AtomicInteger lvl = null;
        try {
            Class traceInstrumentSupportClass = ClassLoader.getSystemClassLoader()
                    .loadClass("io.ixmevo.agent.trace.instrument.TraceInstrumentSupport");
            Field traceLevelField = traceInstrumentSupportClass.getDeclaredField("traceLevel");
            traceLevelField.setAccessible(true);
            lvl = (AtomicInteger) traceLevelField.get(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        traceLevel = lvl;
    }

    private TraceableInterceptorBridge() {
    }

    public static boolean isAvailable() {
        Boolean available = threadLocalAvailable.get();
        // An unset flag counts as available, so each thread starts open until forward first runs
        // on it.
        if (available == null) {
            return true;
        }
        return available;
    }

    public static void setAvailable(boolean available) {
        threadLocalAvailable.set(available);
    }

    public static boolean isAvailable(int level) {
        if (traceLevel == null) {
            return true;
        }
        return level >= traceLevel.get();
    }

    public static void forward(final Object[] args) {
        if (observer == null) {
            return;
        }
        if (args == null) {
            return;
        }
        if (!isAvailable()) {
            return;
        }
        // Clearing the flag before update makes any forward reached from inside the observer on
        // this thread return early; finally then sets it to true, not to whatever it was before.
        threadLocalAvailable.set(false);
        try {
            observer.update(null, args);
        } finally {
            threadLocalAvailable.set(true);
        }
    }

}
