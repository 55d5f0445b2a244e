// Stand-in for androidx.media3's ExoPlayer: prepare() opens the media source on a background thread
// and reports on the main looper. No renderer is run: nothing is decoded or drawn.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final Renderer[] renderers;
    private TrackSelectionParameters trackSelectionParameters = new TrackSelectionParameters.Builder().build();
    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private volatile boolean released;

    private ExoPlayer(Builder builder) {
        renderers = builder.renderersFactory.createRenderers(handler, null);
    }

    public int getRendererCount() {
        return renderers.length;
    }

    /** A C.TRACK_TYPE_* constant. */
    public int getRendererType(int index) {
        return renderers[index].getTrackType();
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        // This is read only when the media opens, and no listener is told, while media3 applies a
        // change during playback and calls onTrackSelectionParametersChanged.
        trackSelectionParameters = parameters;
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        update(playbackState, playWhenReady);
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == STATE_READY && playWhenReady;
    }

    // Nothing is drawn, so the video views are not used.
    public void setVideoSurfaceView(SurfaceView surfaceView) {
    }

    public void clearVideoSurfaceView(SurfaceView surfaceView) {
    }

    public void setVideoTextureView(TextureView textureView) {
    }

    public void clearVideoTextureView(TextureView textureView) {
    }

    /** Opens the media source on a background thread, then reads its data there until it ends. */
    public void prepare() {
        // With no media source the state stays idle here, while media3 moves to STATE_ENDED.
        if (released || mediaSource == null || playbackState != STATE_IDLE) {
            return;
        }
        update(STATE_BUFFERING, playWhenReady);
        final MediaSource source = mediaSource;
        new Thread(() -> {
            try {
                VideoSize size = source.open();
                post(() -> onOpened(size));
                // If load returns normally, nothing is reported and the state stays ready, while
                // media3 would move to STATE_ENDED.
                source.load();
            } catch (IOException e) {
                source.close();
                post(() -> onFailed(e));
            }
        }, "ExoPlayer:Loader").start();
    }

    /** Closes the media; no listener is called afterwards. */
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        if (mediaSource != null) {
            mediaSource.close();
        }
    }

    private void onOpened(VideoSize size) {
        // Video output needs a video renderer, video not disabled and a known size.
        boolean video = size.width > 0 && !trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO);
        boolean hasVideoRenderer = false;
        for (Renderer renderer : renderers) {
            hasVideoRenderer |= renderer.getTrackType() == C.TRACK_TYPE_VIDEO;
        }
        // These events are reported with no surface set and no frame decoded, while media3 reports
        // the first frame only once one is rendered to a surface.
        if (video && hasVideoRenderer) {
            notifyListeners(listener -> listener.onVideoSizeChanged(size));
            notifyListeners(Player.Listener::onRenderedFirstFrame);
        }
        update(STATE_READY, playWhenReady);
    }

    private void onFailed(IOException e) {
        // Every other IOException maps to CONNECTION_FAILED here, while media3 chooses among many
        // more codes.
        int code = e instanceof DefaultHttpDataSource.InvalidResponseCodeException
                ? PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                : e instanceof SocketTimeoutException
                        ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                        : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        PlaybackException error = new PlaybackException(e.getMessage(), e, code);
        notifyListeners(listener -> listener.onPlayerError(error));
        update(STATE_IDLE, playWhenReady);
    }

    /** Sets the state and tells the listeners what changed. */
    private void update(int state, boolean playWhenReady) {
        boolean wasPlaying = isPlaying();
        boolean stateChanged = state != playbackState;
        playbackState = state;
        this.playWhenReady = playWhenReady;
        if (stateChanged) {
            notifyListeners(listener -> listener.onPlaybackStateChanged(state));
        }
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            notifyListeners(listener -> listener.onIsPlayingChanged(playing));
        }
    }

    private void notifyListeners(Consumer<Player.Listener> event) {
        for (Player.Listener listener : listeners) {
            if (released) {
                return;
            }
            event.accept(listener);
        }
    }

    private void post(Runnable runnable) {
        handler.post(() -> {
            if (!released) {
                runnable.run();
            }
        });
    }

    public static final class Builder {
        private final DefaultRenderersFactory renderersFactory;

        public Builder(Context context) {
            this(context, new DefaultRenderersFactory(context));
        }

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.renderersFactory = renderersFactory;
        }

        /** Nothing is buffered, so the load control is not used. */
        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }
}
