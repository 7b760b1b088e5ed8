/*
 * Enumerates the four outcomes a single test can have: successful, failed, aborted or skipped.
 */
package io.ixmevo.agent.test.trace.runner.core;

public enum TestStatus {

    SUCCESSFUL,

    FAILED,

    ABORTED,

    SKIPPED

}
