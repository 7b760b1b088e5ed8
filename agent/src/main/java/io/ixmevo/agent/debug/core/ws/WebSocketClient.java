/*
 * Contract for a WebSocket connection: text, binary and byte-range sends, ping, close message,
 * closing, state queries, blocking waits for closure with or without a timeout, and destroy.
 */
package io.ixmevo.agent.debug.core.ws;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public interface WebSocketClient {

    String getUrl();

    void send(String message) throws IOException;

    void send(byte[] data) throws IOException;

    void send(byte[] data, int off, int len) throws IOException;

    void ping() throws IOException;

    void sendCloseMessage(int closeCode, String closeReason) throws IOException;

    void close();

    boolean isClosed();

    boolean isClosedGracefully();

    boolean waitUntilClosed();

    boolean waitUntilClosed(long time, TimeUnit unit);

    void destroy();

}
