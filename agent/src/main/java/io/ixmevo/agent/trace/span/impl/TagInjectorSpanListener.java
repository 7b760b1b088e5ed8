/*
 * Sets a fixed set of tags on spans the tracer reports to it, either when a span is initialized or
 * when it finishes, depending on injectOnFinish. The config-map constructor reads "injectOnFinish"
 * and "tags", falling back to a class-wide default flag and an empty map.
 */
package io.ixmevo.agent.trace.span.impl;

import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.trace.span.IxmevoSpan;
import io.ixmevo.agent.trace.span.IxmevoSpanListener;

import java.util.Collections;
import java.util.Map;

public class TagInjectorSpanListener implements IxmevoSpanListener {

    /**
     * Read once when the class loads, defaulting to false.
     */
    private static final boolean DEFAULT_INJECT_ON_FINISH =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.span.listener.taginjector.injectonfinish", false);

    private final boolean injectOnFinish;
    private final Map<String, Object> tagsToInject;

    public TagInjectorSpanListener(boolean injectOnFinish, Map<String, Object> tagsToInject) {
        this.injectOnFinish = injectOnFinish;
        this.tagsToInject = tagsToInject;
    }

    public TagInjectorSpanListener(Map<String, Object> config) {
        // A non-Boolean "injectOnFinish" value throws ClassCastException, and a key mapped to null
        // throws NullPointerException on unboxing, because getOrDefault returns the stored null.
        this(
                (boolean) config.getOrDefault("injectOnFinish", DEFAULT_INJECT_ON_FINISH),
                (Map<String, Object>) config.getOrDefault("tags", Collections.emptyMap()));
    }

    /**
     * Nothing happens at start; tags are applied only at initialization or at finish.
     */
    @Override
    public void onSpanStarted(IxmevoSpan span) {
    }

    @Override
    public void onSpanInitialized(IxmevoSpan span) {
        if (!this.injectOnFinish) {
            injectTags(span);
        }
    }

    @Override
    public void onSpanFinished(IxmevoSpan span) {
        if (this.injectOnFinish) {
            injectTags(span);
        }
    }

    /**
     * Asks the notifier to rethrow failures rather than only log them, as
     * StandardIxmevoSpanBuilder.start does.
     */
    @Override
    public boolean failOnError() {
        return true;
    }

    /**
     * A null map, which is possible through the two-argument constructor, injects nothing;
     * otherwise each entry is passed to setTag in the map's iteration order.
     */
    protected void injectTags(IxmevoSpan span) {
        if (this.tagsToInject != null) {
            for (Map.Entry<String, Object> e : this.tagsToInject.entrySet()) {
                span.setTag(e.getKey(), e.getValue());
            }
        }
    }

}
