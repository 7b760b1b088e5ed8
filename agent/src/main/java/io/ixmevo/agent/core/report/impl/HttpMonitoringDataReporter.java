/*
 * Serializes each monitoring data item to JSON, wraps it with its type, class and the API key, and
 * POSTs it to a collector URL built from a base URL and a path. A single report is sent at once
 * unless a per-thread ReportingContext is active, in which case the wrapped string is only
 * collected. The collection report installs such a context, lets the superclass handle the
 * collection, then removes the context and packs the collected strings into JSON arrays capped by
 * element count and total length. Every POST, single or batched, goes through sendData, which
 * checks the response code and closes the response.
 */
package io.ixmevo.agent.core.report.impl;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.model.MonitoringData;
import io.ixmevo.agent.core.report.MonitoringDataReportException;
import io.ixmevo.agent.core.serde.impl.JsonMonitoringDataSerDe;
import io.ixmevo.agent.core.serde.impl.JsonWrappedMonitoringDataSerDe;
import io.ixmevo.agent.core.util.IOUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.utils.http.HttpClient;
import io.ixmevo.agent.utils.http.HttpClientFactory;
import io.ixmevo.agent.utils.http.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP monitoring data reporter which uses HTTP/REST as transport layer.
 * <p>
 * It turns monitoring data into serialized form with {@link JsonMonitoringDataSerDe}, wraps it with
 * {@link JsonWrappedMonitoringDataSerDe} and sends the wrapped data either one by one or as batches
 * (JSON arrays) limited by element count and total size.
 *
 * @param <M> Type of monitoring data
 */
public class HttpMonitoringDataReporter<M extends MonitoringData> extends AbstractMonitoringDataReporter<M> {

    /**
     * Read once at class load and used in two places: the Authorization header and every wrapped
     * record built in report.
     */
    protected static final String API_KEY = PropertyUtils.getApiKey();

    /**
     * Both limits are applied in generateBatchedMonitoringDataList. The size limit counts
     * String.length() characters of the items only, not bytes, and leaves out the brackets and ",
     * " separators.
     */
    protected static final int MAX_MONITOR_DATA_BATCH_COUNT = 100;
    protected static final int MAX_MONITOR_DATA_BATCH_SIZE = 1048576;

    protected static final String PATH = "monitoring-data";

    /**
     * The base URL comes from a system property, with a built-in default when the property is
     * unset.
     */
    protected static final String DEFAULT_BASE_URL =
            PropertyUtils.getStringProperty("ixmevo.agent.report.rest.baseurl", "https://collector.example/v1/");

    protected static final boolean DEFAULT_TRUST_ALL_CERTIFICATES =
            PropertyUtils.getBooleanProperty("ixmevo.agent.report.rest.trustallcertificates", false);

    /**
     * One header map is built at class load with an anonymous HashMap subclass and passed to every
     * POST.
     */
    protected static final Map<String, String> HEADERS = new HashMap<String, String>() {{
        put("Content-type", "application/json");
        put("Authorization", "ApiKey " + API_KEY);
    }};

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final HttpClient httpClient;

    /**
     * The context is set only while report(Collection) runs on a thread. While it is absent,
     * report(M) posts each item directly.
     */
    protected final ThreadLocal<ReportingContext> threadLocalReportingContext = new ThreadLocal<ReportingContext>();

    public HttpMonitoringDataReporter() {
        this(DEFAULT_BASE_URL, PATH);
    }

    public HttpMonitoringDataReporter(String baseUrl, String path) {
        this(baseUrl, path, DEFAULT_TRUST_ALL_CERTIFICATES);
    }

    /**
     * The superclass keeps the JsonMonitoringDataSerDe, and report reads it through the
     * monitoringDataSerDe field.
     */
    public HttpMonitoringDataReporter(String baseUrl, String path, boolean trustAllCertificates) {
        super(new JsonMonitoringDataSerDe(false));
        this.httpClient = createHttpClient(baseUrl, path, trustAllCertificates);
    }

    private HttpClient createHttpClient(String baseUrl, String path, boolean trustAllCertificates) {
        String url = baseUrl;
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            url = "http://" + baseUrl;
        }
        String restUrl = url.endsWith("/") ? url + path : url + "/" + path;
        return HttpClientFactory.createHttpClient(restUrl, trustAllCertificates);
    }

    @Override
    public void report(M monitoringData) throws MonitoringDataReportException {
        // The context is read before serializing, so an item reported during a collection report
        // is buffered rather than sent.
        ReportingContext reportingContext = threadLocalReportingContext.get();
        try {
            String serializedMonitoringData = monitoringDataSerDe.serialize(monitoringData);
            String wrappedMonitoringData = JsonWrappedMonitoringDataSerDe.wrap(
                    serializedMonitoringData, monitoringData.getType(), monitoringData.getClass(), API_KEY);
            if (reportingContext != null) {
                reportingContext.addMonitoringData(wrappedMonitoringData);
            } else {
                doReport(wrappedMonitoringData);
            }
        } catch (IOException e) {
            // Failures from serializing, wrapping or sending all surface as one checked reporting
            // exception that keeps the cause.
            throw new MonitoringDataReportException("Unable to report monitoring data: " + e.getMessage(), e);
        }
    }

    @Override
    protected void doReport(String serializedMonitoringData) throws IOException {
        sendData(serializedMonitoringData);
    }

    @Override
    public void report(Collection<M> monitoringDataCollection) throws MonitoringDataReportException {
        // Each call gets a fresh context, so batches from different calls or threads never mix.
        ReportingContext reportingContext = new ReportingContext();
        threadLocalReportingContext.set(reportingContext);
        try {
            super.report(monitoringDataCollection);
        } catch (Throwable e) {
            // On failure the context is cleared, and items collected before the error are still
            // sent. The original error is then rethrown. If that send fails too, the batch
            // exception is thrown instead of the original error.
            threadLocalReportingContext.remove();
            try {
                doReportBatch(reportingContext);
            } catch (IOException e1) {
                throw new MonitoringDataReportException("Unable to report monitoring data in batch: " + e1.getMessage(), e1);
            }
            throw e;
        }
        // The context is removed before any network I/O, so a failing send cannot leave it set for
        // later report(M) calls on this thread. An empty collection yields no batches and no
        // request.
        threadLocalReportingContext.remove();
        try {
            doReportBatch(reportingContext);
        } catch (IOException e) {
            throw new MonitoringDataReportException("Unable to report monitoring data in batch: " + e.getMessage(), e);
        }
    }

    protected void doReportBatch(ReportingContext reportingContext) throws IOException {
        List<String> batchedMonitoringDataList = generateBatchedMonitoringDataList(reportingContext);
        sendBatchedMonitoringDataList(batchedMonitoringDataList);
    }

    /**
     * Joins the items into a JSON array with ", " between them. For example, the items {"a":1} and
     * {"b":2} become [{"a":1}, {"b":2}].
     */
    protected String createBatchedMonitoringData(List<String> monitoringDatas) {
        StringBuilder batchedMonitoringDataBuilder = new StringBuilder(8192);
        batchedMonitoringDataBuilder.append("[");
        for (int j = 0; j < monitoringDatas.size(); j++) {
            String subMonitoringData = monitoringDatas.get(j);
            if (j > 0) {
                batchedMonitoringDataBuilder.append(", ");
            }
            batchedMonitoringDataBuilder.append(subMonitoringData);
        }
        batchedMonitoringDataBuilder.append("]");
        return batchedMonitoringDataBuilder.toString();
    }

    /**
     * Walks the items in order and closes the current batch just before an item would push it past
     * 100 elements or 1048576 characters. For example, 250 small items give batches of 100, 100
     * and 50. Two items of 600000 characters each go into separate batches, because 1200000 is
     * greater than 1048576. The list capacity is sized as count / 100 + 1.
     */
    protected List<String> generateBatchedMonitoringDataList(ReportingContext reportingContext) {
        List<String> batchedMonitoringDataList =
                new ArrayList<String>(reportingContext.serializedMonitoringDataList.size() / MAX_MONITOR_DATA_BATCH_COUNT + 1);
        List<String> subMonitoringDatas = new ArrayList<String>(MAX_MONITOR_DATA_BATCH_COUNT);
        int subMonitoringDatasSize = 0;
        for (String serializedMonitoringData : reportingContext.serializedMonitoringDataList) {
            int newCount = subMonitoringDatas.size() + 1;
            int newSize = subMonitoringDatasSize + serializedMonitoringData.length();
            // Start a new batch when either the count or the size limit would be exceeded
            if (newCount > MAX_MONITOR_DATA_BATCH_COUNT || newSize > MAX_MONITOR_DATA_BATCH_SIZE) {
                // When the very first item alone is over the size limit, the current batch is
                // still empty, so no "[]" is emitted. The oversized item then goes alone into its
                // own batch.
                if (subMonitoringDatas.size() > 0) {
                    String batchedMonitoringData = createBatchedMonitoringData(subMonitoringDatas);
                    batchedMonitoringDataList.add(batchedMonitoringData);
                }
                subMonitoringDatas.clear();
                subMonitoringDatasSize = 0;
            }
            subMonitoringDatas.add(serializedMonitoringData);
            subMonitoringDatasSize += serializedMonitoringData.length();
        }
        if (subMonitoringDatas.size() > 0) {
            String batchedMonitoringData = createBatchedMonitoringData(subMonitoringDatas);
            batchedMonitoringDataList.add(batchedMonitoringData);
        }
        return batchedMonitoringDataList;
    }

    /**
     * Batches are posted in order. The first IOException stops the loop, and later batches are not
     * sent.
     */
    protected void sendBatchedMonitoringDataList(List<String> batchedMonitoringDataList) throws IOException {
        for (String batchedMonitoringData : batchedMonitoringDataList) {
            sendData(batchedMonitoringData);
        }
    }

    /**
     * Timing and payload are logged only in debug mode. The response is closed in the finally
     * block whether or not its code counts as an error. An erroneous code becomes an IOException.
     */
    protected void sendData(String data) throws IOException {
        if (MonitoringSupport.isDebugEnable()) {
            logger.info("Sending monitoring data to " + httpClient.url() +
                    " with size " + data.length() + " ...");
            logger.debug(data);
        }
        long start = System.currentTimeMillis();
        Response response = httpClient.post(data, HEADERS);
        long finish = System.currentTimeMillis();
        if (MonitoringSupport.isDebugEnable()) {
            logger.debug("Sent monitoring data to {} in {} milliseconds with response code {}",
                    httpClient.url(), finish - start, response.code());
        }
        try {
            if (IOUtils.isCollectorResponseErroneous(response.code())) {
                throw new IOException(String.format("Error occurred (response code: %d) while sending monitoring data",
                        response.code()));
            }
        } finally {
            response.close();
        }
    }

    /**
     * An inner class that is created and filled only by the thread running report(Collection).
     */
    private class ReportingContext {

        private final List<String> serializedMonitoringDataList = new ArrayList<String>(32);

        private void addMonitoringData(String serializedMonitoringData) {
            serializedMonitoringDataList.add(serializedMonitoringData);
        }

    }

}
