/*
 * Checks that MongoDBHelper maps command names to READ, WRITE or DELETE, and to an empty string
 * for a command outside those sets, such as aggregate.
 */
package io.ixmevo.agent.trace.integrations.mongodb;

import io.ixmevo.agent.trace.instrument.integrations.mongodb.advice.MongoDBHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MongoDBHelperTest {

    @Test
    void commandNamesGiveOperationTypes() {
        // findAndModify is typed READ even though it can change a document.
        assertEquals("READ", MongoDBHelper.getOperationType("findAndModify"));
        assertEquals("READ", MongoDBHelper.getOperationType("getMore"));
        assertEquals("WRITE", MongoDBHelper.getOperationType("insert"));
        assertEquals("WRITE", MongoDBHelper.getOperationType("update"));
        assertEquals("DELETE", MongoDBHelper.getOperationType("delete"));
        // An empty string, not null, is the result for a command with no type.
        assertEquals("", MongoDBHelper.getOperationType("aggregate"));
    }
}
