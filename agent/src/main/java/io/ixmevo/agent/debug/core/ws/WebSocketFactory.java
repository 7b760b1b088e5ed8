/*
 * Static factory that builds the message callback and client implementations, so callers depend
 * only on the WebSocketMessageCallback and WebSocketClient interfaces.
 */
package io.ixmevo.agent.debug.core.ws;

import io.ixmevo.agent.debug.core.ws.impl.NettyWebSocketClient;
import io.ixmevo.agent.debug.core.ws.impl.OutputStreamMessageCallback;

import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class WebSocketFactory {

    private WebSocketFactory() {
    }

    /**
     * Each call wraps the given stream in a new OutputStreamMessageCallback.
     */
    public static WebSocketMessageCallback createWebSocketMessageCallback(OutputStream os) {
        return new OutputStreamMessageCallback(os);
    }

    /**
     * All arguments, including the latch and headers, go unchanged to the NettyWebSocketClient
     * constructor, and any exception it throws propagates to the caller.
     */
    public static WebSocketClient createWebSocketClient(String host, int port, String authToken, String sessionName,
                                                        WebSocketMessageCallback messageCallback,
                                                        final CountDownLatch closedCountDownLatch,
                                                        final Map<String, String> headers)
            throws Exception {
        return new NettyWebSocketClient(host, port, authToken, sessionName, messageCallback, closedCountDownLatch, headers);
    }
}
