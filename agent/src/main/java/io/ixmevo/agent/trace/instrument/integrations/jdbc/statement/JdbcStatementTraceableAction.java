package io.ixmevo.agent.trace.instrument.integrations.jdbc.statement;

import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.integrations.jdbc.JdbcTraceInstrumentHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.sql.Statement;

/**
 * Action for the execute methods of a plain statement: the query is the first argument
 * (execute(String sql, ...)).
 */
public class JdbcStatementTraceableAction implements TraceableAction<Statement> {

    @Override
    public void onBefore(CallContext callContext, IxmevoSpan span, Statement callee, Object[] args) {
        JdbcTraceInstrumentHelper.onBeforeExecuteQuery(span, callee, getQuery(callee, args));
    }

    @Override
    public void onAfter(CallContext callContext, IxmevoSpan span, Statement callee, Object rv) {
        JdbcTraceInstrumentHelper.onAfterExecuteQuery(span, callee);
    }

    @Override
    public void onError(IxmevoSpan span, Statement callee, Throwable error) {
        JdbcTraceInstrumentHelper.onErrorExecuteQuery(span, callee, error);
    }

    /**
     * Null when the call has no SQL string as its first argument.
     */
    protected String getQuery(Statement statement, Object[] args) {
        if (args != null && args.length > 0 && args[0] instanceof String) {
            return (String) args[0];
        }
        return null;
    }

}
