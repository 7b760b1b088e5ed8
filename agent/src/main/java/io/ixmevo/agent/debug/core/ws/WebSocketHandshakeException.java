package io.ixmevo.agent.debug.core.ws;

import java.io.IOException;

/**
 * Thrown when the WebSocket upgrade to the debug broker does not complete. The message carries the
 * broker's reason (response body, a fixed text for 401/409/429, or the status reason phrase).
 */
public class WebSocketHandshakeException extends IOException {

    public WebSocketHandshakeException(String message) {
        super(message);
    }

    public WebSocketHandshakeException(String message, Throwable cause) {
        super(message, cause);
    }

}
