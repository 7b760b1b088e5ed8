/*
 * Holds the tag keys that the Elasticsearch span code writes and that the v6_4 advice reads back.
 */
package io.ixmevo.agent.trace.instrument.integrations.elasticsearch;

public interface ElasticsearchTags {

    String DB_TYPE="db.type";
    String ES_HOST="elasticsearch.host";
    String ES_URI="elasticsearch.uri";
    String ES_NORMALIZED_URI="elasticsearch.normalized_uri";
    String ES_METHOD="elasticsearch.method";
    String ES_BODY="elasticsearch.body";

}
