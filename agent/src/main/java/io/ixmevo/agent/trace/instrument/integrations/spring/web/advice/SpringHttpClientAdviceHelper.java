package io.ixmevo.agent.trace.instrument.integrations.spring.web.advice;

/**
 * Helper of the Spring HTTP client advice. It is injected, together with
 * {@link SpringRestTemplateAdviceHelper}, into each class loader where RestTemplate is
 * instrumented; the client spans themselves are built by {@link SpringRestTemplateAdviceHelper}.
 */
public final class SpringHttpClientAdviceHelper {

    private SpringHttpClientAdviceHelper() {
    }

}
