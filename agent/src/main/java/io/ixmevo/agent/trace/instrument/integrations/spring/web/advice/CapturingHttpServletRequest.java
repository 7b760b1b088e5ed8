/*
 * Wraps a servlet request so the body bytes the application reads are also copied, up to a fixed
 * limit, into an array that tracing code can fetch afterwards. getInputStream creates the
 * capturing stream once and caches it. getReader builds its decoding reader on that same cached
 * stream, so bytes are captured whichever API the application reads through. getCapturedRequest
 * returns the copy, and whether it returns null depends only on whether the stream was ever
 * created.
 */
package io.ixmevo.agent.trace.instrument.integrations.spring.web.advice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper that keeps a copy of the first <code>maxSize</code> bytes of the body as the
 * application reads it. Nothing is read ahead: only what the application consumes is captured,
 * so the request is served exactly as before.
 */
public class CapturingHttpServletRequest extends HttpServletRequestWrapper {

    private final int maxSize;

    private CapturingInputStream inputStream;

    private BufferedReader reader;

    public CapturingHttpServletRequest(HttpServletRequest request, int maxSize) {
        super(request);
        this.maxSize = maxSize;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (inputStream == null) {
            // Created on the first call only; later calls, including the ones getReader makes,
            // return this same wrapper, so the capture buffer is never reset.
            inputStream = new CapturingInputStream(super.getInputStream(), maxSize);
        }
        return inputStream;
    }

    /**
     * The reader decodes the capturing stream, so the captured bytes are the raw body in both
     * cases.
     */
    @Override
    public BufferedReader getReader() throws IOException {
        if (reader == null) {
            String encoding = getCharacterEncoding();
            try {
                // An unknown encoding name makes the InputStreamReader constructor throw, and the
                // catch retries with ISO-8859-1; the stream was already cached by the first
                // getInputStream call, so the retry wraps the same instance.
                reader = new BufferedReader(new InputStreamReader(getInputStream(),
                        encoding != null ? encoding : "ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                reader = new BufferedReader(new InputStreamReader(getInputStream(), "ISO-8859-1"));
            }
        }
        return reader;
    }

    /**
     * @return the bytes read so far, at most <code>maxSize</code> of them, or null if the body was
     * never read
     */
    public byte[] getCapturedRequest() {
        // Null only when no stream was ever obtained; a stream that was obtained but never read
        // gives an empty array instead.
        if (inputStream == null) {
            return null;
        }
        return inputStream.getCaptured();
    }

    private static final class CapturingInputStream extends ServletInputStream {

        private final ServletInputStream inputStream;
        private final byte[] captured;
        private int capturedSize;

        CapturingInputStream(ServletInputStream inputStream, int maxSize) {
            this.inputStream = inputStream;
            // A negative maxSize becomes a zero-length array, so nothing is captured and
            // getCaptured returns an empty array.
            this.captured = new byte[Math.max(maxSize, 0)];
        }

        private void capture(byte[] b, int off, int len) {
            // Copies at most the room left. Example: a 10-byte limit with 8 bytes held and a
            // 5-byte read gives n = min(5, 2) = 2, capturedSize becomes 10, and later reads copy
            // nothing.
            int n = Math.min(len, captured.length - capturedSize);
            if (n > 0) {
                System.arraycopy(b, off, captured, capturedSize, n);
                capturedSize += n;
            }
        }

        private byte[] getCaptured() {
            return Arrays.copyOf(captured, capturedSize);
        }

        @Override
        public int read() throws IOException {
            int b = inputStream.read();
            // End of stream (-1) is never stored; a real byte is stored only while the array has
            // room.
            if (b != -1 && capturedSize < captured.length) {
                captured[capturedSize++] = (byte) b;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = inputStream.read(b, off, len);
            // Reads returning 0 or -1 add nothing to the copy.
            if (n > 0) {
                capture(b, off, n);
            }
            return n;
        }

        @Override
        public int available() throws IOException {
            return inputStream.available();
        }

        @Override
        public void close() throws IOException {
            inputStream.close();
        }

        @Override
        public boolean isFinished() {
            return inputStream.isFinished();
        }

        @Override
        public boolean isReady() {
            return inputStream.isReady();
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            inputStream.setReadListener(readListener);
        }

    }

}
