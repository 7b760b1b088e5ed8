/*
 * Classifies AWS SDK requests into operation types using rules loaded once, at class
 * initialization, from the classpath resource aws-sdk-operation-types.json. Its "exclusions" map
 * gives per-service overrides keyed by request name. Its "patterns" map gives regular expressions
 * that are tried against the request name when no override applies. If loading fails, the error is
 * logged and whatever was already loaded stays in place.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk;

import io.ixmevo.agent.core.util.IOUtils;
import io.ixmevo.agent.core.util.JsonUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.thirdparty.org.slf4j.LoggerFactory;

public final class AwsSDKUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwsSDKUtils.class);

    private static final Map<Pattern, String> operationTypePatterns = new HashMap<Pattern, String>();

    private static final Map<String, Map<String, String>> operationTypeExclusions
            = new HashMap<String, Map<String, String>>();

    private AwsSDKUtils() {

    }

    static {
        // Catching Throwable keeps any failure here, such as a bad or missing resource, from
        // failing class initialization.
        try {
            InputStream operationTypesJsonStream = AwsSDKUtils.class.getClassLoader()
                    .getResourceAsStream("aws-sdk-operation-types.json");
            // The bytes are decoded with the platform default charset.
            String operationTypesJsonContent = new String(IOUtils.readAll(operationTypesJsonStream));
            Map operationTypes = JsonUtils.jsonToMap(operationTypesJsonContent);
            operationTypeExclusions.putAll((Map) operationTypes.get("exclusions"));
            Map<String, String> patterns = (Map) operationTypes.get("patterns");
            for (Map.Entry<String, String> e : patterns.entrySet()) {
                String regExp = e.getKey();
                String operationType = e.getValue();
                operationTypePatterns.put(Pattern.compile(regExp), operationType);
            }
        } catch (Throwable t) {
            LOGGER.error("Error occurred while loading AWS SDK operation types", t);
        }
    }

    private static String getOperationTypeFromPatterns(String requestName) {
        for (Map.Entry<Pattern, String> e : operationTypePatterns.entrySet()) {
            Pattern pattern = e.getKey();
            String operationType = e.getValue();
            // matches() requires the whole request name to match, not a substring. If several
            // patterns match, which one is returned depends on HashMap iteration order.
            if (pattern.matcher(requestName).matches()) {
                return operationType;
            }
        }
        return "";
    }

    /**
     * The request class DeleteItemRequest is looked up as DeleteItem. A service-specific exclusion
     * entry wins over the patterns, and the method returns "" when neither gives a type.
     */
    public static String getOperationType(String serviceName, Object request) {
        String requestName = request.getClass().getSimpleName();
        if (requestName.endsWith("Request")) {
            requestName = requestName.substring(0, requestName.length() - "Request".length());
        }

        Map<String, String> excludedOperationTypes = operationTypeExclusions.get(serviceName);
        if (excludedOperationTypes == null) {
            return getOperationTypeFromPatterns(requestName);
        }

        String operationType = excludedOperationTypes.get(requestName);
        if (operationType != null) {
            return operationType;
        }

        return getOperationTypeFromPatterns(requestName);
    }

}
