/*
 * Span tag keys for the DynamoDB integration: generic db.* keys with the same strings Athena uses,
 * plus table name and throttling keys.
 */
package io.ixmevo.agent.trace.instrument.integrations.aws.sdk.dynamodb;

public interface AwsDynamoDBTags {

    String DB_STATEMENT = "db.statement";
    String DB_STATEMENT_TYPE = "db.statement_type";
    String DB_INSTANCE = "db.instance";
    String DB_TYPE = "db.type";
    String TABLE_NAME = "aws.dynamodb.table.name";
    String REQUEST_THROTTLED = "aws.dynamodb.request.throttled";

}
