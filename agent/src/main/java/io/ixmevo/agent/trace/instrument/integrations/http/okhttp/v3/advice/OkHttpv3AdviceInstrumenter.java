/*
 * Adds tracing to OkHttp 3 clients by changing each OkHttpClient constructor that takes an
 * OkHttpClient.Builder, so the builder gets a TracingInterceptor before the client is built from
 * it. It only applies when OkHttpv3Helper.isEnabled() allows it, and only in class loaders that
 * can see okhttp3.OkHttpClient. The helper and interceptor classes that the advice needs at run
 * time are listed by name.
 */
package io.ixmevo.agent.trace.instrument.integrations.http.okhttp.v3.advice;

import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class OkHttpv3AdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return OkHttpv3Helper.isEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return ElementMatchers.named("okhttp3.OkHttpClient");
    }

    @Override
    protected Collection<String> helperClassNames() {
        return Arrays.asList(
                // Helpers
                "io.ixmevo.agent.trace.instrument.integrations.http.okhttp.v3.advice.OkHttpv3Helper",
                // Interceptor
                "io.ixmevo.agent.trace.instrument.integrations.http.okhttp.v3.advice.TracingInterceptor"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        return ClassLoaderMatchers.hasClassesNamed("okhttp3.OkHttpClient");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<>();
        // Matches only constructors whose first parameter is the nested Builder type, written with
        // its binary name ($). The advice class is likewise given by its binary name rather than
        // as a class reference.
        transformers.put(
                ElementMatchers.isConstructor()
                        .and(ElementMatchers.takesArgument(0, ElementMatchers.named("okhttp3.OkHttpClient$Builder"))),
                OkHttpv3AdviceInstrumenter.class.getName() + "$OkHttp3Advice");
        return transformers;
    }

    public static class OkHttp3Advice {

        /**
         * With suppress = Throwable, any exception thrown inside this advice is discarded, so
         * building the client still goes ahead without tracing.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(@Advice.Argument(0) OkHttpClient.Builder builder) {
            // Builders can be reused for several clients, so this scan stops a second
            // TracingInterceptor from being added each time.
            for (Interceptor interceptor : builder.interceptors()) {
                if (interceptor instanceof TracingInterceptor) {
                    // Tracer interceptor present in the interceptors
                    return;
                }
            }

            // Add the tracer interceptor to the builder's interceptors
            builder.addInterceptor(new TracingInterceptor());
        }

    }

}
