/*
 * Turns Athena calls made through AWS SDK v1 into span data. processRequest reads the caller's
 * original request, sets the database type and operation type tags, then picks one request type
 * and tags its identifiers, names, tags and optionally its query text. processResponse does the
 * same for the returned result object. getOperationName builds a label for the call from private
 * lookups: the database name first, then the workgroup name, then a workgroup name cut from a
 * resource ARN, and finally a fixed fallback. The domain name and class name are constant for
 * every request.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.athena;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.athena.model.BatchGetNamedQueryRequest;
import com.amazonaws.services.athena.model.BatchGetNamedQueryResult;
import com.amazonaws.services.athena.model.BatchGetQueryExecutionRequest;
import com.amazonaws.services.athena.model.BatchGetQueryExecutionResult;
import com.amazonaws.services.athena.model.CreateNamedQueryRequest;
import com.amazonaws.services.athena.model.CreateNamedQueryResult;
import com.amazonaws.services.athena.model.CreateWorkGroupRequest;
import com.amazonaws.services.athena.model.CreateWorkGroupResult;
import com.amazonaws.services.athena.model.DeleteNamedQueryRequest;
import com.amazonaws.services.athena.model.DeleteNamedQueryResult;
import com.amazonaws.services.athena.model.DeleteWorkGroupRequest;
import com.amazonaws.services.athena.model.DeleteWorkGroupResult;
import com.amazonaws.services.athena.model.GetNamedQueryRequest;
import com.amazonaws.services.athena.model.GetNamedQueryResult;
import com.amazonaws.services.athena.model.GetQueryExecutionRequest;
import com.amazonaws.services.athena.model.GetQueryExecutionResult;
import com.amazonaws.services.athena.model.GetQueryResultsRequest;
import com.amazonaws.services.athena.model.GetQueryResultsResult;
import com.amazonaws.services.athena.model.GetWorkGroupRequest;
import com.amazonaws.services.athena.model.GetWorkGroupResult;
import com.amazonaws.services.athena.model.ListNamedQueriesRequest;
import com.amazonaws.services.athena.model.ListNamedQueriesResult;
import com.amazonaws.services.athena.model.ListQueryExecutionsRequest;
import com.amazonaws.services.athena.model.ListQueryExecutionsResult;
import com.amazonaws.services.athena.model.ListTagsForResourceRequest;
import com.amazonaws.services.athena.model.ListTagsForResourceResult;
import com.amazonaws.services.athena.model.ListWorkGroupsRequest;
import com.amazonaws.services.athena.model.ListWorkGroupsResult;
import com.amazonaws.services.athena.model.QueryExecutionContext;
import com.amazonaws.services.athena.model.StartQueryExecutionRequest;
import com.amazonaws.services.athena.model.StartQueryExecutionResult;
import com.amazonaws.services.athena.model.StopQueryExecutionRequest;
import com.amazonaws.services.athena.model.StopQueryExecutionResult;
import com.amazonaws.services.athena.model.TagResourceRequest;
import com.amazonaws.services.athena.model.TagResourceResult;
import com.amazonaws.services.athena.model.UntagResourceRequest;
import com.amazonaws.services.athena.model.UntagResourceResult;
import com.amazonaws.services.athena.model.UpdateWorkGroupRequest;
import com.amazonaws.services.athena.model.UpdateWorkGroupResult;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import io.ixmevo.agent.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import io.ixmevo.agent.trace.span.IxmevoSpan;

public class AwsAthenaSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Read once when each processor is created, with false as the default; when it is true,
     * db.statement is left off both StartQueryExecution and CreateNamedQuery spans, and every
     * other tag is still set.
     */
    private final boolean MASK_STATEMENT =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.aws.athena.statement.mask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonAthena";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Athena";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "DB";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-Athena";
    }

    /**
     * For example, a StartQueryExecutionRequest for database "sales" in workgroup "primary" yields
     * "sales"; with no execution context it yields "primary"; a TagResourceRequest for
     * "arn:aws:athena:region:account:workgroup/etl" yields "etl"; a ListWorkGroupsRequest matches
     * no lookup and yields "AWSServiceRequest".
     */
    @Override
    public String getOperationName(AmazonWebServiceRequest request) {
        String databaseName = getDatabaseName(request);
        if (databaseName != null) return databaseName;

        String workGroupName = getWorkGroupName(request);
        if (workGroupName != null) return workGroupName;

        String workGroupARN = getWorkGroupARN(request);
        if (workGroupARN != null) return workGroupARN;

        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(IxmevoSpan span, Request request) {
        // The original model request is what the instanceof checks below and the private lookups
        // dispatch on.
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();

        span.setTag("db.type", "aws-athena");
        // The operation type comes from the shared helper, keyed on the normalized service name
        // and the request object.
        span.setTag("operation.type",
                AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        // Only the first matching branch runs; request types not named in this chain get only the
        // two tags set above.
        if (amazonWebServiceRequest instanceof StartQueryExecutionRequest) {
            // This can be null when the request has no query execution context, since
            // getDatabaseName returns null then.
            span.setTag("db.instance", getDatabaseName(amazonWebServiceRequest));
            if (!MASK_STATEMENT) {
                span.setTag("db.statement", getQuery(amazonWebServiceRequest));
            }
            span.setTag("aws.athena.workgroup.name",
                    ((StartQueryExecutionRequest) amazonWebServiceRequest).getWorkGroup());
        } else if (amazonWebServiceRequest instanceof StopQueryExecutionRequest) {
            span.setTag("aws.athena.queryExecution.id",
                    ((StopQueryExecutionRequest) amazonWebServiceRequest).getQueryExecutionId());
        } else if (amazonWebServiceRequest instanceof BatchGetNamedQueryRequest) {
            // The list of ids is passed to setTag as it is, not joined into a string.
            span.setTag("aws.athena.namedQuery.ids",
                    ((BatchGetNamedQueryRequest) amazonWebServiceRequest).getNamedQueryIds());
        } else if (amazonWebServiceRequest instanceof BatchGetQueryExecutionRequest) {
            span.setTag("aws.athena.queryExecution.ids",
                    ((BatchGetQueryExecutionRequest) amazonWebServiceRequest).getQueryExecutionIds());
        } else if (amazonWebServiceRequest instanceof CreateNamedQueryRequest) {
            // CreateNamedQueryRequest gets the same database and statement handling as
            // StartQueryExecutionRequest, plus the query name.
            span.setTag("db.instance", getDatabaseName(amazonWebServiceRequest));
            if (!MASK_STATEMENT) {
                span.setTag("db.statement", getQuery(amazonWebServiceRequest));
            }
            span.setTag("aws.athena.query.name", ((CreateNamedQueryRequest) amazonWebServiceRequest).getName());
            span.setTag("aws.athena.workgroup.name",
                    ((CreateNamedQueryRequest) amazonWebServiceRequest).getWorkGroup());
        } else if (amazonWebServiceRequest instanceof CreateWorkGroupRequest) {
            // For a new workgroup its name is the workgroup identifier, so it goes under the same
            // tag key that later requests fill from getWorkGroup.
            span.setTag("aws.athena.workgroup.name",
                    ((CreateWorkGroupRequest) amazonWebServiceRequest).getName());
            span.setTag("aws.athena.workgroup.configuration",
                    ((CreateWorkGroupRequest) amazonWebServiceRequest).getConfiguration());
            span.setTag("aws.athena.tags",
                    ((CreateWorkGroupRequest) amazonWebServiceRequest).getTags());
        } else if (amazonWebServiceRequest instanceof DeleteNamedQueryRequest) {
            span.setTag("aws.athena.namedQuery.id",
                    ((DeleteNamedQueryRequest) amazonWebServiceRequest).getNamedQueryId());
        } else if (amazonWebServiceRequest instanceof DeleteWorkGroupRequest) {
            span.setTag("aws.athena.workgroup.name",
                    ((DeleteWorkGroupRequest) amazonWebServiceRequest).getWorkGroup());
        } else if (amazonWebServiceRequest instanceof GetNamedQueryRequest) {
            span.setTag("aws.athena.namedQuery.id",
                    ((GetNamedQueryRequest) amazonWebServiceRequest).getNamedQueryId());
        } else if (amazonWebServiceRequest instanceof GetQueryExecutionRequest) {
            span.setTag("aws.athena.queryExecution.id",
                    ((GetQueryExecutionRequest) amazonWebServiceRequest).getQueryExecutionId());
        } else if (amazonWebServiceRequest instanceof GetQueryResultsRequest) {
            span.setTag("aws.athena.queryExecution.id",
                    ((GetQueryResultsRequest) amazonWebServiceRequest).getQueryExecutionId());
        } else if (amazonWebServiceRequest instanceof GetWorkGroupRequest) {
            span.setTag("aws.athena.workgroup.name",
                    ((GetWorkGroupRequest) amazonWebServiceRequest).getWorkGroup());
        } else if (amazonWebServiceRequest instanceof ListNamedQueriesRequest) {
            span.setTag("aws.athena.workgroup.name",
                    ((ListNamedQueriesRequest) amazonWebServiceRequest).getWorkGroup());
        } else if (amazonWebServiceRequest instanceof ListQueryExecutionsRequest) {
            span.setTag("aws.athena.workgroup.name",
                    ((ListQueryExecutionsRequest) amazonWebServiceRequest).getWorkGroup());
        } else if (amazonWebServiceRequest instanceof ListTagsForResourceRequest) {
            // The full resource ARN is tagged here, whereas getOperationName keeps only the part
            // after ":workgroup/".
            span.setTag("aws.athena.workgroup.arn",
                    ((ListTagsForResourceRequest) amazonWebServiceRequest).getResourceARN());
        } else if (amazonWebServiceRequest instanceof ListWorkGroupsRequest) {
        } else if (amazonWebServiceRequest instanceof TagResourceRequest) {
            span.setTag("aws.athena.workgroup.arn",
                    ((TagResourceRequest) amazonWebServiceRequest).getResourceARN());
            span.setTag("aws.athena.tags",
                    ((TagResourceRequest) amazonWebServiceRequest).getTags());
        } else if (amazonWebServiceRequest instanceof UntagResourceRequest) {
            span.setTag("aws.athena.workgroup.arn",
                    ((UntagResourceRequest) amazonWebServiceRequest).getResourceARN());
            // The tag keys being removed go under aws.athena.tags, the same key TagResourceRequest
            // uses for the full tags.
            span.setTag("aws.athena.tags",
                    ((UntagResourceRequest) amazonWebServiceRequest).getTagKeys());
        } else if (amazonWebServiceRequest instanceof UpdateWorkGroupRequest) {
            span.setTag("aws.athena.workgroup.name",
                    ((UpdateWorkGroupRequest) amazonWebServiceRequest).getWorkGroup());
            // State and configuration updates are tagged together with the name, so one span
            // records the whole change.
            span.setTag("aws.athena.workgroup.state",
                    ((UpdateWorkGroupRequest) amazonWebServiceRequest).getState());
            span.setTag("aws.athena.workgroup.configuration.updates",
                    ((UpdateWorkGroupRequest) amazonWebServiceRequest).getConfigurationUpdates());
        }

    }

    @Override
    public void processResponse(IxmevoSpan span, Response response) {
        // The response body is typed as Object; a null or unrecognized body fails every instanceof
        // test and adds no tags.
        Object awsResponse = response.getAwsResponse();
        if (awsResponse instanceof StartQueryExecutionResult) {
            // The execution id only exists on the result of a start call, so it is taken here
            // rather than in processRequest.
            span.setTag("aws.athena.queryExecution.id",
                    ((StartQueryExecutionResult) awsResponse).getQueryExecutionId());
        } else if (awsResponse instanceof StopQueryExecutionResult) {
        } else if (awsResponse instanceof BatchGetNamedQueryResult) {
            span.setTag("aws.athena.namedQueries",
                    ((BatchGetNamedQueryResult) awsResponse).getNamedQueries());
            // Ids Athena could not process are tagged separately from the named queries it did
            // return.
            span.setTag("aws.athena.unprocessed.namedQuery.ids",
                    ((BatchGetNamedQueryResult) awsResponse).getUnprocessedNamedQueryIds());
        } else if (awsResponse instanceof BatchGetQueryExecutionResult) {
            span.setTag("aws.athena.queryExecutions",
                    ((BatchGetQueryExecutionResult) awsResponse).getQueryExecutions());
            span.setTag("aws.athena.unprocessed.queryExecution.ids",
                    ((BatchGetQueryExecutionResult) awsResponse).getUnprocessedQueryExecutionIds());
        } else if (awsResponse instanceof CreateNamedQueryResult) {
            span.setTag("aws.athena.namedQuery.id",
                    ((CreateNamedQueryResult) awsResponse).getNamedQueryId());
        } else if (awsResponse instanceof CreateWorkGroupResult) {
        } else if (awsResponse instanceof DeleteNamedQueryResult) {
        } else if (awsResponse instanceof DeleteWorkGroupResult) {
        } else if (awsResponse instanceof GetNamedQueryResult) {
            span.setTag("aws.athena.namedQuery",
                    ((GetNamedQueryResult) awsResponse).getNamedQuery());
        } else if (awsResponse instanceof GetQueryExecutionResult) {
            span.setTag("aws.athena.queryExecution",
                    ((GetQueryExecutionResult) awsResponse).getQueryExecution());
        } else if (awsResponse instanceof GetQueryResultsResult) {
        } else if (awsResponse instanceof GetWorkGroupResult) {
            span.setTag("aws.athena.workgroup",
                    ((GetWorkGroupResult) awsResponse).getWorkGroup());
        } else if (awsResponse instanceof ListNamedQueriesResult) {
            // List results carry only ids, so a span for a list call records ids, not the full
            // objects.
            span.setTag("aws.athena.namedQuery.ids",
                    ((ListNamedQueriesResult) awsResponse).getNamedQueryIds());
        } else if (awsResponse instanceof ListQueryExecutionsResult) {
            span.setTag("aws.athena.queryExecution.ids",
                    ((ListQueryExecutionsResult) awsResponse).getQueryExecutionIds());
        } else if (awsResponse instanceof ListTagsForResourceResult) {
            span.setTag("aws.athena.tags",
                    ((ListTagsForResourceResult) awsResponse).getTags());
        } else if (awsResponse instanceof ListWorkGroupsResult) {
            // The summaries list goes to the span as returned, without being reduced to names.
            span.setTag("aws.athena.workgroup.summaries",
                    ((ListWorkGroupsResult) awsResponse).getWorkGroups());
        } else if (awsResponse instanceof TagResourceResult) {
        } else if (awsResponse instanceof UntagResourceResult) {
        } else if (awsResponse instanceof UpdateWorkGroupResult) {
        }
    }

    /**
     * Returns the query string only for the two request types that carry one, and null for any
     * other type; processRequest calls it only from those two branches.
     */
    private String getQuery(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof StartQueryExecutionRequest) {
            return ((StartQueryExecutionRequest) amazonWebServiceRequest).getQueryString();
        }

        if (amazonWebServiceRequest instanceof CreateNamedQueryRequest) {
            return ((CreateNamedQueryRequest) amazonWebServiceRequest).getQueryString();
        }

        return null;
    }

    private String getDatabaseName(AmazonWebServiceRequest amazonWebServiceRequest) {
        // The database sits in the optional execution context for start requests but directly on
        // the request for named-query creation.
        if (amazonWebServiceRequest instanceof StartQueryExecutionRequest) {
            // The query execution context is optional on the request
            QueryExecutionContext context =
                    ((StartQueryExecutionRequest) amazonWebServiceRequest).getQueryExecutionContext();
            return context != null ? context.getDatabase() : null;
        }

        if (amazonWebServiceRequest instanceof CreateNamedQueryRequest) {
            return ((CreateNamedQueryRequest) amazonWebServiceRequest).getDatabase();
        }

        return null;
    }

    /**
     * Covers the request types that name a workgroup directly; tag requests, which identify it by
     * ARN, are handled by getWorkGroupARN.
     */
    private String getWorkGroupName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof StartQueryExecutionRequest) {
            return ((StartQueryExecutionRequest) amazonWebServiceRequest).getWorkGroup();
        }

        if (amazonWebServiceRequest instanceof CreateNamedQueryRequest) {
            return ((CreateNamedQueryRequest) amazonWebServiceRequest).getWorkGroup();
        }

        if (amazonWebServiceRequest instanceof CreateWorkGroupRequest) {
            return ((CreateWorkGroupRequest) amazonWebServiceRequest).getName();
        }

        if (amazonWebServiceRequest instanceof DeleteWorkGroupRequest) {
            return ((DeleteWorkGroupRequest) amazonWebServiceRequest).getWorkGroup();
        }

        if (amazonWebServiceRequest instanceof GetWorkGroupRequest) {
            return ((GetWorkGroupRequest) amazonWebServiceRequest).getWorkGroup();
        }

        if (amazonWebServiceRequest instanceof ListNamedQueriesRequest) {
            return ((ListNamedQueriesRequest) amazonWebServiceRequest).getWorkGroup();
        }

        if (amazonWebServiceRequest instanceof ListQueryExecutionsRequest) {
            return ((ListQueryExecutionsRequest) amazonWebServiceRequest).getWorkGroup();
        }

        if (amazonWebServiceRequest instanceof UpdateWorkGroupRequest) {
            return ((UpdateWorkGroupRequest) amazonWebServiceRequest).getWorkGroup();
        }

        return null;
    }

    /**
     * Reads the resource ARN from the three tagging request types and returns the text after the
     * ":workgroup/" marker.
     */
    private String getWorkGroupARN(AmazonWebServiceRequest amazonWebServiceRequest) {
        String workGroupArn = null;
        if (amazonWebServiceRequest instanceof ListTagsForResourceRequest) {
            workGroupArn = ((ListTagsForResourceRequest) amazonWebServiceRequest).getResourceARN();
        } else if (amazonWebServiceRequest instanceof TagResourceRequest) {
            workGroupArn = ((TagResourceRequest) amazonWebServiceRequest).getResourceARN();

        } else if (amazonWebServiceRequest instanceof UntagResourceRequest) {
            workGroupArn = ((UntagResourceRequest) amazonWebServiceRequest).getResourceARN();
        }

        if (workGroupArn != null) {
            int idx = workGroupArn.indexOf(":workgroup/");
            // A marker at index 0 is rejected along with a missing one (-1); for
            // "arn:aws:athena:region:account:workgroup/etl" the index is positive and everything
            // after the marker, "etl", is returned.
            if (idx > 0) {
                return workGroupArn.substring(idx + ":workgroup/".length());
            }
        }

        // Null is returned for other request types, a null ARN, or an ARN without the marker past
        // its first character, which leaves getOperationName on its fallback.
        return null;
    }

}
