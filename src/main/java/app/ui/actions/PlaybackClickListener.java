/*
 * One click handler shared by five controls on the live playback screen; kind chooses the action.
 * The actions are: capture a screenshot, open the recordings list, start or stop saving the live
 * stream locally, switch the camera, or rotate the video by 90 degrees. Every branch reads or
 * changes fields of PlaybackActivity, which holds the camera host, API port and PIN, the video
 * views, the rotation and the local recorder. Camera commands are queued on the activity's
 * ApiClient executor. A screenshot taken from a SurfaceView finishes later in
 * ScreenshotCopyListener on the main looper.
 */
package app.ui.actions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.Objects;

import net.evsara.dradetix.R;
import net.evsara.dradetix.manager.ApiClient;
import net.evsara.dradetix.manager.LiveRecorder;
import net.evsara.dradetix.manager.LiveRecorderListener;
import net.evsara.dradetix.manager.PlaybackActivity;
import net.evsara.dradetix.manager.PlaybackToggleCallback;
import net.evsara.dradetix.manager.RecordingsActivity;

public final class PlaybackClickListener implements View.OnClickListener {
    // 0: screenshot, 1: recordings, 2: local save, 3: switch camera, otherwise: rotate
    public final int kind;
    public final PlaybackActivity activity;

    public PlaybackClickListener(PlaybackActivity playbackActivity, int i) {
        this.kind = i;
        this.activity = playbackActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i;
        String str;
        switch (this.kind) {
            case 0:
                PlaybackActivity playbackActivity = this.activity;
                // Uses the SurfaceView when the rotation is 0 and the TextureView otherwise. A
                // missing view, or one with zero width or height, ends with the no-video toast.
                View view2 = playbackActivity.rotationDegrees == 0 ? playbackActivity.videoSurface : playbackActivity.textureView;
                if (view2 != null && view2.getWidth() > 0 && view2.getHeight() > 0) {
                    // The bitmap matches the view's current size. A 1080 by 607 view gives a 1080
                    // by 607 ARGB_8888 bitmap of about 2.6 MB.
                    Bitmap createBitmap = Bitmap.createBitmap(view2.getWidth(), view2.getHeight(), Bitmap.Config.ARGB_8888);
                    if (view2 instanceof TextureView) {
                        // TextureView copies into the supplied bitmap synchronously. A null result
                        // ends with a failure toast.
                        Bitmap bitmap = ((TextureView) view2).getBitmap(createBitmap);
                        if (bitmap != null) {
                            playbackActivity.saveScreenshot(bitmap);
                            return;
                        } else {
                            i = R.string.screenshot_failed;
                            Toast.makeText(playbackActivity, i, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (view2 instanceof SurfaceView) {
                        // The copy finishes later. The listener then either saves the bitmap or
                        // recycles it, so the bitmap must stay alive past this point.
                        PixelCopy.request((SurfaceView) view2, createBitmap, new ScreenshotCopyListener(playbackActivity, createBitmap), new Handler(Looper.getMainLooper()));
                        return;
                    } else {
                        // The view is neither kind, so the unused bitmap is freed at once.
                        createBitmap.recycle();
                        i = R.string.screenshot_unsupported;
                        Toast.makeText(playbackActivity, i, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                i = R.string.no_video_for_screenshot;
                Toast.makeText(playbackActivity, i, Toast.LENGTH_SHORT).show();
                return;
            case 1:
                PlaybackActivity playbackActivity2 = this.activity;
                Objects.requireNonNull(playbackActivity2);
                // Passes the current host, port and PIN as extras without checking them. The
                // recordings screen reads them under these keys.
                playbackActivity2.startActivity(new Intent(playbackActivity2, RecordingsActivity.class).putExtra("camera_host", playbackActivity2.cameraHost).putExtra("camera_api_port", playbackActivity2.cameraApiPort).putExtra("camera_pin", playbackActivity2.cameraPin));
                return;
            case 2:
                PlaybackActivity playbackActivity3 = this.activity;
                LiveRecorder liveRecorder = playbackActivity3.localRecorder;
                // If there is no recorder, or the recorder is not recording, this click starts
                // saving. Otherwise it stops the current save.
                if (liveRecorder == null || !liveRecorder.recording) {
                    String str2 = playbackActivity3.cameraHost;
                    if (str2 == null || (str = playbackActivity3.cameraPin) == null) {
                        Toast.makeText(playbackActivity3, R.string.missing_camera_connection, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A new LiveRecorder is created on every start and replaces the one the
                    // activity held before.
                    LiveRecorder liveRecorder2 = new LiveRecorder(playbackActivity3, playbackActivity3.cameraClient, str2, playbackActivity3.cameraApiPort, str, new LiveRecorderListener(playbackActivity3));
                    playbackActivity3.localRecorder = liveRecorder2;
                    if (!liveRecorder2.recording) {
                        // The recorder is started by setting its fields directly. The start time
                        // is taken first. The base folder is the app's external movies directory,
                        // or a movies folder under internal storage when that is unavailable, and
                        // the live subfolder is created under it.
                        liveRecorder2.startTime = System.currentTimeMillis();
                        File externalFilesDir = liveRecorder2.context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                        if (externalFilesDir == null) {
                            externalFilesDir = new File(liveRecorder2.context.getFilesDir(), "movies");
                        }
                        liveRecorder2.liveDir = new File(externalFilesDir, "DradeTixLive");
                        // recording becomes true only once the folder exists. The segment and
                        // pending lists are cleared before start(), so nothing from an earlier run
                        // carries over. If the folder cannot be created, the listener gets an
                        // error and the button label does not change.
                        if (liveRecorder2.liveDir.exists() || liveRecorder2.liveDir.mkdirs()) {
                            liveRecorder2.recording = true;
                            liveRecorder2.segments.clear();
                            liveRecorder2.pending.clear();
                            liveRecorder2.listener.onStatus("本地保存已开始，完成的直播切片会自动保存到手机。");
                            liveRecorder2.start();
                        } else {
                            liveRecorder2.listener.onError("无法创建本地录像目录");
                        }
                    }
                    if (playbackActivity3.localRecorder.recording) {
                        playbackActivity3.localSaveButton.setText(R.string.stop_saving);
                        return;
                    }
                    return;
                }
                playbackActivity3.stopLocalRecording();
                return;
            case 3:
                PlaybackActivity playbackActivity4 = this.activity;
                // The target is the opposite of the current rearCamera flag. Without a host and
                // PIN the click does nothing and shows no toast.
                boolean z = playbackActivity4.rearCamera;
                boolean z2 = !z;
                String str3 = playbackActivity4.cameraHost;
                if (str3 == null || playbackActivity4.cameraPin == null) {
                    return;
                }
                ApiClient apiClient = playbackActivity4.cameraClient;
                // Kind 0 maps true to the front endpoint, so a current rearCamera value of true
                // requests the front camera. PlaybackToggleCallback receives the target value as
                // well.
                apiClient.executor.execute(new PostCameraCommandRunnable(apiClient, str3, playbackActivity4.cameraApiPort, playbackActivity4.cameraPin, z2, new PlaybackToggleCallback(playbackActivity4, z2), 0));
                return;
            default:
                PlaybackActivity playbackActivity5 = this.activity;
                // Cycles through 0, 90, 180 and 270, then back to 0: 270 + 90 = 360, and 360 % 360
                // = 0. The description, the video output and the layout are then refreshed in that
                // order.
                playbackActivity5.rotationDegrees = (playbackActivity5.rotationDegrees + 90) % 360;
                playbackActivity5.updateRotateDescription();
                playbackActivity5.attachVideoOutput();
                playbackActivity5.updateVideoLayout();
                return;
        }
    }
}
