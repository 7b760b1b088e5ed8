/*
 * Forwards each chunk read from a stream to a WebSocketClient by sending the same byte range.
 */
package io.ixmevo.agent.debug.core.stream.impl;

import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.debug.core.stream.StreamCallback;
import io.ixmevo.agent.debug.core.ws.WebSocketClient;

import java.io.IOException;

public class WebSocketStreamCallback implements StreamCallback {

    private final WebSocketClient webSocketClient;

    public WebSocketStreamCallback(WebSocketClient webSocketClient) {
        this.webSocketClient = webSocketClient;
    }

    public void onRead(byte[] data, int off, int len) {
        try {
            webSocketClient.send(data, off, len);
        } catch (IOException e) {
            // The IOException is wrapped with the client URL and handed to
            // ExceptionUtils.sneakyThrow, because onRead declares no checked exceptions.
            ExceptionUtils.sneakyThrow(new IOException("Unable to send message to " + webSocketClient.getUrl(), e));
        }
    }

}
