/*
 * Weaves tracing advice into the dispatch method of Lettuce 4's AbstractRedisAsyncCommands, but
 * only in class loaders that can see that class and only when RedisHelper reports Redis tracing
 * enabled. The enter advice gets a started scope from Lettucev4Helper. The exit advice hands that
 * scope back together with the command, the returned AsyncCommand and any thrown error, so the
 * helper's start and finish calls bracket one dispatch.
 */
package io.ixmevo.agent.trace.instrument.integrations.redis.lettuce.v4.advice;

import com.lambdaworks.redis.AbstractRedisAsyncCommands;
import com.lambdaworks.redis.protocol.AsyncCommand;
import com.lambdaworks.redis.protocol.RedisCommand;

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

public class Lettucev4AdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return RedisHelper.isEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        // Matches this exact type name, so only dispatch as declared on this class is woven.
        return named("com.lambdaworks.redis.AbstractRedisAsyncCommands");
    }


    @Override
    protected Collection<String> helperClassNames() {
        // The advice code calls into Lettucev4Helper, so its fully qualified name is given here;
        // the string must track the helper's real package and class name.
        return Arrays.asList(
                "io.ixmevo.agent.trace.instrument.integrations.redis.lettuce.v4.advice.Lettucev4Helper"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        return hasClassesNamed("com.lambdaworks.redis.AbstractRedisAsyncCommands");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<ElementMatcher<? super MethodDescription>, String>();
        // Requiring a RedisCommand first parameter matches what both advice methods bind with
        // @Argument(0). The advice is named in binary form with '$', so renaming the nested class
        // breaks the link without a compile error.
        transformers.put(
                isMethod()
                        .and(named("dispatch"))
                        .and(takesArgument(0, named("com.lambdaworks.redis.protocol.RedisCommand"))),
                Lettucev4AdviceInstrumenter.class.getName() + "$AsyncCommandsDispatchAdvice");
        return transformers;
    }

    @SuppressWarnings("unused")
    public static class AsyncCommandsDispatchAdvice {
        @OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@This AbstractRedisAsyncCommands redisAsyncCommands, @Argument(0) RedisCommand redisCommand) {
            IxmevoTracer tracer = TraceSupport.getTracer();
            return Lettucev4Helper.createAndStartSpan(tracer, redisAsyncCommands, redisCommand);
        }

        @OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Enter IxmevoScope scope, @Argument(0) RedisCommand redisCommand, @Return AsyncCommand asyncCommand,
                                @Thrown Throwable error) {
            Lettucev4Helper.finishScope(scope, redisCommand, asyncCommand, error);
        }
    }

}
