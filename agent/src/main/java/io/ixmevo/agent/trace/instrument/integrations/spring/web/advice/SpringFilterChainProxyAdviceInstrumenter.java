/*
 * Traces requests entering a Spring Security FilterChainProxy by attaching advice to its public
 * doFilter method. Instrumentation is active only when the Spring web integration is enabled and
 * only on class loaders that can load the servlet request/response types and FilterChainProxy. On
 * entry the advice opens a scope through SpringWebAdviceHelper and may swap the request and
 * response arguments for capturing wrappers. On exit it finishes that scope with any throwable
 * doFilter raised.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.FilterChainProxy;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers.hasClassesNamed;

public class SpringFilterChainProxyAdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        // The whole instrumenter follows the same switch as the other Spring web integrations.
        return SpringWebHelper.isEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return named("org.springframework.security.web.FilterChainProxy");
    }

    @Override
    protected Collection<String> helperClassNames() {
        // The advice calls SpringWebAdviceHelper, so that class and the wrappers it creates are
        // listed as helpers for the instrumented class loader.
        return Arrays.asList(
                "io.ixmevo.agent.trace.instrument.integrations.spring.web.advice.SpringWebAdviceHelper",
                "io.ixmevo.agent.trace.instrument.integrations.spring.web.advice.CapturingHttpServletRequest",
                "io.ixmevo.agent.trace.instrument.integrations.spring.web.advice.CapturingHttpServletRequest$CapturingInputStream",
                "io.ixmevo.agent.trace.instrument.integrations.spring.web.advice.CapturingHttpServletResponse",
                "io.ixmevo.agent.trace.instrument.integrations.spring.web.advice.CapturingHttpServletResponse$CapturingOutputStream",
                "io.ixmevo.agent.trace.instrument.integrations.spring.web.advice.CapturingHttpServletResponse$CapturingWriter"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        // All three classes must be findable on a loader before the type matcher is applied there,
        // so loaders without the servlet API or Spring Security are skipped.
        return hasClassesNamed(
                "javax.servlet.ServletRequest",
                "javax.servlet.ServletResponse",
                "org.springframework.security.web.FilterChainProxy"
        );
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // Matches doFilter overloads whose first two parameters are the servlet request and
        // response; further parameters, such as the FilterChain, are not constrained by this
        // matcher.
        transformers.put(
                isMethod()
                        .and(isPublic())
                        .and(named("doFilter"))
                        .and(takesArgument(0, named("javax.servlet.ServletRequest")))
                        .and(takesArgument(1, named("javax.servlet.ServletResponse"))),
                SpringFilterChainProxyAdviceInstrumenter.class.getName() + "$FilterChainProxyDoFilterAdvice");
        // The advice is named by its binary name, Outer$Inner, because it is looked up as a class
        // name, not referenced as a Class.
        return transformers;
    }

    public static class FilterChainProxyDoFilterAdvice {

        /**
         * With suppress set, any throwable from this method is swallowed and doFilter runs as if
         * unadvised; the returned scope is what exit receives through Advice.Enter.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.This FilterChainProxy filterChainProxy,
                                         @Advice.Argument(value = 0, readOnly = false) ServletRequest request,
                                         @Advice.Argument(value = 1, readOnly = false) ServletResponse response) {
            // Non-HTTP exchanges are left untraced, and returning null makes exit do nothing.
            if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
                return null;
            }

            // The tracer is fetched on each call rather than held in a field because advice code
            // is inlined into FilterChainProxy.
            IxmevoTracer tracer = TraceSupport.getTracer();
            IxmevoScope scope = SpringWebAdviceHelper.createAndStartSpan(
                    tracer, filterChainProxy, (HttpServletRequest) request, (HttpServletResponse) response);
            // Null for requests that are not traced here (see createAndStartSpan).
            if (scope == null) {
                return null;
            }

            // Stores the request and response on the span for finishScope, wrapped (only once)
            // in capturing wrappers when the bodies are unmasked; doFilter goes on with those.
            request = SpringWebAdviceHelper.checkAndWrapRequest((HttpServletRequest) request, scope);
            response = SpringWebAdviceHelper.checkAndWrapResponse((HttpServletResponse) response, scope);

            return scope;
        }

        /**
         * onThrowable makes exit run whether doFilter returns normally or throws, binding the
         * throwable to error (null on normal return); suppress keeps a failure here from changing
         * doFilter's outcome.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                                @Advice.Thrown Throwable error) {
            // Null when enter returned early for a non-HTTP exchange or an untraced request, or when
            // enter failed and its suppressed throwable left the default null.
            if (scope == null) {
                return;
            }

            // Passes the throwable so the span can record the failure before the scope is
            // finished.
            SpringWebAdviceHelper.finishScope(scope, error);
        }

    }

}
