/*
 * Routes each stage of a traced Connection.commit to JdbcTraceInstrumentHelper, passing the span
 * and the connection so the helper can tag and finish the commit span.
 */
package io.ixmevo.agent.trace.instrument.integrations.jdbc.commit;

import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.JdbcTraceInstrumentHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.sql.Connection;

/**
 * Action for Connection.commit.
 */
public class JdbcCommitTraceableAction implements TraceableAction<Connection> {

    @Override
    public void onBefore(CallContext callContext, IxmevoSpan span, Connection callee, Object[] args) {
        JdbcTraceInstrumentHelper.onBeforeCommit(span, callee);
    }

    @Override
    public void onAfter(CallContext callContext, IxmevoSpan span, Connection callee, Object rv) {
        JdbcTraceInstrumentHelper.onAfterCommit(span, callee);
    }

    /**
     * onError gets no CallContext, so the helper works from the span, the connection and the
     * thrown error alone.
     */
    @Override
    public void onError(IxmevoSpan span, Connection callee, Throwable error) {
        JdbcTraceInstrumentHelper.onErrorCommit(span, callee, error);
    }

}
