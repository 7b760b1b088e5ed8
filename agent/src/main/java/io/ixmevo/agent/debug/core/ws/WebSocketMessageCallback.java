/*
 * Receives binary or text messages together with the client they belong to.
 */
package io.ixmevo.agent.debug.core.ws;

public interface WebSocketMessageCallback {

    void onMessage(WebSocketClient webSocketClient, byte[] data);

    void onMessage(WebSocketClient webSocketClient, String data);

}
