/*
 * Defines the span tag keys used on MongoDB command spans: generic database keys plus MongoDB
 * database, collection, command name and command text.
 */
package io.ixmevo.agent.trace.instrument.integrations.mongodb;

public interface MongoDBTags {

    String DB_TYPE = "db.type";
    String DB_INSTANCE = "db.instance";
    String DB_HOST = "db.host";
    String DB_PORT = "db.port";

    String MONGODB_DATABASE_NAME = "mongodb.database.name";
    String MONGODB_COLLECTION_NAME = "mongodb.collection.name";
    String MONGODB_COMMAND_NAME = "mongodb.command.name";
    String MONGODB_COMMAND = "mongodb.command";

}
