/*
 * Mirrors a camera's recordings to local storage during a live session. start posts captureTask,
 * which fetches the recording list on the client's executor each round and reposts itself on the
 * activity's handler. ListCallback queues each new entry modified at or after startTime.
 * downloadNext pulls from downloadQueue one file at a time, and SegmentCallback moves each path
 * from pending to segments and starts the next. segments and pending together keep a path from
 * being queued twice, and recording gates every list answer.
 */
package net.evsara.dradetix.manager;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.evsara.dradetix.R;

import app.dradetix.service.FileTimeKey;
import app.ui.actions.FetchCameraRunnable;
import app.ui.listeners.DradeTixHelper;

/**
 * Local save: while recording, asks the camera for its recordings every few seconds and copies
 * each one finished since startTime into liveDir, one download at a time.
 */
public final class LiveRecorder {
    /**
     * Pause between rounds; a round's fetch does not wait for the previous one to answer.
     */
    private static final long POLL_INTERVAL_MS = 5000;

    public final Context context;
    private final ApiClient apiClient;
    private final String host;
    private final int port;
    private final String pin;
    public final LiveRecorderListener listener;
    public final Handler handler;
    /**
     * Must be true for list answers to be used. start never sets it; it only clears it on failure.
     */
    public boolean recording;
    /**
     * Compared directly with each entry's modifiedAt, so it must use the same unit.
     */
    public long startTime;
    /**
     * Must be set to an existing, writable directory before start.
     */
    public File liveDir;
    /** Where the saved videos go; liveDir once started. */
    public File outputDir;
    /** Camera paths already saved. */
    public final Set<String> segments = new HashSet<>();
    /** Camera paths queued or downloading. */
    public final Set<String> pending = new HashSet<>();
    /** Recordings waiting for their download, oldest first. */
    public final ArrayDeque<SessionInfo> downloadQueue = new ArrayDeque<>();
    public final Runnable captureTask = new CaptureTask();
    private final ListCallback listCallback = new ListCallback();
    /**
     * True while a download is in flight; this keeps downloads strictly one after another.
     */
    private boolean downloading;

    /** A finished recording on the camera. */
    public static final class SessionInfo {
        public final String path;
        public final long timestamp;

        public SessionInfo(String path, long timestamp) {
            this.path = path;
            this.timestamp = timestamp;
        }
    }

    public LiveRecorder(PlaybackActivity activity, ApiClient apiClient, String host, int port, String pin,
            LiveRecorderListener listener) {
        this.context = activity;
        this.apiClient = apiClient;
        this.host = host;
        this.port = port;
        this.pin = pin;
        this.listener = listener;
        // Takes the activity's handler, so rounds are posted where the activity posts its own
        // work.
        this.handler = activity.handler;
    }

    /** Starts the rounds; an unusable liveDir is reported and nothing starts. */
    public void start() {
        if (!liveDir.isDirectory() || !liveDir.canWrite()) {
            recording = false;
            listener.onError(context.getString(R.string.error_create_recording_dir_failed));
            return;
        }
        outputDir = liveDir;
        // The first round runs as soon as the handler reaches it, not after a delay.
        handler.post(captureTask);
    }

    private void downloadNext() {
        // Returning while a download runs keeps them sequential; the finishing callback calls this
        // again.
        if (downloading || downloadQueue.isEmpty()) {
            return;
        }
        SessionInfo next = downloadQueue.poll();
        String path = next.path;
        downloading = true;
        // The local name is the path's last segment, so camera paths that share one write to the
        // same file.
        apiClient.download(host, port, pin, path, new File(liveDir, RecordingsActivity.fileName(path)),
                new SegmentCallback(path));
    }

    private final class CaptureTask implements Runnable {
        @Override
        public void run() {
            // The same list fetch RecordingsActivity uses; its answer lands in listCallback.
            apiClient.executor.execute(new FetchCameraRunnable(apiClient, host, port, pin, listCallback, 1));
            // Reposts unconditionally, so rounds continue until captureTask is removed from the
            // handler.
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    }

    private final class ListCallback implements ApiClient.ResponseCallback {
        @Override
        public void onSuccess(String body) {
            // Answers that arrive while not recording are dropped.
            if (!recording) {
                return;
            }
            List<SessionInfo> found = new ArrayList<>();
            try {
                JSONArray recordings = new JSONObject(body).getJSONArray("recordings");
                for (int i = 0; i < recordings.length(); i++) {
                    JSONObject item = recordings.getJSONObject(i);
                    String path = item.getString("path");
                    long modifiedAt = item.getLong("modifiedAt");
                    // Example: with startTime 1000, an entry at 900 is too old and a path at 1500
                    // already in segments or pending is skipped. A new path at 1500 is queued.
                    if (modifiedAt >= startTime && !segments.contains(path) && !pending.contains(path)) {
                        found.add(new SessionInfo(path, modifiedAt));
                    }
                }
            } catch (JSONException e) {
                // One malformed entry abandons the whole round: nothing found so far is queued,
                // and the next round tries again.
                onError(e.getMessage());
                return;
            }
            // Ordered by the FileTimeKey.SESSION_TIME key before queueing, so each round's batch
            // joins the queue in that order behind earlier rounds' entries.
            found.sort(Comparator.comparingLong(FileTimeKey.SESSION_TIME));
            for (SessionInfo info : found) {
                // Marking the path pending when it is queued stops the next round from queueing it
                // again while it waits.
                pending.add(info.path);
                downloadQueue.add(info);
            }
            downloadNext();
        }

        @Override
        public void onError(String error) {
            // Errors are not shown once recording has stopped.
            if (recording) {
                listener.onError(DradeTixHelper.errorMessage(context, error));
            }
        }
    }

    private final class SegmentCallback implements ApiClient.DownloadCallback {
        private final String path;

        SegmentCallback(String path) {
            this.path = path;
        }

        @Override
        public void onSuccess(File file) {
            // Cleared before downloadNext, which would otherwise return at once.
            downloading = false;
            pending.remove(path);
            // Once in segments, no later round queues this path again.
            segments.add(path);
            listener.onStatus(context.getString(R.string.live_segment_saved, file.getAbsolutePath()));
            downloadNext();
        }

        @Override
        public void onError(IOException error) {
            // Left out of segments, so the next round queues it again.
            downloading = false;
            pending.remove(path);
            listener.onError(context.getString(R.string.live_segment_failed, path,
                    DradeTixHelper.errorMessage(context, error.getMessage())));
            downloadNext();
        }
    }
}
