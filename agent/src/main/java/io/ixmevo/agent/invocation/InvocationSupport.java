/*
 * Keeps a per-thread stack of invocation contexts and, when that stack is empty, falls back to the
 * active tracing span's local baggage; tag, property and error updates go to whichever context is
 * current. start builds an invocation with its timestamp, trace ids and trigger tags. The spanless
 * variant then pushes the context onto the thread stack, while the span variant stores it as span
 * baggage. finish stamps the finish time, folds in resources, links and tags, and reports the
 * invocation. Every accessor does nothing or returns null when no context is found, and finish
 * never pops the stack, so each push needs a later removeCurrentInvocationContext.
 */
package io.ixmevo.agent.invocation;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.core.util.ClassUtils;
import io.ixmevo.agent.invocation.model.InvocationBuilder;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.invocation.model.Resource;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * Support class for obtaining current thread-local invocation context and
 * invocation.
 *
 */
public class InvocationSupport extends BaseInvocationSupport {

    /**
     * Fixed once at class load: true only when the TraceSupport class can be resolved, so the
     * span-baggage fallback is skipped when tracing classes are absent.
     */
    private static final boolean traceSupportEnabled;

    static {
        boolean traceSupportAvailable = false;
        try {
            // A missing tracing class surfaces here as ClassNotFoundException or
            // NoClassDefFoundError, both caught below, so this class still loads and only the flag
            // stays false.
            ClassUtils.getClassWithException(TraceSupport.class.getName());
            traceSupportAvailable = true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // class is not found so TraceSupport must not be available
        }
        traceSupportEnabled = traceSupportAvailable;
    }

    /**
     * Invocation context holder
     */
    private static final ThreadLocal<Stack<InvocationContext>> threadLocalInvocationContext =
            new ThreadLocal<Stack<InvocationContext>>() {
                // Each thread lazily gets its own empty stack, so nested invocations on one thread
                // stack up while different threads get separate stacks.
                @Override
                protected Stack<InvocationContext> initialValue() {
                    return new Stack<InvocationContext>();
                }
            };

    /**
     * Gets current invocation context.
     * If the thread-local invocation context stack is empty and trace support
     * is enabled, the invocation context is taken from the local baggage of
     * the active span. Otherwise the top of the thread-local stack is returned,
     * or null if the stack is empty.
     *
     * @return current invocation context
     */
    public static InvocationContext getCurrentInvocationContext() {
        Stack<InvocationContext> invocationContextStack =
                threadLocalInvocationContext.get();
        // The thread stack wins whenever it holds anything; span baggage is consulted only when
        // the stack is empty, as for contexts begun with start(span), which never push.
        if (invocationContextStack.isEmpty() && traceSupportEnabled) {
            IxmevoSpan span = TraceSupport.getTracer().activeSpan();
            if (span != null) {
                // Reads the key that start writes with setLocalBaggageItem; the cast assumes only
                // an InvocationContext is stored under it.
                return (InvocationContext) span.
                        getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
            } else {
                return null;
            }
        } else if (invocationContextStack.isEmpty()) {
            return null;
        } else {
            return invocationContextStack.peek();
        }
    }

    /**
     * Sets current invocation context.
     *
     * @param invocationContext invocation context
     */
    public static void setCurrentInvocationContext(InvocationContext invocationContext) {
        // Pushing rather than replacing lets a nested invocation shadow the outer one until it is
        // popped.
        threadLocalInvocationContext.get().push(invocationContext);
    }

    /**
     * Tells whether an invocation context is set on the current thread's stack.
     */
    public static boolean hasCurrentInvocationContext() {
        // Looks only at the thread stack, so it can return false while getCurrentInvocationContext
        // still finds a context in span baggage.
        return !threadLocalInvocationContext.get().isEmpty();
    }

    /**
     * Removes current invocation context.
     */
    public static void removeCurrentInvocationContext() {
        // On an empty stack java.util.Stack throws EmptyStackException, so each call must follow a
        // matching push.
        threadLocalInvocationContext.get().pop();
    }

    /**
     * Gets current invocation.
     *
     * @return current invocation
     */
    public static MutableInvocation getCurrentInvocation() {
        // Uses the same stack-then-span lookup, so it returns null when neither source has a
        // context.
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            return invocationContext.getInvocation();
        }
        return null;
    }

    /**
     * Ignored without a current invocation; finish overwrites the name only when it is given a
     * non-null one.
     */
    public static void setApplicationResourceName(String applicationResourceName) {
        MutableInvocation invocation = getCurrentInvocation();
        if (invocation != null) {
            invocation.setApplicationResourceName(applicationResourceName);
        }
    }

    /**
     * The tag and property accessors below share one shape: look up the current context and
     * delegate, returning null or doing nothing when there is none, so calls outside an invocation
     * are silently ignored.
     */
    public static <T> T getAgentTag(String name) {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            return invocationContext.getAgentTag(name);
        }
        return null;
    }

    public static Map<String, Object> getAgentTags() {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            return invocationContext.getAgentTags();
        }
        return null;
    }

    /**
     * Agent tags set here become the invocation's tags when finish copies them with setTags.
     */
    public static void setAgentTag(String name, Object value) {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            invocationContext.setAgentTag(name, value);
        }
    }

    public static void setAgentTags(Map<String, Object> tags) {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            invocationContext.setAgentTags(tags);
        }
    }

    public static <T> T removeAgentTag(String name) {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            return invocationContext.removeAgentTag(name);
        }
        return null;
    }

    public static void removeAgentTags() {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            invocationContext.removeAgentTags();
        }
    }

    public static <T> T getTag(String name) {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            return invocationContext.getTag(name);
        }
        return null;
    }

    public static Map<String, Object> getTags() {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            return invocationContext.getTags();
        }
        return null;
    }

    /**
     * These user-level tags are copied into the invocation's user tags by finish.
     */
    public static void setTag(String name, Object value) {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            invocationContext.setTag(name, value);
        }
    }

    public static void setTags(Map<String, Object> tags) {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            invocationContext.setTags(tags);
        }
    }

    public static <T> T removeTag(String name) {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            return invocationContext.removeTag(name);
        }
        return null;
    }

    public static void removeTags() {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            invocationContext.removeTags();
        }
    }

    /**
     * Properties stay on the context only; finish copies nothing from them into the reported
     * invocation.
     */
    public static <T> T getProperty(String name) {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            return invocationContext.getProperty(name);
        }
        return null;
    }

    public static void putProperty(String name, Object value) {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            invocationContext.putProperty(name, value);
        }
    }

    public static <T> T removeProperty(String name) {
        InvocationContext invocationContext = getCurrentInvocationContext();
        if (invocationContext != null) {
            return invocationContext.removeProperty(name);
        }
        return null;
    }

    /**
     * The Throwable variants hand the exception itself to the invocation; the class and string
     * variants below record the erroneous flag, message and type separately.
     */
    public static void setError(Throwable error) {
        MutableInvocation invocation = getCurrentInvocation();
        if (invocation != null) {
            invocation.setError(error);
        }
    }

    public static void setError(Throwable error, int errorCode) {
        MutableInvocation invocation = getCurrentInvocation();
        if (invocation != null) {
            invocation.setError(error);
            invocation.setErrorCode(errorCode);
        }
    }

    /**
     * errorType must be non-null because its simple name is taken; a null message is stored as an
     * empty string, e.g. (IOException.class, null) records type IOException with message "".
     */
    public static void setError(Class<? extends Throwable> errorType, String errorMessage) {
        MutableInvocation invocation = getCurrentInvocation();
        if (invocation != null) {
            invocation.setErroneous(true);
            invocation.setErrorMessage(errorMessage != null ? errorMessage : "");
            invocation.setErrorType(errorType.getSimpleName());
        }
    }

    public static void setError(Class<? extends Throwable> errorType, String errorMessage, int errorCode) {
        MutableInvocation invocation = getCurrentInvocation();
        if (invocation != null) {
            invocation.setErroneous(true);
            invocation.setErrorMessage(errorMessage != null ? errorMessage : "");
            invocation.setErrorType(errorType.getSimpleName());
            invocation.setErrorCode(errorCode);
        }
    }

    /**
     * The type string is stored as given, unlike the class variants, which keep only the simple
     * name.
     */
    public static void setError(String errorType, String errorMessage) {
        MutableInvocation invocation = getCurrentInvocation();
        if (invocation != null) {
            invocation.setErroneous(true);
            invocation.setErrorMessage(errorMessage != null ? errorMessage : "");
            invocation.setErrorType(errorType);
        }
    }

    public static void setError(String errorType, String errorMessage, int errorCode) {
        MutableInvocation invocation = getCurrentInvocation();
        if (invocation != null) {
            invocation.setErroneous(true);
            invocation.setErrorMessage(errorMessage != null ? errorMessage : "");
            invocation.setErrorType(errorType);
            invocation.setErrorCode(errorCode);
        }
    }

    /**
     * A null collection gives 0; otherwise the resource durations are summed, e.g. resources of 30
     * and 20 give 50.
     */
    public static long getResourcesDuration(Collection<Resource> resources) {
        long totalResourcesDuration = 0;
        if (resources != null) {
            totalResourcesDuration = resources.stream()
                    .mapToLong(Resource::getResourceDuration)
                    .reduce(0, (a, b) -> a + b);
        }
        return totalResourcesDuration;
    }

    /**
     * invocationContext must be non-null; a null resources collection on it still yields 0 through
     * the overload above.
     */
    public static long getResourcesDuration(InvocationContext invocationContext) {
        return getResourcesDuration(invocationContext.getResources());
    }

    /**
     * Starts invocation for given span with default platform and region.
     *
     * @param span active span on which the invocation context is set as local baggage
     * @return started invocation context
     */
    public static InvocationContext start(IxmevoSpan span) {
        // Timestamp -1 makes the core start use the current time; with null trigger arguments no
        // trigger tags are set, and incoming links become an empty list.
        return start(span,
                MonitoringSupport.APPLICATION_PLATFORM, MonitoringSupport.APPLICATION_REGION,
                null, -1,
                null, null, null, null);
    }

    /**
     * Starts invocation without a span, with the process-wide application info, and sets its
     * context as the current one of this thread (to be removed by removeCurrentInvocationContext).
     *
     * @return started invocation context
     */
    public static InvocationContext start(String applicationPlatform,
                                          String applicationRegion,
                                          String applicationResourceName,
                                          long startTimestamp,
                                          String triggerDomainName,
                                          String triggerClassName,
                                          Collection<String> triggerOperationNames,
                                          Collection<String> incomingTraceLinks) {
        // A null span means no baggage is written, so the push below is what makes this context
        // current.
        InvocationContext invocationContext = start(null,
                applicationPlatform, applicationRegion, applicationResourceName, startTimestamp,
                triggerDomainName, triggerClassName, triggerOperationNames, incomingTraceLinks);
        setCurrentInvocationContext(invocationContext);
        return invocationContext;
    }

    /**
     * With a null span (see the spanless start above) the application info is the process-wide
     * one and the context is not set as local baggage.
     */
    public static InvocationContext start(IxmevoSpan span,
                                          String applicationPlatform,
                                          String applicationRegion,
                                          String applicationResourceName,
                                          long startTimestamp,
                                          String triggerDomainName,
                                          String triggerClassName,
                                          Collection<String> triggerOperationNames,
                                          Collection<String> incomingTraceLinks) {

        // Zero or negative means unspecified, which is why callers pass -1 to take the current
        // time.
        if (startTimestamp <= 0) {
            startTimestamp = System.currentTimeMillis();
        }

        InvocationBuilder invocationBuilder = builder();
        // Span application info goes into the builder first, and the explicit platform and region
        // are set on it afterwards.
        if (span != null) {
            invocationBuilder.withApplicationInfoFrom(span);
        }
        MutableInvocation invocation = (MutableInvocation) invocationBuilder
                .withApplicationPlatform(applicationPlatform)
                .withApplicationRegion(applicationRegion)
                .withStartTimestamp(startTimestamp)
                .build();

        // Inject trace and transaction id to the Invocation
        boolean traceInfoInjected = injectTraceInformationIfAvailable(invocation);

        // When no trace information could be injected, fresh random UUIDs give the invocation its
        // own trace and transaction ids.
        if (!traceInfoInjected) {
            invocation.setTraceId(UUID.randomUUID().toString());
            invocation.setTransactionId(UUID.randomUUID().toString());
        }

        // Set even when null; finish overwrites it only with a non-null name.
        invocation.setApplicationResourceName(applicationResourceName);

        // Trigger tags are written only for non-null arguments; finish can add or overwrite them
        // later.
        if (triggerDomainName != null) {
            invocation.setTag("trigger.domainName", triggerDomainName);
        }
        if (triggerClassName != null) {
            invocation.setTag("trigger.className", triggerClassName);
        }
        if (triggerOperationNames != null) {
            invocation.setTag("trigger.operationNames", triggerOperationNames);
        }
        // Absent incoming links become an empty list, so the field is never null after start.
        if (incomingTraceLinks != null) {
            invocation.setIncomingTraceLinks(incomingTraceLinks);
        } else {
            invocation.setIncomingTraceLinks(Collections.emptyList());
        }
        InvocationContext invocationContext = new InvocationContext(invocation);

        // Set InvocationContext as local baggage on active span
        if (span != null) {
            // Uses the key that getCurrentInvocationContext reads, so this context is found
            // through the span whenever the thread stack is empty.
            span.setLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT", invocationContext);
        }

        return invocationContext;
    }

    /**
     * Finishes current thread-local invocation.
     */
    public static InvocationContext finish() {
        // -1 means finish at the current time; since every other argument is null, only the finish
        // timestamp and the data derived from the context are added.
        return finish(-1);
    }

    /**
     * Finishes current thread-local invocation.
     *
     * @param finishTimestamp finish timestamp
     */
    public static InvocationContext finish(long finishTimestamp) {
        return finish(null, finishTimestamp, null, null, null, null, null);
    }

    /**
     * Finishes current thread-local invocation and reports it.
     *
     * @param applicationResourceName application resource name
     * @param finishTimestamp         finish timestamp
     * @param triggerDomainName       trigger domain name
     * @param triggerClassName        trigger class name
     * @param triggerOperationNames   trigger operation names
     * @param triggerData             trigger data
     * @param incomingTraceLinks      incoming trace links
     */
    public static InvocationContext finish(String applicationResourceName,
                                           long finishTimestamp,
                                           String triggerDomainName,
                                           String triggerClassName,
                                           Collection<String> triggerOperationNames,
                                           Object triggerData,
                                           Collection<String> incomingTraceLinks) {
        if (finishTimestamp <= 0) {
            finishTimestamp = System.currentTimeMillis();
        }

        // Found the same way as in the getters, so span-started invocations can be finished too;
        // the context is not popped here.
        InvocationContext invocationContext = getCurrentInvocationContext();

        if (invocationContext != null) {
            MutableInvocation invocation = invocationContext.getInvocation();

            // Each override applies only when non-null, so values set at start are kept otherwise.
            if (applicationResourceName != null) {
                invocation.setApplicationResourceName(applicationResourceName);
            }
            invocation.setFinishTimestamp(finishTimestamp);
            if (triggerDomainName != null) {
                invocation.setTag("trigger.domainName", triggerDomainName);
            }
            if (triggerClassName != null) {
                invocation.setTag("trigger.className", triggerClassName);
            }
            if (triggerOperationNames != null) {
                invocation.setTag("trigger.operationNames", triggerOperationNames);
            }
            // Trigger data is attached only here; start has no parameter for it.
            if (triggerData != null) {
                invocation.setTag("trigger.data", triggerData);
            }
            if (incomingTraceLinks != null) {
                invocation.setIncomingTraceLinks(incomingTraceLinks);
            }
            Collection<Resource> resources = invocationContext.getResources();
            // A total already set by the caller is kept; only otherwise is it computed from the
            // context's resources.
            if (invocation.getTag("resources.total.duration") == null) {
                long totalResourcesDuration = getResourcesDuration(resources);
                invocation.setTag("resources.total.duration", totalResourcesDuration);
            }
            // The context's collected state is copied over before reporting: context agent tags
            // become the invocation's tags, and context tags become its user tags.
            invocation.setResources(resources);
            invocation.setOutgoingTraceLinks(invocationContext.getOutgoingTraceLinks());
            invocation.setTags(invocationContext.getAgentTags());
            invocation.setUserTags(invocationContext.getTags());

            // The context is marked reported only after reportInvocation returns normally.
            reportInvocation(invocation);

            invocationContext.setReported();

            return invocationContext;
        }

        // No context means nothing is reported and the caller gets null.
        return null;
    }

}
