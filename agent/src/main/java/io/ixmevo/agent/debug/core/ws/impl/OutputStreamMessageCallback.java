/*
 * Writes each received WebSocket message to an OutputStream and reports its size to DebuggerBridge
 * first. The stream can be given directly, in which case it is wrapped in a completed future, or
 * as a future that each message waits on.
 */
package io.ixmevo.agent.debug.core.ws.impl;

import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.debug.core.DebuggerBridge;
import io.ixmevo.agent.debug.core.ws.WebSocketClient;
import io.ixmevo.agent.debug.core.ws.WebSocketMessageCallback;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class OutputStreamMessageCallback implements WebSocketMessageCallback {

    private final Future<OutputStream> outputStreamFuture;

    public OutputStreamMessageCallback(OutputStream outputStream) {
        this.outputStreamFuture = CompletableFuture.completedFuture(outputStream);
    }

    public OutputStreamMessageCallback(Future<OutputStream> outputStreamFuture) {
        this.outputStreamFuture = outputStreamFuture;
    }

    @Override
    public void onMessage(WebSocketClient webSocketClient, byte[] message) {
        // Report the amount of data received via WebSocket connection
        DebuggerBridge.onDataRead(message.length);
        // Write the data
        try {
            // get blocks until the stream is available, and any failure, including a failed
            // future, is rethrown unchecked to the caller.
            OutputStream outputStream = outputStreamFuture.get();
            outputStream.write(message);
            outputStream.flush();
        } catch (Exception e) {
            ExceptionUtils.sneakyThrow(e);
        }
    }

    /**
     * The reported size counts UTF-16 characters, while the bytes written are UTF-8, so "é" counts
     * 1 but writes 2 bytes.
     */
    @Override
    public void onMessage(WebSocketClient webSocketClient, String message) {
        // Report the amount of data received via WebSocket connection
        DebuggerBridge.onDataRead(message.length());
        // Write the data
        try {
            OutputStream outputStream = outputStreamFuture.get();
            outputStream.write(message.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        } catch (Exception e) {
            ExceptionUtils.sneakyThrow(e);
        }
    }

}
