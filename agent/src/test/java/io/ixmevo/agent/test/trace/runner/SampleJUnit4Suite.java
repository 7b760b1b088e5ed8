package io.ixmevo.agent.test.trace.runner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * A small JUnit 4 test project that JUnitRunIT runs in a child JVM with the agent. Its name has no
 * Test/IT suffix, so Surefire and Failsafe do not run it themselves.
 */
public class SampleJUnit4Suite {

    @ClassRule
    public static final TestRule CLASS_RULE = (base, description) -> base;

    @Rule
    public final TestRule rule = (base, description) -> base;

    @BeforeClass
    public static void beforeAll() {
    }

    @AfterClass
    public static void afterAll() {
    }

    @Before
    public void beforeEach() {
    }

    @After
    public void afterEach() {
    }

    /**
     * Lasts longer than one status period of the run (1 s in the test).
     */
    @Test
    public void passes() throws InterruptedException {
        Thread.sleep(1500);
    }

    @Test
    public void fails() {
        Assert.fail("expected failure");
    }

    @Test
    public void aborts() {
        Assume.assumeTrue("not in this environment", false);
    }

    @Test
    @Ignore
    public void skipped() {
    }

}
