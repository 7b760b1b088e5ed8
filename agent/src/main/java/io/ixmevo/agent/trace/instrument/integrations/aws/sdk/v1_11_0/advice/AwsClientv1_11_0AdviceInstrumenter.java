/*
 * Makes every constructed AWS SDK v1 client carry one tracing request handler by appending it to
 * the client's handler list. The type matcher selects com.amazonaws.AmazonWebServiceClient only
 * when it declares a requestHandler2s field, and the class loader matcher limits the work to
 * loaders that can see that client class. The transformer map binds the nested advice to every
 * constructor, so the handler is added after construction finishes. The helper name list combines
 * the three fixed tracing classes with the request processor class names reported by
 * AwsSDKRequestProcessorHelper.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.advice;

import com.amazonaws.handlers.RequestHandler2;

import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessorHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.TracingRequestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AwsClientv1_11_0AdviceInstrumenter extends AbstractAdviceInstrumenter {

    @Override
    public boolean isEnabled() {
        return AwsSDKHelper.isEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        // Requiring the requestHandler2s field keeps the match to client classes that have the
        // field the advice reads through @Advice.FieldValue.
        return ElementMatchers.
                named("com.amazonaws.AmazonWebServiceClient").
                and(ElementMatchers.declaresField(ElementMatchers.named("requestHandler2s")));
    }

    @Override
    protected Collection<String> helperClassNames() {
        Collection<String> helperClassNames = new ArrayList<String>();
        helperClassNames.addAll(Arrays.asList(
                "io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.TracingRequestHandler",
                "io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor",
                "io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessorHelper"
        ));

        // Per-service processor names come from the helper, so a processor it reports is listed
        // here without changing this method.
        helperClassNames.addAll(AwsSDKRequestProcessorHelper.getRequestProcessorNames());
        return helperClassNames;
    }


    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        return ClassLoaderMatchers.hasClassesNamed("com.amazonaws.AmazonWebServiceClient");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();

        // Matching every constructor means one instance can pass through the advice more than once
        // when constructors chain, which is why the advice checks for an existing handler.
        transformers.put(ElementMatchers.<MethodDescription>isConstructor(),
                AwsClientv1_11_0AdviceInstrumenter.class.getName() + "$AwsClientAdvice");
        return transformers;
    }

    public static class AwsClientAdvice {

        /**
         * With suppress = Throwable, an exception thrown while inspecting or extending the list is
         * discarded instead of escaping from the client constructor.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void addHandler(@Advice.FieldValue("requestHandler2s") List<RequestHandler2> handlers) {
            boolean hasIxmevoHandler = false;
            // The loop stops at the first TracingRequestHandler it finds, so a second constructor
            // exit on the same instance adds no duplicate handler.
            for (RequestHandler2 handler : handlers) {
                if (handler instanceof TracingRequestHandler) {
                    hasIxmevoHandler = true;
                    break;
                }
            }

            if (!hasIxmevoHandler) {
                handlers.add(new TracingRequestHandler());
            }
        }

    }

}
