package io.ixmevo.agent.trace.instrument;

import io.ixmevo.agent.api.trace.annotations.Traced;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.Executors;

/**
 * Program run by ThreadPropagationIT: a traced method hands work to an ExecutorService (submit),
 * an Executor (execute), a new Thread, a pool whose worker it starts, and Kotlin's default
 * coroutine dispatcher; after it returned, a task goes to that pool with no span active.
 */
public class PropagationApp {

    public static void main(String[] args) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        // The worker thread exists before the traced call, so only the task hand-over can carry
        // the span to it.
        pool.prestartAllCoreThreads();
        // So do the dispatcher's workers
        dispatch("warm-up");
        ExecutorService lazyPool = Executors.newFixedThreadPool(1);
        new Worker().run(pool, lazyPool);
        lazyPool.submit(() -> new Worker().task("after")).get();
        pool.shutdown();
        lazyPool.shutdown();
        System.out.println("done");
    }

    static void dispatch(String via) throws InterruptedException {
        CountDownLatch dispatched = new CountDownLatch(1);
        Dispatchers.getDefault().dispatch(EmptyCoroutineContext.INSTANCE, () -> {
            new Worker().task(via);
            dispatched.countDown();
        });
        dispatched.await();
    }

    public static class Worker {

        @Traced(entryPoint = true)
        public void run(ThreadPoolExecutor pool, ExecutorService lazyPool) throws Exception {
            pool.submit(() -> task("submit")).get();

            CountDownLatch executed = new CountDownLatch(1);
            pool.execute(() -> {
                task("execute");
                executed.countDown();
            });
            executed.await();

            Thread thread = new Thread(() -> task("thread"));
            thread.start();
            thread.join();

            // Starts the pool's worker inside this call
            lazyPool.submit(() -> task("lazy")).get();

            dispatch("coroutine");
        }

        @Traced(traceArguments = true)
        public void task(String via) {
        }

    }

}
