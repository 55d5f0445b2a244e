package app.dradetix.service;

import android.media.MediaCodec;

import com.pedro.library.util.AndroidMuxerRecordController;

import java.nio.ByteBuffer;

public final class TimestampFixingRecordController extends AndroidMuxerRecordController {
    /**
     * Samples are dropped until one second after construction.
     */
    public final long startTimeUs = (System.nanoTime() / 1_000L) + 1_000_000L; // +1s start delay
    public long firstPresentationUs = -1L;
    public long lastVideoPtsUs = -1L;
    public long lastAudioPtsUs = -1L;

    @Override
    public final void updateFormat(MediaCodec.BufferInfo target, MediaCodec.BufferInfo source) {
        // Copies every field unchanged, with no timestamp adjustment.
        target.flags = source.flags;
        target.offset = source.offset;
        target.size = source.size;
        target.presentationTimeUs = source.presentationTimeUs;
    }

    public final MediaCodec.BufferInfo fixBufferInfo(ByteBuffer buffer, MediaCodec.BufferInfo info, boolean isVideo) {
        // A null return tells the caller to drop the sample.
        if (buffer == null || info == null) return null;

        if ((System.nanoTime() / 1000L) < startTimeUs) return null;

        // A zero limit falls back to capacity.
        int capacity = buffer.limit() > 0 ? buffer.limit() : buffer.capacity();
        int offset = Math.max(0, info.offset);
        if (offset >= capacity) return null;

        int size = info.size;
        if (size <= 0) return null;
        // Clamp to the bytes available. Example: capacity 1000, offset 900, size 500 gives 100.
        size = Math.min(size, capacity - offset);
        if (size <= 0) return null;

        long presentationUs = info.presentationTimeUs;

        // A negative timestamp is replaced by the current monotonic time.
        if (presentationUs < 0L) {
            presentationUs = (System.nanoTime() / 1000L);
        }

        // The first accepted sample of either track sets the zero point for both. Earlier
        // timestamps clamp to 0.
        if (firstPresentationUs < 0L) {
            firstPresentationUs = presentationUs;
        } else if (presentationUs < firstPresentationUs) {
            presentationUs = firstPresentationUs;
        }
        long adjustedUs = presentationUs - firstPresentationUs;

        if (adjustedUs < 0L) adjustedUs = 0L;

        if (isVideo) {
            // Each track's timestamps must strictly increase. Example: last 5000, new 4000 becomes
            // 6000.
            if (adjustedUs <= lastVideoPtsUs) adjustedUs = lastVideoPtsUs + 1_000L; // +1ms
            lastVideoPtsUs = adjustedUs;
        } else {
            if (adjustedUs <= lastAudioPtsUs) adjustedUs = lastAudioPtsUs + 1_000L; // +1ms
            lastAudioPtsUs = adjustedUs;
        }

        MediaCodec.BufferInfo fixed = new MediaCodec.BufferInfo();
        fixed.set(offset, size, adjustedUs, info.flags);
        return fixed;
    }

    @Override
    public final void recordAudio(ByteBuffer audioBuffer, MediaCodec.BufferInfo audioInfo) {
        MediaCodec.BufferInfo fixedInfo = fixBufferInfo(audioBuffer, audioInfo, false);
        if (fixedInfo == null) return;
        super.recordAudio(audioBuffer, fixedInfo);
    }

    @Override
    public final void recordVideo(ByteBuffer videoBuffer, MediaCodec.BufferInfo videoInfo) {
        MediaCodec.BufferInfo fixedInfo = fixBufferInfo(videoBuffer, videoInfo, true);
        if (fixedInfo == null) return;
        super.recordVideo(videoBuffer, fixedInfo);
    }
}
