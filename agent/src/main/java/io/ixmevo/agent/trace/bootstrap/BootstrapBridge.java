/*
 * Lets code loaded by different classloaders share one registry of named Functions. When the class
 * is loaded by a non-bootstrap loader, its static block swaps in the map held by the copy of this
 * class found through the system loader's parent. Registration methods write to that map. Each run
 * method looks a function up by name, throws IllegalArgumentException when it is absent, and
 * applies it, passing null where there is no input.
 */
package io.ixmevo.agent.trace.bootstrap;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Basic classloader bridge to support interaction between bootstrap and non-bootstrap classloaders.
 * When this class is loaded by a non-bootstrap classloader, it obtains via reflection
 * the function registry of the same class loaded by the parent of the system classloader
 * and uses that registry instead of its own.
 */
public final class BootstrapBridge {

    /**
     * A ConcurrentHashMap, so every method here is free of locks. In a non-bootstrap copy this is
     * the same map object as the other copy's field.
     */
    private static final Map<String, Function> functions;

    static {
        Map<String, Function> funcs = new ConcurrentHashMap<String, Function>();

        ClassLoader classLoader = BootstrapBridge.class.getClassLoader();
        // getClassLoader returns null only for a bootstrap-loaded class, and that copy keeps its
        // own new map.
        if (classLoader != null) {
            // This class is loaded by non-bootstrap classloader so
            // bridge via the parent of the system classloader

            try {
                // Initialize is true, so the other copy's static block has already assigned its
                // field before the field is read.
                Class<?> bootstrapBridgeClass = Class.forName(
                        BootstrapBridge.class.getName(), true,
                        ClassLoader.getSystemClassLoader().getParent());

                Field funcsFields = bootstrapBridgeClass.getDeclaredField("functions");
                funcsFields.setAccessible(true);
                // For a static field the argument to get is ignored.
                funcs = (Map<String, Function>) funcsFields.get(bootstrapBridgeClass);
            } catch (Exception e) {
                // On failure this copy keeps its own empty map, so functions registered through
                // the other copy cannot be found here.
                System.err.println(String.format("[IXMEVO] 'BootstrapBridge' class is loaded "
                                + "by non-bootstrap classloader (%s), "
                                + "but couldn't reference to 'BootstrapBridge' class is loaded "
                                + "by bootstrap classloader: %s", classLoader, e.getMessage()));
            }
        }
        functions = funcs;
    }

    private BootstrapBridge() {
    }

    public static void registerFunction(String name, Function function) {
        functions.put(name, function);
    }

    public static Function registerFunctionIfAbsent(String name, Function function) {
        // Returns the function already registered under the name, or null when this one was
        // stored.
        return functions.putIfAbsent(name, function);
    }

    public static Function deregisterFunction(String name) {
        return functions.remove(name);
    }

    /**
     * The cast is unchecked. A wrong O surfaces as ClassCastException where the caller uses the
     * result.
     */
    public static <I, O> O runFunction(String name, I input) {
        Function function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException(
                    "No function could be found with name " + name);
        }
        return (O) function.apply(input);
    }

    public static <I> void runFunctionWithoutOutput(String name, I input) {
        Function function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException(
                    "No function could be found with name " + name);
        }
        function.apply(input);
    }

    public static <O> O runFunctionWithoutInput(String name) {
        Function function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException(
                    "No function could be found with name " + name);
        }
        return (O) function.apply(null);
    }

    public static void runFunctionWithoutInputAndOutput(String name) {
        Function function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException(
                    "No function could be found with name " + name);
        }
        function.apply(null);
    }

}
