package io.ixmevo.agent.trace.integrations.http;

import io.ixmevo.agent.core.util.PropertyUtils;

/**
 * Settings and URL helpers shared by the HTTP client integrations (OkHttp, Apache HttpClient,
 * Spring RestTemplate).
 */
public final class HttpTraceHelper {

    /**
     * Read once when the class loads. When true, request bodies are not captured.
     */
    public static final boolean MASK_BODY =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.http.body.mask", false);

    /**
     * Read once when the class loads. When true, response bodies are not captured.
     */
    public static final boolean MASK_RESPONSE_BODY =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.integrations.http.response.body.mask", false);

    /**
     * Request bodies larger than this many bytes are not captured.
     */
    public static final int MAX_BODY_SIZE =
            PropertyUtils.getIntegerProperty("ixmevo.agent.trace.integrations.http.body.size.max", 10 * 1024);

    /**
     * Response bodies larger than this many bytes are not captured.
     */
    public static final int MAX_RESPONSE_BODY_SIZE =
            PropertyUtils.getIntegerProperty("ixmevo.agent.trace.integrations.http.response.body.size.max", 10 * 1024);

    /**
     * Number of path segments kept in a normalized URL.
     */
    public static final int PATH_DEPTH =
            PropertyUtils.getIntegerProperty("ixmevo.agent.trace.integrations.http.path.depth", 1);

    private HttpTraceHelper() {
    }

    /**
     * Host and path of a URL, without scheme, user info, port, query and fragment. Accepts a full
     * URL ("http://host:8080/a/b?q=1") as well as the "host/path" form the clients build, so every
     * client tags the same request with the same value: both give "host/a/b".
     */
    public static String trimUrl(String url) {
        if (url == null) {
            return null;
        }
        String rest = url;
        int schemeIdx = rest.indexOf("://");
        if (schemeIdx >= 0) {
            rest = rest.substring(schemeIdx + 3);
        }
        int endIdx = indexOfAny(rest, '?', '#');
        if (endIdx >= 0) {
            rest = rest.substring(0, endIdx);
        }
        int pathIdx = rest.indexOf('/');
        String authority = pathIdx >= 0 ? rest.substring(0, pathIdx) : rest;
        String path = pathIdx >= 0 ? rest.substring(pathIdx) : "";
        return getHost(authority) + path;
    }

    /**
     * The trimmed URL with its path cut to PATH_DEPTH segments, used as the operation name of
     * HTTP client spans. With depth 1, "http://host:8080/users/42?x=1" gives "host/users".
     */
    public static String getNormalizedUrl(String url) {
        String trimmedUrl = trimUrl(url);
        if (trimmedUrl == null) {
            return null;
        }
        int pathIdx = trimmedUrl.indexOf('/');
        if (pathIdx < 0) {
            return trimmedUrl;
        }
        return trimmedUrl.substring(0, pathIdx) + normalizePath(trimmedUrl.substring(pathIdx));
    }

    /**
     * Keeps characters up to the separator that would exceed PATH_DEPTH. Consecutive slashes
     * count as one separator.
     */
    private static String normalizePath(String path) {
        StringBuilder normalizedPathBuilder = new StringBuilder();
        int pathSeparatorCount = 0;
        char prevC = (char) -1;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '/' && prevC != '/') {
                pathSeparatorCount++;
            }
            if (pathSeparatorCount > PATH_DEPTH) {
                break;
            }
            normalizedPathBuilder.append(c);
            prevC = c;
        }
        return normalizedPathBuilder.toString();
    }

    /**
     * Drops user info and port: "user@host:8080" gives "host", "[::1]:8080" gives "[::1]".
     */
    private static String getHost(String authority) {
        String host = authority.substring(authority.lastIndexOf('@') + 1);
        if (host.startsWith("[")) {
            int closeIdx = host.indexOf(']');
            return closeIdx >= 0 ? host.substring(0, closeIdx + 1) : host;
        }
        int portIdx = host.indexOf(':');
        return portIdx >= 0 ? host.substring(0, portIdx) : host;
    }

    private static int indexOfAny(String str, char c1, char c2) {
        int idx1 = str.indexOf(c1);
        int idx2 = str.indexOf(c2);
        if (idx1 < 0) {
            return idx2;
        }
        if (idx2 < 0) {
            return idx1;
        }
        return Math.min(idx1, idx2);
    }

}
