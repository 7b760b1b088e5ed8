/*
 * Opens a WebSocket connection to a broker through Netty, runs the upgrade handshake and then
 * passes incoming frames to a callback while exposing send, ping and close operations. The
 * constructor does the whole setup in order: it configures the bootstrap, connects, builds the
 * handshaker and its promise, then blocks until the handshake ends or fails. The inner handler
 * runs on the event loop thread. It completes or fails the shared handshake promise and stores any
 * failed HTTP response on the channel, where the constructing thread reads it to build the error
 * message. A close latch, counted down when the channel goes inactive, backs isClosed and both
 * waitUntilClosed methods.
 */
package io.ixmevo.agent.debug.core.ws.impl;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ThreadUtils;
import io.ixmevo.agent.debug.core.ws.WebSocketClient;
import io.ixmevo.agent.debug.core.ws.WebSocketHandshakeException;
import io.ixmevo.agent.debug.core.ws.WebSocketMessageCallback;
import io.ixmevo.agent.thirdparty.io.netty.bootstrap.Bootstrap;
import io.ixmevo.agent.thirdparty.io.netty.buffer.ByteBuf;
import io.ixmevo.agent.thirdparty.io.netty.buffer.Unpooled;
import io.ixmevo.agent.thirdparty.io.netty.channel.Channel;
import io.ixmevo.agent.thirdparty.io.netty.channel.ChannelFuture;
import io.ixmevo.agent.thirdparty.io.netty.channel.ChannelHandlerContext;
import io.ixmevo.agent.thirdparty.io.netty.channel.ChannelInitializer;
import io.ixmevo.agent.thirdparty.io.netty.channel.ChannelOption;
import io.ixmevo.agent.thirdparty.io.netty.channel.ChannelPromise;
import io.ixmevo.agent.thirdparty.io.netty.channel.EventLoopGroup;
import io.ixmevo.agent.thirdparty.io.netty.channel.SimpleChannelInboundHandler;
import io.ixmevo.agent.thirdparty.io.netty.channel.nio.NioEventLoopGroup;
import io.ixmevo.agent.thirdparty.io.netty.channel.socket.SocketChannel;
import io.ixmevo.agent.thirdparty.io.netty.channel.socket.nio.NioSocketChannel;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.DefaultHttpHeaders;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.FullHttpResponse;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.HttpClientCodec;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.HttpHeaders;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.HttpObjectAggregator;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.HttpResponseStatus;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.ixmevo.agent.thirdparty.io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.ixmevo.agent.thirdparty.io.netty.handler.ssl.SslContext;
import io.ixmevo.agent.thirdparty.io.netty.handler.ssl.SslContextBuilder;
import io.ixmevo.agent.thirdparty.io.netty.handler.timeout.IdleState;
import io.ixmevo.agent.thirdparty.io.netty.handler.timeout.IdleStateEvent;
import io.ixmevo.agent.thirdparty.io.netty.handler.timeout.IdleStateHandler;
import io.ixmevo.agent.thirdparty.io.netty.util.AttributeKey;
import io.ixmevo.agent.thirdparty.io.netty.util.CharsetUtil;
import io.ixmevo.agent.thirdparty.io.netty.util.concurrent.Future;
import io.ixmevo.agent.thirdparty.io.netty.util.concurrent.GenericFutureListener;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each instance owns a one-thread daemon event loop; close() only closes the channel, so destroy()
 * is what stops that thread.
 */
public class NettyWebSocketClient implements WebSocketClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(NettyWebSocketClient.class);

    /**
     * Upper bound in bytes for the aggregated HTTP response to the upgrade request.
     */
    private static final int MAX_HTTP_CONTENT_LENGTH = 65536;
    /**
     * Close codes from the peer are shifted by 500 above the base of 4000, so 4500 and 4000 both
     * map back to 4000, the session timeout code.
     */
    private static final int CUSTOM_CLOSE_CODE_BASE = 4000;
    private static final int CUSTOM_CLOSE_CODE_PEER_DIFF = 500;
    private static final int CUSTOM_CLOSE_CODE_PEER_BASE = CUSTOM_CLOSE_CODE_BASE + CUSTOM_CLOSE_CODE_PEER_DIFF;
    private static final int CLOSE_CODE_SESSION_TIMEOUT = CUSTOM_CLOSE_CODE_BASE + 0;

    // Headers
    private static final String AUTH_TOKEN_HEADER_NAME = "x-ixmevo-auth-token";
    /**
     * Sent as request headers on the upgrade request, together with a fixed runtime value of
     * "java".
     */
    private static final String SESSION_NAME_HEADER_NAME = "x-ixmevo-session-name";
    private static final String PROTOCOL_VERSION_HEADER_NAME = "x-ixmevo-protocol-version";
    private static final String RUNTIME_HEADER_NAME = "x-ixmevo-runtime";

    private static final String PROTOCOL_VERSION = "1.0";
    /**
     * Maximum WebSocket frame payload in bytes that the handshaker accepts.
     */
    private static final int MAX_WS_FRAME_LENGTH = 1280000;

    /**
     * When finishHandshake rejects the response, the handler stores the response body and status
     * on the channel under these keys so the constructing thread can report them.
     */
    private static final AttributeKey<String> HTTP_RESP_MSG_ATTRIBUTE_KEY = AttributeKey.valueOf("HttpResponseMessage");
    private static final AttributeKey<HttpResponseStatus> HTTP_RESP_STATUS_ATTRIBUTE_KEY = AttributeKey.valueOf("HttpResponseStatus");
    /**
     * Used only when a failed response has no non-blank body; any status not listed here falls
     * back to its reason phrase.
     */
    private static final Map<Integer, String> DEFAULT_HANDSHAKE_ERROR_RESP_CODES = new HashMap<Integer, String>() {
        {
            put(401, "Authentication is failed, check your Ixmevo debugger authentication token.");
            put(409, "Another session with the same session name exists, connection closed.");
            put(429, "Reached the concurrent session limit, couldn't start Ixmevo debugger.");
        }
    };

    private final Bootstrap bootstrap = new Bootstrap();
    private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup(1, ThreadUtils.newDaemonThreadFactory("debugger-nio"));

    private final String host;
    private final int port;
    private final String url;
    private final String authToken;
    private final String sessionName;
    private final WebSocketMessageCallback messageCallback;
    /**
     * Counted down by channelInactive. With a caller-supplied latch whose count is above one, a
     * single close does not make isClosed true.
     */
    private final CountDownLatch closedCountDownLatch;
    private final WebSocketClientHandshaker handshaker;
    /**
     * Set to success once finishHandshake accepts the response, or to failure by exceptionCaught
     * while still pending; waitForHandshake waits on it.
     */
    private final ChannelPromise handshakePromise;
    private final Channel channel;
    private final Map<String, String> headers;

    /**
     * Becomes true only when an exception arrives while the handshake promise is pending. It is
     * volatile because the event loop writes it and caller threads read it.
     */
    private volatile boolean closedGracefully;

    /**
     * Returns only after a completed handshake; connect, URI and handshake failures propagate as
     * exceptions, with WebSocketHandshakeException for a rejected or timed-out handshake.
     */
    public NettyWebSocketClient(String host, int port,
                                String authToken, String sessionName,
                                WebSocketMessageCallback messageCallback,
                                CountDownLatch closedCountDownLatch,
                                Map<String, String> headers) throws Exception {
        this.host = normalizeHost(host);
        this.port = port;
        this.url = generateUrl(host, port);
        this.authToken = authToken;
        this.sessionName = sessionName;
        this.messageCallback = messageCallback;
        // Without a caller latch, a private one with a count of one is created.
        this.closedCountDownLatch =
                closedCountDownLatch != null ? closedCountDownLatch : new CountDownLatch(1);
        this.headers = headers;

        // The bootstrap must be configured before connect, which uses it.
        initBootstrap();
        try {
            this.channel = connect(host, port);

            this.handshaker = createHandshaker(host, port);
            this.handshakePromise = channel.newPromise();
            waitForHandshake();
        } catch (Exception e) {
            // Releases the event loop thread on any setup failure, because the caller never
            // receives an instance it could destroy.
            eventLoopGroup.shutdownGracefully();
            throw e;
        }
    }

    private void initBootstrap() {
        bootstrap.group(eventLoopGroup);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {

            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                // The TLS handler goes first so that every byte the HTTP and WebSocket handlers
                // produce is encrypted.
                if (isSecureConnection(host)) {
                    SslContext sslCtx = SslContextBuilder.forClient().build();
                    ch.pipeline().addLast(sslCtx.newHandler(ch.alloc()));
                }
                ch.pipeline().addLast(new HttpClientCodec());
                // Merges the HTTP response parts into one FullHttpResponse, which is what
                // channelRead0 casts to and passes to finishHandshake.
                ch.pipeline().addLast(new HttpObjectAggregator(MAX_HTTP_CONTENT_LENGTH));
                // Fires a WRITER_IDLE event after 30 seconds without a write; userEventTriggered
                // answers it with a ping.
                ch.pipeline().addLast(new IdleStateHandler(0, 30, 0));
                ch.pipeline().addLast(new WebSocketClientHandler());
            }

        });
    }

    /**
     * The scheme is stripped because InetSocketAddress needs a plain host name; sync blocks until
     * connected and rethrows a connect failure.
     */
    private Channel connect(String brokerHost, int brokerPort) throws InterruptedException {
        SocketAddress addr = new InetSocketAddress(extractBrokerHost(brokerHost), brokerPort);
        ChannelFuture f = bootstrap.connect(addr);
        return f.sync().channel();
    }

    /**
     * The built-in headers are set first and caller headers after, so a caller entry with the same
     * name replaces a built-in value. No subprotocol is requested and extensions are not allowed.
     */
    private WebSocketClientHandshaker createHandshaker(String brokerHost, int brokerPort) throws URISyntaxException {
        URI brokerUri = new URI(generateUrl(brokerHost, brokerPort));
        HttpHeaders httpHeaders = new DefaultHttpHeaders();
        httpHeaders.set(AUTH_TOKEN_HEADER_NAME, authToken);
        httpHeaders.set(SESSION_NAME_HEADER_NAME, sessionName);
        httpHeaders.set(PROTOCOL_VERSION_HEADER_NAME, PROTOCOL_VERSION);
        httpHeaders.set(RUNTIME_HEADER_NAME, "java");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                String headerName = e.getKey();
                String headerValue = e.getValue();
                httpHeaders.set(headerName, headerValue);
            }
        }
        return WebSocketClientHandshakerFactory.newHandshaker(
                brokerUri, WebSocketVersion.V13, null,
                false, httpHeaders, MAX_WS_FRAME_LENGTH);
    }

    /**
     * Order of precedence: the trimmed response body, then the default message for the status,
     * then the status reason phrase. For example, a 409 with an empty body yields the session-name
     * message, and a 500 with an empty body yields its reason phrase. It returns null when the
     * handler stored nothing.
     */
    private String getHandshakeFailReasonFromHttpResponse(Channel channel) {
        String httpResponseMessage = channel.attr(HTTP_RESP_MSG_ATTRIBUTE_KEY).get();
        if (httpResponseMessage != null) {
            httpResponseMessage = httpResponseMessage.trim();
            if (httpResponseMessage.length() > 0) {
                return httpResponseMessage;
            }
        }

        HttpResponseStatus httpResponseStatus = channel.attr(HTTP_RESP_STATUS_ATTRIBUTE_KEY).get();
        if (httpResponseStatus != null) {
            String defaultHttpResponseMessage = DEFAULT_HANDSHAKE_ERROR_RESP_CODES.get(httpResponseStatus.code());
            if (defaultHttpResponseMessage != null) {
                return defaultHttpResponseMessage;
            } else {
                return httpResponseStatus.reasonPhrase();
            }
        }

        return null;
    }

    /**
     * Waits in two stages of up to 30 seconds each. The first is for the write of the upgrade
     * request and the second for the handler to process the response. If a wait times out,
     * awaitUninterruptibly returns false and the error branch runs, and the cause may then be
     * null.
     */
    private void waitForHandshake() throws IOException {
        ChannelFuture handshakeFuture = handshaker.handshake(channel);
        boolean handshakeWaitSucceeded = handshakeFuture.awaitUninterruptibly(30, TimeUnit.SECONDS);
        if (handshakeWaitSucceeded && handshakeFuture.isSuccess()) {
            boolean handshakePromiseWaitSucceeded =
                    handshakePromise.awaitUninterruptibly(30, TimeUnit.SECONDS);
            if (handshakePromiseWaitSucceeded && handshakePromise.isSuccess()) {
                return;
            } else {
                // The channel is closed before throwing; the attributes stay readable because they
                // live on the channel object.
                channel.close();

                // Check if we've got a proper error message related to handshake error from res HTTP resp
                String handshakeFailReason = getHandshakeFailReasonFromHttpResponse(channel);
                if (handshakeFailReason != null) {
                    String errorMessage = "Unable to complete handshake: " + handshakeFailReason;
                    throw new WebSocketHandshakeException(errorMessage);
                }

                // If there is no proper error message above, then get the error message from promise
                Throwable cause = handshakePromise.cause();
                String errorMessage =
                        "Unable to complete handshake" + (cause != null ? ": " + cause.getMessage() : "");
                throw new WebSocketHandshakeException(errorMessage, cause);
            }
        } else {
            channel.close();

            // Check if we've got a proper error message related to handshake error from res HTTP resp
            String handshakeFailReason = getHandshakeFailReasonFromHttpResponse(channel);
            if (handshakeFailReason != null) {
                String errorMessage = "Unable to handshake: " + handshakeFailReason;
                throw new WebSocketHandshakeException(errorMessage);
            }

            // If there is no proper error message above, then get the error message from future
            Throwable cause = handshakeFuture.cause();
            String errorMessage = "Unable to handshake" + (cause != null ? ": " + cause.getMessage() : "");
            throw new WebSocketHandshakeException(errorMessage, cause);
        }
    }

    private static String extractBrokerHost(String host) {
        if (host.startsWith("ws://")) {
            return host.substring("ws://".length());
        } else if (host.startsWith("wss://")) {
            return host.substring("wss://".length());
        } else {
            return host;
        }
    }

    private static String normalizeHost(String host) {
        if (!host.startsWith("ws://") && !host.startsWith("wss://")) {
            return "wss://" + host;
        } else {
            return host;
        }
    }

    private static String generateUrl(String host, int port) {
        if (!host.startsWith("ws://") && !host.startsWith("wss://")) {
            return "wss://" + host + ":" + port;
        } else {
            return host + ":" + port;
        }
    }

    private static boolean isSecureConnection(String brokerHost) {
        if (brokerHost.startsWith("ws://")) {
            return false;
        } else {
            return true;
        }
    }

    public String getUrl() {
        return url;
    }

    private class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent e = (IdleStateEvent) evt;
                if (e.state() == IdleState.WRITER_IDLE) {
                    ctx.writeAndFlush(new PingWebSocketFrame());
                }
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            try {
                Channel channel = ctx.channel();
                // Before the handshake completes, the message is the aggregated upgrade response;
                // afterwards it is a frame. While handshaker is still null, messages are handled
                // as frames.
                if (handshaker == null || handshaker.isHandshakeComplete()) {
                    if (msg instanceof FullHttpResponse) {
                        FullHttpResponse response = (FullHttpResponse) msg;
                        // Throwing here sends the error to exceptionCaught, which logs it and
                        // closes the channel.
                        throw new IOException("Unexpected HTTP response (status=" + response.getStatus() +
                                ", content=" + response.content().toString(CharsetUtil.UTF_8) + ')');
                    }
                    // Frame types not matched below fall through with no action.
                    WebSocketFrame frame = (WebSocketFrame) msg;
                    if (frame instanceof BinaryWebSocketFrame) {
                        handleBinaryMessage(frame.content());
                    } else if (frame instanceof TextWebSocketFrame) {
                        handleTextMessage(frame.content());
                    } else if (frame instanceof PongWebSocketFrame) {
                        // Nothing to do
                    } else if (frame instanceof CloseWebSocketFrame) {
                        // Received close frame from peer
                        handleClosingMessage((CloseWebSocketFrame) frame);
                    }
                } else {
                    // finishHandshake throws when it rejects the response. The catch stores the
                    // body and status on the channel and rethrows, so exceptionCaught fails the
                    // pending promise and waitForHandshake can read these attributes.
                    FullHttpResponse httpResponse = (FullHttpResponse) msg;
                    HttpResponseStatus httpResponseStatus = httpResponse.status();
                    try {
                        handshaker.finishHandshake(channel, httpResponse);
                        if (handshakePromise != null) {
                            handshakePromise.setSuccess();
                        }
                    } catch (Throwable t) {
                        ByteBuf content = httpResponse.content();
                        if (content != null) {
                            channel.attr(HTTP_RESP_MSG_ATTRIBUTE_KEY).set(content.toString(CharsetUtil.UTF_8));
                        }
                        channel.attr(HTTP_RESP_STATUS_ATTRIBUTE_KEY).set(httpResponseStatus);
                        throw t;
                    }
                }
            } finally {
                if (msg instanceof ByteBuf) {
                    ((ByteBuf) msg).release();
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Going inactive releases the latch, which makes isClosed true and wakes
            // waitUntilClosed.
            closedCountDownLatch.countDown();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            Channel channel = ctx.channel();
            InetSocketAddress address = ((InetSocketAddress) channel.localAddress());
            if (handshakePromise != null && !handshakePromise.isDone()) {
                handshakePromise.setFailure(cause);
                closedGracefully = true;
            } else {
                LOGGER.error("Error occurred at channel from " + channel.remoteAddress() + " on port " + address.getPort(), cause);
            }
            ctx.close();
        }

    }

    /**
     * Copies the readable bytes with an absolute getBytes, so the buffer's reader index is left
     * unchanged.
     */
    private byte[] toByteArray(ByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        int readerIndex = buf.readerIndex();
        buf.getBytes(readerIndex, bytes);
        return bytes;
    }

    private String toString(ByteBuf buf) {
        // Decodes as UTF-8.
        return new String(toByteArray(buf), CharsetUtil.UTF_8);
    }

    /**
     * The debug log decodes with the platform default charset; the callback receives a copied byte
     * array, or nothing when there is no callback.
     */
    private void handleBinaryMessage(ByteBuf buf) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received binary message on session {}: {}", sessionName, buf.toString(Charset.defaultCharset()));
        }
        if (messageCallback != null && buf != null) {
            messageCallback.onMessage(this, toByteArray(buf));
        }
    }

    private void handleTextMessage(ByteBuf buf) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received text message on session {}: {}", sessionName, buf.toString(CharsetUtil.UTF_8));
        }
        if (messageCallback != null && buf != null) {
            messageCallback.onMessage(this, toString(buf));
        }
    }

    /**
     * Example: a peer code of 4500 is shifted to 4000 and logged as a session timeout; 4000 is
     * also a timeout, while 1000 stays 1000 and only closes.
     */
    private void handleClosingMessage(CloseWebSocketFrame closeWebSocketFrame) {
        int closeCode = closeWebSocketFrame.statusCode();
        String closeReason = closeWebSocketFrame.reasonText();

        LOGGER.info("Received close frame with code={}, reason={} on session {}", closeCode, closeReason, sessionName);

        int originCloseCode = closeCode;
        if (closeCode >= CUSTOM_CLOSE_CODE_PEER_BASE) {
            originCloseCode = closeCode - CUSTOM_CLOSE_CODE_PEER_DIFF;
        }

        if (originCloseCode == CLOSE_CODE_SESSION_TIMEOUT) {
            LOGGER.error("Detected session timeout on session {}", sessionName);
        }

        // Closing the channel leads to channelInactive, which releases the close latch.
        channel.close();
    }

    /**
     * Throws only when the channel is inactive. A failed write is not thrown to the caller and is
     * only logged by the listener after the write completes.
     */
    public void send(ByteBuf buf) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending message on session {}: {}", sessionName, buf.toString(Charset.defaultCharset()));
        }
        Channel c = channel;
        if (c != null && c.isActive()) {
            ChannelFuture cf = c.writeAndFlush(new BinaryWebSocketFrame(buf));
            cf.addListener(new GenericFutureListener<Future<? super Void>>() {

                @Override
                public void operationComplete(Future<? super Void> future) throws Exception {
                    if (!future.isSuccess()) {
                        Throwable cause = future.cause();
                        if (cause != null) {
                            LOGGER.error("Unable to send message: " + cause.getMessage());
                        } else {
                            LOGGER.error("Unable to send message");
                        }
                    }
                }

            });
        } else {
            throw new IOException("Can't send message to inactive connection");
        }
    }

    /**
     * Writes without a listener, so a failed text write goes unreported.
     */
    @Override
    public void send(String msg) throws IOException {
        Channel c = channel;
        if (c != null && c.isActive()) {
            channel.writeAndFlush(new TextWebSocketFrame(msg));
        } else {
            throw new IOException("Can't send message to inactive connection");
        }
    }

    /**
     * The array is copied, so the caller may reuse it once this returns.
     */
    @Override
    public void send(byte[] msg) throws IOException {
        send(Unpooled.copiedBuffer(msg));
    }

    @Override
    public void send(byte[] msg, int off, int len) throws IOException {
        send(Unpooled.copiedBuffer(msg, off, len));
    }

    @Override
    public void ping() throws IOException {
        Channel c = channel;
        if (c != null && c.isActive()) {
            channel.writeAndFlush(new PingWebSocketFrame());
        } else {
            throw new IOException("Can't send message to inactive connection");
        }
    }

    /**
     * Only sends the close frame; the channel itself is closed by close() or when the peer's close
     * frame reaches handleClosingMessage.
     */
    @Override
    public void sendCloseMessage(int code, String reason) throws IOException {
        Channel c = channel;
        if (c != null && c.isActive()) {
            channel.writeAndFlush(new CloseWebSocketFrame(code, reason));
        } else {
            throw new IOException("Can't send message to inactive connection");
        }
    }

    @Override
    public boolean isClosed() {
        return closedCountDownLatch.getCount() == 0;
    }

    @Override
    public boolean isClosedGracefully() {
        return closedGracefully;
    }

    @Override
    public boolean waitUntilClosed() {
        try {
            closedCountDownLatch.await();
            return true;
        } catch (InterruptedException e) {
            // Interruption is reported as false and the thread's interrupt status is kept.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public boolean waitUntilClosed(long timeout, TimeUnit unit) {
        try {
            return closedCountDownLatch.await(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void close() {
        Channel c = channel;
        try {
            if (c != null && c.isActive()) {
                // Waits for the close to finish; an interrupt ends the wait and keeps the interrupt status.
                c.close().sync();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void destroy() {
        eventLoopGroup.shutdown();
    }

}
