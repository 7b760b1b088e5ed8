package io.ixmevo.agent.test.trace.runner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

/**
 * A small JUnit 5 test project that JUnitRunIT runs in a child JVM with the agent. Its name has no
 * Test/IT suffix, so Surefire and Failsafe do not run it themselves.
 */
public class SampleJUnit5Suite {

    @BeforeAll
    static void beforeAll() {
    }

    @AfterAll
    static void afterAll() {
    }

    @BeforeEach
    void beforeEach() {
    }

    @AfterEach
    void afterEach() {
    }

    /**
     * Lasts longer than one status period of the run (1 s in the test).
     */
    @Test
    void passes() throws InterruptedException {
        Thread.sleep(1500);
    }

    @Test
    void fails() {
        Assertions.fail("expected failure");
    }

    @Test
    void aborts() {
        Assumptions.assumeTrue(false, "not in this environment");
    }

    @Test
    @Disabled
    void skipped() {
    }

}
