// Stand-in for pedro's RootEncoder Camera2Base: a camera with its video and audio encoders.
// There is no camera device here: while streaming or recording it makes blank encoded frames at
// the prepared size, frame rate and bit rate on the main looper, hands them to the
// RecordController while it records and to the stream.
package com.pedro.library.base;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pedro.library.base.recording.RecordController;
import com.pedro.library.util.AndroidMuxerRecordController;
import com.pedro.library.view.OpenGlView;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class Camera2Base {
    private static final int AAC_SAMPLES_PER_FRAME = 1024;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable videoTask = this::makeVideoFrame;
    private final Runnable audioTask = this::makeAudioFrame;
    private RecordController recordController = new AndroidMuxerRecordController();
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private boolean frontCamera;
    private boolean streaming;
    private boolean encoding;
    private long videoFrames;
    protected int width;
    protected int height;
    protected int fps;
    protected int videoBitrate;
    protected int iFrameInterval;
    protected int audioBitrate;
    protected int sampleRate;
    protected boolean stereo;

    // Nothing is drawn, so the preview view is not kept.
    public Camera2Base(OpenGlView openGlView) {
    }

    /**
     * Both arguments are ignored and no camera is opened.
     */
    public Camera2Base(Context context, boolean useOpengl) {
    }

    protected abstract void startStreamRtp();

    protected abstract void stopStreamRtp();

    protected abstract void getVideoDataRtp(ByteBuffer videoBuffer, MediaCodec.BufferInfo info);

    protected abstract void getAudioDataRtp(ByteBuffer audioBuffer, MediaCodec.BufferInfo info);

    /**
     * The rotation is ignored and true is always returned, whereas the library returns false when
     * its video encoder cannot be prepared.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int iFrameInterval, int rotation) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.videoBitrate = bitrate;
        this.iFrameInterval = iFrameInterval;
        videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        return true;
    }

    /**
     * echoCanceler and noiseSuppressor are ignored, and true is always returned whether or not an
     * audio encoder could be made.
     */
    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler,
            boolean noiseSuppressor) {
        this.audioBitrate = bitrate;
        this.sampleRate = sampleRate;
        this.stereo = isStereo;
        audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, isStereo ? 2 : 1);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        return true;
    }

    public void startStream() {
        startStreamRtp();
        streaming = true;
        startEncoders();
    }

    public void stopStream() {
        streaming = false;
        stopStreamRtp();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void switchCamera() {
        // Only the flag flips: no camera device is switched, unlike the library, which reopens the
        // other camera.
        frontCamera = !frontCamera;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    /**
     * Empty body: the preview is not moved to the new view.
     */
    public void replaceView(OpenGlView openGlView) {
    }

    public void replaceView(Context context) {
    }

    /** Closes the camera: no more frames are made. */
    public void stopCamera() {
        encoding = false;
        handler.removeCallbacks(videoTask);
        handler.removeCallbacks(audioTask);
    }

    public void setRecordController(RecordController recordController) {
        this.recordController = recordController;
    }

    public void startRecord(String path, RecordController.Listener listener) throws IOException {
        recordController.setVideoFormat(videoFormat);
        recordController.setAudioFormat(audioFormat);
        recordController.startRecord(path, listener);
        startEncoders();
    }

    public void stopRecord() {
        recordController.stopRecord();
    }

    public void pauseRecord() {
        recordController.pauseRecord();
    }

    public void resumeRecord() {
        recordController.resumeRecord();
    }

    public boolean isRecording() {
        return recordController.isRunning();
    }

    public RecordController.Status getRecordStatus() {
        return recordController.getStatus();
    }

    private void startEncoders() {
        if (encoding) {
            return;
        }
        encoding = true;
        videoFrames = 0;
        if (videoFormat != null) {
            handler.post(videoTask);
        }
        if (audioFormat != null) {
            handler.post(audioTask);
        }
    }

    // Encoders run while the stream or the recording needs them.
    private boolean encodersWanted() {
        if (!streaming && !recordController.isRunning()) {
            stopCamera();
        }
        return encoding;
    }

    private void makeVideoFrame() {
        if (!encodersWanted()) {
            return;
        }
        int size = Math.max(1, videoBitrate / 8 / fps);
        boolean keyFrame = videoFrames % Math.max(1, fps * iFrameInterval) == 0;
        videoFrames++;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, SystemClock.elapsedRealtimeNanos() / 1000L,
                keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        ByteBuffer buffer = ByteBuffer.allocate(size);
        recordController.recordVideo(buffer, info);
        if (streaming) {
            getVideoDataRtp(buffer, info);
        }
        handler.postDelayed(videoTask, 1000L / fps);
    }

    private void makeAudioFrame() {
        if (!encodersWanted()) {
            return;
        }
        int size = Math.max(1, (int) ((long) audioBitrate / 8 * AAC_SAMPLES_PER_FRAME / sampleRate));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, SystemClock.elapsedRealtimeNanos() / 1000L, 0);
        ByteBuffer buffer = ByteBuffer.allocate(size);
        recordController.recordAudio(buffer, info);
        if (streaming) {
            getAudioDataRtp(buffer, info);
        }
        handler.postDelayed(audioTask, 1000L * AAC_SAMPLES_PER_FRAME / sampleRate);
    }
}
