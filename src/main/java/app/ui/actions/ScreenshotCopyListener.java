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
    public final void onPixelCopyFinished(int i) {
        PlaybackActivity playbackActivity = this.activity;
        Bitmap bitmap = this.bitmap;
        int i2 = PlaybackActivity.DEFAULT_ROTATION;
        Objects.requireNonNull(playbackActivity);
        if (i == 0) {
            playbackActivity.saveScreenshot(bitmap);
            return;
        }
        bitmap.recycle();
        Toast.makeText(playbackActivity, playbackActivity.getString(R.string.screenshot_failed_code, new Object[]{Integer.valueOf(i)}), 0).show();
    }
}
