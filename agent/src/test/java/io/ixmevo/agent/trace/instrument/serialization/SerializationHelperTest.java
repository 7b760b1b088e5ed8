/*
 * Tests SerializationHelper, which turns objects into JSON by reading their fields, never their
 * getters, and leaves out empty strings. Past a fixed nesting depth an object is written as {},
 * and that depth limit is also what stops reference cycles. The class also flags streams as values
 * to skip, and cuts long exception messages to a fixed length.
 */
package io.ixmevo.agent.trace.instrument.serialization;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerializationHelperTest {

    @SuppressWarnings("unused")
    static class Node {
        private final String name;
        private final Node next;
        /**
         * Missing from the expected JSON, so a field holding an empty string is left out.
         */
        private final String empty = "";

        Node(String name, Node next) {
            this.name = name;
            this.next = next;
        }

        /**
         * Serialization that called getters would throw here and fail the test.
         */
        public String getComputed() {
            throw new IllegalStateException("getters must not run");
        }
    }

    @Test
    void writesFieldsWithoutGettersAndCutsDeepGraphs() throws Exception {
        Node chain = new Node("1", new Node("2", new Node("3", new Node("4", new Node("5", null)))));

        String json = SerializationHelper.serializeData(chain);

        // Nodes "1" to "3" are written in full; the object in "3"'s next field becomes {}, so "4"
        // and "5" never appear.
        assertEquals("{\"name\":\"1\",\"next\":{\"name\":\"2\",\"next\":{\"name\":\"3\",\"next\":{}}}}", json);
    }

    @SuppressWarnings("unused")
    static class Peer {
        private final String tag;
        private Peer peer;

        Peer(String tag) {
            this.tag = tag;
        }
    }

    @Test
    void cyclesEndAtTheDepthLimit() throws Exception {
        Peer a = new Peer("a");
        Peer b = new Peer("b");
        a.peer = b;
        b.peer = a;

        // Object a is written a second time, so nothing else spots the cycle; it ends only where
        // the depth limit turns the next object into {}.
        assertEquals("{\"tag\":\"a\",\"peer\":{\"tag\":\"b\",\"peer\":{\"tag\":\"a\",\"peer\":{}}}}",
                SerializationHelper.serializeData(a));
    }

    @Test
    void skipsStreams() {
        assertTrue(SerializationHelper.shouldSkipValueFromSerialization(new ByteArrayInputStream(new byte[0])));
        assertTrue(SerializationHelper.shouldSkipValueFromSerialization(new ByteArrayOutputStream()));
        assertFalse(SerializationHelper.shouldSkipValueFromSerialization("text"));
        assertFalse(SerializationHelper.shouldSkipValueFromSerialization(null));
    }

    @Test
    void cutsLongErrorMessages() {
        // Builds 150 'x' characters by replacing the NUL characters of a fresh char array.
        String longMessage = new String(new char[150]).replace('\0', 'x');

        String message = SerializationHelper.generateSerializationErrorMessage(new RuntimeException(longMessage));

        // The 150 characters become 100: the first 96 of the message plus the four characters of "
        // ...".
        assertEquals(100, message.length());
        assertTrue(message.endsWith(" ..."));
        assertEquals("short", SerializationHelper.generateSerializationErrorMessage(new RuntimeException("short")));
        // An exception with no message gives null, not an empty string.
        assertNull(SerializationHelper.generateSerializationErrorMessage(new RuntimeException()));
    }

}
