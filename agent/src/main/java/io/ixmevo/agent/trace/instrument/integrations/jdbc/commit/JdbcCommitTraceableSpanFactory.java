package io.ixmevo.agent.trace.instrument.integrations.jdbc.commit;

import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.integrations.jdbc.JdbcTraceHelper;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.sql.Connection;

/**
 * Starts the active commit span; none for a call the driver makes from inside a traced call on the
 * same connection.
 */
public class JdbcCommitTraceableSpanFactory implements TraceableSpanFactory<Connection> {

    @Override
    public IxmevoSpan createSpan(CallContext callContext, Connection callee, IxmevoTracer tracer, String operationName,
                                  String serviceName, String className, String domainName, Object[] args) {
        return JdbcTraceHelper.startSpan(tracer, callee, operationName, serviceName, className, domainName);
    }

}
