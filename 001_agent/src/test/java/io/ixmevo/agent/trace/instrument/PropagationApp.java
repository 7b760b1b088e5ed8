package io.ixmevo.agent.trace.instrument;

import io.ixmevo.agent.api.trace.annotations.Traced;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.Executors;

/**
 * Program run by ThreadPropagationIT: a traced method hands work to an ExecutorService (submit),
 * an Executor (execute) and a new Thread.
 */
public class PropagationApp {

    public static void main(String[] args) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        // The worker thread exists before the traced call, so only the task hand-over can carry
        // the span to it.
        pool.prestartAllCoreThreads();
        new Worker().run(pool);
        pool.shutdown();
        System.out.println("done");
    }

    public static class Worker {

        @Traced(entryPoint = true)
        public void run(ThreadPoolExecutor pool) throws Exception {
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
        }

        @Traced(traceArguments = true)
        public void task(String via) {
        }

    }

}
