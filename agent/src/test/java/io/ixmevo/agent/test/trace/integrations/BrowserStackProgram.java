package io.ixmevo.agent.test.trace.integrations;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

import java.net.URL;

/**
 * Child program of SeleniumIT: runs {@link BrowserStackTest}, a test with a BrowserStack session on the stand-in hub
 * given as args[0], on the JUnit Platform.
 */
public class BrowserStackProgram {

    /** The traced test: opens a page in a BrowserStack session and quits. */
    public static class BrowserStackTest {
        @Test
        void browse() throws Exception {
            MutableCapabilities capabilities = new MutableCapabilities();
            capabilities.setCapability("browserName", "chrome");
            capabilities.setCapability("browserstack.local", "false");
            RemoteWebDriver driver = new RemoteWebDriver(new URL(System.getProperty("it.hub.url")), capabilities);
            try {
                System.out.println("session: " + driver.getSessionId());
                driver.get("http://127.0.0.1:1/shop");
                System.out.println("browser at: " + driver.getCurrentUrl());
            } finally {
                driver.quit();
            }
        }
    }

    public static void main(String[] args) {
        System.setProperty("it.hub.url", args[0]);
        System.exit(SeleniumProgram.runTests(BrowserStackTest.class) ? 0 : 1);
    }
}
