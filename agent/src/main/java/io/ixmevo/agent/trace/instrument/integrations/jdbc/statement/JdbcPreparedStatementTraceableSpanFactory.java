package io.ixmevo.agent.trace.instrument.integrations.jdbc.statement;

/**
 * Span factory for prepared statements; the span is built the same way as for plain statements.
 */
public class JdbcPreparedStatementTraceableSpanFactory extends JdbcStatementTraceableSpanFactory {
}
