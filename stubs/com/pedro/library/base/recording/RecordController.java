// Stand-in for pedro's RootEncoder RecordController: writes encoded frames to a file.
package com.pedro.library.base.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface RecordController {
    void startRecord(String path, Listener listener) throws IOException;

    void stopRecord();

    void pauseRecord();

    void resumeRecord();

    Status getStatus();

    /** True from startRecord until stopRecord, paused included. */
    boolean isRunning();

    void setVideoFormat(MediaFormat videoFormat);

    void setAudioFormat(MediaFormat audioFormat);

    void recordVideo(ByteBuffer videoBuffer, MediaCodec.BufferInfo videoInfo);

    void recordAudio(ByteBuffer audioBuffer, MediaCodec.BufferInfo audioInfo);

    enum Status {
        STARTED, STOPPED, RECORDING, PAUSED, RESUMED
    }

    interface Listener {
        void onStatusChange(Status status);

        default void onError(Exception error) {
        }
    }
}
