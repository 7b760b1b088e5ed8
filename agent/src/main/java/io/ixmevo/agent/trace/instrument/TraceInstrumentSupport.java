/*
 * Static holder for trace instrumentation settings read through PropertyUtils: an on/off flag and
 * a mutable minimum trace level that decides which levels count as traceable.
 */
package io.ixmevo.agent.trace.instrument;

import io.ixmevo.agent.core.util.PropertyUtils;

import java.util.concurrent.atomic.AtomicInteger;

public final class TraceInstrumentSupport {

    /**
     * TraceableInterceptorBridge reads this field by reflection using its exact name and
     * AtomicInteger type, so renaming it or changing its type breaks that lookup.
     */
    private static final AtomicInteger traceLevel = new AtomicInteger(
            PropertyUtils.getIntegerProperty("ixmevo.agent.trace.instrument.tracelevel", 0));

    public static final boolean TRACE_INSTRUMENT_ENABLED = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.instrument.enable", true);

    private TraceInstrumentSupport() {
    }

    public static int getTraceLevel() {
        return traceLevel.get();
    }

    public static void setTraceLevel(int traceLevel) {
        TraceInstrumentSupport.traceLevel.set(traceLevel);
    }

    /**
     * A level passes when it is at least the current threshold; with threshold 2, level 3 passes
     * and level 1 does not, and the default threshold 0 passes every non-negative level.
     */
    public static boolean isTraceAvailable(int level) {
        return level >= TraceInstrumentSupport.traceLevel.get();
    }

    public static void checkTraceInstrumentAdvancedSupport() {
    }

}
