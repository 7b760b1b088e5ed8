package io.ixmevo.agent.trace.instrument;

/**
 * Program run by TraceableConfigIT: nothing here is annotated; the traceable configs given as
 * properties choose what is traced.
 */
public class ConfiguredApp {

    public static void main(String[] args) {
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

    }

}
