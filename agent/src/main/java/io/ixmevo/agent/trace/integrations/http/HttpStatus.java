/*
 * Maps numeric HTTP status codes to named constants: each constant keeps its code in value, and
 * the static lookup scans all constants to turn a code back into one.
 */
package io.ixmevo.agent.trace.integrations.http;

/**
 * Known HTTP status codes. The callers tag error spans with the constant's name (for example
 * NOT_FOUND) as the error kind.
 */
public enum HttpStatus {

    /**
     * Declaration order is the order valueOf scans; since no two constants share a code,
     * reordering changes no result.
     */
    CONTINUE(100),
    SWITCHING_PROTOCOLS(101),
    PROCESSING(102),
    EARLY_HINTS(103),
    OK(200),
    CREATED(201),
    ACCEPTED(202),
    NON_AUTHORITATIVE_INFORMATION(203),
    NO_CONTENT(204),
    RESET_CONTENT(205),
    PARTIAL_CONTENT(206),
    MULTI_STATUS(207),
    ALREADY_REPORTED(208),
    IM_USED(226),
    MULTIPLE_CHOICES(300),
    MOVED_PERMANENTLY(301),
    FOUND(302),
    SEE_OTHER(303),
    NOT_MODIFIED(304),
    USE_PROXY(305),
    TEMPORARY_REDIRECT(307),
    PERMANENT_REDIRECT(308),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    PAYMENT_REQUIRED(402),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    NOT_ACCEPTABLE(406),
    PROXY_AUTHENTICATION_REQUIRED(407),
    REQUEST_TIMEOUT(408),
    CONFLICT(409),
    GONE(410),
    LENGTH_REQUIRED(411),
    PRECONDITION_FAILED(412),
    PAYLOAD_TOO_LARGE(413),
    URI_TOO_LONG(414),
    UNSUPPORTED_MEDIA_TYPE(415),
    REQUESTED_RANGE_NOT_SATISFIABLE(416),
    EXPECTATION_FAILED(417),
    I_AM_A_TEAPOT(418),
    MISDIRECTED_REQUEST(421),
    UNPROCESSABLE_ENTITY(422),
    LOCKED(423),
    FAILED_DEPENDENCY(424),
    TOO_EARLY(425),
    UPGRADE_REQUIRED(426),
    PRECONDITION_REQUIRED(428),
    TOO_MANY_REQUESTS(429),
    REQUEST_HEADER_FIELDS_TOO_LARGE(431),
    UNAVAILABLE_FOR_LEGAL_REASONS(451),
    INTERNAL_SERVER_ERROR(500),
    NOT_IMPLEMENTED(501),
    BAD_GATEWAY(502),
    SERVICE_UNAVAILABLE(503),
    GATEWAY_TIMEOUT(504),
    HTTP_VERSION_NOT_SUPPORTED(505),
    VARIANT_ALSO_NEGOTIATES(506),
    INSUFFICIENT_STORAGE(507),
    LOOP_DETECTED(508),
    NOT_EXTENDED(510),
    NETWORK_AUTHENTICATION_REQUIRED(511);

    /**
     * Read only by valueOf; there is no getter for the code.
     */
    private final int value;

    HttpStatus(int value) {
        this.value = value;
    }

    /**
     * Returns the constant for the given code, or null when the code is not a known status.
     */
    public static HttpStatus valueOf(int statusCode) {
        // This int overload sits beside the enum's implicit valueOf(String). It scans the array
        // values() builds anew on each call: for 404 it stops at NOT_FOUND after passing the
        // earlier constants.
        for (HttpStatus httpStatus : values()) {
            if (httpStatus.value == statusCode) {
                return httpStatus;
            }
        }
        // Codes missing from the table, such as 299 or 600, give null rather than an exception, so
        // callers must check before using the constant.
        return null;
    }

}
