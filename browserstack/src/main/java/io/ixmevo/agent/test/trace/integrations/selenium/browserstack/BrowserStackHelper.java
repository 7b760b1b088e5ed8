/*
 * Tracks BrowserStack Selenium sessions by session id, gathers the command spans recorded for each
 * one, and after a session finishes, fetches that session's text logs and JSON info from the
 * BrowserStack REST API to tag spans with screenshot URLs and invocations with the dashboard URL.
 * startSession puts a context into a shared concurrent map, and onCommandExecute adds spans to it.
 * finishSession removes the context and, if any span was recorded, hands it to a CommandProcessor
 * on a cached executor. That processor retries once a second until both mappings succeed or 30
 * rounds pass, and a terminator registered at class load waits up to 30 seconds for it.
 */
package io.ixmevo.agent.test.trace.integrations.selenium.browserstack;

import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.terminate.EnvironmentTerminator;
import io.ixmevo.agent.core.terminate.EnvironmentTerminatorManager;
import io.ixmevo.agent.core.util.ExecutorUtils;
import io.ixmevo.agent.core.util.StringUtils;
import io.ixmevo.agent.invocation.InvocationContext;
import io.ixmevo.agent.invocation.InvocationSupport;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.thirdparty.okhttp3.ConnectionPool;
import io.ixmevo.agent.thirdparty.okhttp3.HttpUrl;
import io.ixmevo.agent.thirdparty.okhttp3.OkHttpClient;
import io.ixmevo.agent.thirdparty.okhttp3.Request;
import io.ixmevo.agent.thirdparty.okhttp3.Response;
import io.ixmevo.agent.thirdparty.org.json.JSONObject;
import io.ixmevo.agent.thirdparty.org.json.JSONTokener;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextKeys;
import io.ixmevo.agent.trace.span.IxmevoSpan;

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

@SuppressWarnings("Duplicates")
public final class BrowserStackHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(BrowserStackHelper.class);

    /**
     * Serves both as the number of one-second retry rounds in CommandProcessor.run and as the
     * shutdown wait in seconds, so the shutdown wait roughly covers one full processing window.
     */
    private static final int COMMAND_PROCESS_WAIT_SECONDS = 30;

    private static final String REQUEST_COMMAND = "REQUEST";

    private static final String RESPONSE_COMMAND = "RESPONSE";

    private static final String DEBUG_COMMAND = "DEBUG";

    /**
     * The %s is filled with the raw session id by String.format, and the result goes straight to
     * HttpUrl.parse.
     */
    private static final String LOGS_API_URL_TEMPLATE = "https://api.browserstack.com/automate/sessions/%s/logs";

    private static final String SESSION_API_URL_TEMPLATE = "https://api.browserstack.com/automate/sessions/%s.json";

    /**
     * In a DEBUG log line, a fourth token starting with this prefix is taken as a screenshot URL.
     */
    private static final String SS_FILE_URL_PREFIX = "https://s3.amazonaws.com/testautomation/";

    private static final OkHttpClient httpClient = createHttpClient();

    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // One pool, keeping up to 5 idle connections for 30 minutes, is shared by the log and
        // session-info calls of every processor.
        return builder.connectionPool(new ConnectionPool(5, 30, TimeUnit.MINUTES)).build();
    }

    /**
     * The one-letter M and d fields accept one- or two-digit month and day values.
     * SimpleDateFormat keeps mutable state, so parseSessionLogs locks on this shared instance
     * around each parse.
     */
    private static final DateFormat logDateFormat = new SimpleDateFormat("yyyy-M-d HH:mm:ss:SSS");

    /**
     * Holds an entry only from startSession until finishSession for the same id.
     */
    private static final Map<String, BrowserStackSessionContext> sessionContextMap = new ConcurrentHashMap<String, BrowserStackSessionContext>();

    private static final ExecutorService commandProcessorExecutorService =
            ExecutorUtils.newCachedExecutorService("browserstack-command-processor");

    static {
        EnvironmentTerminatorManager.registerEnvironmentTerminator(new EnvironmentTerminator() {
            @Override
            public int order() {
                return 0;
            }

            @Override
            public void terminate() {
                // shutdown rejects new processors but lets ones already submitted go on. An
                // interrupt during the wait is ignored, so termination continues without waiting
                // further.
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
     * Sends Basic auth built from "username:password", encoded with the platform default charset.
     * On a 2xx reply it returns the open body stream and the caller must close it. On any other
     * status the response is closed and null is returned, while transport errors surface as
     * IOException.
     */
    public static InputStream fetchSessionLogs(final String username, final String password, String sessionId)
            throws IOException {
        HttpUrl url = HttpUrl.parse(String.format(LOGS_API_URL_TEMPLATE, sessionId));
        String authHeader = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Basic " + authHeader)
                .get()
                .build();

        Response response = httpClient.newCall(request).execute();
        // Integer division keeps only the status class: 204 / 100 = 2 passes, 404 / 100 = 4 fails.
        if (response.code() / 100 != 2) {
            response.close();
            return null;
        }

        return response.body().byteStream();
    }

    /**
     * Each non-blank line is split on whitespace into date, time and command tokens, and only
     * lines with at least three tokens reach onCommandLog. The value from beforeProcess goes only
     * to afterProcess. A date/time pair that fails to parse throws a ParseException out of this
     * method, so afterProcess is skipped. The stream is not closed here.
     */
    public static <C> void parseSessionLogs(InputStream inputStream, BrowserStackLogProcessor<C> logProcessor) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        C context = logProcessor.beforeProcess();
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (StringUtils.isNullOrEmpty(line)) {
                continue;
            }

            String[] lineParts = line.split("\\s+");
            String date = lineParts[0];
            // split on a trimmed non-empty line always yields at least one token, so only time and
            // command can be missing.
            String time = lineParts.length >= 2 ? lineParts[1] : null;
            String command = lineParts.length >= 3 ? lineParts[2] : null;
            Date logTime;
            synchronized (logDateFormat) {
                // date is never null here, so whether a time is parsed depends only on the time
                // token being present.
                logTime = (date != null && time != null) ? logDateFormat.parse(date + " " + time) : null;
            }
            if (command != null && logTime != null) {
                logProcessor.onCommandLog(line, lineParts, command, logTime);
            }
        }

        logProcessor.afterProcess(context);
    }

    /**
     * Uses the same request shape as fetchSessionLogs but reads the whole JSON body into a map, so
     * the response is closed on every path. It returns null for a non-2xx status.
     */
    public static Map<String, Object> fetchSessionInfo(final String username, final String password, String sessionId)
            throws IOException {
        HttpUrl url = HttpUrl.parse(String.format(SESSION_API_URL_TEMPLATE, sessionId));
        String authHeader = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Basic " + authHeader)
                .get()
                .build();

        Response response = httpClient.newCall(request).execute();
        try {
            if (response.code() / 100 != 2) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(new JSONTokener(response.body().byteStream()));
            return jsonObject.toMap();
        } finally {
            response.close();
        }
    }

    public static boolean hasSession(String sessionId) {
        return sessionContextMap.containsKey(sessionId);
    }

    /**
     * putIfAbsent makes registration atomic: if two threads start the same id, both get the first
     * context, and the credentials of the later call are discarded.
     */
    public static BrowserStackSessionContext startSession(String sessionId,
                                                          String userName, String accessKey) {
        BrowserStackSessionContext sessionContext = new BrowserStackSessionContext(userName, accessKey);
        BrowserStackSessionContext existingSessionContext = sessionContextMap.putIfAbsent(sessionId, sessionContext);
        if (existingSessionContext != null) {
            // Not to override existing one
            sessionContext = existingSessionContext;
        }
        return sessionContext;
    }

    public static BrowserStackSessionContext getSession(String sessionId) {
        return sessionContextMap.get(sessionId);
    }

    /**
     * A span is kept only while its session is registered. Spans arriving before startSession or
     * after finishSession are dropped.
     */
    public static void onCommandExecute(String sessionId, String command,
                                        Map<String, Object> parameters, IxmevoSpan span) {
        BrowserStackSessionContext sessionContext = sessionContextMap.get(sessionId);
        if (sessionContext != null) {
            sessionContext.addCommandSpan(span);
        }
    }

    /**
     * The entry is removed before the processor is queued, so later commands for this id are not
     * added to the context being processed. A finished session with no spans is returned but not
     * processed.
     */
    public static BrowserStackSessionContext finishSession(String sessionId) {
        BrowserStackSessionContext sessionContext = sessionContextMap.remove(sessionId);
        if (sessionContext != null && sessionContext.hasAnyCommandSpan()) {
            commandProcessorExecutorService.submit(new CommandProcessor(sessionId, sessionContext));
        }
        return sessionContext;
    }

    /**
     * Stateful log walker: a REQUEST line whose JSON carries a span id makes that span current,
     * later DEBUG screenshot URLs are bound to it, and a RESPONSE line clears it. A second
     * screenshot for the same span replaces the first in the map.
     */
    private static class ScreenShotCommandSpanMapper
            implements BrowserStackLogProcessor<ScreenShotCommandSpanMapper> {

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
                // The JSON is taken from the first brace to the end of the line. If it fails to
                // parse or has no span id, the current span is left as it was.
                int idx = line.indexOf("{");
                if (idx > 0) {
                    String reqParams = line.substring(idx);
                    try {
                        JSONObject reqParamsJsonObj = new JSONObject(reqParams);
                        String spanId = reqParamsJsonObj.optString(IxmevoSpanContextKeys.SPAN_ID.getName(), null);
                        if (StringUtils.hasValue(spanId)) {
                            latestCommandSpanId = spanId;
                            LOGGER.debug("Detected '" + REQUEST_COMMAND + "' command " +
                                    "with starting span (id={}) in BrowserStack logs", spanId);
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            } else if (RESPONSE_COMMAND.equalsIgnoreCase(command)) {
                if (latestCommandSpanId != null) {
                    LOGGER.debug("Detected '" + RESPONSE_COMMAND + "' command " +
                            "with finishing span (id={}) in BrowserStack logs", latestCommandSpanId);
                    latestCommandSpanId = null;
                }
            } else if (DEBUG_COMMAND.equalsIgnoreCase(command) && lineParts.length >= 4) {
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

        @Override
        public void afterProcess(ScreenShotCommandSpanMapper context) {
            latestCommandSpanId = null;
        }

    }

    /**
     * Runs on the command-processor executor after a session finishes, and owns the removed
     * context for the rest of its work.
     */
    private static class CommandProcessor implements Runnable {

        private final String sessionId;

        private final BrowserStackSessionContext stackSessionContext;

        private CommandProcessor(String sessionId, BrowserStackSessionContext stackSessionContext) {
            this.sessionId = sessionId;
            this.stackSessionContext = stackSessionContext;
        }

        /**
         * Returns false only when the log fetch gets a non-2xx status, so run retries it. It
         * returns true even when no screenshot was found. Only spans that received a screenshot
         * URL are reported from here.
         */
        private boolean mapCommandsScreenShots() throws Exception {
            InputStream sessionLogs = BrowserStackHelper.fetchSessionLogs(
                    stackSessionContext.getUserName(), stackSessionContext.getAccessKey(), sessionId);
            if (sessionLogs == null) {
                return false;
            }

            Map<String, String> commandSpanIdScreenShotFileUrlMap = new HashMap<String, String>();
            ScreenShotCommandSpanMapper screenShotCommandSpanMapper =
                    new ScreenShotCommandSpanMapper(commandSpanIdScreenShotFileUrlMap);
            try {
                BrowserStackHelper.parseSessionLogs(sessionLogs, screenShotCommandSpanMapper);
            } finally {
                sessionLogs.close();
            }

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
         * Invocations are collected first and deduplicated by transaction id, so each is tagged
         * and reported once even when many command spans share it. It returns false only on a
         * non-2xx session-info reply. If there is no automation_session or browser_url, it returns
         * true without tagging anything.
         */
        private boolean mapDashboardURLs() throws Exception {
            Map<String, MutableInvocation> sessionInvocationMap =
                    new HashMap<String, MutableInvocation>();
            for (IxmevoSpan commandSpan : stackSessionContext.getCommandSpans().values()) {
                InvocationContext invocationContext = (InvocationContext) commandSpan.getLocalBaggageItem(
                        "IXMEVO::INVOCATION_CONTEXT");
                if (invocationContext != null) {
                    MutableInvocation invocation = invocationContext.getInvocation();
                    if (invocation != null) {
                        sessionInvocationMap.put(invocation.getTransactionId(), invocation);
                    }
                }
            }

            Map<String, Object> sessionInfo = BrowserStackHelper.fetchSessionInfo(
                    stackSessionContext.getUserName(), stackSessionContext.getAccessKey(), sessionId);
            if (sessionInfo == null) {
                return false;
            }

            String dashboardURL = null;
            Map<String, Object> automationSession = (Map<String, Object>) sessionInfo.get("automation_session");
            if (automationSession != null) {
                dashboardURL = (String) automationSession.get("browser_url");
            }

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
            boolean mappedCommandsScreenShots = false;
            boolean mappedDashboardURLs = false;
            // Each round sleeps one second before calling the API, which gives BrowserStack time
            // to publish the logs. A step that has already succeeded is not run again. Any
            // Throwable, including an interrupt during sleep, is logged and the loop goes on.
            // After 30 rounds the processor stops without a further message.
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
                        return;
                    }
                } catch (Throwable t) {
                    LOGGER.error(String.format("Error occurred while processing BrowserStack " +
                            "session (id=%s) logs", sessionId), t);
                }
            }
        }

    }

}
