package io.ixmevo.agent.trace.span;

import java.util.Collection;
import java.util.Map;

/**
 * Keeps started spans grouped by trace id and transaction id.
 */
public interface IxmevoSpanRecorder {

    Collection<IxmevoSpan> get();

    Map<String, Collection<IxmevoSpan>> get(String traceId);

    Collection<IxmevoSpan> get(String traceId, String transactionId);

    void add(IxmevoSpan span);

    Collection<IxmevoSpan> remove();

    Map<String, Collection<IxmevoSpan>> remove(String traceId);

    Collection<IxmevoSpan> remove(String traceId, String transactionId);

    void clear();

    /**
     * Spans added after this call are not recorded.
     */
    void stopRecording();

}
