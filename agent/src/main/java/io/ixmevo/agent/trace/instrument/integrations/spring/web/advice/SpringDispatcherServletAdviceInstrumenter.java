/*
 * Instruments DispatcherServlet with two advices. One runs around doDispatch: it opens the request
 * span and swaps in capturing request and response wrappers. The other runs after getHandler and
 * names the span by endpoint. Setup is inherited from the FilterChainProxy instrumenter; only the
 * target type, the class-loader check and the method map are replaced here.
 */
package io.ixmevo.agent.trace.instrument.integrations.spring.web.advice;

import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.scope.IxmevoScope;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers.hasClassesNamed;

/**
 * Traces each HTTP request that Spring MVC's DispatcherServlet dispatches, with the same switch,
 * helpers and span as the FilterChainProxy instrumenter. Where Spring Security's FilterChainProxy
 * saw the request first, that span is the request's one, and createAndStartSpan returns null here.
 * Once getHandler has resolved the request's handler, the span takes the matched pattern as its name.
 */
public class SpringDispatcherServletAdviceInstrumenter extends SpringFilterChainProxyAdviceInstrumenter {

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return named("org.springframework.web.servlet.DispatcherServlet");
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        // Type matching is tried only in class loaders that can see the servlet request and
        // response types and DispatcherServlet itself.
        return hasClassesNamed(
                "javax.servlet.http.HttpServletRequest",
                "javax.servlet.http.HttpServletResponse",
                "org.springframework.web.servlet.DispatcherServlet"
        );
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // Each value is an advice class's binary name with '$'. Argument types are matched by name
        // rather than by Class.
        transformers.put(
                isMethod()
                        .and(named("doDispatch"))
                        .and(takesArgument(0, named("javax.servlet.http.HttpServletRequest")))
                        .and(takesArgument(1, named("javax.servlet.http.HttpServletResponse"))),
                SpringDispatcherServletAdviceInstrumenter.class.getName() + "$DoDispatchAdvice");
        transformers.put(
                isMethod()
                        .and(named("getHandler"))
                        .and(takesArgument(0, named("javax.servlet.http.HttpServletRequest"))),
                SpringDispatcherServletAdviceInstrumenter.class.getName() + "$GetHandlerAdvice");
        return transformers;
    }

    public static class DoDispatchAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.This Object dispatcherServlet,
                                         @Advice.Argument(value = 0, readOnly = false) HttpServletRequest request,
                                         @Advice.Argument(value = 1, readOnly = false) HttpServletResponse response) {
            // A null scope means no span was started here; the arguments are then left as they are
            // and exit does nothing.
            IxmevoScope scope = SpringWebAdviceHelper.createAndStartSpan(
                    TraceSupport.getTracer(), dispatcherServlet, request, response);
            if (scope != null) {
                // With readOnly=false, assigning request and response replaces doDispatch's
                // arguments, so the servlet works on the wrappers.
                request = SpringWebAdviceHelper.checkAndWrapRequest(request, scope);
                response = SpringWebAdviceHelper.checkAndWrapResponse(response, scope);
            }
            return scope;
        }

        /**
         * onThrowable makes exit run when doDispatch throws as well, and the error is passed to
         * finishScope; suppress keeps a failure in either advice from reaching the application.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                                @Advice.Thrown Throwable error) {
            if (scope != null) {
                SpringWebAdviceHelper.finishScope(scope, error);
            }
        }

    }

    public static class GetHandlerAdvice {

        /**
         * Runs only when getHandler returns normally, since onThrowable is not set; the endpoint
         * resource name is then set from the request.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.Argument(0) HttpServletRequest request) {
            SpringWebAdviceHelper.setEndpointResourceName(request);
        }

    }

}
