package io.ixmevo.agent.core.util;

/**
 * Class loading helpers
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * Loads (and initializes) the class through the agent's class loader,
     * then through the context class loader of the current thread.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClassWithException(String className) throws ClassNotFoundException {
        ClassLoader agentClassLoader = ClassUtils.class.getClassLoader();
        try {
            return (Class<T>) Class.forName(className, true, agentClassLoader);
        } catch (ClassNotFoundException e) {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            if (contextClassLoader == null || contextClassLoader == agentClassLoader) {
                throw e;
            }
            return (Class<T>) Class.forName(className, true, contextClassLoader);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClassWithException(ClassLoader classLoader, String className, boolean initialize)
            throws ClassNotFoundException {
        return (Class<T>) Class.forName(className, initialize, classLoader);
    }

    /**
     * Loads the class through the bootstrap class loader.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getBootstrapClassWithException(String className, boolean initialize)
            throws ClassNotFoundException {
        return (Class<T>) Class.forName(className, initialize, null);
    }

    /**
     * @return the class loaded through the given class loader, or null if it is not there
     * or cannot be linked
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClass(ClassLoader classLoader, String className) {
        try {
            return (Class<T>) Class.forName(className, true, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

}
