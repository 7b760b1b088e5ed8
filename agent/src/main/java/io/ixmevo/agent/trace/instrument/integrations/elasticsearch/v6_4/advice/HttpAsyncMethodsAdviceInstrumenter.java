/*
 * Adds the target host name to an Elasticsearch span that is active when HttpAsyncMethods.create
 * is called. The advice only reads the arguments and the active span; it starts and finishes
 * nothing.
 */
package io.ixmevo.agent.trace.instrument.integrations.elasticsearch.v6_4.advice;

import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers;
import io.ixmevo.agent.trace.instrument.integrations.elasticsearch.advice.ElasticsearchHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

import static io.ixmevo.agent.trace.instrument.integrations.elasticsearch.ElasticsearchTags.ES_HOST;

public class HttpAsyncMethodsAdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return ElasticsearchHelper.isEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return ElementMatchers.named("org.apache.http.nio.client.methods.HttpAsyncMethods");
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        return ClassLoaderMatchers.hasClassesNamed("org.apache.http.nio.client.methods.HttpAsyncMethods");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // Matches every method named create, whatever its parameters; the argument check in the
        // advice picks out the calls whose first argument is an HttpHost.
        transformers.put(
                ElementMatchers.named("create"), HttpAsyncMethodsAdviceInstrumenter.class.getName() + "$HttpAsyncMethodsAdvice"
        );
        return transformers;
    }

    public static class HttpAsyncMethodsAdvice {

        /**
         * suppress = Throwable.class keeps any failure here from reaching the application's call
         * to create.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.AllArguments Object[] args) {
            IxmevoTracer tracer = TraceSupport.getTracer();
            IxmevoSpan activeSpan = tracer.activeSpan();

            // Any other active span, including ones from other integrations, and any call without
            // a leading HttpHost, is left untouched; the class-name check keeps the host tag off
            // non-Elasticsearch spans.
            if (activeSpan != null &&
                    ElasticsearchHelper.ELASTICSEARCH_CLASS_NAME.equals(activeSpan.getClassName()) &&
                    args.length >= 1 &&
                    args[0] instanceof HttpHost) {
                HttpHost host = (HttpHost) args[0];
                String hostName = host.getHostName();
                activeSpan.setTag(ES_HOST, hostName);
                // In URL-as-resource mode the host name becomes the sole resource name, taking the
                // place of the index names that ElasticsearchHelper skips in that mode.
                if (ElasticsearchHelper.ES_URL_AS_RESOURCE_NAME) {
                    activeSpan.putProperty("IXMEVO::RESOURCE_NAMES", Collections.singletonList(hostName));
                }
            }
        }

    }

}
