/*
 * Serves two HTML pages from an HttpServer on a free loopback port, starts chromedriver on another
 * free port, and runs BrowserTest on the JUnit Platform through runTests. main publishes the
 * chromedriver and page URLs as the system properties it.webdriver.url and it.page.url, and
 * BrowserTest reads them, so they must be set before runTests. Every page request is printed with
 * its path, raw query and Cookie header for SeleniumIT to match. chromedriver and the page server
 * are shut down in a finally block, and the exit code is 0 only when the tests passed.
 */
package io.ixmevo.agent.test.trace.integrations;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.RemoteWebDriver;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Child program of SeleniumIT: serves two pages from 127.0.0.1, starts chromedriver (Debian's chromium-driver)
 * and runs {@link BrowserTest} on the JUnit Platform; prints every page request with its query and cookies.
 */
public class SeleniumProgram {

    /** The traced test: drives headless Chromium through the pages. */
    public static class BrowserTest {
        /**
         * Runs only inside runTests, after main has set both URL properties it reads.
         */
        @Test
        void browse() throws Exception {
            RemoteWebDriver driver = new RemoteWebDriver(new URL(System.getProperty("it.webdriver.url")), chromium());
            try {
                // A URL fragment is never sent in the HTTP request, so the page request logs only
                // the path and query even though the URL ends in "#top".
                driver.get(System.getProperty("it.page.url") + "#top");
                // a command the agent skips (as it does its own cookies) leaves the later ones traced
                driver.manage().addCookie(new Cookie("user", "alice"));
                // The click follows the link to /next, whose request prints the Cookie header,
                // including user=alice.
                driver.findElement(By.id("next")).click();
                // The printed "text: arrived" comes from the /next page's msg paragraph.
                System.out.println("text: " + driver.findElement(By.id("msg")).getText());
                // The base64 result is dropped; only the screenshot command itself is exercised.
                driver.getScreenshotAs(OutputType.BASE64);
            } finally {
                // quit() sits in finally so the browser session ends even when a step throws.
                driver.quit();
            }
        }
    }

    /**
     * Builds capabilities that ask chromedriver for a chrome session, using goog:chromeOptions to
     * point it at /usr/bin/chromium with headless flags.
     */
    static MutableCapabilities chromium() throws Exception {
        Map<String, Object> options = new HashMap<>();
        options.put("binary", "/usr/bin/chromium");
        options.put("args", Arrays.asList("--headless", "--no-sandbox", "--disable-gpu",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
                "--user-data-dir=" + Files.createTempDirectory("chromium-profile")));
        MutableCapabilities capabilities = new MutableCapabilities();
        capabilities.setCapability("browserName", "chrome");
        capabilities.setCapability("goog:chromeOptions", options);
        return capabilities;
    }

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/", ex -> {
            // getPath() leaves out the query; getRawQuery() is null when there is none, which
            // prints as "query=null".
            String path = ex.getRequestURI().getPath();
            System.out.println("page " + path + " query=" + ex.getRequestURI().getRawQuery()
                    + " cookie=" + ex.getRequestHeaders().getFirst("Cookie"));
            // Any path other than "/" and "/next" gets null html and so a 404.
            String html = "/".equals(path) ? "<html><body><a id='next' href='/next'>next</a></body></html>"
                    : "/next".equals(path) ? "<html><body><p id='msg'>arrived</p></body></html>" : null;
            byte[] body = html == null ? new byte[0] : html.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            // A length of -1 tells HttpExchange there is no body, because 0 would mean a chunked
            // body of any length; the 404's empty body takes the -1 branch.
            ex.sendResponseHeaders(html == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        pages.start();
        int driverPort;
        // Binding port 0 and closing the socket at once yields a free port number to hand to
        // chromedriver.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            driverPort = socket.getLocalPort();
        }
        // Merges chromedriver's stderr into its stdout and sends both to chromedriver.log in the
        // temp directory.
        Process chromedriver = new ProcessBuilder("chromedriver", "--port=" + driverPort)
                .redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "chromedriver.log"))
                .start();
        boolean passed;
        try {
            String driverUrl = "http://127.0.0.1:" + driverPort;
            // Polls chromedriver's /status endpoint before any test opens a session.
            waitUntilUp(new URL(driverUrl + "/status"));
            System.setProperty("it.webdriver.url", driverUrl);
            System.setProperty("it.page.url", "http://127.0.0.1:" + pages.getAddress().getPort() + "/");
            // If anything here throws, the finally block still cleans up and the exception
            // propagates, so System.exit is never reached.
            passed = runTests(BrowserTest.class);
        } finally {
            chromedriver.destroy();
            pages.stop(0);
        }
        // The exit code carries the result, because the parent run only sees the process exit code
        // and output.
        System.exit(passed ? 0 : 1);
    }

    /**
     * Tries up to 100 times, 100 ms apart, so it waits about 10 seconds plus the time of the
     * attempts; any exception counts as "not up yet", and after the last failure it throws.
     */
    static void waitUntilUp(URL url) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                url.openStream().close();
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(url + " did not come up");
    }

    /** Runs the test class as Surefire's platform provider does; true if every test passed. */
    static boolean runTests(Class<?> testClass) {
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(testClass)).build(), summary);
        // Prints each failure to stdout with at most 20 stack trace lines, so the failures show up
        // in the run's output.
        summary.getSummary().printFailuresTo(new PrintWriter(System.out, true), 20);
        // A run needs zero failures and at least one success, so a class in which no tests ran (0
        // found, 0 succeeded) counts as failed.
        return summary.getSummary().getTotalFailureCount() == 0 && summary.getSummary().getTestsSucceededCount() > 0;
    }
}
