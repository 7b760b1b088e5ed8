/*
 * Links child spans to source lines: when a child span starts, its id is added to the line most
 * recently recorded by the sequential line trace strategy.
 */
package io.ixmevo.agent.trace.instrument.internal;

import io.ixmevo.agent.trace.instrument.internal.impl.TraceableInterceptorInternal;
import io.ixmevo.agent.trace.instrument.value.LineInfo;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanCallback;

public class SequencialLineTraceIxmevoSpanCallback implements IxmevoSpanCallback {

    final TraceableInterceptorInternal.SequentialLineTraceStrategy sequentialLineTraceStrategy;

    public SequencialLineTraceIxmevoSpanCallback(TraceableInterceptorInternal.SequentialLineTraceStrategy sequentialLineTraceStrategy) {
        this.sequentialLineTraceStrategy = sequentialLineTraceStrategy;
    }


    @Override
    public void onChildSpanStarted(IxmevoSpan childSpan) {
        // An empty line list gives an index of -1, so a child started before any line is recorded
        // is not linked.
        int latestLineIdx = sequentialLineTraceStrategy.getLineInfoListSize() - 1;
        if (latestLineIdx >= 0) {
            LineInfo lineInfo = sequentialLineTraceStrategy.getLineInfo(latestLineIdx);
            lineInfo.addNextSpanId(childSpan.getId());
        }
    }
}
