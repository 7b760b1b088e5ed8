/*
 * Turns DynamoDB SDK v2 calls into DB spans. The table name, read from the request by field name
 * through the helper, names the span and fills the instance and table tags; the PartiQL statement,
 * read the same way, is tagged unless masking is on. Throttling errors are flagged after the call.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.dynamodb;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.dynamodb.AwsDynamoDBTags;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessorHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;

/**
 * Records DynamoDB calls as DB spans named after their table, as the v1 processor does. Requests
 * are read by field name, so every request type with a table name or a PartiQL statement is
 * covered without naming it.
 */
public class AwsDynamoDBSDK2RequestProcessor implements AwsSDK2RequestProcessor {

    /**
     * Read once per processor instance, with the same property as the v1 processor, so one setting
     * masks statements for both SDKs.
     */
    private final boolean MASK_STATEMENT = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.dynamodb.statement.mask", false);

    @Override
    public String getAwsServiceName() {
        return "dynamodb";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-DynamoDB";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "DB";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWS-DynamoDB";
    }

    @Override
    public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        String tableName = AwsSDK2RequestProcessorHelper.getRequestParameter(request, "tableName");
        // Requests without a table name that has a value, such as ListTables, are named
        // AWSServiceRequest.
        return StringUtils.hasValue(tableName) ? tableName : "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        // One lookup feeds both tags, so operation.type and the statement type always match.
        String operationType = AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request);
        span.setTag("operation.type", operationType);
        span.setTag(AwsDynamoDBTags.DB_STATEMENT_TYPE, operationType);
        span.setTag(AwsDynamoDBTags.DB_TYPE, "aws-dynamodb");

        String tableName = AwsSDK2RequestProcessorHelper.getRequestParameter(request, "tableName");
        // Both tags are left off when the request has no table name with a value, so such requests
        // carry neither tag.
        if (StringUtils.hasValue(tableName)) {
            span.setTag(AwsDynamoDBTags.DB_INSTANCE, tableName);
            span.setTag(AwsDynamoDBTags.TABLE_NAME, tableName);
        }
        // Only ExecuteStatement carries a statement of its own.
        if (!MASK_STATEMENT) {
            String statement = AwsSDK2RequestProcessorHelper.getRequestParameter(request, "statement");
            if (StringUtils.hasValue(statement)) {
                span.setTag(AwsDynamoDBTags.DB_STATEMENT, statement);
            }
        }
    }

    @Override
    public void processError(IxmevoSpan span, Throwable error) {
        // Only errors the SDK itself classes as throttling are flagged; other failures add no tag
        // here.
        if (error instanceof SdkServiceException && ((SdkServiceException) error).isThrottlingException()) {
            span.setTag(AwsDynamoDBTags.REQUEST_THROTTLED, true);
        }
    }

}
