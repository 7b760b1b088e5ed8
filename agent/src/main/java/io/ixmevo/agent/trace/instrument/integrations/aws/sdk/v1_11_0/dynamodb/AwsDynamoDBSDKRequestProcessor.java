package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.dynamodb;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.SdkBaseException;
import com.amazonaws.retry.RetryUtils;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.dynamodb.AwsDynamoDBTags;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessorHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

/**
 * Records DynamoDB calls as DB spans named after their table. Requests are read by field name, so
 * every request type with a table name or a PartiQL statement is covered without naming it.
 */
public class AwsDynamoDBSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Read once per processor instance. When true, PartiQL statements stay off the span.
     */
    private final boolean MASK_STATEMENT =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.dynamodb.statement.mask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonDynamoDBv2";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-DynamoDB";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "DB";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-DynamoDB";
    }

    /**
     * The table name, or the generic name for requests without one (batch and PartiQL requests,
     * ListTables).
     */
    @Override
    public String getOperationName(AmazonWebServiceRequest request) {
        String tableName = AwsSDKRequestProcessorHelper.getRequestParameter(request, "tableName");
        if (StringUtils.hasValue(tableName)) {
            return tableName;
        }
        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        String operationType = AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest);
        span.setTag("operation.type", operationType);
        span.setTag(AwsDynamoDBTags.DB_STATEMENT_TYPE, operationType);
        span.setTag(AwsDynamoDBTags.DB_TYPE, "aws-dynamodb");

        String tableName = AwsSDKRequestProcessorHelper.getRequestParameter(amazonWebServiceRequest, "tableName");
        if (StringUtils.hasValue(tableName)) {
            span.setTag(AwsDynamoDBTags.DB_INSTANCE, tableName);
            span.setTag(AwsDynamoDBTags.TABLE_NAME, tableName);
        }
        // Only ExecuteStatement carries a statement of its own.
        if (!MASK_STATEMENT) {
            String statement = AwsSDKRequestProcessorHelper.getRequestParameter(amazonWebServiceRequest, "statement");
            if (StringUtils.hasValue(statement)) {
                span.setTag(AwsDynamoDBTags.DB_STATEMENT, statement);
            }
        }
    }

    @Override
    public void processError(IxmevoSpan span, Throwable error) {
        if (error instanceof SdkBaseException && RetryUtils.isThrottlingException((SdkBaseException) error)) {
            span.setTag(AwsDynamoDBTags.REQUEST_THROTTLED, true);
        }
    }

}
