/*
 * Runs the camera as an RTSP server on port 8554 that asks for a password and, when asked, records
 * it to local MP4 files in timed segments. startCamera builds the streamer, prepares the video and
 * audio encoders with fallbacks and starts the stream. Recording then begins after a delay,
 * through tasks posted to a main-thread Handler. Each segment is written to a .pending.mp4 file
 * and renamed to its final name only when the recorder reports STOPPED and the file is big enough;
 * after that, old or invalid recordings are pruned. The flags recording, segmentPending and
 * retryCount are shared by these methods and the record listener, and results are reported to the
 * service through updateState.
 */
package net.evsara.dradetix.camera;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import app.ui.listeners.AppPreferences;
import app.dradetix.service.CameraControllerTask;
import app.dradetix.service.FileTimeKey;
import app.dradetix.service.TimestampFixingRecordController;

import com.pedro.common.ConnectChecker;
import com.pedro.library.base.recording.RecordController;
import com.pedro.library.view.OpenGlView;
import com.pedro.rtspserver.RtspServerCamera2;
import com.pedro.rtspserver.server.ClientListener;
import com.pedro.rtspserver.server.ServerClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CameraRecorder {
    /**
     * Delay before segmentTask runs. scheduleSegmentRotation removes any queued copy first, so a
     * new call replaces the pending rotation instead of adding a second one.
     */
    private static final long SEGMENT_INTERVAL_MS = 60_000L;
    /**
     * Wait before the retry task that is posted after a write error.
     */
    private static final long DISK_RETRY_MS = 5_000L;
    /**
     * Delay before the record-start tasks posted by startCamera, by applyRecordState and by the
     * STOPPED handler.
     */
    private static final long START_RECORD_DELAY_MS = 2_000L;
    private static final long HOUR_MS = 3_600_000L;
    /**
     * 256 MiB, which is 268,435,456 bytes. Cleanup deletes the oldest recordings while free space
     * is below this.
     */
    private static final long MIN_FREE_SPACE_BYTES = 256L * 1024L * 1024L;
    /**
     * 128 KiB, which is 131,072 bytes. Smaller files count as broken: they are not renamed on
     * STOPPED, and cleanup deletes them.
     */
    private static final int VALID_RECORDING_MIN_BYTES = 128 * 1024;
    // RTSP clients log in with this user and the SHA-256 hex of the PIN as password.
    public static final String RTSP_USER = "dradetix";

    /**
     * Set from getApplicationContext in the constructor, so the context passed in is not the one
     * kept.
     */
    public final Context context;
    public final AppPreferences appBridge;
    public final RecorderCallback serviceCallback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Always queued with removeCallbacks followed by post, so at most one copy waits in the
     * handler.
     */
    public final CameraControllerTask startPreviewTask = new CameraControllerTask(this, 0);
    /**
     * One shared instance, so removeCallbacks(segmentTask) can cancel the queued rotation from
     * several places.
     */
    public final CameraControllerTask segmentTask = new CameraControllerTask(this, 1);

    public RtspServerCamera2 streamer;
    public OpenGlView previewView;
    /**
     * Becomes true only after the encoders are prepared and the stream has started. Most methods
     * return early while it is false.
     */
    public boolean cameraStarted;
    public boolean noPreview;
    public boolean pendingStart;
    public boolean recording;
    /**
     * Compared with the requested side, so switchCamera, which toggles, is called only when the
     * side actually changes.
     */
    public boolean cameraSwitched;
    /**
     * Pending file being written for the current segment. It and finalFile are null between
     * segments.
     */
    public File currentTempFile;
    public File finalFile;
    /**
     * Read when the recorder reports STOPPED: the next segment is scheduled only if this is set
     * and recording is still on. Starting, pausing, errors and release all clear it.
     */
    public boolean segmentPending;
    /**
     * Count of consecutive write errors. It returns to zero once a segment is moved into place.
     */
    public int retryCount;

    public CameraRecorder(Context context, AppPreferences appBridge, RecorderCallback serviceCallback) {
        this.context = context.getApplicationContext();
        this.appBridge = appBridge;
        this.serviceCallback = serviceCallback;
    }

    /**
     * Queues the preview task only when a streamer exists. Otherwise startCamera posts it once the
     * camera is up.
     */
    public void setPreviewView(OpenGlView openGlView) {
        previewView = openGlView;
        if (streamer != null && previewView != null) {
            mainHandler.removeCallbacks(startPreviewTask);
            mainHandler.post(startPreviewTask);
        }
    }

    public void setFrontCamera(boolean frontCamera) {
        // Does nothing when the camera is not running or is already on the requested side.
        if (!cameraStarted || streamer == null || frontCamera == cameraSwitched) {
            return;
        }

        try {
            streamer.switchCamera();
            // Set only after switchCamera returns, so a failed switch leaves the flag unchanged.
            cameraSwitched = frontCamera;
            ((CameraService) serviceCallback).updateState(recording && streamer.isRecording(), null);
        } catch (Exception exception) {
            ((CameraService) serviceCallback).updateState(recording && streamer.isRecording(),
                    "CAMERA_SWITCH_FAILED:" + describeError(exception));
        }
    }

    /**
     * On a running camera, a second call only refreshes the RTSP credentials and applies the
     * record state.
     */
    public void startCamera(boolean shouldRecord) {
        recording = shouldRecord;
        if (cameraStarted) {
            // A PIN set or reset since the start applies to the next RTSP login.
            streamer.getStreamClient().setAuthorization(RTSP_USER, appBridge.prefs.getString("pin_hash", ""));
            applyRecordState(shouldRecord);
            return;
        }

        try {
            // With no view, or a surface that is missing or not yet valid, the streamer is built
            // from the context without a preview.
            noPreview = previewView == null || previewView.getHolder().getSurface() == null
                    || !previewView.getHolder().getSurface().isValid();

            if (!noPreview) {
                streamer = new RtspServerCamera2(previewView, new NoOpConnectChecker(), 8554);
            } else {
                streamer = new RtspServerCamera2(context, true, new NoOpConnectChecker(), 8554);
            }
            streamer.setRecordController(new TimestampFixingRecordController());
            streamer.getStreamClient().setAuthorization(RTSP_USER, appBridge.prefs.getString("pin_hash", ""));
            streamer.getStreamClient().setClientListener(new ClientListener() {
                @Override
                public void onClientConnected(ServerClient client) {
                    // Stops the newly connected client as soon as the server reports more than
                    // five clients.
                    if (streamer != null && streamer.getStreamClient().getNumClients() > 5) {
                        client.stopClient();
                    }
                }

                @Override
                public void onClientDisconnected(ServerClient client) {
                }
            });
            boolean videoPrepared = prepareVideoEncoder();
            boolean audioPrepared = false;
            // Tries 48 kHz, then 44.1 kHz, then 32 kHz, stopping at the first rate that prepares.
            // An exception counts as a failure for that rate only.
            int[] sampleRates = new int[]{48000, 44100, 32000};
            for (int sampleRate : sampleRates) {
                try {
                    audioPrepared = streamer.prepareAudio(
                            64000,
                            sampleRate,
                            false,
                            true,
                            true
                    );
                    if (audioPrepared) {
                        break;
                    }
                } catch (RuntimeException audioPrepareError) {
                    // Try the next common camera audio sample rate.
                }
            }
            // Both encoders are required; on failure the partly built streamer is released and the
            // camera stays stopped.
            if (!videoPrepared || !audioPrepared) {
                ((CameraService) serviceCallback).updateState(false, "ENCODER_PREPARE_FAILED");
                releaseCamera();
                return;
            }

            streamer.startStream();
            // A failed switch to the front camera is reported but does not abort start-up, so the
            // camera keeps running on the default side.
            if (appBridge.isFrontCamera()) {
                try {
                    streamer.switchCamera();
                    cameraSwitched = true;
                } catch (Exception switchError) {
                    ((CameraService) serviceCallback).updateState(false, "CAMERA_SWITCH_FAILED:" + describeError(switchError));
                }
            }
            cameraStarted = true;
            if (previewView != null) {
                mainHandler.removeCallbacks(startPreviewTask);
                mainHandler.post(startPreviewTask);
            }
            if (recording) {
                ((CameraService) serviceCallback).updateState(false, null);
                // Recording does not start here. The state reads as not recording until task 3
                // runs two seconds later.
                mainHandler.postDelayed(new CameraControllerTask(this, 3), START_RECORD_DELAY_MS);
            } else {
                ((CameraService) serviceCallback).updateState(false, null);
            }
        } catch (RuntimeException exception) {
            ((CameraService) serviceCallback).updateState(false, "CAMERA_START_FAILED:" + describeError(exception));
            releaseCamera();
        }
    }

    public void startRecord() {
        // Returns without effect before the camera starts, when recording is off, or when a
        // recording is already running.
        if (!cameraStarted || !recording || streamer.isRecording()) {
            return;
        }

        // Cleans up before choosing the new file, so space is reclaimed first. The current pending
        // file is protected from deletion.
        cleanupOldRecordings();
        File moviesDirectory = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (moviesDirectory == null) {
            moviesDirectory = new File(context.getFilesDir(), "movies");
        }
        Date now = new Date();
        // Nests files as recordings/yyyy/MM/dd under the movies directory. Locale.US keeps the
        // digits ASCII whatever the device locale.
        File recordingsDirectory = new File(moviesDirectory,
                new SimpleDateFormat("'recordings'/yyyy/MM/dd", Locale.US).format(now));
        if (!recordingsDirectory.exists() && !recordingsDirectory.mkdirs()) {
            // Not caught here: this exception reaches the caller, unlike recorder start failures,
            // which are reported through updateState.
            throw new IllegalStateException("CREATE_RECORDING_DIR_FAILED");
        }
        String baseName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(now);
        File target = new File(recordingsDirectory, baseName + ".mp4");
        int retry = 1;
        // If base.mp4 or base.pending.mp4 exists, tries base_1.mp4, then base_2.mp4 and so on.
        // This keeps an unfinished segment from being reused as a target.
        while (target.exists() || pendingFileFor(target).exists()) {
            target = new File(recordingsDirectory, baseName + "_" + retry + ".mp4");
            retry++;
        }
        finalFile = target;
        currentTempFile = pendingFileFor(finalFile);
        segmentPending = false;
        try {
            // The recorder writes only to the pending file; RecordListener does the rename to
            // finalFile.
            streamer.startRecord(currentTempFile.getAbsolutePath(), new RecordListener());
            scheduleSegmentRotation();
        } catch (IOException | RuntimeException exception) {
            ((CameraService) serviceCallback).updateState(false, "RECORD_START_FAILED:" + describeError(exception));
        }
    }

    public void applyRecordState(boolean shouldRecord) {
        recording = shouldRecord;
        if (!cameraStarted) {
            return;
        }

        if (shouldRecord) {
            // A paused recording is resumed in place and its rotation timer is rearmed.
            if (streamer.getRecordStatus() == RecordController.Status.PAUSED) {
                try {
                    streamer.resumeRecord();
                    scheduleSegmentRotation();
                    ((CameraService) serviceCallback).updateState(true, null);
                } catch (RuntimeException exception) {
                    ((CameraService) serviceCallback).updateState(false, "RECORD_RESUME_FAILED:" + describeError(exception));
                }
            } else if (!streamer.isRecording()) {
                ((CameraService) serviceCallback).updateState(false, null);
                // When nothing is recording, task 2 is posted after the start delay and the state
                // reads as not recording meanwhile.
                mainHandler.postDelayed(new CameraControllerTask(this, 2), START_RECORD_DELAY_MS);
            } else {
                // Already recording: only the rotation timer is restarted, pushing the next cut a
                // full interval away.
                scheduleSegmentRotation();
                ((CameraService) serviceCallback).updateState(true, null);
            }
        } else if (streamer.isRecording()
                || streamer.getRecordStatus() == RecordController.Status.RECORDING
                || streamer.getRecordStatus() == RecordController.Status.STARTED
                || streamer.getRecordStatus() == RecordController.Status.RESUMED) {
            // Clears the segment flag and cancels rotation so that a paused recording is not cut
            // into a new segment.
            segmentPending = false;
            mainHandler.removeCallbacks(segmentTask);
            try {
                streamer.pauseRecord();
                ((CameraService) serviceCallback).updateState(false, null);
            } catch (RuntimeException exception) {
                ((CameraService) serviceCallback).updateState(false, "RECORD_PAUSE_FAILED:" + describeError(exception));
            }
        } else {
            ((CameraService) serviceCallback).updateState(false, null);
        }
    }

    public void releaseCamera() {
        recording = false;
        segmentPending = false;
        // Drops every queued task, including pending record starts, retries and rotations, so none
        // runs against a released streamer.
        mainHandler.removeCallbacksAndMessages(null);
        if (streamer != null) {
            // Stops the recording first, then the stream, then the camera.
            if (streamer.isRecording()) {
                streamer.stopRecord();
            }
            if (streamer.isStreaming()) {
                streamer.stopStream();
            }
            streamer.stopCamera();
        }
        streamer = null;
        cameraStarted = false;
        noPreview = false;
    }

    public void scheduleSegmentRotation() {
        mainHandler.removeCallbacks(segmentTask);
        mainHandler.postDelayed(segmentTask, SEGMENT_INTERVAL_MS);
    }

    /**
     * Maps a name such as clip.mp4 to clip.pending.mp4, and a name such as clip to
     * clip.pending.mp4, in the same directory.
     */
    public File pendingFileFor(File finalFile) {
        String pendingName = finalFile.getName();
        if (pendingName.endsWith(".mp4")) {
            pendingName = pendingName.substring(0, pendingName.length() - 4) + ".pending.mp4";
        } else {
            pendingName += ".pending.mp4";
        }
        File parent = finalFile.getParentFile();
        return parent == null ? new File(pendingName) : new File(parent, pendingName);
    }

    public void cleanupOldRecordings() {
        File moviesDirectory = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (moviesDirectory == null) {
            moviesDirectory = new File(context.getFilesDir(), "movies");
        }
        List<File> files = new ArrayList<>();
        collectRecordings(new File(moviesDirectory, "recordings"), files);
        for (int i = files.size() - 1; i >= 0; i--) {
            File file = files.get(i);
            // Deletes pending leftovers and files under 128 KiB, except the file being written
            // now.
            if ((file.getName().endsWith(".pending") || file.getName().endsWith(".pending.mp4")
                    || file.length() < VALID_RECORDING_MIN_BYTES) && !file.equals(currentTempFile)) {
                file.delete();
                files.remove(i);
            }
        }
        // Sorted ascending by FileTimeKey.FILE_TIME_ALT, so index 0 is always the next file
        // deleted.
        Collections.sort(files, Comparator.comparingLong(FileTimeKey.FILE_TIME_ALT));
        // Deletes files from the front while their last-modified time is over 12 hours old, always
        // keeping at least two. For example, with five files all older than 12 hours, three are
        // deleted.
        long oldestKept = System.currentTimeMillis() - 12L * HOUR_MS;
        while (files.size() > 2 && files.get(0).lastModified() < oldestKept) {
            files.remove(0).delete();
        }
        while (files.size() > 2) {
            // Checked again on each pass because every deletion frees space. It stops as soon as
            // 256 MiB is free or only two files remain.
            long usableBytes = Long.MAX_VALUE;
            try {
                usableBytes = new StatFs(moviesDirectory.getAbsolutePath()).getAvailableBytes();
            } catch (IllegalArgumentException ignored) {
                // Free space unknown; treated as enough.
            }
            if (usableBytes >= MIN_FREE_SPACE_BYTES) {
                break;
            }
            files.remove(0).delete();
        }
    }

    /**
     * Walks the tree depth first with entries sorted by path. It returns quietly for a missing
     * directory, where listFiles gives null.
     */
    public void collectRecordings(File directory, List<File> files) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collectRecordings(child, files);
            } else if (child.getName().endsWith(".mp4") || child.getName().endsWith(".mp4.pending")) {
                files.add(child);
            }
        }
    }

    public boolean prepareVideoEncoder() {
        // Tries 1280x720 at 1.5 Mbit/s, then 960x540 at 1 Mbit/s, then 640x480 at 700 kbit/s, all
        // at 15 fps, and returns true at the first that prepares.
        int[][] profiles = new int[][]{{1280, 720, 1_500_000}, {960, 540, 1_000_000}, {640, 480, 700_000}};
        for (int[] profile : profiles) {
            try {
                if (streamer.prepareVideo(profile[0], profile[1], 15, profile[2], 2, 90)) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // Try a smaller low-spec profile.
            }
        }
        return false;
    }

    /**
     * Uses the exception message, or the simple class name when the message is null, so error
     * codes never end in "null".
     */
    public String describeError(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    public interface RecorderCallback {
    }

    /**
     * Turns recorder status changes into state reports and segment file handling.
     */
    public final class RecordListener implements RecordController.Listener {
        @Override
        public void onStatusChange(RecordController.Status status) {
            if (status == RecordController.Status.RECORDING
                    || status == RecordController.Status.STARTED
                    || status == RecordController.Status.RESUMED) {
                ((CameraService) serviceCallback).updateState(true, null);
            } else if (status == RecordController.Status.STOPPED) {
                mainHandler.removeCallbacks(segmentTask);
                if (currentTempFile != null && finalFile != null) {
                    // A segment counts only if the pending file exists as a regular file and holds
                    // at least 128 KiB.
                    boolean valid = currentTempFile.isFile() && currentTempFile.length() >= VALID_RECORDING_MIN_BYTES;
                    boolean moved = valid && currentTempFile.renameTo(finalFile);
                    String moveError = moved ? null : "INVALID_SEGMENT";
                    // When the file is too small or the rename fails, the pending file is deleted
                    // and INVALID_SEGMENT is reported, unless the next segment is scheduled
                    // instead.
                    if (!moved && currentTempFile != null) {
                        currentTempFile.delete();
                    }
                    if (moved) {
                        retryCount = 0;
                    }
                    currentTempFile = null;
                    finalFile = null;
                    cleanupOldRecordings();
                    // Continues only for a rotation requested while recording stays on. The flag
                    // is cleared first so that one STOPPED schedules at most one new segment.
                    boolean shouldContinue = recording && segmentPending;
                    segmentPending = false;
                    if (shouldContinue) {
                        mainHandler.postDelayed(new CameraControllerTask(CameraRecorder.this, 5), START_RECORD_DELAY_MS);
                    } else {
                        ((CameraService) serviceCallback).updateState(false, moveError);
                    }
                }
            }
        }

        @Override
        public void onError(Exception error) {
            // Cancels rotation and discards the broken segment's pending file, so no partial file
            // is renamed later.
            segmentPending = false;
            mainHandler.removeCallbacks(segmentTask);
            if (streamer != null && streamer.isRecording()) {
                try {
                    streamer.stopRecord();
                } catch (RuntimeException ignored) {
                    // The temp file is deleted below either way.
                }
            }
            if (currentTempFile != null) {
                currentTempFile.delete();
            }
            currentTempFile = null;
            finalFile = null;
            retryCount++;
            // The first three consecutive errors each post a retry after five seconds. A fourth
            // turns recording off and reports RECORD_WRITE_FAILED.
            if (recording && retryCount <= 3) {
                ((CameraService) serviceCallback).updateState(false, "RECORD_WRITE_RETRY:" + describeError(error));
                mainHandler.postDelayed(new CameraControllerTask(CameraRecorder.this, 6), DISK_RETRY_MS);
            } else {
                recording = false;
                ((CameraService) serviceCallback).updateState(false, "RECORD_WRITE_FAILED:" + describeError(error));
            }
        }
    }

    /**
     * Passed to the streamer, which requires a ConnectChecker; every connection callback is
     * ignored.
     */
    public final class NoOpConnectChecker implements ConnectChecker {
        @Override
        public void onConnectionStarted(String url) {
        }

        @Override
        public void onConnectionSuccess() {
        }

        @Override
        public void onConnectionFailed(String reason) {
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onAuthError() {
        }

        @Override
        public void onAuthSuccess() {
        }
    }
}
