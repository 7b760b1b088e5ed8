/*
 * Traces asynchronous docker-java command execution by weaving advice into the public two-argument
 * exec method of classes implementing DockerCmdAsyncExec, as long as DockerHelper reports Docker
 * tracing enabled. On entry the advice asks DockerHelper to start a span, and when that yields a
 * scope it replaces the caller's ResultCallback argument with a TraceAwareResultCallback holding
 * the scope, command and executor. The wrapper finishes the span through DockerHelper when the
 * callback receives onError or onComplete, passing along the last onNext value and any error. Exit
 * finishes the span directly only when exec itself throws, and closes the scope whenever one was
 * opened.
 */
package io.ixmevo.agent.test.trace.integrations.docker.advice;

import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.command.DockerCmd;
import com.github.dockerjava.api.command.DockerCmdAsyncExec;

import io.ixmevo.agent.test.trace.integrations.docker.DockerHelper;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.TracedAdvice;
import io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers;
import io.ixmevo.agent.trace.instrument.advice.matcher.TypeMatchers;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArguments;

public class DockerCmdAsyncExecAdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        // DockerHelper's tracing switch decides whether this instrumenter is enabled.
        return DockerHelper.isTracingEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return TypeMatchers.implementsInterface(named("com.github.dockerjava.api.command.DockerCmdAsyncExec"));
    }

    @Override
    protected Collection<String> helperClassNames() {
        // The wrapper is listed by its binary name with the "$" separator, the form Class.getName
        // returns, because ExecAdvice constructs it from inside the instrumented exec method.
        return Arrays.asList(
                "io.ixmevo.agent.test.trace.integrations.docker.DockerHelper",
                DockerCmdAsyncExecAdviceInstrumenter.class.getName() + "$TraceAwareResultCallback"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        // Limits matching to class loaders that can see the docker-java async exec interface.
        return ClassLoaderMatchers.hasClassesNamed("com.github.dockerjava.api.command.DockerCmdAsyncExec");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<ElementMatcher<? super MethodDescription>, String>();

        // The first parameter may be any type implementing DockerCmd, but the second must be
        // declared exactly as ResultCallback, because the type is matched by name, so an overload
        // taking a ResultCallback subtype is not advised.
        transformers.put(
                isMethod()
                        .and(isPublic())
                        .and(named("exec"))
                        .and(takesArguments(2))
                        .and(takesArgument(0, TypeMatchers.hasInterface(named("com.github.dockerjava.api.command.DockerCmd"))))
                        .and(takesArgument(1, named("com.github.dockerjava.api.async.ResultCallback"))),
                DockerCmdAsyncExecAdviceInstrumenter.class.getName() + "$ExecAdvice"
        );

        return transformers;
    }

    public static class ExecAdvice extends TracedAdvice {

        /**
         * Because of suppress, a failure inside this advice is swallowed and enter returns null,
         * so exec runs with the original callback and exit does nothing.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.This DockerCmdAsyncExec cmdAsyncExec,
                                         @Advice.Argument(0) DockerCmd cmd,
                                         @Advice.Argument(value = 1, readOnly = false) ResultCallback resultCallback) {
            IxmevoTracer tracer = getTracer();

            IxmevoScope scope = DockerHelper.createAndStartDockerAsyncCmdExecSpan(tracer, cmdAsyncExec, cmd);
            // A null scope means no span was started; the original callback is then kept. readOnly
            // = false is what lets the assignment below replace the argument exec actually
            // receives.
            if (scope != null) {
                // Wrap the callback so the span is finished when the async execution completes or fails
                resultCallback = new DockerCmdAsyncExecAdviceInstrumenter.TraceAwareResultCallback(resultCallback, scope, cmdAsyncExec, cmd);
            }

            return scope;
        }

        /**
         * onThrowable makes exit run even when exec throws; error is null on a normal return.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                                @Advice.Thrown Throwable error) {
            if (scope == null) {
                return;
            }

            // exec threw, so the span is tagged with the error and finished here instead of
            // waiting for the callback.
            if (error != null) {
                IxmevoSpan span = scope.span();
                span.tagError(error);
                span.finish();
            }

            // On a normal return the span is not finished here; the wrapper finishes it later, and
            // only the scope is closed on the calling thread.
            scope.close();
        }
    }

    /**
     * Decorator that forwards every callback event to the wrapped callback and finishes the span
     * once the async execution reports an error or completion.
     */
    public static class TraceAwareResultCallback implements ResultCallback {

        private final ResultCallback resultCallback;
        private final IxmevoScope scope;
        private final DockerCmdAsyncExec cmdAsyncExec;
        private final DockerCmd cmd;
        /**
         * result holds the last object passed to onNext, or null if none arrived; error is set by
         * onError.
         */
        private Object result;
        private Throwable error;

        public TraceAwareResultCallback(ResultCallback resultCallback,
                                        IxmevoScope scope,
                                        DockerCmdAsyncExec cmdAsyncExec,
                                        DockerCmd cmd) {
            this.resultCallback = resultCallback;
            this.scope = scope;
            this.cmdAsyncExec = cmdAsyncExec;
            this.cmd = cmd;
        }

        @Override
        public void onStart(Closeable closeable) {
            resultCallback.onStart(closeable);
        }

        @Override
        public void onNext(Object object) {
            // Each onNext overwrites result, so with several frames only the last one reaches the
            // finishing call.
            this.result = object;
            resultCallback.onNext(object);
        }

        @Override
        public void onError(Throwable error) {
            this.error = error;
            // The span is finished before delegating, so an exception thrown by the wrapped
            // callback's onError cannot stop the span from being finished.
            DockerHelper.finishDockerAsyncCmdExecSpan(scope, cmdAsyncExec, cmd, result, error);
            resultCallback.onError(error);
        }

        @Override
        public void onComplete() {
            // error carries whatever onError stored earlier, normally null on completion.
            DockerHelper.finishDockerAsyncCmdExecSpan(scope, cmdAsyncExec, cmd, result, error);
            resultCallback.onComplete();
        }

        @Override
        public void close() throws IOException {
            // close only delegates; it does not finish the span.
            resultCallback.close();
        }
    }

}
