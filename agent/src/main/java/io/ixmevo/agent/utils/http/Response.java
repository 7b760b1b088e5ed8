/*
 * Minimal view of an HTTP response: status code, body stream and close.
 */
package io.ixmevo.agent.utils.http;

import java.io.InputStream;

public interface Response {

    int code();

    InputStream dataStream();

    void close();

}
