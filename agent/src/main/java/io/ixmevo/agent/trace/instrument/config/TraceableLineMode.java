package io.ixmevo.agent.trace.instrument.config;

/**
 * How line by line tracing records the executed lines of a traced method. The ordinal is embedded
 * in instrumented bytecode and decoded by TraceableInterceptor, so the order of the constants must
 * stay fixed.
 */
public enum TraceableLineMode {

    /**
     * One entry per distinct line, in line order, with durations summed over every visit.
     */
    CUMULATIVE,

    /**
     * One entry per executed line, in execution order, as the "method.lines" tag of the method span.
     */
    SEQUENTIAL,

    /**
     * One child span per executed line.
     */
    SPANNED;

}
