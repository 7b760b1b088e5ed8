/*
 * Receives each chunk read from a stream as an array range.
 */
package io.ixmevo.agent.debug.core.stream;

public interface StreamCallback {

    void onRead(byte[] data, int off, int len);

}
