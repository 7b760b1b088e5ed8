/*
 * Traces synchronous docker-java command execution by weaving advice into the public one-argument
 * exec method of classes implementing DockerCmdSyncExec, as long as DockerHelper reports Docker
 * tracing enabled. Enter starts a span through DockerHelper and returns its scope; exit hands that
 * scope, the executor, the command, the returned response and any thrown error back to
 * DockerHelper to finish the span. Because the call completes on the calling thread, the span
 * begins and ends within the same invocation, so no callback wrapping is involved.
 */
package io.ixmevo.agent.test.trace.integrations.docker.advice;

import com.github.dockerjava.api.command.DockerCmd;
import com.github.dockerjava.api.command.DockerCmdSyncExec;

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

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArguments;

public class DockerCmdSyncExecAdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return DockerHelper.isTracingEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return TypeMatchers.implementsInterface(named("com.github.dockerjava.api.command.DockerCmdSyncExec"));
    }

    @Override
    protected Collection<String> helperClassNames() {
        // Only DockerHelper is needed here, since this advice creates no wrapper class.
        return Arrays.asList("io.ixmevo.agent.test.trace.integrations.docker.DockerHelper");
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        return ClassLoaderMatchers.hasClassesNamed("com.github.dockerjava.api.command.DockerCmdSyncExec");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<ElementMatcher<? super MethodDescription>, String>();

        // Requires exactly one argument whose type implements DockerCmd, which keeps this from
        // matching the two-argument async exec.
        transformers.put(
                isMethod()
                        .and(isPublic())
                        .and(named("exec"))
                        .and(takesArguments(1))
                        .and(takesArgument(0, TypeMatchers.hasInterface(named("com.github.dockerjava.api.command.DockerCmd")))),
                DockerCmdSyncExecAdviceInstrumenter.class.getName() + "$ExecAdvice"
        );

        return transformers;
    }

    public static class ExecAdvice extends TracedAdvice {

        /**
         * With suppress, a failure while starting the span is swallowed and null is returned,
         * which makes exit skip finishing.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.This DockerCmdSyncExec cmdSyncExec,
                                         @Advice.Argument(0) DockerCmd cmd) {
            IxmevoTracer tracer = getTracer();
            return DockerHelper.createAndStartDockerSyncCmdExecSpan(tracer, cmdSyncExec, cmd);
        }

        /**
         * onThrowable makes exit run when exec throws as well; then response is null and error
         * holds the throwable, while on a normal return error is null.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                                @Advice.This DockerCmdSyncExec cmdSyncExec,
                                @Advice.Argument(0) DockerCmd cmd,
                                @Advice.Return Object response,
                                @Advice.Thrown Throwable error) {
            // scope is null when DockerHelper started no span or entry failed, and then there is
            // nothing to finish.
            if (scope != null) {
                DockerHelper.finishDockerSyncCmdExecSpan(scope, cmdSyncExec, cmd, response, error);
            }
        }

    }
}
