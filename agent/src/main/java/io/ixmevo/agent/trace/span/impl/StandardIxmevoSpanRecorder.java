/*
 * Buffers started spans in memory, grouped first by trace id and then by transaction id, with null
 * ids stored under the empty-string key. add() creates missing groups with putIfAbsent, so
 * concurrent adders share one group. remove() drains everything by unlinking each group before
 * polling it. The get() variants return live read-only views rather than copies. Once
 * stopRecording() is called, add() ignores every span, and no method in this class clears the flag
 * again.
 */
package io.ixmevo.agent.trace.span.impl;

import io.ixmevo.agent.thirdparty.org.apache.commons.collections4.collection.CompositeCollection;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanRecorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StandardIxmevoSpanRecorder implements IxmevoSpanRecorder {

    /**
     * Maps each trace id to a map from transaction id to the queue of spans, in the order they
     * were added.
     */
    private final Map<String, Map<String, ConcurrentLinkedQueue<IxmevoSpan>>> spanMap;
    /**
     * The flag is volatile, so a stop issued on one thread takes effect for adders on other
     * threads.
     */
    private volatile boolean stopRecording;

    public StandardIxmevoSpanRecorder() {
        this.spanMap = new ConcurrentHashMap<String, Map<String, ConcurrentLinkedQueue<IxmevoSpan>>>();
    }

    @Override
    public Collection<IxmevoSpan> get() {
        // The composite is a view over the live queues: spans added later to an existing queue
        // appear in it, but groups created afterwards do not.
        CompositeCollection<IxmevoSpan> allSpans = new CompositeCollection<IxmevoSpan>();
        for (Iterator<Map.Entry<String, Map<String, ConcurrentLinkedQueue<IxmevoSpan>>>> iter1 = spanMap.entrySet().iterator(); iter1.hasNext(); ) {
            Map.Entry<String, Map<String, ConcurrentLinkedQueue<IxmevoSpan>>> e1 = iter1.next();
            Map<String, ConcurrentLinkedQueue<IxmevoSpan>> traceSpans = e1.getValue();
            for (Iterator<Map.Entry<String, ConcurrentLinkedQueue<IxmevoSpan>>> iter2 = traceSpans.entrySet().iterator(); iter2.hasNext(); ) {
                Map.Entry<String, ConcurrentLinkedQueue<IxmevoSpan>> e2 = iter2.next();
                ConcurrentLinkedQueue<IxmevoSpan> transactionSpans = e2.getValue();
                allSpans.addComposited(transactionSpans);
            }
        }
        return allSpans;
    }

    @Override
    public Map<String, Collection<IxmevoSpan>> get(String traceId) {
        // Null is mapped to "" to match the key add() uses, and because ConcurrentHashMap.get
        // throws on a null key.
        if (traceId == null) {
            traceId = "";
        }
        Map<String, ConcurrentLinkedQueue<IxmevoSpan>> traceSpans = this.spanMap.get(traceId);
        if (traceSpans == null) {
            return Collections.emptyMap();
        }
        // The raw cast exposes the queues as Collections; the view still reflects later adds and
        // removals.
        return Collections.unmodifiableMap((Map) traceSpans);
    }

    @Override
    public Collection<IxmevoSpan> get(String traceId, String transactionId) {
        if (traceId == null) {
            traceId = "";
        }
        if (transactionId == null) {
            transactionId = "";
        }
        Map<String, ConcurrentLinkedQueue<IxmevoSpan>> traceSpans = this.spanMap.get(traceId);
        if (traceSpans == null) {
            return Collections.emptyList();
        }
        ConcurrentLinkedQueue<IxmevoSpan> transactionSpans = traceSpans.get(transactionId);
        if (transactionSpans == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection((Collection) transactionSpans);
    }

    @Override
    public void add(IxmevoSpan span) {
        // The stop flag is checked before any grouping, so no empty groups are created after a
        // stop.
        if (stopRecording) {
            return;
        }

        String traceId = span.getTraceId();
        if (traceId == null) {
            traceId = "";
        }

        Map<String, ConcurrentLinkedQueue<IxmevoSpan>> traceSpans = this.spanMap.get(traceId);
        if (traceSpans == null) {
            Map<String, ConcurrentLinkedQueue<IxmevoSpan>> newTraceSpans = new ConcurrentHashMap<String, ConcurrentLinkedQueue<IxmevoSpan>>();
            // If another thread inserted a map first, putIfAbsent returns it and both threads add
            // into that same map, so no span is lost.
            Map<String, ConcurrentLinkedQueue<IxmevoSpan>> existingTraceSpans = this.spanMap.putIfAbsent(traceId, newTraceSpans);
            if (existingTraceSpans == null) {
                traceSpans = newTraceSpans;
            } else {
                traceSpans = existingTraceSpans;
            }
        }

        String transactionId = span.getTransactionId();
        if (transactionId == null) {
            transactionId = "";
        }

        ConcurrentLinkedQueue<IxmevoSpan> transactionSpans = traceSpans.get(transactionId);
        if (transactionSpans == null) {
            ConcurrentLinkedQueue<IxmevoSpan> newTransactionSpans = new ConcurrentLinkedQueue<IxmevoSpan>();
            ConcurrentLinkedQueue<IxmevoSpan> existingTransactionSpans = traceSpans.putIfAbsent(transactionId, newTransactionSpans);
            if (existingTransactionSpans == null) {
                transactionSpans = newTransactionSpans;
            } else {
                transactionSpans = existingTransactionSpans;
            }
        }

        transactionSpans.add(span);
        // If remove() unlinked the trace meanwhile and has not taken this span, add it again.
        if (this.spanMap.get(traceId) != traceSpans && transactionSpans.remove(span)) {
            // The retry builds fresh groups under spanMap; if stopRecording was set in the
            // meantime, it returns early and the span is dropped.
            add(span);
        }
    }

    @Override
    public Collection<IxmevoSpan> remove() {
        // Ten spans per trace is only a sizing guess for the list capacity.
        List<IxmevoSpan> allSpans = new ArrayList<>(spanMap.size() * 10);
        for (Iterator<Map.Entry<String, Map<String, ConcurrentLinkedQueue<IxmevoSpan>>>> iter1 = spanMap.entrySet().iterator(); iter1.hasNext(); ) {
            Map.Entry<String, Map<String, ConcurrentLinkedQueue<IxmevoSpan>>> e1 = iter1.next();
            Map<String, ConcurrentLinkedQueue<IxmevoSpan>> traceSpans = e1.getValue();
            // Unlinking the trace before draining it is what the identity check in add() detects.
            iter1.remove();
            for (Iterator<Map.Entry<String, ConcurrentLinkedQueue<IxmevoSpan>>> iter2 = traceSpans.entrySet().iterator(); iter2.hasNext(); ) {
                Map.Entry<String, ConcurrentLinkedQueue<IxmevoSpan>> e2 = iter2.next();
                ConcurrentLinkedQueue<IxmevoSpan> transactionSpans = e2.getValue();
                // Groups are unlinked before they are drained. ConcurrentHashMap iterators allow
                // removal during iteration.
                iter2.remove();
                // Draining polls until the queue is empty; a span that arrives later is either
                // polled here or re-added by add().
                for (IxmevoSpan span; (span = transactionSpans.poll()) != null; ) {
                    allSpans.add(span);
                }
            }
        }
        return allSpans;
    }

    @Override
    public Map<String, Collection<IxmevoSpan>> remove(String traceId) {
        if (traceId == null) {
            traceId = "";
        }
        Map<String, ConcurrentLinkedQueue<IxmevoSpan>> traceSpans = this.spanMap.remove(traceId);
        if (traceSpans == null) {
            // An unknown trace yields null, not an empty map as in the other lookups.
            return null;
        }
        return Collections.unmodifiableMap(traceSpans);
    }

    @Override
    public Collection<IxmevoSpan> remove(String traceId, String transactionId) {
        if (traceId == null) {
            traceId = "";
        }
        if (transactionId == null) {
            transactionId = "";
        }
        Map<String, ConcurrentLinkedQueue<IxmevoSpan>> traceSpans = this.spanMap.get(traceId);
        if (traceSpans == null) {
            return Collections.emptyList();
        }
        // Only the transaction group is removed; its trace map stays in spanMap even if it is now
        // empty.
        ConcurrentLinkedQueue<IxmevoSpan> transactionSpans = traceSpans.remove(transactionId);
        if (transactionSpans == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection((Collection) transactionSpans);
    }

    @Override
    public void clear() {
        // clear() drops all groups but leaves the stopRecording flag unchanged.
        this.spanMap.clear();
    }

    @Override
    public void stopRecording() {
        // The stop is one-way; no method in this class sets the flag back to false.
        this.stopRecording = true;
    }

}
