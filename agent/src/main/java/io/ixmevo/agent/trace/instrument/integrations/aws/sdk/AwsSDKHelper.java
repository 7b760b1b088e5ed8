/*
 * Maps AWS SDK request objects to operation types using tables loaded once from the
 * aws-sdk-operation-types.json class-path resource. getOperationType first looks for an exact
 * per-service entry, then falls back to regular expressions matched against the request name.
 * isEnabled reads the properties that switch the AWS integration off.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.IOUtils;
import io.ixmevo.agent.core.util.JsonUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class AwsSDKHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwsSDKHelper.class);

    /**
     * Maps a regex to an operation type; being a HashMap, when several patterns match, the winner
     * depends on iteration order.
     */
    private static final Map<Pattern, String> operationTypePatterns = new HashMap<>();
    /**
     * Maps a service name to a map of request name to operation type; these entries are checked
     * before the patterns.
     */
    private static final Map<String, Map<String, String>> operationTypeExclusions = new HashMap<>();

    static {
        // A failure is logged and leaves the maps empty or partly filled; exclusions are copied
        // before patterns are compiled, so an invalid pattern still leaves the exclusions and any
        // earlier patterns usable.
        try {
            InputStream operationTypesJsonStream = IOUtils.getResourceAsStream(
                    AwsSDKHelper.class.getClassLoader(), "aws-sdk-operation-types.json");
            String operationTypesJsonContent = new String(IOUtils.readAll(operationTypesJsonStream));

            Map operationTypes = JsonUtils.jsonToMap(operationTypesJsonContent);
            operationTypeExclusions.putAll((Map<String, Map<String, String>>) operationTypes.get("exclusions"));
            Map<String, String> patterns = ((Map<String, String>) operationTypes.get("patterns"));
            for (Map.Entry<String, String> e : patterns.entrySet()) {
                String regExp = e.getKey();
                String operationType = e.getValue();
                operationTypePatterns.put(Pattern.compile(regExp), operationType);
            }
        } catch (Throwable t) {
            LOGGER.error("Error occurred while loading AWS SDK operation types", t);
        }
    }

    private AwsSDKHelper() {
    }

    public static boolean isEnabled() {
        // The AWS-specific flag decides whenever it is set, to either value; only when it is
        // absent does the global integrations flag, default false, decide.
        Boolean disabled = PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.disable");
        if (disabled != null) {
            return !disabled;
        }
        return !PropertyUtils.getBooleanProperty(
                "ixmevo.agent.trace.integrations.disable",
                false
        );
    }

    private static String getOperationTypeFromPatterns(String requestName) {
        for (Map.Entry<Pattern, String> e : operationTypePatterns.entrySet()) {
            Pattern pattern = e.getKey();
            String operationType = e.getValue();
            // matches() requires the whole name to match, not just a part of it.
            if (pattern.matcher(requestName).matches()) {
                return operationType;
            }
        }
        // An empty string means no pattern matched or loading failed.
        return "";
    }

    /**
     * request must not be null. Example: for a PutItemRequest, the 7-character suffix is cut from
     * the 14-character name, so PutItem is looked up.
     */
    public static String getOperationType(String serviceName, Object request) {
        String requestName = request.getClass().getSimpleName();
        if(requestName.endsWith("Request")) {
            requestName = requestName.substring(0, requestName.length() - "Request".length());
        }
        Map<String, String> excludedOperationTypes = operationTypeExclusions.get(serviceName);
        if (excludedOperationTypes == null) {
            return getOperationTypeFromPatterns(requestName);
        } else {
            String operationType = excludedOperationTypes.get(requestName);
            if(operationType != null) {
                return operationType;
            } else {
                return getOperationTypeFromPatterns(requestName);
            }
        }
    }

}
