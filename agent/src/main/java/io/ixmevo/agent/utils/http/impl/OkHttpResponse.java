package io.ixmevo.agent.utils.http.impl;

import io.ixmevo.agent.thirdparty.okhttp3.ResponseBody;
import io.ixmevo.agent.utils.http.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link Response} over an OkHttp response. The status code and the body are read eagerly,
 * so this response stays usable after the OkHttp response is closed.
 */
public class OkHttpResponse implements Response {

    private final int code;
    private final byte[] data;

    public OkHttpResponse(io.ixmevo.agent.thirdparty.okhttp3.Response response) throws IOException {
        this.code = response.code();
        ResponseBody body = response.body();
        this.data = body != null ? body.bytes() : new byte[0];
    }

    @Override
    public int code() {
        return code;
    }

    @Override
    public InputStream dataStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public void close() {
        // Nothing to release, the body has been read already
    }

}
