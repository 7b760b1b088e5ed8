/*
 * Names the span tag keys that the Athena integration writes, as string constants on an interface
 * so classes that implement it can use them unqualified.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.athena;

public interface AwsAthenaTags {

    /**
     * The db.* keys carry no aws.athena prefix and use the same strings as the matching constants
     * in AwsDynamoDBTags, so both services fill the same generic database tags.
     */
    String DB_STATEMENT = "db.statement";
    String DB_INSTANCE = "db.instance";
    String DB_TYPE = "db.type";
    String S3_OUTPUT_LOCATION = "aws.athena.s3.outputLocation";
    String QUERY_NAME = "aws.athena.query.name";
    String WORKGROUP_NAME = "aws.athena.workgroup.name";
    String WORKGROUP_ARN = "aws.athena.workgroup.arn";
    String WORKGROUP_STATE = "aws.athena.workgroup.state";
    String WORKGROUP_CONFIGURATION = "aws.athena.workgroup.configuration";
    String WORKGROUP_CONFIGURATION_UPDATES = "aws.athena.workgroup.configuration.updates";
    String WORKGROUP = "aws.athena.workgroup";
    String WORKGROUP_SUMMARIES = "aws.athena.workgroup.summaries";
    String TAGS = "aws.athena.tags";
    String TAG_KEYS = "aws.athena.tags";
    /**
     * Query execution and named query keys each come in four forms: id, ids, and the same two
     * under an aws.athena.unprocessed prefix.
     */
    String QUERY_EXECUTION_ID = "aws.athena.queryExecution.id";
    String QUERY_EXECUTION_IDS = "aws.athena.queryExecution.ids";
    String UNPROCESSED_QUERY_EXECUTION_ID = "aws.athena.unprocessed.queryExecution.id";
    String UNPROCESSED_QUERY_EXECUTION_IDS = "aws.athena.unprocessed.queryExecution.ids";
    String QUERY_EXECUTION = "aws.athena.queryExecution";
    String QUERY_EXECUTIONS = "aws.athena.queryExecutions";
    String NAMED_QUERY_ID = "aws.athena.namedQuery.id";
    String NAMED_QUERY_IDS = "aws.athena.namedQuery.ids";
    String UNPROCESSED_NAMED_QUERY_ID = "aws.athena.unprocessed.namedQuery.id";
    String UNPROCESSED_NAMED_QUERY_IDS = "aws.athena.unprocessed.namedQuery.ids";
    String NAMED_QUERY = "aws.athena.namedQuery";
    String NAMED_QUERIES = "aws.athena.namedQueries";

}
