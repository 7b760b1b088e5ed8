/*
 * Ties trace spans to invocations. For entry-point spans that are not flagged as manually managed,
 * onSpanStarted opens an invocation through InvocationSupport, copies the span's trace ids into it
 * and keeps the context in the span's local baggage; later callbacks fall back to the thread's
 * current context when baggage holds none. Span properties carry state between the callbacks:
 * auto-managed, was-not-recorded and is-trigger flags. onSpanFinished adds the span to the
 * invocation, finishes invocations this listener started, re-reports an already reported
 * invocation when needed, and always ends by reporting the span unless it was skipped.
 */
package io.ixmevo.agent.invocation.trace;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.invocation.InvocationContext;
import io.ixmevo.agent.invocation.InvocationSupport;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanListener;

import java.util.Arrays;
import java.util.Collection;

/**
 * IxmevoSpanListener implementation to manage invocation traces around given spans.
 *
 */
public class InvocationManagingIxmevoSpanListener implements IxmevoSpanListener {

    @Override
    public int order() {
        // Applied first
        return Integer.MIN_VALUE;
    }

    private boolean shouldSkipSpan(IxmevoSpan span) {
        // A missing property yields null, which Boolean.TRUE.equals treats as false, so only an
        // explicit true skips the span in every callback.
        return Boolean.TRUE.equals(span.getProperty("IXMEVO::WAS_NOT_RECORDED"));
    }

    /**
     * Only entry points get their own invocation; setting the manual-managed property to true
     * leaves the invocation's lifecycle to other code.
     */
    private boolean shouldHasItsOwnInvocation(IxmevoSpan span) {
        return span.isEntryPoint() &&
                !Boolean.TRUE.equals(span.getProperty(
                        "IXMEVO::INVOCATION_IS_MANUAL_MANAGED"));
    }

    @Override
    public void onSpanStarted(IxmevoSpan span) {
        if (shouldSkipSpan(span)) {
            return;
        }
        InvocationContext invocationContext = null;
        if (shouldHasItsOwnInvocation(span)) {
            // Read before start so the enclosing invocation, if any, can later lend its identity
            // as this invocation's trigger.
            InvocationContext existingInvocationContext = InvocationSupport.getCurrentInvocationContext();
            invocationContext = InvocationSupport.start(
                    span,
                    MonitoringSupport.APPLICATION_PLATFORM,
                    MonitoringSupport.APPLICATION_REGION,
                    null,
                    span.getStartTimestamp(),
                    span.<String>getTag("trigger.domainName"),
                    span.<String>getTag("trigger.className"),
                    span.<Collection<String>>getTag("trigger.operationNames"),
                    (Collection) span.getTag("trace.links.incoming"));
            // Read in onSpanFinished so that only invocations opened here are finished here.
            span.putProperty("IXMEVO::INVOCATION_IS_AUTO_MANAGED", true);
            // Later callbacks look here first, so they reach this exact context even if the
            // thread's current context differs.
            span.setLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT", invocationContext);

            MutableInvocation invocation = invocationContext.getInvocation();
            setInvocationTraceFromLocalRootSpan(invocation, span);
            // Spans that continue an existing trace take the trigger from their own tags first;
            // the parent invocation fills it only if the agent tags still lack one.
            if (!span.isNewTraceEntry()) {
                checkAndSetInvocationTriggerFromLocalRootSpan(invocation, span);
                setTriggersFromParentInvocation(existingInvocationContext, invocationContext);
            }
        }
    }

    @Override
    public void onSpanInitialized(IxmevoSpan span) {
        if (shouldSkipSpan(span)) {
            return;
        }
        InvocationContext invocationContext = null;
        // Spans that are not their own invocation's entry point are not looked up here, so their
        // trigger tags are only considered when they finish.
        if (shouldHasItsOwnInvocation(span)) {
            invocationContext = span.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
            if (invocationContext == null) {
                invocationContext = InvocationSupport.getCurrentInvocationContext();
            }
        }

        if (invocationContext != null) {
            MutableInvocation invocation = invocationContext.getInvocation();
            checkAndSetInvocationTriggerFromLocalRootSpan(invocation, span);
        }
    }

    @Override
    public void onSpanFinished(IxmevoSpan span) {
        if (shouldSkipSpan(span)) {
            return;
        }
        InvocationContext invocationContext = span.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
        if (invocationContext == null) {
            invocationContext = InvocationSupport.getCurrentInvocationContext();
        }

        if (invocationContext != null) {
            MutableInvocation invocation = invocationContext.getInvocation();
            checkAndSetInvocationTriggerFromLocalRootSpan(invocation, span);
        }

        // Trigger spans describe what started the invocation, so they are not added to it as
        // ordinary spans.
        boolean injectedIntoInvocation = false;
        if (invocationContext != null &&
                !Boolean.TRUE.equals(
                        span.getProperty("IXMEVO::SPAN_IS_TRIGGER"))) {
            invocationContext.onSpan(span);
            injectedIntoInvocation = true;
        }

        boolean finished = false;
        if (shouldHasItsOwnInvocation(span) &&
                Boolean.TRUE.equals(
                        span.getProperty(
                                "IXMEVO::INVOCATION_IS_AUTO_MANAGED"))) {
            InvocationSupport.finish(
                    null,
                    span.getFinishTimestamp(),
                    span.<String>getTag("trigger.domainName"),
                    span.<String>getTag("trigger.className"),
                    span.<Collection<String>>getTag("trigger.operationNames"),
                    span.getTag("trigger.data"),
                    (Collection) span.getTag("trace.links.incoming"));
            finished = true;
        }

        // If the invocation was already reported and was not finished by this span, a thread-local
        // root span added afterwards triggers a fresh report so its data is not lost.
        if (invocationContext != null &&
                (invocationContext.isReported() && !finished) &&
                injectedIntoInvocation && span.isThreadLocalRoot()) {
            refinish(invocationContext);
        }

        TraceSupport.reportSpan(span);
    }

    private void setTriggersFromParentInvocation(InvocationContext parentInvocationContext,
                                                 InvocationContext currentInvocationContext) {
        String triggerDomainName = currentInvocationContext.getAgentTag("trigger.domainName");
        String triggerClassName =  currentInvocationContext.getAgentTag("trigger.className");
        Collection<String> triggerOperationNames = currentInvocationContext.getAgentTag("trigger.operationNames");
        // All three agent tags must be present; if any is null, the parent's values replace all
        // three.
        boolean hasTrigger =
                triggerDomainName != null &&
                        triggerClassName != null &&
                        triggerOperationNames != null;

        if (parentInvocationContext != null && !hasTrigger) {
            MutableInvocation parentInvocation = parentInvocationContext.getInvocation();
            // Example: a parent with domain D, class C and application name A gives trigger D, C
            // and the one-element list [A].
            currentInvocationContext.setAgentTag("trigger.domainName", parentInvocation.getApplicationDomainName());
            currentInvocationContext.setAgentTag("trigger.className", parentInvocation.getApplicationClassName());
            currentInvocationContext.setAgentTag("trigger.operationNames",
                    Arrays.asList(parentInvocation.getApplicationName()));
        }
    }

    private void setInvocationTraceFromLocalRootSpan(MutableInvocation invocation, IxmevoSpan span) {
        invocation.setTraceId(span.getTraceId());
        invocation.setTransactionId(span.getTransactionId());
        invocation.setSpanId(span.getId());
    }

    /**
     * Copies the trigger only once: the invocation must lack both class name and operation names,
     * and the span must have all three trigger tags; trigger data is copied only when non-null.
     */
    private void checkAndSetInvocationTriggerFromLocalRootSpan(MutableInvocation invocation, IxmevoSpan span) {
        // Set trigger from span if one is set within it
        String invocationTriggerClassName =
                invocation.getTag("trigger.className");
        Collection<String> invocationTriggerOperationNames =
                invocation.getTag("trigger.operationNames");
        boolean invocationHasNoTrigger =
                invocationTriggerClassName == null && invocationTriggerOperationNames == null;
        String spanTriggerDomainName =
                span.getTag("trigger.domainName");
        String spanTriggerClassName =
                span.getTag("trigger.className");
        Collection<String> spanTriggerOperationNames =
                span.getTag("trigger.operationNames");
        boolean spanHasTrigger =
                spanTriggerDomainName != null &&
                        spanTriggerClassName != null &&
                        spanTriggerOperationNames != null;

        if (invocationHasNoTrigger && spanHasTrigger) {
            invocation.setTag("trigger.domainName", spanTriggerDomainName);
            invocation.setTag("trigger.className", spanTriggerClassName);
            invocation.setTag("trigger.operationNames", spanTriggerOperationNames);
            Object spanTriggerData = span.getTag("trigger.data");
            if (spanTriggerData != null) {
                invocation.setTag("trigger.data", spanTriggerData);
            }
            invocation.setIncomingTraceLinks((Collection) span.getTag("trace.links.incoming"));
            // Marks the span so onSpanFinished keeps it out of the invocation's span list.
            span.putProperty("IXMEVO::SPAN_IS_TRIGGER", true);
        }
    }

    /**
     * Copies the context's current resources, trace links and tags onto the invocation before
     * reporting it again, so the new report reflects spans added since the first one.
     */
    private void refinish(InvocationContext invocationContext) {
        MutableInvocation invocation = invocationContext.getInvocation();
        invocation.setResources(invocationContext.getResources());
        invocation.setOutgoingTraceLinks(invocationContext.getOutgoingTraceLinks());
        invocation.setTags(invocationContext.getAgentTags());
        invocation.setUserTags(invocationContext.getTags());
        InvocationSupport.reportInvocation(invocation);
    }

}
