/*
 * Traces each RestTemplate.doExecute call as a span. The doExecute enter advice starts a span
 * through SpringRestTemplateAdviceHelper. It then swaps the request callback and response
 * extractor arguments for wrappers that hold that span, and the exit advice finishes the scope
 * with any thrown error. The wrappers run the helper's onRequest before the caller's callback and
 * onResponse before the caller's extractor. A second advice on handleResponse passes the response
 * through onResponse whenever the tracer has an active span.
 */
package io.ixmevo.agent.trace.instrument.integrations.spring.web.advice;

import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.integrations.spring.web.SpringWebHelper;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isProtected;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers.hasClassesNamed;

public class SpringRestTemplateAdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        // The whole integration follows the shared Spring web switch, so turning that off disables
        // this instrumenter too.
        return SpringWebHelper.isEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        // Matches only the type with exactly this name; subclasses of RestTemplate are not matched
        // by this matcher.
        return named("org.springframework.web.client.RestTemplate");
    }

    @Override
    protected Collection<String> helperClassNames() {
        // Names every class the advice and wrappers refer to: both helpers, the helper's anonymous
        // class, and the two nested wrappers. The wrapper names are built from this class's name
        // so they stay correct if it is moved or renamed.
        return Arrays.asList(
                "io.ixmevo.agent.trace.instrument.integrations.spring.web.advice.SpringHttpClientAdviceHelper",
                "io.ixmevo.agent.trace.instrument.integrations.spring.web.advice.SpringRestTemplateAdviceHelper",
                // the anonymous list class SpringRestTemplateAdviceHelper starts "trace.links" with
                "io.ixmevo.agent.trace.instrument.integrations.spring.web.advice.SpringRestTemplateAdviceHelper$1",
                SpringRestTemplateAdviceInstrumenter.class.getName() + "$TraceAwareRequestCallback",
                SpringRestTemplateAdviceInstrumenter.class.getName() + "$TraceAwareResponseExtractor"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        // Only class loaders that can see RestTemplate are considered, so applications without
        // Spring's web client are left alone.
        return hasClassesNamed("org.springframework.web.client.RestTemplate");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        // Maps each method matcher to its advice class, given by name as a string rather than as a
        // Class.
        Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // Spring parameter types are matched by name, while URI is a JDK type and is matched by
        // class; all four positions must agree for the advice to apply.
        transformers.put(
                isMethod()
                        .and(isProtected())
                        .and(named("doExecute"))
                        .and(takesArgument(0, URI.class))
                        .and(takesArgument(1, named("org.springframework.http.HttpMethod")))
                        .and(takesArgument(2, named("org.springframework.web.client.RequestCallback")))
                        .and(takesArgument(3, named("org.springframework.web.client.ResponseExtractor"))),
                SpringRestTemplateAdviceInstrumenter.class.getName() + "$RestTemplateDoExecuteAdvice"
        );
        // handleResponse is matched on its first three parameters only.
        transformers.put(
                isMethod()
                        .and(isProtected())
                        .and(named("handleResponse"))
                        .and(takesArgument(0, URI.class))
                        .and(takesArgument(1, named("org.springframework.http.HttpMethod")))
                        .and(takesArgument(2, named("org.springframework.http.client.ClientHttpResponse"))),
                SpringRestTemplateAdviceInstrumenter.class.getName() + "$RestTemplateHandleResponseAdvice"
        );
        return transformers;
    }

    public static class RestTemplateDoExecuteAdvice {

        /**
         * With suppress = Throwable, a failure here is swallowed and doExecute runs untouched; the
         * exit advice then receives a null scope.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(
                @Advice.Argument(0) URI uri,
                @Advice.Argument(1) HttpMethod httpMethod,
                @Advice.Argument(value = 2, readOnly = false) RequestCallback requestCallback,
                @Advice.Argument(value = 3, readOnly = false) ResponseExtractor responseExtractor) {
            IxmevoTracer tracer = TraceSupport.getTracer();

            // The scope is returned so that the exit advice, which receives it through
            // @Advice.Enter, can finish the same span.
            IxmevoScope scope = SpringRestTemplateAdviceHelper.createAndStartSpan(tracer, uri, httpMethod);
            IxmevoSpan span = scope.span();

            // Wrapping happens even when the original callback or extractor is null; the wrappers
            // check for null before delegating.
            requestCallback = new TraceAwareRequestCallback(requestCallback, span);
            responseExtractor = new TraceAwareResponseExtractor(responseExtractor, span);

            return scope;
        }

        /**
         * onThrowable = Throwable makes this run when doExecute throws as well; on a normal return
         * the error is null.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(
                @Advice.Enter IxmevoScope scope,
                @Advice.Thrown Throwable error
                ) {
            SpringRestTemplateAdviceHelper.finishScope(scope, error);
        }

    }

    /**
     * Receives no span from doExecute; it relies on the tracer's active span, and a response seen
     * with no active span passes on unchanged.
     */
    public static class RestTemplateHandleResponseAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(
                @Advice.Argument(value = 2, readOnly = false) ClientHttpResponse response
        ) throws IOException {
            IxmevoTracer tracer = TraceSupport.getTracer();
            IxmevoSpan span = tracer.activeSpan();
            if (span != null) {
                // Because argument 2 is writable, whatever onResponse returns becomes the response
                // handleResponse works with.
                response = SpringRestTemplateAdviceHelper.onResponse(span, response);
            }
        }

    }

    /**
     * Holds the span started in doExecute's enter advice and the caller's callback, which may be
     * null.
     */
    public static class TraceAwareRequestCallback implements RequestCallback {

        private final RequestCallback requestCallback;
        private final IxmevoSpan span;

        public TraceAwareRequestCallback(RequestCallback requestCallback, IxmevoSpan span) {
            this.requestCallback = requestCallback;
            this.span = span;
        }

        @Override
        public void doWithRequest(ClientHttpRequest request) throws IOException {
            // The tracing hook runs first: a callback that writes the body sends the headers with it.
            SpringRestTemplateAdviceHelper.onRequest(span, request);
            // doExecute may be given a null callback, so the tracing hook alone runs then.
            if (requestCallback != null) {
                requestCallback.doWithRequest(request);
            }
        }
    }

    /**
     * Holds the same span as the request wrapper and the caller's extractor, which may be null.
     */
    public static class TraceAwareResponseExtractor implements ResponseExtractor {

        private final ResponseExtractor responseExtractor;
        private final IxmevoSpan span;

        public TraceAwareResponseExtractor(ResponseExtractor responseExtractor, IxmevoSpan span) {
            this.responseExtractor = responseExtractor;
            this.span = span;
        }

        @Override
        public Object extractData(ClientHttpResponse response) throws IOException {
            // onResponse may return a different response object, and the delegate reads that one
            // rather than the original.
            response = SpringRestTemplateAdviceHelper.onResponse(span, response);
            if (responseExtractor != null) {
                return responseExtractor.extractData(response);
            }
            // With no extractor to delegate to, the result is null.
            return null;
        }
    }


}
