/*
 * Each call returns a new WebSocketStreamCallback that forwards read chunks to the given client.
 */
package io.ixmevo.agent.debug.core.stream;

import io.ixmevo.agent.debug.core.stream.impl.WebSocketStreamCallback;
import io.ixmevo.agent.debug.core.ws.WebSocketClient;

public final class StreamFactory {

    private StreamFactory() {
    }

    public static StreamCallback createStreamCallback(WebSocketClient webSocketClient) {
        return new WebSocketStreamCallback(webSocketClient);
    }

}
