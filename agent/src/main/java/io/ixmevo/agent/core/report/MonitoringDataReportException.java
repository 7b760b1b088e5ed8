package io.ixmevo.agent.core.report;

/**
 * Exception which is used for throwing the exceptions occurred
 * while reporting monitoring data
 */
public class MonitoringDataReportException extends RuntimeException {

    /**
     * A message-less instance used as a carrier for suppressed causes, as
     * CompositeMonitoringDataReporter does.
     */
    public MonitoringDataReportException() {
        super();
    }

    public MonitoringDataReportException(String message) {
        super(message);
    }

    /**
     * The message becomes cause.toString().
     */
    public MonitoringDataReportException(Throwable cause) {
        super(cause);
    }

    public MonitoringDataReportException(String message, Throwable cause) {
        super(message, cause);
    }

}
