// Stand-in for pedro's RootEncoder AndroidMuxerRecordController: writes the frames it is given
// to an MP4 file with android.media.MediaMuxer.
package com.pedro.library.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.pedro.library.base.recording.RecordController;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AndroidMuxerRecordController implements RecordController {
    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private Status status = Status.STOPPED;
    private Listener listener;

    @Override
    public void startRecord(String path, Listener listener) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.listener = listener;
        setStatus(Status.STARTED);
    }

    @Override
    public void stopRecord() {
        if (muxer == null) {
            return;
        }
        closeMuxer();
        setStatus(Status.STOPPED);
    }

    @Override
    public void pauseRecord() {
        if (isRunning()) {
            setStatus(Status.PAUSED);
        }
    }

    @Override
    public void resumeRecord() {
        if (status == Status.PAUSED) {
            setStatus(Status.RESUMED);
        }
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public boolean isRunning() {
        return status != Status.STOPPED;
    }

    @Override
    public void setVideoFormat(MediaFormat videoFormat) {
        this.videoFormat = videoFormat;
    }

    @Override
    public void setAudioFormat(MediaFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    /** Copies source into target before a sample is written. */
    public void updateFormat(MediaCodec.BufferInfo target, MediaCodec.BufferInfo source) {
        target.set(source.offset, source.size, source.presentationTimeUs, source.flags);
    }

    @Override
    public void recordVideo(ByteBuffer videoBuffer, MediaCodec.BufferInfo info) {
        if (status == Status.STOPPED || status == Status.PAUSED) {
            return;
        }
        try {
            // The file starts at a key frame.
            if (videoTrack < 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                    return;
                }
                videoTrack = muxer.addTrack(videoFormat);
                if (audioFormat != null) {
                    audioTrack = muxer.addTrack(audioFormat);
                }
                muxer.start();
                setStatus(Status.RECORDING);
            }
            updateFormat(videoInfo, info);
            muxer.writeSampleData(videoTrack, videoBuffer, videoInfo);
        } catch (RuntimeException error) {
            fail(error);
        }
    }

    @Override
    public void recordAudio(ByteBuffer audioBuffer, MediaCodec.BufferInfo info) {
        if (status == Status.STOPPED || status == Status.PAUSED || audioTrack < 0) {
            return;
        }
        try {
            updateFormat(audioInfo, info);
            muxer.writeSampleData(audioTrack, audioBuffer, audioInfo);
        } catch (RuntimeException error) {
            fail(error);
        }
    }

    private void setStatus(Status next) {
        status = next;
        if (listener != null) {
            listener.onStatusChange(next);
        }
    }

    // A failed write closes the file and ends the recording; the listener hears only onError.
    private void fail(Exception error) {
        closeMuxer();
        status = Status.STOPPED;
        if (listener != null) {
            listener.onError(error);
        }
    }

    private void closeMuxer() {
        try {
            if (videoTrack >= 0) {
                muxer.stop();
            }
        } catch (RuntimeException ignored) {
            // Released below either way.
        }
        muxer.release();
        muxer = null;
        videoTrack = -1;
        audioTrack = -1;
    }
}
