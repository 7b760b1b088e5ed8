/*
 * HttpClientBuilder whose built clients execute every request through TraceAwareClientExec. The
 * private constructor makes create() the only way to obtain one.
 */
package io.ixmevo.agent.trace.integrations.http.apache.httpclient;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.execchain.ClientExecChain;

public final class TraceAwareHttpClientBuilder extends HttpClientBuilder {

    private TraceAwareHttpClientBuilder() {
    }

    public static TraceAwareHttpClientBuilder create() {
        return new TraceAwareHttpClientBuilder();
    }

    @Override
    protected ClientExecChain decorateProtocolExec(final ClientExecChain requestExecutor) {
        return new TraceAwareClientExec(requestExecutor);
    }

}
