package io.ixmevo.agent.trace.instrument;

import io.ixmevo.agent.api.trace.annotations.Traced;

/**
 * Program run by ProxyInjectionIT: a listener registered inside a traced method is called later,
 * when no span is active. The proxy injector config names Registry.register.
 */
public class ProxyApp {

    public static void main(String[] args) {
        Registry registry = new Registry();
        new Service().setUp(registry);
        registry.fire("ping");
        System.out.println("fired");
        // Registered outside any span, so it is proxied too; what it throws reaches this caller as itself
        Registry strict = new Registry();
        strict.register(new Rejecting());
        try {
            strict.fire("pong");
        } catch (IllegalArgumentException e) {
            System.out.println("rejected " + e.getMessage());
        }
    }

    public interface Listener {

        void onEvent(String event);

    }

    public static class Registry {

        private Listener listener;

        public void register(Listener listener) {
            this.listener = listener;
        }

        public void fire(String event) {
            listener.onEvent(event);
        }

    }

    public static class Handler implements Listener {

        @Traced(traceArguments = true)
        @Override
        public void onEvent(String event) {
        }

    }

    public static class Rejecting implements Listener {

        @Override
        public void onEvent(String event) {
            throw new IllegalArgumentException(event);
        }

    }

    public static class Service {

        @Traced(entryPoint = true)
        public void setUp(Registry registry) {
            registry.register(new Handler());
        }

    }

}
