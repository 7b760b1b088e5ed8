package io.ixmevo.agent.trace.instrument.advice.impl;

import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.scope.IxmevoScope;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Hands the scope active when a thread is started over to that thread's run.
 */
public final class ThreadAdviceHelper {

    /**
     * Start and run happen on different threads, so access is synchronized. Weak keys drop the
     * entries of collected threads.
     */
    private static final Map<Thread, IxmevoScope> savedScopes = Collections.synchronizedMap(new WeakHashMap<Thread, IxmevoScope>());

    private ThreadAdviceHelper() {
    }

    /**
     * Runs on the starting thread. Nothing is stored when no scope is active or an executor starts
     * its worker, and a later call for the same thread replaces the saved scope.
     */
    public static void saveScopeForThread(final Thread thread) {
        final IxmevoTracer tracer = TraceSupport.getTracer();
        final IxmevoScope scope = tracer.scopeManager().active();
        if (scope != null && !isStartedByExecutor()) {
            savedScopes.put(thread, scope);
        }
    }

    /**
     * True when the thread calling start is an executor's own code, as when ThreadPoolExecutor,
     * ForkJoinPool or Kotlin's CoroutineScheduler start a worker. Such a worker runs many tasks and
     * must not keep its starter's scope: the executor instrumenters carry each task's context.
     */
    private static boolean isStartedByExecutor() {
        final StackTraceElement[] frames = new Throwable().getStackTrace();
        int i = 0;
        while (i < frames.length && !"start".equals(frames[i].getMethodName())) {
            i++;
        }
        while (i < frames.length && "start".equals(frames[i].getMethodName())) {
            i++;
        }
        if (i == frames.length) {
            return false;
        }
        try {
            final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            return Executor.class.isAssignableFrom(Class.forName(frames[i].getClassName(), false, classLoader));
        }
        catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * remove makes a saved scope usable once, so a second run finds nothing. Returns the scope
     * activated on this thread for the saved scope's span, or null when none was saved.
     */
    public static IxmevoScope activateScopeForThread(final Thread thread) {
        final IxmevoTracer tracer = TraceSupport.getTracer();
        final IxmevoScope scope = savedScopes.remove(thread);
        if (scope != null) {
            return tracer.scopeManager().activate(scope.span(), false);
        }
        return null;
    }

    /**
     * Does nothing when scope is null.
     */
    public static void deactivateScopeForThread(Thread thread, IxmevoScope scope) {
        if (scope != null) {
            scope.close();
        }
    }

}
