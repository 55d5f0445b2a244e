// Stand-in for a media3 type: a byte array read big-endian from a position.
package androidx.media3.common.util;

public final class ParsableByteArray {
    private byte[] data;
    private int position;
    private int limit;

    public ParsableByteArray(int limit) {
        this.data = new byte[limit];
        this.limit = limit;
    }

    /** Starts over with limit bytes, growing the array if it is too small. */
    public void reset(int limit) {
        if (data.length < limit) {
            data = new byte[limit];
        }
        this.position = 0;
        this.limit = limit;
    }

    public byte[] getData() {
        return data;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void setPosition(int position) {
        // No range check is made here, unlike media3, which throws IllegalArgumentException for a
        // position outside 0 to limit.
        this.position = position;
    }

    public void skipBytes(int bytes) {
        // This is not range-checked either, unlike media3.
        position += bytes;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    public int readInt() {
        return readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
    }

    /** Four bytes as an unsigned value. */
    public long readUnsignedInt() {
        return readInt() & 0xffffffffL;
    }

    /** Eight bytes as a signed long. */
    public long readLong() {
        return (readUnsignedInt() << 32) | readUnsignedInt();
    }
}
