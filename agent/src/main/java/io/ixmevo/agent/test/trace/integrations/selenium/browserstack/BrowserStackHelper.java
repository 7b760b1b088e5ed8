/*
 * Tracks BrowserStack sessions in a shared concurrent map keyed by session id and, when a session
 * finishes, enriches its recorded command spans and test invocations with data fetched from the
 * BrowserStack REST API. startSession must come before onCommandExecute, because spans for an id
 * with no stored context are dropped. finishSession removes the context and, if it holds any span,
 * queues a CommandProcessor on a background executor. That processor polls the API for up to
 * thirty one-second attempts. It parses the session's text log to link screenshot URLs to span
 * ids, tags and re-reports those spans, then tags each invocation with the session dashboard URL.
 */
package io.ixmevo.agent.test.trace.integrations.selenium.browserstack;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.terminate.EnvironmentTerminator;
import io.ixmevo.agent.core.terminate.EnvironmentTerminatorManager;
import io.ixmevo.agent.core.util.ExecutorUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.invocation.InvocationContext;
import io.ixmevo.agent.invocation.InvocationSupport;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.thirdparty.org.json.JSONObject;
import io.ixmevo.agent.thirdparty.org.json.JSONTokener;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextKeys;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.utils.http.HttpClient;
import io.ixmevo.agent.utils.http.HttpClientFactory;
import io.ixmevo.agent.utils.http.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class BrowserStackHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(BrowserStackHelper.class);

    /**
     * Used both as the number of one-second polling attempts in CommandProcessor.run and as the
     * shutdown wait in seconds, so a queued processor gets about the same window either way.
     */
    private static final int COMMAND_PROCESS_WAIT_SECONDS = 30;

    /**
     * Compared case-insensitively with the third whitespace-separated field of each log line.
     */
    private static final String REQUEST_COMMAND = "REQUEST";
    private static final String RESPONSE_COMMAND = "RESPONSE";
    private static final String DEBUG_COMMAND = "DEBUG";

    /**
     * Base URL of the BrowserStack REST API, read once at class load.
     */
    private static final String API_URL = PropertyUtils.getStringProperty(
            "ixmevo.agent.test.trace.integrations.selenium.browserstack.api.url", "https://api.browserstack.com");

    /**
     * The session id is substituted by String.format, so id "abc" gives API_URL followed by
     * "/automate/sessions/abc/logs".
     */
    private static final String LOGS_API_URL_TEMPLATE = API_URL + "/automate/sessions/%s/logs";
    private static final String SESSION_API_URL_TEMPLATE = API_URL + "/automate/sessions/%s.json";

    /**
     * A DEBUG parameter counts as a screenshot URL only if it starts with this prefix.
     */
    private static final String SS_FILE_URL_PREFIX = "https://s3.amazonaws.com/testautomation/";

    /**
     * SimpleDateFormat keeps mutable parse state, so parseSessionLogs synchronizes on this shared
     * instance before each parse.
     */
    private static final DateFormat logDateFormat = new SimpleDateFormat("yyyy-M-d HH:mm:ss:SSS");

    /**
     * Holds live sessions: entries are added by startSession and removed by finishSession.
     */
    private static final Map<String, BrowserStackSessionContext> sessionContextMap =
            new ConcurrentHashMap<String, BrowserStackSessionContext>();

    /**
     * Runs one CommandProcessor per finished session that recorded at least one command span.
     */
    private static final ExecutorService commandProcessorExecutorService =
            ExecutorUtils.newCachedExecutorService("browserstack-command-processor");

    static {
        // On environment termination, shutdown still lets queued and running processors complete,
        // waiting up to the same thirty seconds; an interrupt during the wait is swallowed so
        // termination proceeds.
        EnvironmentTerminatorManager.registerEnvironmentTerminator(new EnvironmentTerminator() {
            @Override
            public int order() {
                return 0;
            }
            @Override
            public void terminate() {
                commandProcessorExecutorService.shutdown();
                try {
                    commandProcessorExecutorService.awaitTermination(COMMAND_PROCESS_WAIT_SECONDS, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        });
    }

    private BrowserStackHelper() {

    }

    /**
     * Authenticates with HTTP Basic, built from "username:password" in Base64 using the platform
     * default charset. Returns null on a non-2xx status, which CommandProcessor treats as "not
     * ready yet" and retries. The caller receives the open body stream.
     */
    public static InputStream fetchSessionLogs(
            String username, String password, String sessionId)
            throws IOException {
        String url = String.format(LOGS_API_URL_TEMPLATE, sessionId);
        HttpClient httpClient = HttpClientFactory.createHttpClient(url, false);
        String authHeader = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
        Map<String, String> headers = new HashMap<String, String>() {
            {
                put("Authorization", "Basic " + authHeader);
            }
        };
        Response response = httpClient.get(headers);
        // Integer division keeps only the status class: 204/100 is 2 and passes, while 404/100 is
        // 4 and returns null.
        if (response.code() / 100 != 2) {
            return null;
        }
        return response.dataStream();
    }

    /**
     * Calls beforeProcess once and onCommandLog for each line with at least three fields, then
     * afterProcess with the context from beforeProcess. A date/time pair that fails to parse
     * throws ParseException out of this method, so afterProcess is not reached.
     */
    public static <C> void parseSessionLogs(InputStream inputStream, BrowserStackLogProcessor<C> logProcessor)
            throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        C context = logProcessor.beforeProcess();
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (StringUtils.isNullOrEmpty(line)) {
                continue;
            }

            // Splits on runs of whitespace, so "d t REQUEST {...}" gives
            // ["d","t","REQUEST","{...}"]; a payload containing spaces is split further, which is
            // why processors also receive the whole line.
            String[] lineParts = line.split("\\s+");
            String date = lineParts[0];
            // A line with only one or two fields gets a null time or command and is skipped rather
            // than rejected.
            String time = lineParts.length >= 2 ? lineParts[1] : null;
            String command = lineParts.length >= 3 ? lineParts[2] : null;
            Date logTime;
            synchronized (logDateFormat) {
                logTime = date != null && time != null ? logDateFormat.parse(date + " " + time) : null;
            }
            if (command != null && logTime != null) {
                logProcessor.onCommandLog(line, lineParts, command, logTime);
            }
        }
        logProcessor.afterProcess(context);
    }

    /**
     * Uses the same Basic authentication as fetchSessionLogs and parses the JSON body into nested
     * Maps; it returns null on a non-2xx status.
     */
    public static Map<String, Object> fetchSessionInfo(
            String username, String password, String sessionId)
            throws IOException {
        String url = String.format(SESSION_API_URL_TEMPLATE, sessionId);
        HttpClient httpClient = HttpClientFactory.createHttpClient(url, false);
        String authHeader = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
        Map<String, String> headers = new HashMap<String, String>() {
            {
                put("Authorization", "Basic " + authHeader);
            }
        };
        Response response = httpClient.get(headers);
        if (response.code() / 100 != 2) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(new JSONTokener(response.dataStream()));
        return jsonObject.toMap();
    }

    /**
     * True only between startSession and finishSession for this id.
     */
    public static boolean hasSession(String sessionId) {
        return sessionContextMap.containsKey(sessionId);
    }

    public static BrowserStackSessionContext startSession(
            String sessionId, String userName, String accessKey) {
        BrowserStackSessionContext sessionContext =
                new BrowserStackSessionContext(userName, accessKey);
        // putIfAbsent makes concurrent starts for one id share a single context; the first
        // caller's credentials are kept and later ones are discarded.
        BrowserStackSessionContext existingSessionContext = sessionContextMap.putIfAbsent(sessionId, sessionContext);
        if (existingSessionContext != null) {
            sessionContext = existingSessionContext;
        }
        return sessionContext;
    }

    public static BrowserStackSessionContext getSession(String sessionId) {
        return sessionContextMap.get(sessionId);
    }

    /**
     * Only the span is used here; command and parameters are not read.
     */
    public static void onCommandExecute(
            String sessionId, String command, Map<String, ?> parameters, IxmevoSpan span) {
        BrowserStackSessionContext sessionContext = sessionContextMap.get(sessionId);
        if (sessionContext != null) {
            sessionContext.addCommandSpan(span);
        }
    }

    public static BrowserStackSessionContext finishSession(String sessionId) {
        // Removing the context first means later onCommandExecute calls for this id find nothing.
        // Processing is queued only when spans exist, because screenshots and dashboard URLs are
        // attached only through spans. Returns the removed context, or null if none was stored.
        BrowserStackSessionContext sessionContext = sessionContextMap.remove(sessionId);
        if (sessionContext != null && sessionContext.hasAnyCommandSpan()) {
            commandProcessorExecutorService.submit(new CommandProcessor(sessionId, sessionContext));
        }
        return sessionContext;
    }

    /**
     * Walks the log as a small state machine: a REQUEST line whose JSON carries a span id makes
     * that span current. A DEBUG screenshot URL seen while a span is current is mapped to it, and
     * a later URL for the same span overwrites the earlier one. A RESPONSE line clears the current
     * span.
     */
    private static class ScreenShotCommandSpanMapper implements BrowserStackLogProcessor<ScreenShotCommandSpanMapper> {

        private String latestCommandSpanId;

        private final Map<String, String> commandSpanIdScreenShotFileUrlMap;

        private ScreenShotCommandSpanMapper(Map<String, String> commandSpanIdScreenShotFileUrlMap) {
            this.commandSpanIdScreenShotFileUrlMap = commandSpanIdScreenShotFileUrlMap;
        }

        @Override
        public ScreenShotCommandSpanMapper beforeProcess() {
            latestCommandSpanId = null;
            return this;
        }

        @Override
        public void onCommandLog(String line, String[] lineParts, String command, Date time) {
            if (REQUEST_COMMAND.equalsIgnoreCase(command)) {
                // idx > 0 requires the brace after the first character; the text from the first
                // brace on is parsed as JSON, and a parse failure leaves the current span
                // unchanged.
                int idx = line.indexOf("{");
                if (idx > 0) {
                    String reqParams = line.substring(idx);
                    try {
                        JSONObject reqParamsJsonObj = new JSONObject(reqParams);
                        // optString with a null default, so a missing key and an empty value both
                        // leave the current span as it was.
                        String spanId = reqParamsJsonObj.optString(IxmevoSpanContextKeys.SPAN_ID.getName(), null);
                        if (StringUtils.hasValue(spanId)) {
                            latestCommandSpanId = spanId;
                            LOGGER.debug("Detected '" + REQUEST_COMMAND + "' command" +
                                    " with starting span (id={}) in BrowserStack logs", spanId);
                        }
                    } catch (Exception ignored) {
                        // Ignore
                    }
                }
            } else if (RESPONSE_COMMAND.equalsIgnoreCase(command)) {
                if (latestCommandSpanId != null) {
                    LOGGER.debug("Detected '" + RESPONSE_COMMAND + "' command" +
                            " with finishing span (id={}) in BrowserStack logs", latestCommandSpanId);
                    latestCommandSpanId = null;
                }
            } else if (DEBUG_COMMAND.equalsIgnoreCase(command)) {
                // The screenshot URL must be the fourth whitespace-separated field, right after
                // the command token.
                if (lineParts.length >= 4) {
                    String debugParam = lineParts[3];
                    if (debugParam.startsWith(SS_FILE_URL_PREFIX)) {
                        String fileURL = debugParam;
                        LOGGER.debug("Detected screenshot URL {} in BrowserStack logs", fileURL);
                        if (latestCommandSpanId != null) {
                            commandSpanIdScreenShotFileUrlMap.put(latestCommandSpanId, fileURL);
                        }
                    }
                }
            }
        }

        @Override
        public void afterProcess(ScreenShotCommandSpanMapper screenShotCommandSpanMapper) {
            // Reset so a reused instance does not carry a span id into the next pass.
            latestCommandSpanId = null;
        }
    }

    private static class CommandProcessor implements Runnable {

        private final String sessionId;
        private final BrowserStackSessionContext stackSessionContext;

        private CommandProcessor(String sessionId, BrowserStackSessionContext stackSessionContext) {
            this.sessionId = sessionId;
            this.stackSessionContext = stackSessionContext;
        }

        /**
         * Returns false only when the log is not yet available, so run retries. After one full
         * parse it returns true even if no screenshot was found. Only span ids found in the log
         * that are still in the context are tagged and re-reported.
         */
        private boolean mapCommandsScreenShots() throws Exception {
            // Process BrowserStack logs and map screenshots to command spans
            InputStream sessionLogs = fetchSessionLogs(
                    stackSessionContext.getUserName(), stackSessionContext.getAccessKey(), sessionId);
            if (sessionLogs == null) {
                return false;
            }

            // A fresh map on each attempt, so a retry never sees mappings from an earlier partial
            // pass.
            Map<String, String> commandSpanIdScreenShotFileUrlMap = new HashMap<String, String>();
            ScreenShotCommandSpanMapper screenShotCommandSpanMapper =
                    new ScreenShotCommandSpanMapper(commandSpanIdScreenShotFileUrlMap);
            parseSessionLogs(sessionLogs, screenShotCommandSpanMapper);

            // Report updated command spans with screenshots
            for (Map.Entry<String, String> e : commandSpanIdScreenShotFileUrlMap.entrySet()) {
                String commandSpanId = e.getKey();
                String screenShotFileUrl = e.getValue();
                IxmevoSpan commandSpan = stackSessionContext.getCommandSpan(commandSpanId);
                if (commandSpan != null) {
                    commandSpan.setTag("selenium.browserstack.ss.url", screenShotFileUrl);
                    TraceSupport.reportSpan(commandSpan);
                }
            }

            return true;
        }

        /**
         * Collects invocations from each span's local baggage keyed by transaction id, so an
         * invocation shared by many spans is tagged and reported once. Returns false on a non-2xx
         * response so it is retried; otherwise it returns true even when no dashboard URL is
         * present.
         */
        private boolean mapDashboardURLs() throws Exception {
            // Prepare test invocations
            Map<String, MutableInvocation> sessionInvocationMap =
                    new HashMap<String, MutableInvocation>();

            for (IxmevoSpan commandSpan : stackSessionContext.getCommandSpans().values()) {
                InvocationContext invocationContext =
                        (InvocationContext) commandSpan.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
                if (invocationContext != null) {
                    MutableInvocation invocation = invocationContext.getInvocation();
                    if (invocation != null) {
                        sessionInvocationMap.put(invocation.getTransactionId(), invocation);
                    }
                }
            }

            // Fetch Dashboard URL
            Map<String, Object> sessionInfo = fetchSessionInfo(
                    stackSessionContext.getUserName(), stackSessionContext.getAccessKey(), sessionId);
            if (sessionInfo == null) {
                return false;
            }

            String dashboardURL = null;
            // Expects a JSON object "automation_session" with a string "browser_url"; if either is
            // absent, no invocation is tagged.
            Map<String, Object> automationSession = (Map<String, Object>) sessionInfo.get("automation_session");
            if (automationSession != null) {
                dashboardURL = (String) automationSession.get("browser_url");
            }

            // Set Dashboard URL to invocations
            if (dashboardURL != null) {
                for (MutableInvocation invocation : sessionInvocationMap.values()) {
                    invocation.setTag("selenium.browserstack.dashboard.url", dashboardURL);
                    InvocationSupport.reportInvocation(invocation);
                }
            }

            return true;
        }

        @Override
        public void run() {
            // Each step is retried only until it returns true, so a step that has succeeded is not
            // repeated. Every attempt sleeps one second first, so the first fetch happens about a
            // second after the session finishes. An exception is logged and the loop moves to the
            // next attempt; if the screenshot step throws, the dashboard step is skipped for that
            // attempt. After thirty attempts the processor stops without further notice.
            boolean mappedCommandsScreenShots = false;
            boolean mappedDashboardURLs = false;

            for (int i = 0; i < COMMAND_PROCESS_WAIT_SECONDS; i++) {
                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(1));

                    if (!mappedCommandsScreenShots) {
                        mappedCommandsScreenShots = mapCommandsScreenShots();
                    }

                    if (!mappedDashboardURLs) {
                        mappedDashboardURLs = mapDashboardURLs();
                    }

                    if (mappedCommandsScreenShots && mappedDashboardURLs) {
                        break;
                    }

                } catch (Throwable t) {
                    LOGGER.error(String.format(
                            "Error occurred while processing BrowserStack session (id=%s) logs", sessionId), t);
                }
            }
        }

    }

}
