/*
 * Loads the fixed list of AWS SDK v1 service processors by class name through a given class
 * loader, and reads or writes fields on SDK request and response objects by reflection.
 * getRequestProcessors skips any class that cannot be loaded or instantiated, logging an error, so
 * a processor that is not on the class path leaves a shorter list rather than a failure. The get
 * and set helpers swallow NoSuchFieldException and IllegalAccessException and report them as null
 * or false, so a null read means either an absent field or an unset value.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;

import io.ixmevo.agent.core.instance.InstanceProvider;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ClassUtils;
import io.ixmevo.agent.core.util.ReflectionUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AwsSDKRequestProcessorHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwsSDKRequestProcessorHelper.class);

    /**
     * Every processor class name is built from this prefix plus a per-service subpackage, so
     * moving the processors means changing this constant.
     */
    private static final String REQUEST_PROCESSOR_BASE_PACKAGE_NAME =
            "io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0";
    /**
     * This order is the order getRequestProcessors returns; TracingRequestHandler puts each
     * processor into HashMaps, so if two processors shared a key the later one here would
     * overwrite the earlier.
     */
    private static final List<String> REQUEST_PROCESSOR_NAMES = Arrays.asList(
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".athena.AwsAthenaSDKRequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".dynamodb.AwsDynamoDBSDKRequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".eventbridge.AwsEventBridgeSDKRequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".firehose.AwsFirehoseSDKRequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".kinesis.AwsKinesisSDKRequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".lambda.AwsLambdaSDKRequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".s3.AwsS3SDKRequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".ses.AwsSESSDKRequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".sns.AwsSNSSDKRequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".sqs.AwsSQSSDKRequestProcessor",
            REQUEST_PROCESSOR_BASE_PACKAGE_NAME + ".stepfunctions.AwsStepFunctionsSDKRequestProcessor"
    );

    private AwsSDKRequestProcessorHelper() {
    }

    public static List<String> getRequestProcessorNames() {
        return REQUEST_PROCESSOR_NAMES;
    }

    public static List<AwsSDKRequestProcessor> getRequestProcessors(ClassLoader classLoader) {
        List<AwsSDKRequestProcessor> requestProcessors = new ArrayList<AwsSDKRequestProcessor>();

        for (String processorName : getRequestProcessorNames()) {
            try {
                // ClassUtils.getClass may return null or throw; both lead to a logged error and
                // this name is skipped.
                Class<? extends AwsSDKRequestProcessor> requestProcessorClass =
                        ClassUtils.getClass(classLoader, processorName);
                if (requestProcessorClass != null) {
                    try {
                        // A throw while instantiating is logged with its cause and the loop goes
                        // on to the next name.
                        AwsSDKRequestProcessor processor = InstanceProvider
                                .getInstance(requestProcessorClass, InstanceScope.GLOBAL);
                        if (processor != null) {
                            requestProcessors.add(processor);
                        } else {
                            LOGGER.error("Unable to instantiate AWS SDK request processor class: " + processorName);
                        }
                    } catch (Throwable t) {
                        LOGGER.error("Unable to get AWS SDK request processor class: " + processorName, t);
                    }
                } else {
                    LOGGER.error("Unable to get AWS SDK request processor class: " + processorName);
                }
            } catch (Throwable t) {
                LOGGER.error("Unable to get AWS SDK request processor class: " + processorName, t);
            }
        }

        return requestProcessors;
    }

    /**
     * Reads the named field from the original request that the SDK Request wraps; the unchecked
     * cast means a wrong T fails only where the caller uses the value, with a ClassCastException.
     */
    public static <T> T getRequestParameter(Request request, String paramName) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        try {
            return (T) ReflectionUtils.getObjectField(amazonWebServiceRequest, paramName);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Same as the Request form, for callers that already hold the original request.
     */
    public static <T> T getRequestParameter(AmazonWebServiceRequest amazonWebServiceRequest, String paramName) {
        try {
            return (T) ReflectionUtils.getObjectField(amazonWebServiceRequest, paramName);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Writes the field on the wrapped original request; returns false instead of throwing when the
     * field is missing or not accessible, so callers can tell a failed write apart.
     */
    public static boolean setRequestParameter(Request request, String paramName, Object paramValue) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        try {
            ReflectionUtils.setObjectField(amazonWebServiceRequest, paramName, paramValue);
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return false;
        }
    }

    public static boolean setRequestParameter(AmazonWebServiceRequest amazonWebServiceRequest,
                                              String paramName, Object paramValue) {
        try {
            ReflectionUtils.setObjectField(amazonWebServiceRequest, paramName, paramValue);
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return false;
        }
    }

    /**
     * Reads from the object getAwsResponse returns, which is typed Object, so any response type
     * works; a missing field gives null.
     */
    public static <T> T getResponseParameter(Response response, String paramName) {
        Object amazonWebServiceResponse = response.getAwsResponse();
        try {
            return (T) ReflectionUtils.getObjectField(amazonWebServiceResponse, paramName);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

}
