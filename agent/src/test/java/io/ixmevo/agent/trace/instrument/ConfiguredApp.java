package io.ixmevo.agent.trace.instrument;

/**
 * Program run by TraceableConfigIT: nothing here is annotated; the traceable configs given as
 * properties choose what is traced.
 */
public class ConfiguredApp {

    public static void main(String[] args) throws InterruptedException {
        if (args.length > 0) {
            new Calculator().pause(Integer.parseInt(args[0]));
            return;
        }
        System.out.println("result=" + new Calculator().compute(3, 4));
    }

    public static class Calculator {

        public int compute(int a, int b) {
            return square(a) + square(b) + offset();
        }

        int square(int x) {
            return x * x;
        }

        public int offset() {
            return 0;
        }

        /** Sleeps 50 ms per step; each step runs the loop's lines again. */
        public void pause(int steps) throws InterruptedException {
            for (int i = 0; i < steps; i++) {
                Thread.sleep(50);
            }
        }

    }

}
