/*
 * Turns Athena SDK v2 calls into DB spans. getOperationName picks the span name from the request,
 * processRequest tags the span by request type before the call, and processResponse adds the ids
 * the service assigns. The private getters pull the database, workgroup and resource ARN out of
 * the concrete request classes, and each returns null for any type it does not list, which drives
 * the fallbacks in both naming and tagging. The only state is the masking flag, read when the
 * processor is built.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.athena;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.athena.model.BatchGetNamedQueryRequest;
import software.amazon.awssdk.services.athena.model.BatchGetQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.CreateNamedQueryRequest;
import software.amazon.awssdk.services.athena.model.CreateNamedQueryResponse;
import software.amazon.awssdk.services.athena.model.CreateWorkGroupRequest;
import software.amazon.awssdk.services.athena.model.DeleteNamedQueryRequest;
import software.amazon.awssdk.services.athena.model.DeleteWorkGroupRequest;
import software.amazon.awssdk.services.athena.model.GetNamedQueryRequest;
import software.amazon.awssdk.services.athena.model.GetQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.GetQueryResultsRequest;
import software.amazon.awssdk.services.athena.model.GetWorkGroupRequest;
import software.amazon.awssdk.services.athena.model.ListNamedQueriesRequest;
import software.amazon.awssdk.services.athena.model.ListNamedQueriesResponse;
import software.amazon.awssdk.services.athena.model.ListQueryExecutionsRequest;
import software.amazon.awssdk.services.athena.model.ListQueryExecutionsResponse;
import software.amazon.awssdk.services.athena.model.ListTagsForResourceRequest;
import software.amazon.awssdk.services.athena.model.QueryExecutionContext;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionResponse;
import software.amazon.awssdk.services.athena.model.StopQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.TagResourceRequest;
import software.amazon.awssdk.services.athena.model.UntagResourceRequest;
import software.amazon.awssdk.services.athena.model.UpdateWorkGroupRequest;

/**
 * SDK v2 counterpart of the v1 Athena processor: DB spans named after the database, else the
 * workgroup, tagged with the query text and the ids of queries and named queries. Tags whose
 * values are whole model objects in v1 (configurations, query executions) are left out.
 */
public class AwsAthenaSDK2RequestProcessor implements AwsSDK2RequestProcessor {

    /**
     * Read once per processor instance; when true, the query text of StartQueryExecution and
     * CreateNamedQuery is never written to db.statement, while every other tag is still set.
     */
    private final boolean MASK_STATEMENT = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.trace.integrations.aws.athena.statement.mask", false);

    @Override
    public String getAwsServiceName() {
        return "athena";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Athena";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "DB";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWS-Athena";
    }

    /**
     * Database name, then workgroup name, then the workgroup of a resource ARN.
     */
    @Override
    public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        // Only StartQueryExecution (with an execution context) and CreateNamedQuery can yield a
        // database, so every other request falls through to the workgroup lookups; only null falls
        // through, so a present but empty database name is returned as the name.
        String databaseName = getDatabaseName(request);
        if (databaseName != null) {
            return databaseName;
        }
        String workGroupName = getWorkGroupName(request);
        if (workGroupName != null) {
            return workGroupName;
        }
        // Tag requests carry no workgroup field, so the workgroup is cut from their resource ARN;
        // an ARN for any other kind of resource yields null and the generic name.
        String workGroupARN = getWorkGroupARN(request);
        if (workGroupARN != null) {
            return workGroupARN;
        }
        // Reached for tag requests on a non-workgroup ARN and for every request type the three
        // getters do not list.
        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, SdkRequest request, ExecutionAttributes executionAttributes) {
        // Set for every request, before any type-specific tag.
        span.setTag("db.type", "aws-athena");
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));

        // The branches are tested in order and only the first match tags the span.
        // StartQueryExecution and CreateNamedQuery also have workgroups, so they must stay ahead
        // of the generic workgroup branch to get their database and statement tags.
        if (request instanceof StartQueryExecutionRequest) {
            // Null when the query has no execution context or the context names no database.
            span.setTag("db.instance", getDatabaseName(request));
            if (!MASK_STATEMENT) {
                span.setTag("db.statement", ((StartQueryExecutionRequest) request).queryString());
            }
            span.setTag("aws.athena.workgroup.name", ((StartQueryExecutionRequest) request).workGroup());
        } else if (request instanceof CreateNamedQueryRequest) {
            span.setTag("db.instance", getDatabaseName(request));
            if (!MASK_STATEMENT) {
                span.setTag("db.statement", ((CreateNamedQueryRequest) request).queryString());
            }
            span.setTag("aws.athena.query.name", ((CreateNamedQueryRequest) request).name());
            span.setTag("aws.athena.workgroup.name", ((CreateNamedQueryRequest) request).workGroup());
        } else if (request instanceof StopQueryExecutionRequest) {
            // Stop, get and get-results refer to one existing execution by id; a new execution's
            // id is only known from the response.
            span.setTag("aws.athena.queryExecution.id", ((StopQueryExecutionRequest) request).queryExecutionId());
        } else if (request instanceof GetQueryExecutionRequest) {
            span.setTag("aws.athena.queryExecution.id", ((GetQueryExecutionRequest) request).queryExecutionId());
        } else if (request instanceof GetQueryResultsRequest) {
            span.setTag("aws.athena.queryExecution.id", ((GetQueryResultsRequest) request).queryExecutionId());
        } else if (request instanceof BatchGetQueryExecutionRequest) {
            span.setTag("aws.athena.queryExecution.ids",
                    ((BatchGetQueryExecutionRequest) request).queryExecutionIds());
        } else if (request instanceof BatchGetNamedQueryRequest) {
            span.setTag("aws.athena.namedQuery.ids", ((BatchGetNamedQueryRequest) request).namedQueryIds());
        } else if (request instanceof GetNamedQueryRequest) {
            span.setTag("aws.athena.namedQuery.id", ((GetNamedQueryRequest) request).namedQueryId());
        } else if (request instanceof DeleteNamedQueryRequest) {
            span.setTag("aws.athena.namedQuery.id", ((DeleteNamedQueryRequest) request).namedQueryId());
        } else if (request instanceof UpdateWorkGroupRequest) {
            // UpdateWorkGroup is matched ahead of the generic workgroup branch so that it also
            // gets its requested state.
            span.setTag("aws.athena.workgroup.name", getWorkGroupName(request));
            span.setTag("aws.athena.workgroup.state", ((UpdateWorkGroupRequest) request).stateAsString());
        } else if (getWorkGroupName(request) != null) {
            span.setTag("aws.athena.workgroup.name", getWorkGroupName(request));
        } else if (getWorkGroupARN(request) != null) {
            span.setTag("aws.athena.workgroup.arn", getResourceARN(request));
        }
    }

    @Override
    public void processResponse(IxmevoSpan span, SdkRequest request, SdkResponse response, SdkHttpResponse httpResponse,
                                ExecutionAttributes executionAttributes) {
        // Only two responses carry a new id and two list responses carry id lists; any other
        // response adds no tags.
        if (response instanceof StartQueryExecutionResponse) {
            span.setTag("aws.athena.queryExecution.id", ((StartQueryExecutionResponse) response).queryExecutionId());
        } else if (response instanceof CreateNamedQueryResponse) {
            span.setTag("aws.athena.namedQuery.id", ((CreateNamedQueryResponse) response).namedQueryId());
        } else if (response instanceof ListNamedQueriesResponse) {
            span.setTag("aws.athena.namedQuery.ids", ((ListNamedQueriesResponse) response).namedQueryIds());
        } else if (response instanceof ListQueryExecutionsResponse) {
            span.setTag("aws.athena.queryExecution.ids",
                    ((ListQueryExecutionsResponse) response).queryExecutionIds());
        }
    }

    /**
     * The database lives in the optional execution context for StartQueryExecution but directly on
     * CreateNamedQuery; the null check keeps a request without a context from throwing.
     */
    private String getDatabaseName(SdkRequest request) {
        if (request instanceof StartQueryExecutionRequest) {
            QueryExecutionContext context = ((StartQueryExecutionRequest) request).queryExecutionContext();
            return context != null ? context.database() : null;
        }
        if (request instanceof CreateNamedQueryRequest) {
            return ((CreateNamedQueryRequest) request).database();
        }
        return null;
    }

    /**
     * CreateWorkGroup names its workgroup through name(), every other listed type through
     * workGroup(); the value is whatever the request holds and may itself be null.
     */
    private String getWorkGroupName(SdkRequest request) {
        if (request instanceof StartQueryExecutionRequest) {
            return ((StartQueryExecutionRequest) request).workGroup();
        } else if (request instanceof CreateNamedQueryRequest) {
            return ((CreateNamedQueryRequest) request).workGroup();
        } else if (request instanceof CreateWorkGroupRequest) {
            return ((CreateWorkGroupRequest) request).name();
        } else if (request instanceof DeleteWorkGroupRequest) {
            return ((DeleteWorkGroupRequest) request).workGroup();
        } else if (request instanceof GetWorkGroupRequest) {
            return ((GetWorkGroupRequest) request).workGroup();
        } else if (request instanceof ListNamedQueriesRequest) {
            return ((ListNamedQueriesRequest) request).workGroup();
        } else if (request instanceof ListQueryExecutionsRequest) {
            return ((ListQueryExecutionsRequest) request).workGroup();
        } else if (request instanceof UpdateWorkGroupRequest) {
            return ((UpdateWorkGroupRequest) request).workGroup();
        }
        return null;
    }

    /**
     * Only the three tag requests carry a resource ARN; it is returned whole, whatever resource it
     * names.
     */
    private String getResourceARN(SdkRequest request) {
        if (request instanceof ListTagsForResourceRequest) {
            return ((ListTagsForResourceRequest) request).resourceARN();
        } else if (request instanceof TagResourceRequest) {
            return ((TagResourceRequest) request).resourceARN();
        } else if (request instanceof UntagResourceRequest) {
            return ((UntagResourceRequest) request).resourceARN();
        }
        return null;
    }

    /**
     * The text after ":workgroup/" of the resource ARN, e.g. "primary" for
     * "arn:aws:athena:us-east-1:111122223333:workgroup/primary".
     */
    private String getWorkGroupARN(SdkRequest request) {
        // An ARN without the marker gives -1, and one that starts with it gives 0, so both return
        // null; everything after the marker is kept, slashes included.
        String workGroupArn = getResourceARN(request);
        if (workGroupArn != null) {
            int idx = workGroupArn.indexOf(":workgroup/");
            if (idx > 0) {
                return workGroupArn.substring(idx + ":workgroup/".length());
            }
        }
        return null;
    }

}
