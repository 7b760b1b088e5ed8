/*
 * Pulls endpoint, method and body out of a v6_4 client Request and passes them to the shared
 * helper to start the span.
 */
package io.ixmevo.agent.trace.instrument.integrations.elasticsearch.v6_4.advice;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.integrations.elasticsearch.advice.ElasticsearchHelper;
import io.ixmevo.agent.trace.scope.IxmevoScope;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Request;

public final class Elasticsearchv6_4Helper {

    private static final Logger LOGGER = LoggerFactory.getLogger(Elasticsearchv6_4Helper.class);

    private Elasticsearchv6_4Helper() {
    }

    /**
     * A null request yields null endpoint, method and body, so the span takes the default
     * operation name ElasticsearchRequest.
     */
    public static IxmevoScope createAndStartSpan(Request request) {
        String endpoint = request != null ? request.getEndpoint() : null;
        String method = request != null ? request.getMethod() : null;
        String body = null;
        if (request != null) {
            HttpEntity httpEntity = request.getEntity();
            // Only repeatable entities are copied, since writing them out here leaves them
            // available for the client to send; other entities leave the body null.
            if (httpEntity != null && httpEntity.isRepeatable()) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    httpEntity.writeTo(baos);
                    /* FIXME: This does not work if the body is gzipped. Size of the body can be checked with httpEntity.getContentLength(),
                       if content encoding is not gzip, if it can be decoded. */
                    body = new String(baos.toByteArray());
                } catch (Throwable t) {
                    // A read failure is logged and the span is still started, without a body.
                    LOGGER.error("Unable to get body of Elasticsearch request!", t);
                }
            }
        }
        return ElasticsearchHelper.createAndStartSpan(endpoint, method, body);
    }

}
