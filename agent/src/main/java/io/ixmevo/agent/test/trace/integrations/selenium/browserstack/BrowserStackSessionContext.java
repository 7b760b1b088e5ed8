/*
 * Holds one session's credentials and the command spans recorded during it, keyed by span id.
 * Adding a span with an id already present replaces the earlier span. The concurrent map lets
 * callers on different threads add spans and read them.
 */
package io.ixmevo.agent.test.trace.integrations.selenium.browserstack;

import io.ixmevo.agent.trace.span.IxmevoSpan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BrowserStackSessionContext {

    private final String userName;
    private final String accessKey;

    private final Map<String, IxmevoSpan> commandSpans = new ConcurrentHashMap<String, IxmevoSpan>();

    public BrowserStackSessionContext(String userName, String accessKey) {
        this.userName = userName;
        this.accessKey = accessKey;
    }

    public String getUserName() {
        return userName;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void addCommandSpan(IxmevoSpan span) {
        commandSpans.put(span.getId(), span);
    }

    public boolean hasAnyCommandSpan() {
        return !commandSpans.isEmpty();
    }

    public IxmevoSpan getCommandSpan(String id) {
        return commandSpans.get(id);
    }

    /**
     * Returns the live map itself, so callers iterate it while spans may still be added.
     */
    public Map<String, IxmevoSpan> getCommandSpans() {
        return commandSpans;
    }

}
