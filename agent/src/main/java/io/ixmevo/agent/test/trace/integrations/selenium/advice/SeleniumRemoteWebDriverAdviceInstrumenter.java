/*
 * Instruments Selenium's RemoteWebDriver so that page loads and remote commands produce tracing
 * spans and send trace context to the browser, and so that BrowserStack sessions are registered
 * and reported to. The transformers map attaches nested advice classes to get, to both execute
 * overloads and to startSession. The two execute advices share a per-thread call-depth counter
 * keyed on RemoteWebDriver, so only the outermost command on a thread gets a span, and the
 * outermost exit resets it. StartSessionAdvice registers a BrowserStack session from the server
 * URL's credentials; later command exits report to it, and the quit command finishes it.
 */
package io.ixmevo.agent.test.trace.integrations.selenium.advice;

import io.ixmevo.agent.core.util.ReflectionUtils;
import io.ixmevo.agent.test.trace.integrations.selenium.SeleniumHelper;
import io.ixmevo.agent.test.trace.integrations.selenium.browserstack.BrowserStackHelper;
import io.ixmevo.agent.thirdparty.net.bytebuddy.asm.Advice;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.method.MethodDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.description.type.TypeDescription;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatchers;
import io.ixmevo.agent.trace.IxmevoTracer;
import io.ixmevo.agent.trace.codec.IxmevoSpanContextKeys;
import io.ixmevo.agent.trace.instrument.advice.AbstractAdviceInstrumenter;
import io.ixmevo.agent.trace.instrument.advice.TracedAdvice;
import io.ixmevo.agent.trace.instrument.advice.matcher.ClassLoaderMatchers;
import io.ixmevo.agent.trace.instrument.advice.util.CallDepthThreadLocalMap;
import io.ixmevo.agent.trace.integrations.http.HttpMethod;
import io.ixmevo.agent.trace.integrations.http.HttpTraceHelper;
import io.ixmevo.agent.trace.scope.IxmevoScope;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.CommandPayload;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;

/**
 * Active only when Selenium tracing is enabled, and only in class loaders that can see
 * RemoteWebDriver; the two helper class names are returned to the base instrumenter alongside the
 * advice.
 */
public class SeleniumRemoteWebDriverAdviceInstrumenter extends AbstractAdviceInstrumenter {

    /**
     * GetAdvice always appends this flag with the value "true" as the last query parameter of the
     * rewritten URL.
     */
    private static final String SET_TRACE_TO_COOKIE_QUERY_PARAM_NAME = "x-catchpoint-set-trace-to-cookie";

    @Override
    public boolean isEnabled() {
        return SeleniumHelper.isTracingEnabled();
    }

    @Override
    protected ElementMatcher<? super TypeDescription> typeMatcher() {
        return ElementMatchers.named("org.openqa.selenium.remote.RemoteWebDriver");
    }

    @Override
    protected Collection<String> helperClassNames() {
        return Arrays.asList(
                "io.ixmevo.agent.test.trace.integrations.selenium.SeleniumHelper",
                "io.ixmevo.agent.trace.integrations.http.HttpTraceHelper"
        );
    }

    @Override
    protected ElementMatcher<ClassLoader> classLoaderMatcher() {
        return ClassLoaderMatchers.hasClassesNamed("org.openqa.selenium.remote.RemoteWebDriver");
    }

    @Override
    protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
        // Each matcher maps to the binary name of a nested advice class, built from this class's
        // name plus "$" and the nested class name.
        Map<ElementMatcher<? super MethodDescription>, String> transformers =
                new HashMap<ElementMatcher<? super MethodDescription>, String>();

        transformers.put(
                ElementMatchers.isMethod()
                        .and(ElementMatchers.isPublic())
                        .and(ElementMatchers.named("get")),
                SeleniumRemoteWebDriverAdviceInstrumenter.class.getName() + "$GetAdvice"
        );
        // Matches the execute(String, Map) overload; when it calls the CommandPayload overload
        // below, the shared depth counter lets only the outer call open a span.
        transformers.put(
                ElementMatchers.isMethod()
                        .and(ElementMatchers.isProtected())
                        .and(ElementMatchers.named("execute"))
                        .and(ElementMatchers.takesArguments(2))
                        .and(ElementMatchers.takesArgument(0, String.class))
                        .and(ElementMatchers.takesArgument(1, Map.class)),
                SeleniumRemoteWebDriverAdviceInstrumenter.class.getName() + "$ExecuteCommandAdvice"
        );
        // The CommandPayload parameter is matched by type name rather than by class literal.
        transformers.put(
                ElementMatchers.isMethod()
                        .and(ElementMatchers.isProtected())
                        .and(ElementMatchers.named("execute"))
                        .and(ElementMatchers.takesArguments(1))
                        .and(ElementMatchers.takesArgument(0, ElementMatchers.named("org.openqa.selenium.remote.CommandPayload"))),
                SeleniumRemoteWebDriverAdviceInstrumenter.class.getName() + "$ExecuteCommandPayloadAdvice"
        );
        // Only the first parameter is checked, so any startSession whose first argument is a
        // Capabilities gets this advice.
        transformers.put(
                ElementMatchers.isMethod()
                        .and(ElementMatchers.isProtected())
                        .and(ElementMatchers.named("startSession"))
                        .and(ElementMatchers.takesArgument(0, ElementMatchers.named("org.openqa.selenium.Capabilities"))),
                SeleniumRemoteWebDriverAdviceInstrumenter.class.getName() + "$StartSessionAdvice"
        );

        return transformers;
    }

    public static class GetAdvice extends TracedAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(
                @Advice.Argument(value = 0, readOnly = false) String getURL) {

            IxmevoTracer tracer = getTracer();

            int schemaIdx = getURL.indexOf("://");
            if (schemaIdx < 0) {
                getURL = "http://" + getURL;
            }
            // URI.create throws on bad syntax; suppress = Throwable then ends enter early, no span
            // is opened, and exit receives a null scope.
            URI getURI = URI.create(getURL);

            // The normalized URL is both the span's operation name and the source of the resource
            // name below.
            String normalizedURL = HttpTraceHelper.getNormalizedUrl(getURI.toString());
            IxmevoScope scope = tracer
                    .buildSpan(normalizedURL)
                    .withDomainName("API")
                    .withClassName("Selenium")
                    .withServiceName("Selenium")
                    .startActive(true);
            IxmevoSpan span = scope.span();

            final String hostname = getURI.getHost();
            final String path = getURI.getPath();
            final String url = hostname + path;

            span.setTag("http.host", hostname);
            span.setTag("http.method", HttpMethod.GET.name());
            span.setTag("http.url", url);
            span.setTag("http.path", path);
            span.setTag("http.query_params", getURI.getQuery() != null ? getURI.getQuery() : "");
            span.setTag("operation.type", HttpMethod.GET.name());
            span.setTag("topology.vertex", true);
            // The span links only to its own id.
            span.setTag("trace.links", Arrays.asList(span.getId()));

            // The resource name runs from the first "/" to the end, e.g. "/a" for a normalized
            // value of "example.com/a"; no resource name is set when "/" is absent or is the first
            // character.
            final int pathSeparatorIdx = normalizedURL.indexOf("/");
            if (pathSeparatorIdx > 0) {
                final String resourceName = normalizedURL.substring(pathSeparatorIdx);
                span.putProperty("IXMEVO::RESOURCE_NAMES", Arrays.asList(resourceName));
            }

            span.initCompleted();

            // Appends with '&' if a query string already exists, otherwise starts one with '?'.
            // The last parameter is always the set-trace-to-cookie flag with the value "true".
            // Any fragment stays at the end, after the added parameters.
            int fragmentIdx = getURL.indexOf('#');
            String fragment = fragmentIdx < 0 ? "" : getURL.substring(fragmentIdx);
            String baseURL = fragmentIdx < 0 ? getURL : getURL.substring(0, fragmentIdx);
            boolean hasQueryString = baseURL.contains("?");
            String newGetURL = baseURL
                    + (hasQueryString ? "&" : "?")
                    + IxmevoSpanContextKeys.TRACE_ID.getName() + "=" + span.getTraceId()
                    + "&"
                    + IxmevoSpanContextKeys.TRANSACTION_ID.getName() + "=" + span.getTransactionId()
                    + "&"
                    + IxmevoSpanContextKeys.SPAN_ID.getName() + "=" + span.getId()
                    + "&"
                    + SET_TRACE_TO_COOKIE_QUERY_PARAM_NAME + "=" + Boolean.TRUE.toString()
                    + fragment;
            // Reassigning the writable argument makes the browser load the rewritten URL, which
            // carries this span's ids.
            getURL = newGetURL;

            // The scope is handed to exit through @Advice.Enter.
            return scope;
        }

        /**
         * onThrowable makes exit run when get throws as well, and onExit receives that error with
         * the scope.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(
                @Advice.Enter IxmevoScope scope,
                @Advice.Thrown Throwable error) {
            onExit(scope, error);
        }
    }

    public static class ExecuteCommandAdvice extends TracedAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(@Advice.This RemoteWebDriver remoteWebDriver,
                                         @Advice.Argument(0) String command,
                                         @Advice.Argument(value = 1, readOnly = false) Map<String, Object> parameters) {

            // A nonzero depth means an outer execute on this thread already holds a span, so
            // nested calls return null; their exits return before the reset, so only the outermost
            // exit clears the counter.
            int depth = CallDepthThreadLocalMap.incrementCallDepth(RemoteWebDriver.class);
            if (depth > 0) {
                return null;
            }

            // A skipped command opens no span, and its exit returns before the finally block, so
            // the counter must be reset here or later commands on this thread would look nested.
            if (SeleniumHelper.shouldSkipCommand(command)) {
                CallDepthThreadLocalMap.reset(RemoteWebDriver.class);
                return null;
            }

            IxmevoTracer tracer = getTracer();

            // The id is created before the span so the same value can be sent to the browser
            // through parameters or cookies and then assigned to the span.
            String spanId = UUID.randomUUID().toString();
            if (SeleniumHelper.shouldPropagateTraceContextOverParameters(remoteWebDriver, command)) {
                // The map is copied rather than changed in place; assigning the writable argument
                // makes execute send the copy with the span id added.
                parameters = new HashMap<String, Object>(parameters);
                parameters.put(IxmevoSpanContextKeys.SPAN_ID.getName(), spanId);
            }

            SeleniumHelper.propagateTraceContextByCookiesIfNeeded(
                    tracer,
                    remoteWebDriver,
                    command,
                    spanId);

            String operationName = command;
            IxmevoScope scope = tracer
                    .buildSpan(operationName)
                    .withSpanId(spanId)
                    .withDomainName("Test")
                    .withClassName("Selenium")
                    .withServiceName("Selenium")
                    .withTag("selenium.command.name", command)
                    .withTag("selenium.command.params", parameters)
                    .startActive(true);

            return scope;
        }

        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Enter IxmevoScope scope,
                                @Advice.This RemoteWebDriver remoteWebDriver,
                                @Advice.Argument(0) String command,
                                @Advice.Argument(1) Map<String, Object> parameters,
                                @Advice.Return Response response,
                                @Advice.Thrown Throwable error) {

            // The session check runs for every exit, including nested and skipped commands, so
            // quit finishes the BrowserStack session even when it had no span.
            final SessionId sessionId = remoteWebDriver.getSessionId();
            final boolean hasBrowserStackSession = sessionId == null ? false : BrowserStackHelper.hasSession(sessionId.toString());

            if ("quit".equals(command) && hasBrowserStackSession) {
                BrowserStackHelper.finishSession(sessionId.toString());
            }

            // A null scope means the command was nested or skipped, so there is nothing to close
            // and the counter is left alone.
            if (scope == null) {
                return;
            }

            try {
                SeleniumHelper.deleteTraceContextFromCookiesIfNeeded(
                        remoteWebDriver,
                        command);

                // A null response, e.g. when execute threw, skips the status, screenshot and value
                // tags, but the span is still closed with the error.
                if (response != null) {
                    scope.span().setTag("selenium.command.response.status", response.getStatus());

                    if (SeleniumHelper.isScreenshotCommand(command)) {
                        // The screenshot is sent together with the scope, and the returned file
                        // name is tagged on the span.
                        String fileName = SeleniumHelper.sendScreenshot(response, scope);
                        scope.span().setTag("selenium.ss.filename", fileName);
                    }

                    if (SeleniumHelper.shouldGetResponseValue(command)) {
                        scope.span().setTag("selenium.command.response.value", response.getValue());
                    }
                }

                // The span is closed before BrowserStack is told about the command, so
                // onCommandExecute receives an already finished span.
                onExit(scope, error);

                if (hasBrowserStackSession) {
                    BrowserStackHelper.onCommandExecute(sessionId.toString(), command, parameters, scope.span());
                }
            } finally {
                // The reset sits in finally so that an exception from a tag or helper call cannot
                // leave the depth raised and stop all later commands on this thread from being
                // traced.
                CallDepthThreadLocalMap.reset(RemoteWebDriver.class);
            }
        }
    }

    /**
     * Same flow as ExecuteCommandAdvice, except the payload object itself is changed instead of an
     * argument being replaced.
     */
    public static class ExecuteCommandPayloadAdvice extends TracedAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static IxmevoScope enter(
                @Advice.This RemoteWebDriver remoteWebDriver,
                @Advice.Argument(0) CommandPayload commandPayload) {
            int depth = CallDepthThreadLocalMap.incrementCallDepth(RemoteWebDriver.class);
            if (depth > 0) {
                return null;
            }

            final String command = commandPayload.getName();

            if (SeleniumHelper.shouldSkipCommand(command)) {
                CallDepthThreadLocalMap.reset(RemoteWebDriver.class);
                return null;
            }

            IxmevoTracer tracer = getTracer();

            String spanId = UUID.randomUUID().toString();
            if (SeleniumHelper.shouldPropagateTraceContextOverParameters(remoteWebDriver, command)) {
                // CommandPayload is not reassigned; its "parameters" field is overwritten by
                // reflection with a copy that carries the span id, so execute sends it.
                Map<String, Object> parameters = new HashMap<String, Object>(commandPayload.getParameters());
                parameters.put(IxmevoSpanContextKeys.SPAN_ID.getName(), spanId);
                try {
                    // If the field is missing or inaccessible, no span id is added to the
                    // parameters, but cookie propagation and the span still go ahead.
                    ReflectionUtils.setObjectField(commandPayload,
                            "parameters", parameters);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // Ignore
                }
            }

            SeleniumHelper.propagateTraceContextByCookiesIfNeeded(
                    tracer,
                    remoteWebDriver,
                    command,
                    spanId);

            String operationName = command;
            IxmevoScope scope = tracer
                    .buildSpan(operationName)
                    .withSpanId(spanId)
                    .withDomainName("Test")
                    .withClassName("Selenium")
                    .withServiceName("Selenium")
                    .withTag("selenium.command.name", command)
                    .withTag("selenium.command.params", commandPayload.getParameters())
                    .startActive(true);

            return scope;
        }

        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(
                @Advice.Enter IxmevoScope scope,
                @Advice.This RemoteWebDriver remoteWebDriver,
                @Advice.Argument(0) CommandPayload commandPayload,
                @Advice.Return Response response,
                @Advice.Thrown Throwable error) {

            // The command name is read again from the payload because exit gets no value from
            // enter except the scope.
            final String command = commandPayload.getName();

            final SessionId sessionId = remoteWebDriver.getSessionId();
            final boolean hasBrowserStackSession = sessionId == null ? false : BrowserStackHelper.hasSession(sessionId.toString());

            if ("quit".equals(command) && hasBrowserStackSession) {
                BrowserStackHelper.finishSession(sessionId.toString());
            }

            if (scope == null) {
                return;
            }

            try {
                SeleniumHelper.deleteTraceContextFromCookiesIfNeeded(
                        remoteWebDriver,
                        command);

                if (response != null) {
                    scope.span().setTag("selenium.command.response.status", response.getStatus());

                    if (SeleniumHelper.isScreenshotCommand(command)) {
                        String fileName = SeleniumHelper.sendScreenshot(response, scope);
                        scope.span().setTag("selenium.ss.filename", fileName);
                    }

                    if (SeleniumHelper.shouldGetResponseValue(command)) {
                        scope.span().setTag("selenium.command.response.value", response.getValue());
                    }
                }

                onExit(scope, error);

                if (hasBrowserStackSession) {
                    // The parameters come from the payload, so they include the span id if it was
                    // written.
                    BrowserStackHelper.onCommandExecute(sessionId.toString(), command, commandPayload.getParameters(), scope.span());
                }
            } finally {
                CallDepthThreadLocalMap.reset(RemoteWebDriver.class);
            }
        }
    }

    /**
     * No span is created here; this advice only adjusts BrowserStack capabilities and registers
     * the session.
     */
    public static class StartSessionAdvice {

        public static final String BROWSERSTACK_CAPABILITY_PREFIX = "browserstack.";
        public static final String BROWSERSTACK_DEBUG_CAPABILITY = "browserstack.debug";

        /**
         * Null capabilities give false; otherwise one key such as "browserstack.user" is enough to
         * treat the session as BrowserStack.
         */
        public static boolean isBrowserStackSession(Capabilities capabilities) {
            if (capabilities == null) {
                return false;
            }
            return capabilities.asMap().keySet()
                    .stream()
                    .anyMatch(n -> n.startsWith(BROWSERSTACK_CAPABILITY_PREFIX));
        }

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(
                @Advice.This RemoteWebDriver remoteWebDriver,
                @Advice.Argument(value = 0, readOnly = false) Capabilities capabilities) {
            if (isBrowserStackSession(capabilities)) {
                // A missing capability becomes the string "null" and parses as false, while "true"
                // in any letter case parses as true; autoboxing yields the cached Boolean.TRUE, so
                // the identity check below works.
                final Boolean browserStackDebugEnable =
                        Boolean.parseBoolean(Objects.toString(capabilities.getCapability(BROWSERSTACK_DEBUG_CAPABILITY)));
                if (browserStackDebugEnable != Boolean.TRUE) {
                    // merge returns a new Capabilities with debug set to the string "true", and
                    // reassigning the writable argument makes startSession use it.
                    capabilities = capabilities.merge(
                            new ImmutableCapabilities(BROWSERSTACK_DEBUG_CAPABILITY, String.valueOf(true))
                    );
                }
            }
        }

        /**
         * Without onThrowable this exit runs only when startSession returns normally.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(
                @Advice.This RemoteWebDriver remoteWebDriver,
                @Advice.Argument(0) Capabilities capabilities) {
            if (isBrowserStackSession(capabilities)) {
                final SessionId sessionId = remoteWebDriver.getSessionId();
                CommandExecutor commandExecutor = remoteWebDriver.getCommandExecutor();
                // RemoteWebDriver(URL, Capabilities) wraps its HTTP executor in Selenium's own tracing one.
                if (commandExecutor != null
                        && "org.openqa.selenium.remote.TracedCommandExecutor".equals(commandExecutor.getClass().getName())) {
                    try {
                        // On failure the wrapper stays in place, fails the instanceof check below,
                        // and no session is registered.
                        commandExecutor = ReflectionUtils.getObjectField(commandExecutor, "delegate");
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        // Ignore
                    }
                }
                // Without a session id or an HTTP executor, nothing is registered.
                if (sessionId != null && commandExecutor instanceof HttpCommandExecutor) {
                    final HttpCommandExecutor httpCommandExecutor = (HttpCommandExecutor) commandExecutor;
                    final URL serverUrl = httpCommandExecutor.getAddressOfRemoteServer();
                    if (serverUrl != null) {
                        final String userInfo = serverUrl.getUserInfo();
                        if (userInfo != null) {
                            // The user info must split into exactly two parts on ":", so "u:k"
                            // gives user "u" and key "k", while "u" or "u:k:x" registers nothing.
                            final String[] userInfoParts = userInfo.trim().split(":");
                            if (userInfoParts.length == 2) {
                                final String userName = userInfoParts[0].trim();
                                final String accessKey = userInfoParts[1].trim();
                                BrowserStackHelper.startSession(sessionId.toString(), userName, accessKey);
                            }
                        }
                    }
                }
            }
        }
    }

}
