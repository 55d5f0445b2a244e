/*
 * Checks MediaUtil.sniffMp4Boxes against a hand-built MP4 header. The header sits in a minimal
 * ExtractorInput that only supports peeking, so the test can read how far the sniff peeked.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.extractor.ExtractorInput;

import java.io.EOFException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class MediaUtilTest {
    /** An in-memory input; the sniff only peeks. */
    private static final class BytesInput implements ExtractorInput {
        final byte[] data;
        int peek;

        BytesInput(byte[] data) {
            this.data = data;
        }

        @Override
        public long getLength() {
            return data.length;
        }

        @Override
        public long getPeekPosition() {
            return peek;
        }

        @Override
        public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws EOFException {
            // Returns false only when the peek starts exactly at the end. A read that runs partly
            // past the end still throws EOFException.
            if (allowEndOfInput && peek == data.length) {
                return false;
            }
            peekFully(target, offset, length);
            return true;
        }

        @Override
        public void peekFully(byte[] target, int offset, int length) throws EOFException {
            // Advancing first makes an out-of-range peek throw before any bytes are copied. The
            // copy then starts at the old position, peek - length.
            advancePeekPosition(length);
            System.arraycopy(data, peek - length, target, offset, length);
        }

        @Override
        public void advancePeekPosition(int length) throws EOFException {
            if (peek + length > data.length) {
                throw new EOFException();
            }
            peek += length;
        }
    }

    @Test
    public void sniffReadsFtypAndLargeSizeAtomsToTheFragment() throws Exception {
        // ftyp isom, a "free" atom with a 64-bit size of 24, then moof.
        ByteBuffer mp4 = ByteBuffer.allocate(48).putInt(16).put("ftypisom".getBytes()).putInt(0)
                .putInt(1).put("free".getBytes()).putLong(24).putLong(-1L).putInt(8).put("moof".getBytes());
        // The box lengths are: ftyp 16 (size, type, brand, minor version), free 24 (size 1, type,
        // 64-bit size 24, eight payload bytes) and the moof header 8, for 16 + 24 + 8 = 48 bytes.
        BytesInput input = new BytesInput(mp4.array());
        assertTrue(MediaUtil.sniffMp4Boxes(input, true, false));
        // A peek position of 48 shows the sniff stepped over the free box by its 64-bit size and
        // read the moof header up to the end of the buffer.
        assertEquals(48, input.peek);
    }
}
