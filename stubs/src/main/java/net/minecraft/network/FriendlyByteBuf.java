// Stand-in for Minecraft's FriendlyByteBuf (packet byte buffer); a plain growable buffer, not netty, not the real class.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    /** Empty buffer to write into. */
    public FriendlyByteBuf() {
        this.data = new byte[64];
    }

    /** Buffer holding these bytes, to read from the start. */
    public FriendlyByteBuf(byte[] bytes) {
        // This copies the given bytes, while Minecraft's FriendlyByteBuf is built around an
        // existing netty ByteBuf passed to its constructor.
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        return Arrays.copyOf(data, writerIndex);
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void ensure(int extra) {
        if (writerIndex + extra > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + extra));
        }
    }

    private void need(int n) {
        if (readableBytes() < n) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n
                    + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }

    private void putRaw(long v, int bytes) {
        ensure(bytes);
        for (int i = bytes - 1; i >= 0; i--) data[writerIndex++] = (byte) (v >>> (8 * i));
    }

    private long getRaw(int bytes) {
        need(bytes);
        long v = 0;
        for (int i = 0; i < bytes; i++) v = (v << 8) | (data[readerIndex++] & 0xFF);
        return v;
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        putRaw(v ? 1 : 0, 1);
        return this;
    }

    public boolean readBoolean() {
        return getRaw(1) != 0;
    }

    public FriendlyByteBuf writeDouble(double v) {
        putRaw(Double.doubleToRawLongBits(v), 8);
        return this;
    }

    public double readDouble() {
        return Double.longBitsToDouble(getRaw(8));
    }
}
