package io.ixmevo.agent.trace.instrument;

import io.ixmevo.agent.api.trace.annotations.NonTraced;
import io.ixmevo.agent.api.trace.annotations.Traced;

/**
 * Program run by TracedAnnotationIT: a class traced through @Traced on the class and on methods.
 */
public class TracedApp {

    public static void main(String[] args) {
        System.out.println("result=" + new Service().work(21, "x"));
    }

    /** Every public method is traced, except the @NonTraced one; method annotations override. */
    @Traced
    public static class Service {

        /** n is a long, which takes two slots before name's. */
        @Traced(entryPoint = true, traceArguments = true, traceReturnValue = true)
        public int work(long n, String name) {
            int result = helper((int) n) + name.length();
            untraced();
            try {
                failing();
            } catch (IllegalStateException e) {
                // expected
            }
            return result;
        }

        public int helper(int n) {
            return n * 2;
        }

        @NonTraced
        public void untraced() {
        }

        public void failing() {
            throw new IllegalStateException("boom");
        }

    }

}
