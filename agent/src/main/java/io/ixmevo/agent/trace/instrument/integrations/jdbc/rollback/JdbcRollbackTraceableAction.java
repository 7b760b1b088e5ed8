/*
 * Routes each stage of a traced Connection.rollback to JdbcTraceInstrumentHelper, handing over the
 * span and the connection so the helper can tag and finish the rollback span.
 */
package io.ixmevo.agent.trace.instrument.integrations.jdbc.rollback;

import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.JdbcTraceInstrumentHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.sql.Connection;

/**
 * Action for Connection.rollback.
 */
public class JdbcRollbackTraceableAction implements TraceableAction<Connection> {

    @Override
    public void onBefore(CallContext callContext, IxmevoSpan span, Connection callee, Object[] args) {
        JdbcTraceInstrumentHelper.onBeforeRollback(span, callee);
    }

    @Override
    public void onAfter(CallContext callContext, IxmevoSpan span, Connection callee, Object rv) {
        JdbcTraceInstrumentHelper.onAfterRollback(span, callee);
    }

    @Override
    public void onError(IxmevoSpan span, Connection callee, Throwable error) {
        // onError gets no CallContext, so the helper works from the span, the connection and the
        // thrown error alone.
        JdbcTraceInstrumentHelper.onErrorRollback(span, callee, error);
    }

}
