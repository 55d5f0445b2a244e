// Stand-in for a media3 type: the input an extractor reads and peeks.
package androidx.media3.extractor;

import java.io.EOFException;
import java.io.InterruptedIOException;

public interface ExtractorInput {
    /** The total length, or -1 if unknown. */
    long getLength();

    /** Where the next peek starts. */
    long getPeekPosition();

    /** False if the input ended before the first byte and allowEndOfInput is set. */
    boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws EOFException, InterruptedIOException;

    void peekFully(byte[] target, int offset, int length) throws EOFException, InterruptedIOException;

    void advancePeekPosition(int length) throws EOFException, InterruptedIOException;
}
