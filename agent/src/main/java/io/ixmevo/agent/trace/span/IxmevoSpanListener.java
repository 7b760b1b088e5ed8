package io.ixmevo.agent.trace.span;

/**
 * Listener notified of the life cycle of every span of a tracer. Listeners run in ascending
 * order(); a listener configured by property needs a public constructor taking a Map.
 */
public interface IxmevoSpanListener {

    default int order() {
        return 0;
    }

    /**
     * When true, an error thrown by this listener is rethrown to the code that started or
     * finished the span, instead of only being logged.
     */
    default boolean failOnError() {
        return false;
    }

    void onSpanStarted(IxmevoSpan span);

    /**
     * Called once the span's creator has set its tags (IxmevoSpan.initCompleted).
     */
    void onSpanInitialized(IxmevoSpan span);

    /**
     * Called when the span is activated through the scope manager.
     */
    default void onSpanActivated(IxmevoSpan span) {
    }

    void onSpanFinished(IxmevoSpan span);

}
