package io.ixmevo.agent.trace.instrument.advice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Bridge class to call functions at bootstrap classloader
 */
public final class BootstrapBridge {

    private static final Map<String, Function> functions;

    static {
        functions = new ConcurrentHashMap<>();
    }

    private BootstrapBridge() {
    }

    /**
     * Registers function with given name
     *
     * @param functionName Function name
     * @param function     Function
     */
    public static void registerFunction(String functionName, Function function) {
        // Replaces any function already registered under this name.
        functions.put(functionName, function);
    }

    /**
     * Registers function with given name if absent
     *
     * @param functionName Function name
     * @param function     Function
     */
    public static Function registerFunctionIfAbsent(String functionName, Function function) {
        // Keeps an existing function under the same name and returns it. Returns null when this
        // call registered the new one.
        return functions.putIfAbsent(functionName, function);
    }

    /**
     * Deregisters function with given name
     *
     * @param functionName Function name
     */
    public static Function deregisterFunction(String functionName) {
        // Returns the removed function, or null if none was registered.
        return functions.remove(functionName);
    }

    /**
     * Runs function with given name and input
     *
     * @param functionName Function name
     * @param input        Input
     * @param <I>          Input Type
     * @param <O>          Output Type
     * @return Output
     */
    @SuppressWarnings("unchecked")
    public static <I, O> O runFunction(String functionName, I input) {
        Function function = functions.get(functionName);
        // An unknown name throws instead of returning null, so a null result always comes from the
        // function itself.
        if (function == null) {
            throw new IllegalArgumentException("No function could be found with name " + functionName);
        }
        // The cast is unchecked because of erasure, so a wrong output type fails with
        // ClassCastException where the caller uses the result, not here.
        return (O) function.apply(input);
    }

    /**
     * Runs function with given name and input but without output
     *
     * @param functionName Function name
     * @param input        Input
     * @param <I>          Input Type
     */
    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public static <I> void runFunctionWithoutOutput(String functionName, I input) {
        Function function = functions.get(functionName);
        if (function == null) {
            throw new IllegalArgumentException("No function could be found with name " + functionName);
        }
        // Any return value is discarded.
        function.apply(input);
    }

    /**
     * Runs function with given name but without input
     *
     * @param functionName Function name
     * @param <O>          Output Type
     * @return Output
     */
    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public static <O> O runFunctionWithoutInput(String functionName) {
        Function function = functions.get(functionName);
        if (function == null) {
            throw new IllegalArgumentException("No function could be found with name " + functionName);
        }
        // The function receives null as its input, so functions called this way must accept null.
        return (O) function.apply(null);
    }


    /**
     * Runs function with given name without input and output
     *
     * @param functionName Function name
     */
    public static void runFunctionWithoutInputAndOutput(String functionName) {
        Function function = functions.get(functionName);
        if (function == null) {
            throw new IllegalArgumentException("No function could be found with name " + functionName);
        }
        function.apply(null);
    }

}
