/*
 * Streams one camera recording with ExoPlayer, taking host, port, PIN and path from the launching
 * intent. onCreate only builds a full-screen video surface with a status strip across its top.
 * onStart creates a player bound to that surface and starts it, and onStop releases it, so each
 * return to the foreground starts playback afresh.
 */
package net.evsara.dradetix.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.Collections;

import net.evsara.dradetix.R;

import app.media.MediaUtil;

/** Plays one recording straight from the camera over HTTP. */
public final class RecordingPlaybackActivity extends Activity {
    public SurfaceView videoSurface;
    public TextView statusText;
    public ExoPlayer player;

    @Override
    public final void attachBaseContext(Context newBase) {
        // The language context is applied before super, so the activity's resources and strings
        // use it.
        super.attachBaseContext(MediaUtil.applyLanguageContext(newBase));
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(getIntent().getStringExtra("recording_path"));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoSurface = new SurfaceView(this);
        root.addView(videoSurface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        statusText = new TextView(this);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(16);
        statusText.setGravity(Gravity.CENTER);
        // Black at alpha 0x66 of 0xFF, roughly 40 % opaque, so the video shows through behind the
        // text.
        statusText.setBackgroundColor(0x66000000);
        // The strip is 52 dp converted to pixels, e.g. 104 px at density 2.0.
        root.addView(statusText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(52 * getResources().getDisplayMetrics().density),
                Gravity.TOP));
        setContentView(root);
    }

    @Override
    public final void onStart() {
        super.onStart();
        String url = "http://" + getIntent().getStringExtra("camera_host") + ":"
                + getIntent().getIntExtra("camera_api_port", 8080)
                + "/api/v1/recordings/file?path=" + Uri.encode(getIntent().getStringExtra("recording_path"));
        // The PIN goes out as a default header on every request this data source makes, the same
        // header ApiClient sends.
        DefaultHttpDataSource.Factory dataSource = new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(Collections.singletonMap("X-DradeTix-Pin",
                        getIntent().getStringExtra("camera_pin")));
        // The buffering text shows until the player reports READY.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.buffering);
        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // ENDED and IDLE leave the strip as it is.
                if (state == Player.STATE_READY) {
                    statusText.setVisibility(View.GONE);
                } else if (state == Player.STATE_BUFFERING) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.buffering);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                statusText.setVisibility(View.VISIBLE);
                // The error text stays on screen, and nothing here tries again.
                statusText.setText(getString(R.string.recording_playback_failed, error.getErrorCodeName()));
            }
        });
        player.setVideoSurfaceView(videoSurface);
        player.setMediaSource(new ProgressiveMediaSource.Factory(dataSource)
                .createMediaSource(MediaItem.fromUri(url)));
        // Playback begins by itself once the player is ready.
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    public final void onStop() {
        // onStart builds a new player when the activity comes back.
        player.release();
        super.onStop();
    }
}
