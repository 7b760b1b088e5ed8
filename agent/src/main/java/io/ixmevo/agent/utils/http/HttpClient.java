/*
 * Abstracts an HTTP client tied to one fixed URL, sending GET or POST requests with
 * caller-supplied headers.
 */
package io.ixmevo.agent.utils.http;

import java.io.IOException;
import java.util.Map;

public interface HttpClient {

    String url();

    Response get(Map<String, String> headers) throws IOException;

    Response post(String data, Map<String, String> headers) throws IOException;

}
