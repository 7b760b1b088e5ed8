/*
 * Builds the set of AWS SDK v2 service handlers and gives them reflective access to SDK request
 * and response fields. getRequestProcessors loads each class in a fixed list of eleven names
 * through the supplied class loader, obtains a global-scope instance from InstanceProvider and
 * returns those that succeed, in list order. The get and set helpers read or write a named field
 * on an SDK object, so handlers can reach values that have no shared getter across request types.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2;

import io.ixmevo.agent.core.instance.InstanceProvider;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ClassUtils;
import io.ixmevo.agent.core.util.ReflectionUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;

public final class AwsSDK2RequestProcessorHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwsSDK2RequestProcessorHelper.class);

    private static final String REQUEST_PROCESSOR_BASE_PACKAGE_NAME =
            "io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2";

    /**
     * Fully qualified handler class names, loaded at run time by name; a class that cannot be
     * found or built is logged and left out.
     */
    private static final List<String> REQUEST_PROCESSOR_NAMES = Arrays.asList(
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".athena.AwsAthenaSDK2RequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".dynamodb.AwsDynamoDBSDK2RequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".eventbridge.AwsEventBridgeSDK2RequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".firehose.AwsFirehoseSDK2RequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".kinesis.AwsKinesisSDK2RequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".lambda.AwsLambdaSDK2RequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".s3.AwsS3SDK2RequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".ses.AwsSESSDK2RequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".sns.AwsSNSSDK2RequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".sqs.AwsSQSSDK2RequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".stepfunctions.AwsStepFunctionsSDK2RequestProcessor"
    );

    private AwsSDK2RequestProcessorHelper() {
    }

    public static List<String> getRequestProcessorNames() {
        return REQUEST_PROCESSOR_NAMES;
    }

    public static List<AwsSDK2RequestProcessor> getRequestProcessors(ClassLoader classLoader) {

        List<AwsSDK2RequestProcessor> requestProcessors = new ArrayList<AwsSDK2RequestProcessor>();

        List<String> requestProcessorNames = getRequestProcessorNames();
        // Every failure is logged and skipped, so the returned list can be shorter than the name
        // list, and possibly empty, but the method does not throw.
        for (String requestProcessorClassName : requestProcessorNames) {
            try {
                Class<? extends AwsSDK2RequestProcessor> requestProcessorClass =
                        ClassUtils.getClass(classLoader, requestProcessorClassName);
                if (requestProcessorClass != null) {
                    // The inner try separates instance-creation failures from class-lookup
                    // failures, though both produce the same log text.
                    try {
                        AwsSDK2RequestProcessor requestProcessor =
                                InstanceProvider.getInstance(requestProcessorClass, InstanceScope.GLOBAL);
                        // A null instance counts as a failure and is logged without an exception.
                        if (requestProcessor != null) {
                            requestProcessors.add(requestProcessor);
                        } else {
                            LOGGER.error("Unable to instantiate AWS SDK 2 request processor class: " + requestProcessorClassName);
                        }
                    } catch (Throwable e) {
                        LOGGER.error("Unable to get AWS SDK 2 request processor class: " + requestProcessorClassName, e);
                    }
                } else {
                    LOGGER.error("Unable to get AWS SDK 2 request processor class: " + requestProcessorClassName);
                }
            } catch (Throwable e) {
                LOGGER.error("Unable to get AWS SDK 2 request processor class: " + requestProcessorClassName, e);
            }
        }

        return requestProcessors;
    }

    /**
     * A missing or inaccessible field gives null rather than an exception; the generic result is
     * cast at the caller, so a type mismatch surfaces there.
     */
    public static <T> T getRequestParameter(SdkRequest request, String paramName) {
        try {
            return ReflectionUtils.getObjectField(request, paramName);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Returns false when the field cannot be written, so callers can tell whether the request
     * object was actually changed.
     */
    public static boolean setRequestParameter(SdkRequest request, String paramName, Object paramValue) {
        try {
            ReflectionUtils.setObjectField(request, paramName, paramValue);
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return false;
        }
    }

    public static <T> T getResponseParameter(SdkResponse response, String paramName) {
        try {
            return ReflectionUtils.getObjectField(response, paramName);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

}
