/*
 * Reports binary monitoring data through a polling reporter built by ensureInitialized. Before
 * anything is handed to a reporter, content longer than MAX_BINARY_SIZE characters is dropped.
 * Calls that omit the reporter, or pass null, use the shared reporter. That reporter is null until
 * ensureInitialized has run, so reporting before initialization fails with a NullPointerException.
 */
package io.ixmevo.agent.binary;

import io.ixmevo.agent.binary.model.BinaryMonitoringData;
import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.report.MonitoringDataReporter;
import io.ixmevo.agent.core.report.impl.PollingMonitoringDataReporter;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.util.ArrayList;
import java.util.Collection;

public final class BinarySupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(BinarySupport.class);

    private static final int MAX_BUFFERED_MONITORING_DATA = 100;

    /**
     * One poller per available processor; for example, a 4-core host gets 4.
     */
    private static final int POLLER_COUNT = Runtime.getRuntime().availableProcessors();

    private static final int MAX_POLLING_SIZE = 1;

    /**
     * Compared against String.length(), so the limit counts characters rather than bytes. Content
     * of 1,000,001 characters is dropped, and exactly 1,000,000 is kept.
     */
    private static final int MAX_BINARY_SIZE = 1000 * 1000; // the limit is 1 MB for binaries

    public static final String DEFAULT_URL = PropertyUtils.getStringProperty("ixmevo.agent.report.upload.rest.url", "https://upload.agent-service.example");

    private static MonitoringDataReporter binaryMonitoringDataReporter;

    private static boolean initialized = false;

    private BinarySupport() {
    }

    public static synchronized void ensureInitialized() {
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    @SuppressWarnings("unchecked")
    private static void doInitialize() {
        // Wraps the type-aware reporter for BinaryMonitoringData, passing the buffer limit (100),
        // the poller count and the polling size (1) in that order.
        binaryMonitoringDataReporter = new PollingMonitoringDataReporter(
                MonitoringSupport.getTypeAwareMonitoringDataReporterOf(BinaryMonitoringData.class),
                MAX_BUFFERED_MONITORING_DATA,
                POLLER_COUNT,
                MAX_POLLING_SIZE);
    }

    /**
     * Null content passes the check, so only non-null content over the limit is rejected, and that
     * rejection is logged at debug level.
     */
    private static boolean checkBinary(BinaryMonitoringData binary) {
        if (binary.getContentData() != null && binary.getContentData().length() > MAX_BINARY_SIZE) {
            LOGGER.debug("Dropping binary message as its size ({}) is bigger than limit ({})",
                    binary.getContentData().length(), MAX_BINARY_SIZE);
            return false;
        }
        return true;
    }

    /**
     * Returns a new list in the original order without modifying the input collection; for
     * example, sizes of 10, 2,000,000 and 5 characters yield the first and third items.
     */
    private static Collection<BinaryMonitoringData> filterBinaries(Collection<BinaryMonitoringData> binaries) {
        Collection<BinaryMonitoringData> filteredLogs = new ArrayList<BinaryMonitoringData>(binaries.size());
        for (BinaryMonitoringData log : binaries) {
            if (checkBinary(log)) {
                filteredLogs.add(log);
            }
        }
        return filteredLogs;
    }

    public static void reportBinary(BinaryMonitoringData binary) {
        reportBinary(binaryMonitoringDataReporter, binary);
    }

    public static void reportBinary(MonitoringDataReporter reporter, BinaryMonitoringData binary) {
        // Filter out large binary messages
        if ( !checkBinary(binary)) {
            return;
        }

        if (reporter == null) {
            reporter = binaryMonitoringDataReporter;
        }
        reporter.report(binary);
    }

    public static void reportBinaries(Collection<BinaryMonitoringData> binaries) {
        reportBinaries(binaryMonitoringDataReporter, binaries);
    }

    public static void reportBinaries(MonitoringDataReporter reporter, Collection<BinaryMonitoringData> binaries) {
        // Filter out large binary messages
        binaries = filterBinaries(binaries);
        // If every item was dropped, the method returns early and the reporter is not called.
        if (binaries == null || binaries.isEmpty()) {
            return;
        }

        if (reporter == null) {
            reporter = binaryMonitoringDataReporter;
        }

        reporter.report(binaries);
    }

}
