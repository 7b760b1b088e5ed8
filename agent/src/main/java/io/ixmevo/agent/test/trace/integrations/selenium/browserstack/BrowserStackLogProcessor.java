/*
 * Callback contract for parseSessionLogs: an optional per-pass context, a call for each command
 * line, then cleanup.
 */
package io.ixmevo.agent.test.trace.integrations.selenium.browserstack;

import java.util.Date;

public interface BrowserStackLogProcessor<C> {

    public default C beforeProcess() {
        return null;
    }

    public void onCommandLog(String line, String[] lineParts, String command, Date time);

    public default void afterProcess(C context) {

    }

}
