/*
 * Traces asynchronous calls of the Elasticsearch low-level RestClient. Advice on
 * performRequestAsyncNoCatch starts a span from the Request and swaps the caller's
 * ResponseListener for a wrapper that carries that span. If the method throws, the exit advice
 * tags the error, notifies interceptors and finishes the span; otherwise the wrapper finishes it
 * when success or failure arrives. The scope is closed on every exit, so the span stops being
 * active on the calling thread while staying open for the async response.
 */
package io.ixmevo.agent.trace.instrument.integrations.elasticsearch.v6_4.advice;

import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers;
import io.ixmevo.agent.trace.instrument.integrations.elasticsearch.advice.ElasticsearchHelper;
import io.ixmevo.agent.trace.integrations.elasticsearch.intercept.ElasticsearchInterceptorManager;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseListener;

import static io.ixmevo.agent.trace.instrument.integrations.elasticsearch.ElasticsearchTags.ES_METHOD;
import static io.ixmevo.agent.trace.instrument.integrations.elasticsearch.ElasticsearchTags.ES_URI;
import static io.ixmevo.agent.trace.instrument.integrations.elasticsearch.advice.ElasticsearchHelper.ES_BODY_PROP_NAME;

public class ElasticsearchRestClientv6_4AdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return ElasticsearchHelper.isEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return ElementMatchers.named("org.elasticsearch.client.RestClient");
    }

    @Override
    protected Collection<String> helperClassNames() {
        // Both classes are named because the advice code refers to them: the helper that builds
        // the span and the listener wrapper.
        return Arrays.asList(
                "io.ixmevo.agent.trace.instrument.integrations.elasticsearch.v6_4.advice.Elasticsearchv6_4Helper",
                ElasticsearchRestClientv6_4AdviceInstrumenter.class.getName() + "$TraceAwareResponseListener"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        // Limits instrumentation to class loaders that can see RestClient, so applications without
        // the client are skipped.
        return ClassLoaderMatchers.hasClassesNamed("org.elasticsearch.client.RestClient");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // Matches only the two-argument overload taking a Request and a ResponseListener; other
        // performRequest variants are not instrumented by this map.
        transformers.put(
                ElementMatchers.isMethod()
                        .and(ElementMatchers.named("performRequestAsyncNoCatch"))
                        .and(ElementMatchers.takesArguments(2))
                        .and(ElementMatchers.takesArgument(0, ElementMatchers.named("org.elasticsearch.client.Request")))
                        .and(ElementMatchers.takesArgument(1, ElementMatchers.named("org.elasticsearch.client.ResponseListener"))),
                ElasticsearchRestClientv6_4AdviceInstrumenter.class.getName() + "$RestClientAdvice"
        );
        return transformers;
    }

    public static class RestClientAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.Argument(0) Request request,
                                         @Advice.Argument(value = 1, readOnly = false) ResponseListener responseListener) {
            IxmevoScope scope = Elasticsearchv6_4Helper.createAndStartSpan(request);
            // Assigning the parameter works because it is declared with readOnly = false, so the
            // target method then runs with the wrapper instead of the caller's listener.
            responseListener = new TraceAwareResponseListener(responseListener, scope.span());
            return scope;
        }

        /**
         * onThrowable makes this run when the method throws as well; error is null on a normal
         * return.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                                @Advice.Thrown Throwable error) {
            if (error != null) {
                IxmevoSpan span = scope.span();
                span.tagError(error);
                ElasticsearchInterceptorManager.onErrorRequest((String) span.getTag(ES_URI),
                        (String) span.getTag(ES_METHOD), (String) span.getProperty(ES_BODY_PROP_NAME), error);
                span.finish();
            }
            // Closed on both paths; on a normal return the span is left for
            // TraceAwareResponseListener to finish.
            scope.close();
        }

    }

    /**
     * Finishes the span when the async call completes, then forwards the outcome to the wrapped
     * listener. URI, method and body are read back from the tags and property set when the span
     * was created.
     */
    public static class TraceAwareResponseListener implements ResponseListener {

        private final ResponseListener responseListener;
        private final IxmevoSpan span;

        public TraceAwareResponseListener(ResponseListener responseListener, IxmevoSpan span) {
            this.responseListener = responseListener;
            this.span = span;
        }

        @Override
        public void onSuccess(Response response) {
            ElasticsearchInterceptorManager.onAfterRequest((String) span.getTag(ES_URI),
                    (String) span.getTag(ES_METHOD), (String) span.getProperty(ES_BODY_PROP_NAME));
            // The interceptor notice and span finish come before the delegate call, so time spent
            // in the application's callback is not counted in the span.
            span.finish();
            responseListener.onSuccess(response);
        }

        @Override
        public void onFailure(Exception exception) {
            span.tagError(exception);
            ElasticsearchInterceptorManager.onErrorRequest((String) span.getTag(ES_URI),
                    (String) span.getTag(ES_METHOD), (String) span.getProperty(ES_BODY_PROP_NAME), exception);
            span.finish();
            responseListener.onFailure(exception);
        }

    }

}
