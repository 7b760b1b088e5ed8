package io.ixmevo.agent.all.span.impl;

import io.ixmevo.agent.core.MonitoringSupport;
import io.ixmevo.agent.invocation.InvocationContext;
import io.ixmevo.agent.invocation.InvocationSupport;
import io.ixmevo.agent.invocation.model.MutableInvocation;
import io.ixmevo.agent.trace.TraceSupport;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanListener;

import java.util.Collection;

/**
 * Listener which binds local root entry point spans to invocations and reports finished spans.
 *
 */
public class ManagedIxmevoSpanListener implements IxmevoSpanListener {

    @Override
    public int order() {
        // Integer.MIN_VALUE is the smallest possible int, so no other listener can return a lower
        // order.
        return Integer.MIN_VALUE;
    }

    /**
     * Only Boolean.TRUE skips; a missing, false or non-Boolean property lets the span through
     * every event.
     */
    private boolean shouldSkipSpan(IxmevoSpan span) {
        return Boolean.TRUE.equals(span.getProperty("IXMEVO::WAS_NOT_RECORDED"));
    }

    @Override
    public void onSpanStarted(IxmevoSpan span) {
        if (shouldSkipSpan(span)) {
            return;
        }

        InvocationContext invocationContext = null;

        // Only a local root entry point may start an invocation; for other spans the context stays
        // null, so the trigger check below is skipped.
        if (span.isLocalRoot() && span.isEntryPoint()) {
            // Local root span => Start an invocation, otherwise use any existing invocation context
            invocationContext = InvocationSupport.start(
                    MonitoringSupport.APPLICATION_PLATFORM,
                    MonitoringSupport.APPLICATION_REGION,
                    null,
                    span.getStartTimestamp(),
                    (String) span.getTag("trigger.domainName"),
                    (String) span.getTag("trigger.className"),
                    (Collection) span.getTag("trigger.operationNames"),
                    (Collection) span.getTag("trace.links.incoming")
            );

            // A null from start means no invocation was begun here, so INVOCATION_IS_MANAGED stays
            // unset and onSpanFinished will not finish an invocation it does not own.
            if (!((invocationContext != null))) {
                // No invocation was started here => Fall back to the current invocation context
                invocationContext = InvocationSupport.getCurrentInvocationContext();
            } else {
                span.putProperty("IXMEVO::INVOCATION_IS_MANAGED", true);
            }

            if (invocationContext != null) {
                // Set invocation trace via local root span
                setInvocationTraceFromLocalRootSpan(invocationContext.getInvocation(), span);
                // Hand over invocation context via span for later events of this span
                span.setLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT", invocationContext);
            }
        }

        if (invocationContext != null) {
            // We have an invocation context => Fix trigger if any local root exist
            MutableInvocation invocation = invocationContext.getInvocation();
            checkAndSetInvocationTriggerFromLocalRootSpan(invocationContext, invocation, span);
        }
    }

    @Override
    public void onSpanInitialized(IxmevoSpan span) {
        if (shouldSkipSpan(span)) {
            return;
        }

        InvocationContext invocationContext = null;

        if (span.isLocalRoot() && span.isEntryPoint()) {
            // Local root span => Check if invocation has been created in onSpanStarted or use any current exist
            invocationContext = (InvocationContext) span.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
            if (invocationContext == null) {
                invocationContext = InvocationSupport.getCurrentInvocationContext();
            }
        }

        if (invocationContext != null) {
            // We have an invocation context => Fix trigger if any local root exist
            MutableInvocation invocation = invocationContext.getInvocation();
            checkAndSetInvocationTriggerFromLocalRootSpan(invocationContext, invocation, span);
        }
    }

    @Override
    public void onSpanActivated(IxmevoSpan span) {
        if (shouldSkipSpan(span)) {
            return;
        }

        final InvocationContext invocationContext = (InvocationContext) span.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
        // An existing current context is never replaced; the span's context is installed only when
        // none is set.
        if (invocationContext != null && !InvocationSupport.hasCurrentInvocationContext()) {
            InvocationSupport.setCurrentInvocationContext(invocationContext);
        }
    }

    @Override
    public void onSpanFinished(IxmevoSpan span) {
        if (shouldSkipSpan(span)) {
            return;
        }

        InvocationContext invocationContext = (InvocationContext) span.getLocalBaggageItem("IXMEVO::INVOCATION_CONTEXT");
        if (invocationContext == null) {
            invocationContext = InvocationSupport.getCurrentInvocationContext();
        }

        if (invocationContext != null) {
            // We have an invocation context => Fix trigger if any local root exist
            MutableInvocation invocation = invocationContext.getInvocation();
            // This must run before the injection below, because it may mark this span as the
            // trigger, which keeps it out of onSpan.
            checkAndSetInvocationTriggerFromLocalRootSpan(invocationContext, invocation, span);
        }

        boolean injectedIntoInvocation = false;
        if (invocationContext != null && !Boolean.TRUE.equals(span.getProperty("IXMEVO::SPAN_IS_TRIGGER"))) {
            // We have an invocation context and this span is not trigger span => Inject it into invocation
            invocationContext.onSpan(span);
            injectedIntoInvocation = true;
        }

        boolean finished = false;
        // Finishes only invocations this listener started in onSpanStarted; a fallback context
        // taken from the current invocation is left open.
        if (span.isLocalRoot() && span.isEntryPoint() && Boolean.TRUE.equals(span.getProperty("IXMEVO::INVOCATION_IS_MANAGED"))) {
            // We have a local root entry point which has invocation context created previously => Finish invocation
            InvocationSupport.finish(
                    null,
                    span.getFinishTimestamp(),
                    (String) span.getTag("trigger.domainName"),
                    (String) span.getTag("trigger.className"),
                    (Collection) span.getTag("trigger.operationNames"),
                    span.getTag("trigger.data"),
                    (Collection) span.getTag("trace.links.incoming")
            );
            finished = true;
        }

        if (invocationContext != null) {

            // An invocation that was already reported gets a late span from another thread only
            // when that span is a thread local root, and it is reported again to include it.
            if (invocationContext.isReported() && !finished) {
                // We have an invocation context that is already reported but has not just been finished

                if (injectedIntoInvocation && span.isThreadLocalRoot()) {
                    // Current span was injected into invocation and is thread local root => Report invocation again
                    refinish(invocationContext);
                }
            }
        }

        // Every span that is not skipped is reported, whether or not it belongs to an invocation.
        TraceSupport.reportSpan(span);
    }

    /**
     * Copies the context's current resources, links and tags onto the invocation before reporting
     * it again, so the second report includes what was added after the first.
     */
    private void refinish(InvocationContext invocationContext) {
        MutableInvocation invocation = invocationContext.getInvocation();

        // Hand over invocation resources, outgoing links, tags and user tags
        invocation.setResources(invocationContext.getResources());
        invocation.setOutgoingTraceLinks(invocationContext.getOutgoingTraceLinks());
        invocation.setTags(invocationContext.getAgentTags());
        invocation.setUserTags(invocationContext.getTags());

        InvocationSupport.reportInvocation(invocation);
    }

    private void setInvocationTraceFromLocalRootSpan(MutableInvocation invocation, IxmevoSpan span) {
        invocation.setTraceId(span.getTraceId());
        invocation.setTransactionId(span.getTransactionId());
        invocation.setSpanId(span.getId());
    }

    private void checkAndSetInvocationTriggerFromLocalRootSpan(InvocationContext invocationContext, MutableInvocation invocation, IxmevoSpan span) {
        String invocationTriggerClassName = (String) invocation.getTag("trigger.className");
        Collection<String> invocationTriggerOperationNames = (Collection) invocation.getTag("trigger.operationNames");

        // Domain name is not checked, so an invocation with only a domain name still counts as
        // having no trigger.
        boolean invocationHasNoTrigger = invocationTriggerClassName == null && invocationTriggerOperationNames == null;

        String spanTriggerDomainName =(String) span.getTag("trigger.domainName");
        String spanTriggerClassName = (String) span.getTag("trigger.className");
        Collection<String> spanTriggerOperationNames = (Collection) span.getTag("trigger.operationNames");

        boolean spanHasTrigger = spanTriggerDomainName != null &&
                spanTriggerClassName != null &&
                spanTriggerOperationNames != null;

        // The span must carry all three trigger tags. Once copied, the invocation's class name is
        // non-null, so later spans never overwrite the first trigger.
        if (invocationHasNoTrigger && spanHasTrigger) {
            invocation.setTag("trigger.domainName", spanTriggerDomainName);
            invocation.setTag("trigger.className", spanTriggerClassName);
            invocation.setTag("trigger.operationNames", spanTriggerOperationNames);

            Object spanTriggerData = span.getTag("trigger.data");
            if (spanTriggerData != null) {
                invocation.setTag("trigger.data", spanTriggerData);
            }

            // Replaced even when the span has no incoming links, in which case null is passed.
            invocation.setIncomingTraceLinks((Collection) span.getTag("trace.links.incoming"));

            // Mark current span as trigger which invocation context will avoid during injection of spans
            span.putProperty("IXMEVO::SPAN_IS_TRIGGER", true);
        }
    }

}
