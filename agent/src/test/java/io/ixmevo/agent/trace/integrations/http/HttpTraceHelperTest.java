package io.ixmevo.agent.trace.integrations.http;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** URL rules shared by the HTTP client integrations. */
class HttpTraceHelperTest {

    @Test
    void fullUrlsAndHostPathFormsNormalizeAlike() {
        // Scheme, user info, port, query and fragment go; the path keeps one segment
        assertEquals("example.org/users", HttpTraceHelper.getNormalizedUrl("https://u:p@example.org:8443/users/42?x=1#top"));
        assertEquals("example.org/users", HttpTraceHelper.getNormalizedUrl("example.org/users/42"));
        assertEquals("example.org", HttpTraceHelper.getNormalizedUrl("http://example.org"));
        // Consecutive slashes count as one separator
        assertEquals("[::1]//a", HttpTraceHelper.getNormalizedUrl("http://[::1]:8080//a//b"));
        assertNull(HttpTraceHelper.getNormalizedUrl(null));
    }

    @Test
    void trimmedUrlKeepsTheWholePath() {
        assertEquals("example.org/users/42", HttpTraceHelper.trimUrl("http://example.org:8080/users/42?x=1"));
        assertEquals("example.org", HttpTraceHelper.trimUrl("http://example.org?x=1"));
    }

    @Test
    void unknownStatusCodesHaveNoName() {
        assertEquals(HttpStatus.NOT_FOUND, HttpStatus.valueOf(404));
        assertNull(HttpStatus.valueOf(499));
    }
}
