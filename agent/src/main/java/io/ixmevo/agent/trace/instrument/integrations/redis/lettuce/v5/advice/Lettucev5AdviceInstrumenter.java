/*
 * Applies the same dispatch tracing as the Lettuce 4 instrumenter to Lettuce 5's
 * io.lettuce.core.AbstractRedisAsyncCommands, guarded by RedisHelper's enabled flag and by a
 * class-loader check for that type. Enter advice obtains a started scope from Lettucev5Helper
 * around each dispatch call. Exit advice passes that scope, the RedisCommand argument, the
 * returned AsyncCommand and any exception back to the helper, which closes the scope and finishes
 * the span either now or when the command completes.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis.lettuce.v5.advice;

import io.lettuce.core.AbstractRedisAsyncCommands;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.RedisCommand;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice.Argument;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice.Enter;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice.OnMethodEnter;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice.OnMethodExit;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice.Return;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice.This;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice.Thrown;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.integrations.redis.RedisHelper;
import io.ixmevo.agent.trace.scope.IxmevoScope;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.isMethod;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.named;
import static io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers.hasClassesNamed;

public class Lettucev5AdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return RedisHelper.isEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        // An exact name match, so only the dispatch declared on this class receives advice.
        return named("io.lettuce.core.AbstractRedisAsyncCommands");
    }


    @Override
    protected Collection<String> helperClassNames() {
        // Names the helper that the inlined advice calls; the string has to match
        // Lettucev5Helper's package and class.
        return Arrays.asList(
                "io.ixmevo.agent.trace.instrument.integrations.redis.lettuce.v5.advice.Lettucev5Helper"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        // Loaders without the Lettuce 5 class are excluded, so this matcher does not match where
        // only Lettuce 4's com.lambdaworks types exist.
        return hasClassesNamed("io.lettuce.core.AbstractRedisAsyncCommands");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // The first-parameter check matches the @Argument(0) RedisCommand that both advice methods
        // read. The advice is found by its binary name, so the '$AsyncCommandsDispatchAdvice'
        // suffix must follow any rename.
        transformers.put(
                isMethod()
                        .and(named("dispatch"))
                        .and(takesArgument(0, named("io.lettuce.core.protocol.RedisCommand"))),
                Lettucev5AdviceInstrumenter.class.getName() + "$AsyncCommandsDispatchAdvice");
        return transformers;
    }

    @SuppressWarnings("unused")
    public static class AsyncCommandsDispatchAdvice {
        @OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@This AbstractRedisAsyncCommands redisAsyncCommands, @Argument(0) RedisCommand redisCommand) {
            IxmevoTracer tracer = TraceSupport.getTracer();
            return Lettucev5Helper.createAndStartSpan(tracer, redisAsyncCommands, redisCommand);
        }

        @OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Enter IxmevoScope scope, @Argument(0) RedisCommand redisCommand, @Return AsyncCommand asyncCommand,
                                @Thrown Throwable error) {
            Lettucev5Helper.finishScope(scope, redisCommand, asyncCommand, error);
        }
    }

}
