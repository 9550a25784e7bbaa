package pl.bralelix.util.binary;

import java.io.Closeable;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads numbers and texts from a byte array in the given byte order.
 */
public class BitInputStream implements Closeable {

    private final ByteBuffer buffer;

    public BitInputStream(byte[] data, ByteOrder order) {
        buffer = ByteBuffer.wrap(data).order(order);
    }

    public byte readByte() throws IOException {
        try {
            return buffer.get();
        } catch (BufferUnderflowException ex) {
            throw new IOException("End of data", ex);
        }
    }

    public short readShort() throws IOException {
        try {
            return buffer.getShort();
        } catch (BufferUnderflowException ex) {
            throw new IOException("End of data", ex);
        }
    }

    public int readInt() throws IOException {
        try {
            return buffer.getInt();
        } catch (BufferUnderflowException ex) {
            throw new IOException("End of data", ex);
        }
    }

    /**
     * Reads <code>length</code> bytes as ASCII text.
     */
    public String readString(int length) throws IOException {
        byte[] text = new byte[length];
        try {
            buffer.get(text);
        } catch (BufferUnderflowException ex) {
            throw new IOException("End of data", ex);
        }
        return new String(text, StandardCharsets.US_ASCII);
    }

    /**
     * Checks that exactly <code>position</code> bytes have been read so far.
     */
    public void checkpoint(int position) throws IOException {
        if (buffer.position() != position) {
            throw new IOException("Read " + buffer.position() + " bytes, expected " + position);
        }
    }

    @Override
    public void close() {
    }
}
