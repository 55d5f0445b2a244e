/*
 * Finishes a SurfaceView screenshot once PixelCopy reports its result. On success the filled
 * bitmap goes to the activity's saveScreenshot. On any other result the bitmap is freed and a
 * short toast shows the numeric PixelCopy result code.
 */
package app.ui.actions;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.widget.Toast;

import java.util.Objects;

import net.evsara.dradetix.R;
import net.evsara.dradetix.manager.PlaybackActivity;

public final class ScreenshotCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final PlaybackActivity activity;
    public final Bitmap bitmap;

    public ScreenshotCopyListener(PlaybackActivity playbackActivity, Bitmap bitmap) {
        this.activity = playbackActivity;
        this.bitmap = bitmap;
    }

    @Override // android.view.PixelCopy.OnPixelCopyFinishedListener
    public final void onPixelCopyFinished(int copyResult) {
        PlaybackActivity playbackActivity = this.activity;
        Bitmap bitmap = this.bitmap;
        Objects.requireNonNull(playbackActivity);
        if (copyResult == PixelCopy.SUCCESS) {
            playbackActivity.saveScreenshot(bitmap);
            return;
        }
        // The click handler allocated this bitmap and does not touch it again after the request.
        // Recycling it here releases its pixel memory when the copy fails.
        bitmap.recycle();
        Toast.makeText(playbackActivity, playbackActivity.getString(R.string.screenshot_failed_code, copyResult), Toast.LENGTH_SHORT).show();
    }
}
