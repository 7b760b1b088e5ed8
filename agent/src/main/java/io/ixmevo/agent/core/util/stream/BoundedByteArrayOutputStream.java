package io.ixmevo.agent.core.util.stream;

import java.io.EOFException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Byte array output stream holding at most <code>limit</code> bytes. Writing beyond the limit
 * throws {@link EOFException}. The buffer can be reused through {@link #reset()}.
 */
public class BoundedByteArrayOutputStream extends OutputStream {

    private final int limit;
    private byte[] buffer;
    private int count;

    public BoundedByteArrayOutputStream(int limit) {
        this.limit = limit;
        this.buffer = new byte[Math.min(limit, 1024)];
    }

    private void ensureCapacity(int required) throws EOFException {
        if (required > limit) {
            throw new EOFException("Reached the limit of the buffer: " + limit);
        }
        if (required > buffer.length) {
            int newLength = (int) Math.min((long) limit, Math.max((long) buffer.length * 2, required));
            buffer = Arrays.copyOf(buffer, newLength);
        }
    }

    @Override
    public void write(int b) throws EOFException {
        ensureCapacity(count + 1);
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws EOFException {
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(count + len);
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    public void reset() {
        count = 0;
    }

    /**
     * @return the internal buffer, whose first {@link #size()} bytes are the written data
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int size() {
        return count;
    }

}
