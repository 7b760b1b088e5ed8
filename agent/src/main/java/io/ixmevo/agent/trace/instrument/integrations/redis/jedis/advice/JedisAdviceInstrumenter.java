/*
 * Hooks the Jedis Protocol class so that every command it sends is wrapped in a trace span. Byte
 * Buddy inlines ProtocolSendCommandAdvice around the matching sendCommand method. The enter advice
 * asks JedisHelper to open a scope, and the exit advice hands that scope back to JedisHelper to
 * close, whether the call returned or threw. Installation happens only when
 * RedisHelper.isEnabled() is true and the class loader can see redis.clients.jedis.Protocol.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis.jedis.advice;

import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers;
import io.ixmevo.agent.trace.instrument.integrations.redis.RedisHelper;
import io.ixmevo.agent.trace.scope.IxmevoScope;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import redis.clients.util.RedisOutputStream;

public class JedisAdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return RedisHelper.isEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return ElementMatchers.named("redis.clients.jedis.Protocol");
    }

    @Override
    protected Collection<String> helperClassNames() {
        // The advice is inlined into Protocol and calls JedisHelper, so JedisHelper is named as a
        // helper class that the target class loader must be able to reach.
        return Arrays.asList(
                "io.ixmevo.agent.trace.instrument.integrations.redis.jedis.advice.JedisHelper"
                );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
         return ClassLoaderMatchers.hasClassesNamed("redis.clients.jedis.Protocol");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // All three parameter types must match exactly. An overload of sendCommand with a
        // different argument list, or with a first parameter of another type, is not instrumented.
        transformers.put(
                ElementMatchers.isMethod()
                        .and(ElementMatchers.named("sendCommand"))
                        .and(ElementMatchers.takesArguments(3))
                        .and(ElementMatchers.takesArgument(0, ElementMatchers.named("redis.clients.util.RedisOutputStream")))
                        .and(ElementMatchers.takesArgument(1, byte[].class))
                        .and(ElementMatchers.takesArgument(2, byte[][].class)),
                JedisAdviceInstrumenter.class.getName() + "$ProtocolSendCommandAdvice");
        return transformers;
    }

    public static class ProtocolSendCommandAdvice {

        /**
         * With suppress = Throwable, any failure inside the tracing code is swallowed instead of
         * reaching the Jedis caller.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(
                @Advice.Argument(value = 0) RedisOutputStream redisOutputStream,
                @Advice.Argument(value = 1) byte[] command,
                @Advice.Argument(value = 2) byte[][] args
                ) {
            IxmevoTracer tracer = TraceSupport.getTracer();
            // The returned scope is handed unchanged to exit through @Advice.Enter.
            return JedisHelper.createAndStartSpan(tracer, redisOutputStream, command, args);
        }

        /**
         * With onThrowable, exit also runs when sendCommand throws. In that case error holds the
         * exception; on a normal return it is null.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(
                @Advice.Enter IxmevoScope scope,
                @Advice.Thrown Throwable error) {
            JedisHelper.finishScope(scope, error);
        }

    }

}
