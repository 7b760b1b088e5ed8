/*
 * Wraps a servlet response so each body write goes to the wrapped response first and is then
 * copied, up to a fixed limit, into one shared array. The byte stream and the character writer are
 * inner classes that both feed the outer capture method, so they share capturedSize and the
 * written flag. getOutputStream and getWriter each build their wrapper once and cache it.
 * getCapturedResponse returns the copy, or null when no write call has reached either wrapper.
 */
package io.ixmevo.agent.trace.instrument.integrations.spring.web.advice;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that keeps a copy of the first <code>maxSize</code> bytes of the body as the
 * application writes it. Everything is written through to the wrapped response at once, so
 * nothing has to be copied back when the request ends.
 */
public class CapturingHttpServletResponse extends HttpServletResponseWrapper {

    private final byte[] captured;

    private int capturedSize;

    /**
     * Set by any write call, even one that captures nothing because the array is full or the
     * length is zero, so getCapturedResponse can tell a body past the limit from no body.
     */
    private boolean written;

    private ServletOutputStream outputStream;

    private PrintWriter writer;

    public CapturingHttpServletResponse(HttpServletResponse response, int maxSize) {
        super(response);
        this.captured = new byte[Math.max(maxSize, 0)];
    }

    private void capture(byte[] b, int off, int len) {
        written = true;
        int n = Math.min(len, captured.length - capturedSize);
        if (n > 0) {
            System.arraycopy(b, off, captured, capturedSize, n);
            capturedSize += n;
        }
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            outputStream = new CapturingOutputStream(super.getOutputStream());
        }
        return outputStream;
    }

    /**
     * Characters go straight to the wrapped response's writer; their bytes in the response's
     * character encoding are captured on the way.
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            Charset charset;
            try {
                String encoding = getCharacterEncoding();
                // Charset.forName throws an unchecked exception for an illegal or unsupported
                // name; that case falls back to ISO-8859-1, as a null encoding does.
                charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.ISO_8859_1;
            } catch (RuntimeException e) {
                charset = StandardCharsets.ISO_8859_1;
            }
            writer = new PrintWriter(new CapturingWriter(super.getWriter(), charset));
        }
        return writer;
    }

    /**
     * @return the bytes written so far, at most <code>maxSize</code> of them, or null if no body
     * was written
     */
    public byte[] getCapturedResponse() {
        // Obtaining the stream or the writer without writing to it still returns null.
        if (!written) {
            return null;
        }
        return Arrays.copyOf(captured, capturedSize);
    }

    private final class CapturingOutputStream extends ServletOutputStream {

        private final ServletOutputStream outputStream;

        CapturingOutputStream(ServletOutputStream outputStream) {
            this.outputStream = outputStream;
        }

        @Override
        public void write(int b) throws IOException {
            // Writes through before capturing, so a write that throws leaves the copy unchanged.
            outputStream.write(b);
            capture(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            outputStream.write(b, off, len);
            capture(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            outputStream.flush();
        }

        @Override
        public void close() throws IOException {
            outputStream.close();
        }

        @Override
        public boolean isReady() {
            return outputStream.isReady();
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            outputStream.setWriteListener(writeListener);
        }

    }

    private final class CapturingWriter extends Writer {

        private final Writer writer;
        private final Charset charset;

        CapturingWriter(Writer writer, Charset charset) {
            this.writer = writer;
            this.charset = charset;
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            writer.write(cbuf, off, len);
            // Encoding is skipped once the array is full, but written is still set. Each call's
            // text is encoded on its own and cut at the limit, so the copy can end mid-character:
            // with a 2-byte limit, "hé" in UTF-8 keeps 'h' and only the first of the two bytes of
            // 'é'.
            if (capturedSize < captured.length) {
                byte[] bytes = new String(cbuf, off, len).getBytes(charset);
                capture(bytes, 0, bytes.length);
            } else {
                written = true;
            }
        }

        @Override
        public void flush() throws IOException {
            writer.flush();
        }

        @Override
        public void close() throws IOException {
            writer.close();
        }

    }

}
