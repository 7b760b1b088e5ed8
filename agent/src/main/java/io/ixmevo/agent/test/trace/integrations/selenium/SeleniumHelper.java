/*
 * Static decisions and side actions for tracing Selenium commands, chosen by command name. The
 * tracing switch is computed once at class initialization, with the Selenium-specific property
 * taking precedence over the global integrations one. Per command it decides whether to skip
 * tracing, whether to pass trace context through browser cookies (clickElement, submitElement) or
 * through parameters for BrowserStack sessions, whether to capture the response text, and whether
 * it is a screenshot. Cookie propagation sets span, trace and transaction id cookies, and the
 * matching delete call removes the span and transaction id cookies. sendScreenshot reports PNG
 * data as binary monitoring data and returns the generated file name.
 */
package io.ixmevo.agent.test.trace.integrations.selenium;

import io.ixmevo.agent.binary.BinarySupport;
import io.ixmevo.agent.binary.model.impl.BinaryMonitoringDataType;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.test.trace.integrations.selenium.browserstack.BrowserStackHelper;
import io.ixmevo.agent.test.trace.integrations.selenium.model.SeleniumScreenshot;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextKeys;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.UUID;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;

public final class SeleniumHelper {

    public static final String SELENIUM_SERVICE_NAME = "Selenium";
    public static final String SELENIUM_GET_URL_DOMAIN_NAME = "API";
    public static final String SELENIUM_GET_URL_CLASS_NAME = "Selenium";
    public static final String SELENIUM_COMMAND_DOMAIN_NAME = "Test";
    public static final String SELENIUM_COMMAND_CLASS_NAME = "Selenium";

    /**
     * Read once at class load; when true, getElementText response values are never captured.
     */
    public static final boolean MASK_RESPONSE_VALUE = PropertyUtils.getBooleanProperty(
            "ixmevo.agent.test.trace.integrations.selenium.response.value.mask", false);

    private static final boolean tracingEnabled = checkTracingEnabled();

    private SeleniumHelper() {
    }

    /**
     * Example: selenium.disable=false keeps tracing on even if the global disable is true; if the
     * Selenium property is absent, the global property decides, defaulting to enabled.
     */
    private static boolean checkTracingEnabled() {
        Boolean disabled =
                PropertyUtils.getBooleanProperty("ixmevo.agent.test.trace.integrations.selenium.disable");
        if (disabled != null) {
            return !disabled.booleanValue();
        }
        return !PropertyUtils.getBooleanProperty("ixmevo.agent.test.trace.integrations.disable", false);
    }

    public static boolean isTracingEnabled() {
        return tracingEnabled;
    }

    private static boolean shouldPropagateTraceContext(String command) {
        return "clickElement".equals(command) || "submitElement".equals(command);
    }

    /**
     * These are the command names the cookie calls in this class produce through manage().
     */
    public static boolean shouldSkipCommand(String command) {
        return "addCookie".equals(command) || "deleteCookie".equals(command);
    }

    /**
     * Timeout commands always give false; otherwise true only when the driver has a session id
     * that BrowserStackHelper knows, so a null session id gives false.
     */
    public static boolean shouldPropagateTraceContextOverParameters(RemoteWebDriver remoteWebDriver, String command) {
        if (!"setTimeout".equals(command) && !"setScriptTimeout".equals(command)) {
            SessionId sessionId = remoteWebDriver.getSessionId();
            return sessionId != null && BrowserStackHelper.hasSession(sessionId.toString());
        }
        return false;
    }

    public static boolean isScreenshotCommand(String command) {
        if ("screenshot".equals(command)) {
            return true;
        }
        return false;
    }

    /**
     * The span id cookie is set for every propagating command, while trace and transaction ids are
     * added only when an active span supplies them. Any failure is printed to stderr and swallowed
     * so the command still runs; cookies added before the failure remain set.
     */
    public static void propagateTraceContextByCookiesIfNeeded(IxmevoTracer tracer, RemoteWebDriver remoteWebDriver, String command, String spanId) {
        if (shouldPropagateTraceContext(command)) {
            String traceId = null;
            String transactionId = null;
            // Trace and transaction ids come from the tracer's active span, whereas the span id is
            // supplied by the caller.
            IxmevoSpan span = tracer.activeSpan();
            if (span != null) {
                traceId = span.getTraceId();
                transactionId = span.getTransactionId();
            }
            try {
                Cookie spanIdCookie = new Cookie(IxmevoSpanContextKeys.SPAN_ID.getName(), spanId);
                remoteWebDriver.manage().addCookie(spanIdCookie);
                if (traceId != null) {
                    Cookie traceIdCookie = new Cookie(IxmevoSpanContextKeys.TRACE_ID.getName(), traceId);
                    remoteWebDriver.manage().addCookie(traceIdCookie);
                }
                if (transactionId != null) {
                    Cookie transactionIdCookie = new Cookie(IxmevoSpanContextKeys.TRANSACTION_ID.getName(), transactionId);
                    remoteWebDriver.manage().addCookie(transactionIdCookie);
                }
            } catch (Throwable t) {
                System.err.println("[IXMEVO] Unable to add cookie for propagating trace context for tracing Selenium command " + command);
            }
        }
    }

    /**
     * Errors are printed to stderr and ignored, so a failed deletion never interrupts the command.
     */
    public static void deleteTraceContextFromCookiesIfNeeded(RemoteWebDriver remoteWebDriver, String command) {
        if (shouldPropagateTraceContext(command)) {
            try {
                remoteWebDriver.manage().deleteCookieNamed(IxmevoSpanContextKeys.SPAN_ID.getName());
                remoteWebDriver.manage().deleteCookieNamed(IxmevoSpanContextKeys.TRANSACTION_ID.getName());
            } catch (Throwable t) {
                System.err.println("[IXMEVO] Unable to remove cookie for deleting trace context for tracing Selenium command " + command);
            }
        }
    }

    public static boolean shouldGetResponseValue(String command) {
        // Masking overrides the command check: with the mask property true this returns false even
        // for getElementText.
        return !MASK_RESPONSE_VALUE && "getElementText".equals(command);
    }

    /**
     * The response value is cast to String as the screenshot content, so a non-String value throws
     * ClassCastException to the caller. The span id sent is the scope span's parent span id, and
     * the file name is a random UUID plus the PNG extension, fresh on every call.
     */
    public static String sendScreenshot(Response response, IxmevoScope scope) {
        String fileName = UUID.randomUUID() + BinaryMonitoringDataType.PNG.getFileExtension();
        SeleniumScreenshot data = SeleniumScreenshot.builder()
                .withTraceId(scope.span().getTraceId())
                .withTransactionId(scope.span().getTransactionId())
                .withSpanId(scope.span().getParentSpanId())
                .withContentType(BinaryMonitoringDataType.PNG.getContentType())
                .withContentData((String) response.getValue())
                .withFileName(fileName)
                .build();
        BinarySupport.reportBinary(data);
        return fileName;
    }

}
