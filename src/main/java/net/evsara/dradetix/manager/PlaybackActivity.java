/*
 * Live-view screen for one camera. It builds its view tree in code, then on start opens the
 * camera's RTSP stream with two ExoPlayers that share one load control: one draws video with audio
 * tracks disabled, and one plays sound through NoAudioRenderersFactory with video tracks disabled.
 * While the activity is started, a main-thread handler polls camera status every 3 s and checks
 * heap use every 15 s. Player errors and high memory both go through showTransientStatus, which
 * releases both players and restarts them after a delay, with reconnectScheduled preventing
 * overlapping restarts. Rotation switches output between a SurfaceView at 0° and a TextureView
 * otherwise, and updateVideoLayout fits whichever is active to the container.
 */
package net.evsara.dradetix.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsara.dradetix.R;
import net.evsara.dradetix.camera.CameraRecorder;

import app.ui.actions.AvcDecoderSelector;
import app.ui.actions.FetchCameraRunnable;
import app.ui.actions.PlaybackCheckListener;
import app.ui.actions.PlaybackClickListener;

import app.media.MediaUtil;

/**
 * 直播页面，使用 AndroidX Media3 ExoPlayer 的 RTSP 模式播放相机的 RTSP 直播流。
 */
public final class PlaybackActivity extends Activity {
  /**
   * Starting value of rotationDegrees; 0 means video goes to videoSurface rather than the
   * TextureView.
   */
  public static final int DEFAULT_ROTATION = 0;

  /**
   * Holds the render views, status strip, battery badge and rotate button; its measured size is
   * what updateVideoLayout fits the video into.
   */
  public FrameLayout videoContainer;
  public SurfaceView videoSurface;
  /**
   * Stays null until the first non-zero rotation, when attachVideoOutput creates it; from then on
   * it is reused.
   */
  public TextureView textureView;
  public TextView statusText;
  /**
   * Its parent is the battery badge, whose visibility updateBatteryLevel toggles as a whole.
   */
  public TextView batteryText;
  public Button localSaveButton;
  /**
   * Null whenever no playback is running; startPlayback returns early when it is non-null, so it
   * also acts as the "already playing" flag.
   */
  public ExoPlayer player;
  /**
   * Sound-only player; it is created right after player and released with it in releasePlayers.
   */
  public ExoPlayer previewPlayer;

  /**
   * Decoded size from onVideoSizeChanged; while either dimension is 0, updateVideoLayout does
   * nothing.
   */
  public int videoWidth;
  public int videoHeight;
  /**
   * Pixel width-to-height ratio reported with the video size; 1 means square pixels.
   */
  public float pixelAspectRatio = 1f;
  /**
   * Cycles through 0, 90, 180 and 270 on each rotate tap.
   */
  public int rotationDegrees = DEFAULT_ROTATION;
  /**
   * Main-looper handler that runs the poll, the watchdog and delayed restarts, so all of them
   * touch views and fields on the main thread.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Created in onCreate and shut down only in onDestroy, so it survives stop/start cycles.
   */
  public ApiClient cameraClient;
  public LiveRecorder localRecorder;
  /**
   * Host and PIN come from the intent; if either is null, pollCameraStatus sends no request.
   */
  public String cameraHost;
  public String cameraPin;
  public int cameraApiPort;
  public Switch recordSwitch;
  public TextView recordingStateText;
  public Button switchLensButton;
  public ImageButton rotateButton;
  public boolean rearCamera;
  /**
   * True only while updateRecordingState calls setChecked, marking that change as coming from code
   * rather than from the user.
   */
  public boolean suppressSwitchListener;
  /**
   * Set by the first frame, the start of playback or the READY state. While it is true, buffering
   * no longer brings the status strip back; releasePlayers resets it.
   */
  public boolean liveStarted;
  /**
   * True between onStart and onStop; both showTransientStatus and its delayed restart check it.
   */
  public boolean started;
  /**
   * True while a release-and-restart is pending, which blocks a second one. It is cleared by the
   * delayed runnable or by onStop.
   */
  public boolean reconnectScheduled;
  /**
   * Single instances, so onStop can cancel them with removeCallbacks.
   */
  public final CameraPollTask pollTask = new CameraPollTask();
  public final MemoryWatchdogTask memoryTask = new MemoryWatchdogTask();

  /**
   * Each run polls once and then reposts itself 3000 ms later. onStart posts the first run
   * immediately, and the loop ends only when onStop removes it.
   */
  private final class CameraPollTask implements Runnable {
    @Override
    public void run() {
      pollCameraStatus(PlaybackActivity.this);
      handler.postDelayed(this, 3000);
    }
  }

  /**
   * Runs every 15 s and triggers recovery when used heap exceeds 70% of the maximum. For example,
   * with a 200 MB maximum it fires above 140 MB used, but only while a player exists. Recovery
   * releases both players and restarts them 500 ms later.
   */
  private final class MemoryWatchdogTask implements Runnable {
    @Override
    public void run() {
      final Runtime runtime = Runtime.getRuntime();
      // Counts memory in use within the currently allocated heap; heap not yet allocated up to
      // maxMemory is not included.
      final long used = runtime.totalMemory() - runtime.freeMemory();
      final long max = runtime.maxMemory();
      if (player != null && max > 0 && used > max * 70 / 100) {
        showTransientStatus(PlaybackActivity.this, R.string.live_recovering_memory, 500);
      }
      handler.postDelayed(this, 15000);
    }
  }

  /**
   * Returns without a request if the host or PIN is missing. Otherwise it queues a
   * FetchCameraRunnable on the client's executor with a CameraStatusCallback bound to this
   * activity, which receives the result.
   */
  public static void pollCameraStatus(PlaybackActivity activity) {
    final String host = activity.cameraHost;
    if (host == null) {
      return;
    }
    final String pin = activity.cameraPin;
    if (pin == null) {
      return;
    }
    final ApiClient client = activity.cameraClient;
    client.executor.execute(new FetchCameraRunnable(
        client, host, activity.cameraApiPort, pin, new CameraStatusCallback(activity), 0));
  }

  /**
   * Wraps the base context through MediaUtil.applyLanguageContext before the activity uses it, so
   * resources resolved afterwards go through that wrapped context.
   */
  @Override
  public final void attachBaseContext(Context newBase) {
    super.attachBaseContext(MediaUtil.applyLanguageContext(newBase));
  }

  /**
   * Reads the intent extras and builds the whole UI. No player is created here; playback starts in
   * onStart.
   */
  @Override
  public final void onCreate(final Bundle b) {
    super.onCreate(b);
    // Keeps the display on while this window is shown.
    getWindow().getDecorView().setKeepScreenOn(true);
    setTitle(getIntent().getStringExtra("camera_name"));
    cameraHost = getIntent().getStringExtra("camera_host");
    cameraPin = getIntent().getStringExtra("camera_pin");
    cameraApiPort = getIntent().getIntExtra("camera_api_port", 8080);
    cameraClient = new ApiClient();

    final LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.BLACK);
    root.setFitsSystemWindows(true);
    root.setPadding(0, 0, 0, dpToPx(18));

    videoContainer = new FrameLayout(this);
    videoContainer.setBackgroundColor(Color.BLACK);

    videoSurface = new SurfaceView(this);
    // Compares new and old width and height, so the video is resized only when the container's
    // size actually changes, including its first layout from 0×0.
    videoContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) updateVideoLayout();
    });
    videoContainer.addView(videoSurface, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    statusText = new TextView(this);
    statusText.setText(R.string.live_connecting);
    statusText.setTextColor(Color.WHITE);
    statusText.setTextSize(16);
    statusText.setGravity(Gravity.CENTER);
    // Semi-transparent black behind the status text (alpha 0x66, about 40%).
    statusText.setBackgroundColor(0x66000000);
    FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(52), Gravity.TOP);
    videoContainer.addView(statusText, statusLp);

    LinearLayout batteryBadge = new LinearLayout(this);
    batteryBadge.setGravity(Gravity.CENTER_VERTICAL);
    batteryBadge.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
    batteryBadge.setBackgroundResource(R.drawable.bg_video_battery_badge);
    ImageView batteryIcon = new ImageView(this);
    batteryIcon.setImageResource(R.drawable.ic_camera_battery);
    batteryIcon.setColorFilter(Color.WHITE);
    batteryBadge.addView(batteryIcon, new LinearLayout.LayoutParams(dpToPx(18), dpToPx(18)));
    batteryText = new TextView(this);
    batteryText.setTextColor(Color.WHITE);
    batteryText.setTextSize(13);
    batteryText.setPadding(dpToPx(4), 0, 0, 0);
    batteryBadge.addView(batteryText);
    // Hidden until updateBatteryLevel receives a level between 0 and 100.
    batteryBadge.setVisibility(View.GONE);
    FrameLayout.LayoutParams batteryLp = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.TOP | Gravity.START);
    batteryLp.setMargins(dpToPx(12), dpToPx(12), 0, 0);
    videoContainer.addView(batteryBadge, batteryLp);
    // Zero height with weight 1 gives the video area all the height the controls panel does not
    // use.
    root.addView(videoContainer, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout controlsPanel = new LinearLayout(this);
    controlsPanel.setOrientation(LinearLayout.VERTICAL);
    controlsPanel.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
    controlsPanel.setBackgroundResource(R.drawable.bg_dark_panel);

    TextView connectedText = new TextView(this);
    connectedText.setText(getString(R.string.manager_connected_to,
        getIntent().getStringExtra("camera_name"),
        cameraHost));
    connectedText.setTextColor(0xFFD5E5E2);
    connectedText.setTextSize(13);
    connectedText.setPadding(dpToPx(6), 0, dpToPx(6), dpToPx(6));
    controlsPanel.addView(connectedText);

    LinearLayout primaryActions = createButtonRow();
    LinearLayout secondaryActions = createButtonRow();

    Button screenshotButton = new Button(this);
    screenshotButton.setText(R.string.screenshot);
    screenshotButton.setAllCaps(false);
    styleButton(screenshotButton);
    // Each button gets a PlaybackClickListener with its own index (0 to 3), and that listener
    // decides the action for each index.
    screenshotButton.setOnClickListener(new PlaybackClickListener(this, 0));
    primaryActions.addView(screenshotButton, createButtonLayoutParams());

    Button recordingsButton = new Button(this);
    recordingsButton.setText(R.string.recordings);
    recordingsButton.setAllCaps(false);
    styleButton(recordingsButton);
    recordingsButton.setOnClickListener(new PlaybackClickListener(this, 1));
    primaryActions.addView(recordingsButton, createButtonLayoutParams());

    localSaveButton = new Button(this);
    localSaveButton.setText(R.string.local_save);
    localSaveButton.setAllCaps(false);
    styleButton(localSaveButton);
    localSaveButton.setOnClickListener(new PlaybackClickListener(this, 2));
    secondaryActions.addView(localSaveButton, createButtonLayoutParams());

    switchLensButton = new Button(this);
    switchLensButton.setAllCaps(false);
    styleButton(switchLensButton);
    // Sets the label before the first tap; rearCamera starts false, so the front-camera text
    // appears first.
    updateSwitchLensLabel();
    switchLensButton.setOnClickListener(new PlaybackClickListener(this, 3));
    secondaryActions.addView(switchLensButton, createButtonLayoutParams());

    rotateButton = new ImageButton(this);
    rotateButton.setImageResource(R.drawable.ic_rotate_video);
    rotateButton.setContentDescription(getString(R.string.rotate_video_description));
    rotateButton.setBackgroundResource(R.drawable.bg_video_floating_action);
    rotateButton.setColorFilter(Color.WHITE);
    rotateButton.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
    updateRotateDescription();
    // Steps 0→90→180→270→0. attachVideoOutput runs before updateVideoLayout, so the TextureView
    // exists when the layout picks it for a non-zero angle.
    rotateButton.setOnClickListener(v -> {
      rotationDegrees = (rotationDegrees + 90) % 360;
      updateRotateDescription();
      attachVideoOutput();
      updateVideoLayout();
    });

    LinearLayout recordingRow = new LinearLayout(this);
    recordingRow.setOrientation(LinearLayout.HORIZONTAL);
    recordingRow.setGravity(Gravity.CENTER_VERTICAL);
    recordingRow.setPadding(dpToPx(4), 0, dpToPx(4), 0);
    recordingStateText = new TextView(this);
    recordingStateText.setText(R.string.camera_recording_state_unknown);
    recordingStateText.setTextColor(Color.WHITE);
    recordingStateText.setTextSize(13);
    recordingRow.addView(recordingStateText, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    recordSwitch = new Switch(this);
    recordSwitch.setText("");
    recordSwitch.setTextColor(Color.WHITE);
    recordSwitch.setTextSize(13);
    recordSwitch.setOnCheckedChangeListener(new PlaybackCheckListener(this));
    recordingRow.addView(recordSwitch);

    controlsPanel.addView(primaryActions);
    controlsPanel.addView(secondaryActions);
    controlsPanel.addView(recordingRow);
    root.addView(controlsPanel, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Content view is set first. The rotate button is then added last to the container, so it
    // draws above the video and status strip; its 60dp top margin clears the 52dp strip.
    setContentView(root);

    FrameLayout.LayoutParams rotateLp = new FrameLayout.LayoutParams(dpToPx(44), dpToPx(44), Gravity.TOP | Gravity.END);
    rotateLp.setMargins(0, dpToPx(60), dpToPx(12), 0);
    videoContainer.addView(rotateButton, rotateLp);

  }

  public final LinearLayout createButtonRow() {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);
    row.setPadding(0, 0, 0, dpToPx(6));
    return row;
  }

  public final LinearLayout.LayoutParams createButtonLayoutParams() {
    // Zero width with weight 1 splits each row equally among its buttons.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(52), 1);
    lp.setMarginStart(dpToPx(4));
    lp.setMarginEnd(dpToPx(4));
    return lp;
  }

  public final void styleButton(Button button) {
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setTextColor(0xFF10201D);
    button.setBackgroundResource(R.drawable.bg_secondary_button);
    button.setSingleLine(false);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dpToPx(8), 0, dpToPx(8), 0);
  }

  /**
   * Rounds dp times display density, e.g. 18dp at density 2.75 is 49.5, which rounds to 50 px.
   */
  public final int dpToPx(int dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  @Override
  public final void onStart() {
    super.onStart();
    started = true;
    startPlayback();
    handler.post(pollTask);
    handler.postDelayed(memoryTask, 15000);
  }

  @Override
  public final void onStop() {
    started = false;
    reconnectScheduled = false;
    handler.removeCallbacks(pollTask);
    handler.removeCallbacks(memoryTask);
    stopLocalRecording();
    releasePlayers();
    super.onStop();
  }

  @Override
  public final void onDestroy() {
    cameraClient.shutdown();
    super.onDestroy();
  }

  /**
   * Does nothing if a player exists. Both players are built here, and showTransientStatus calls
   * this again after releasing them.
   */
  public final void startPlayback() {
    if (player != null) {
      return;
    }

    final int rtspPort = getIntent().getIntExtra("camera_rtsp_port", 8554);
    String rtspPath = getIntent().getStringExtra("camera_rtsp_path");
    // A missing path, or one not starting with "/", falls back to "/", the root of the host.
    if (rtspPath == null || !rtspPath.startsWith("/")) {
      rtspPath = "/";
    }
    // Without a host, no player is created and only the status text changes.
    if (cameraHost == null) {
      showStatus(getString(R.string.missing_camera_connection));
      return;
    }

    // 必须能组装出可 ASCII 化的合法 RTSP URI。
    final Uri rtspUri;
    // The multi-argument URI constructor quotes characters that are illegal in each part, and
    // toASCIIString escapes non-ASCII ones. If construction fails, the status shows the
    // invalid-URL message and playback does not start.
    try {
      // The camera's RTSP login: its user and the SHA-256 hex of the PIN.
      rtspUri = Uri.parse(new URI("rtsp", CameraRecorder.RTSP_USER + ":" + getIntent().getStringExtra("camera_pin_hash"),
          cameraHost, rtspPort, rtspPath, null, null).toASCIIString());
    } catch (URISyntaxException e) {
      showStatus(getString(R.string.invalid_rtsp_url));
      return;
    }

    // 短缓冲：最小 1.5s、最大 4s，起播 250ms，卡顿后恢复 500ms；两个播放器共用。
    final int minBufferMs = 1500;
    // Prioritising time thresholds means the buffer durations decide loading, rather than a
    // byte-size target.
    final DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(minBufferMs, 4000, 250, 500)
        .setPrioritizeTimeOverSizeThresholds(true)
        .build();

    // 主播放器只解码视频（禁用音轨），另一个播放器只播放音频（禁用视频轨）。
    final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
        .setMediaCodecSelector(new AvcDecoderSelector(this))
        .setEnableDecoderFallback(true);
    player = new ExoPlayer.Builder(this, renderersFactory)
        .setLoadControl(loadControl)
        .build();
    // Audio is disabled here so only previewPlayer produces sound.
    player.setTrackSelectionParameters(player.getTrackSelectionParameters()
        .buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
        .build());
    // Any one of the first frame, playback starting or the READY state marks the stream live and
    // hides the status strip.
    player.addListener(new Player.Listener() {
      @Override
      public void onRenderedFirstFrame() { liveStarted = true; statusText.setVisibility(View.GONE); }

      @Override
      public void onIsPlayingChanged(final boolean isPlaying) {
        if (isPlaying) {
          liveStarted = true;
          statusText.setVisibility(View.GONE);
        }
      }

      // Stores the new size and pixel ratio, then refits the active render view.
      @Override
      public void onVideoSizeChanged(final VideoSize vs) {
        int displayWidth = vs.width;
        int displayHeight = vs.height;
        videoWidth = displayWidth;
        videoHeight = displayHeight;
        pixelAspectRatio = vs.pixelWidthHeightRatio;
        updateVideoLayout();
      }

      @Override
      public void onPlaybackStateChanged(final int state) {
        if (state == Player.STATE_READY) {
          liveStarted = true;
          statusText.setText(R.string.live);
          // Shows the "live" text for 1.5 s, then hides the strip.
          statusText.postDelayed(() -> statusText.setVisibility(View.GONE), 1500);
        } else if (state == Player.STATE_BUFFERING && !liveStarted) {
          statusText.setVisibility(View.VISIBLE);
          statusText.setText(R.string.buffering);
        }
      }

      // The failure text names the error code. If a restart is allowed, showTransientStatus then
      // replaces that text with the reconnecting message and restarts after 800 ms; if not, the
      // failure text stays on screen.
      @Override
      public void onPlayerError(final PlaybackException e) {
        showStatus(getString(R.string.live_connection_failed, errorCodeName(e)));
        showTransientStatus(PlaybackActivity.this, R.string.live_reconnecting, 800);
      }
    });
    // Called after player exists, because attachVideoOutput returns early while player is null.
    attachVideoOutput();
    final MediaItem mediaItem = new MediaItem.Builder()
        .setUri(rtspUri)
        .build();
    // Each player gets its own RtspMediaSource built from the same item, so each one connects to
    // the stream separately.
    player.setMediaSource(createRtspSource(mediaItem));
    // Play-when-ready is set before prepare, so playback begins as soon as the 250 ms start
    // threshold is buffered.
    player.setPlayWhenReady(true);
    player.prepare();
    previewPlayer = new ExoPlayer.Builder(this, new NoAudioRenderersFactory(this))
        .setLoadControl(loadControl)
        .build();
    previewPlayer.setTrackSelectionParameters(previewPlayer.getTrackSelectionParameters()
        .buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
        .build());
    previewPlayer.setMediaSource(createRtspSource(mediaItem));
    previewPlayer.setPlayWhenReady(true);
    previewPlayer.prepare();
  }

  /**
   * Fits the video into the container without distortion. For example, 1920×1080 video with square
   * pixels at 90° in a 1080×1500 container: the aspect ratio 1.778 inverts to 0.5625, which is
   * below the container's 0.72, so the fitted box is 844×1500. The view is laid out as 1500×844
   * and then rotated about its centre. At 0° the same container gives 1080×608.
   */
  public final void updateVideoLayout() {
    final View renderView = rotationDegrees == 0 ? videoSurface : textureView;
    if (renderView == null || videoContainer == null
        || videoWidth <= 0 || videoHeight <= 0
        || videoContainer.getWidth() <= 0 || videoContainer.getHeight() <= 0) {
      return;
    }
    final float aspectRatio = videoWidth * pixelAspectRatio / videoHeight;
    final boolean rotated = rotationDegrees % 180 != 0;
    final float rotatedAspectRatio = rotated ? 1f / aspectRatio : aspectRatio;
    final int containerWidth = videoContainer.getWidth();
    final int containerHeight = videoContainer.getHeight();
    int width = containerWidth;
    int height = containerHeight;
    // A container wider than the video's aspect ratio is limited by height, so the width shrinks;
    // otherwise width limits and the height shrinks.
    if ((float) containerWidth / containerHeight > rotatedAspectRatio) {
      width = Math.round(containerHeight * rotatedAspectRatio);
    } else {
      height = Math.round(containerWidth / rotatedAspectRatio);
    }
    // setRotation turns the view after layout, so at 90° or 270° the view is laid out with the
    // fitted box transposed.
    final int renderedWidth = rotated ? height : width;
    final int renderedHeight = rotated ? width : height;
    renderView.setLayoutParams(new FrameLayout.LayoutParams(
        renderedWidth, renderedHeight, Gravity.CENTER));
    renderView.setRotation(rotationDegrees);
  }

  /**
   * Builds a new factory on each call. RTP is forced over the RTSP TCP connection, and RTSP
   * requests time out after 5000 ms.
   */
  public final RtspMediaSource createRtspSource(final MediaItem mediaItem) {
    final RtspMediaSource.Factory factory =
        new RtspMediaSource.Factory()
            .setForceUseRtpTcp(true)
            .setTimeoutMs(5000);
    return factory.createMediaSource(mediaItem);
  }

  /**
   * Does nothing while player is null, for example when rotating before playback starts;
   * startPlayback calls it again once a player exists.
   */
  public final void attachVideoOutput() {
    if (player == null || videoSurface == null) {
      return;
    }
    // 0°用SurfaceView，非0度用TextureView。
    if (rotationDegrees == 0) {
      // Returning to 0° detaches and hides the TextureView before the SurfaceView is shown and
      // attached.
      if (textureView != null) {
        player.clearVideoTextureView(textureView);
        textureView.setVisibility(View.GONE);
      }
      videoSurface.setVisibility(View.VISIBLE);
      player.setVideoSurfaceView(videoSurface);
      return;
    }
    // The TextureView is inserted at index 0, so it stays beneath the status strip, badge and
    // rotate button.
    if (textureView == null) {
      textureView = new TextureView(this);
      videoContainer.addView(textureView, 0, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }
    videoSurface.setVisibility(View.INVISIBLE);
    textureView.setVisibility(View.VISIBLE);
    // The SurfaceView is detached from the player before the TextureView is attached.
    player.clearVideoSurfaceView(videoSurface);
    player.setVideoTextureView(textureView);
  }

  /**
   * Stops the capture task and drops recordings not yet downloaded. The button label is reset even when
   * nothing was recording.
   */
  public final void stopLocalRecording() {
    // Clearing recording first and removing captureTask from the recorder's own handler stops
    // further captures. The status message sent to the recorder's listener ends with the output
    // directory path.
    final LiveRecorder recorder = localRecorder;
    if (recorder != null && recorder.recording) {
      recorder.recording = false;
      recorder.handler.removeCallbacks(recorder.captureTask);
      recorder.downloadQueue.clear();
      recorder.listener.onStatus(
          "\u672c\u5730\u4fdd\u5b58\u5df2\u505c\u6b62\uff1a" + recorder.outputDir.getAbsolutePath());
    }
    if (localSaveButton != null) {
      localSaveButton.setText(R.string.local_save);
    }
  }

  /**
   * Saves under the app-specific pictures directory, falling back to files/pictures when external
   * storage is unavailable. The bitmap is recycled on every path, so the caller must not use it
   * afterwards. File names are timestamps to the second, so two saves in the same second write to
   * the same file.
   */
  public final void saveScreenshot(Bitmap bitmap) {
    File base = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    if (base == null) base = new File(getFilesDir(), "pictures");
    final File dir = new File(base, "screenshots");
    if (!dir.exists() && !dir.mkdirs()) {
      bitmap.recycle();
      Toast.makeText(this, R.string.cannot_create_screenshot_dir, Toast.LENGTH_LONG).show();
      return;
    }
    // Locale.US keeps the digits in the file name ASCII, whatever the device language.
    final String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss'.jpg'", Locale.US).format(new Date());
    final File file = new File(dir, name);
    try (FileOutputStream output = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output);
      Toast.makeText(this, getString(R.string.screenshot_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
    } catch (IOException e) {
      Toast.makeText(this, R.string.save_screenshot_failed, Toast.LENGTH_LONG).show();
    } finally {
      bitmap.recycle();
    }
  }

  /**
   * A level outside 0–100 hides the whole badge. Otherwise the text shows the level, with a
   * lightning mark when charging, and the badge becomes visible.
   */
  public static void updateBatteryLevel(PlaybackActivity activity, int batteryLevel, boolean charging) {
    final TextView batteryText = activity.batteryText;
    if (batteryText == null) {
      return;
    }
    if (batteryLevel < 0 || batteryLevel > 100) {
      ((View) batteryText.getParent()).setVisibility(View.GONE);
      return;
    }
    final String chargeIndicator = charging ? "⚡" : "";
    batteryText.setText(activity.getString(R.string.camera_battery_level, chargeIndicator, batteryLevel));
    ((View) activity.batteryText.getParent()).setVisibility(View.VISIBLE);
  }

  public final void showStatus(final String message) {
    statusText.setVisibility(View.VISIBLE);
    statusText.setText(message);
  }

  /**
   * Does nothing if a restart is already pending, the activity is stopped, or it is finishing or
   * destroyed. Otherwise it shows the message, releases both players at once and, after
   * releaseDelayMs, clears the flag and calls startPlayback if still started. Because release sets
   * player to null, startPlayback builds fresh players.
   */
  public static void showTransientStatus(final PlaybackActivity activity, final int messageResId, final long releaseDelayMs) {
    if (activity.reconnectScheduled || !activity.started || activity.isFinishing() || activity.isDestroyed()) return;
    activity.reconnectScheduled = true;
    activity.statusText.setVisibility(View.VISIBLE);
    activity.statusText.setText(messageResId);
    activity.releasePlayers();
    activity.handler.postDelayed(() -> {
      activity.reconnectScheduled = false;
      if (activity.started && !activity.isFinishing() && !activity.isDestroyed()) activity.startPlayback();
    }, releaseDelayMs);
  }

  /**
   * Safe to call with no players. The video views are detached before release, and resetting
   * liveStarted lets the buffering status show again on the next start.
   */
  public final void releasePlayers() {
    if (player != null) {
      player.clearVideoSurfaceView(videoSurface);
      if (textureView != null) {
        player.clearVideoTextureView(textureView);
      }
      player.release();
      player = null;
    }
    if (previewPlayer != null) {
      previewPlayer.release();
      previewPlayer = null;
    }
    liveStarted = false;
  }

  /**
   * Turns a PlaybackException code into its constant name for the failure message. Codes of
   * 1000000 and above are reported as custom; any other unknown code is reported as invalid.
   */
  private String errorCodeName(final PlaybackException error) {
    switch (error.errorCode) {
      case 1000: return "ERROR_CODE_UNSPECIFIED";
      case 1001: return "ERROR_CODE_REMOTE_ERROR";
      case 1002: return "ERROR_CODE_BEHIND_LIVE_WINDOW";
      case 1003: return "ERROR_CODE_TIMEOUT";
      case 1004: return "ERROR_CODE_FAILED_RUNTIME_CHECK";
      case 2000: return "ERROR_CODE_IO_UNSPECIFIED";
      case 2001: return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
      case 2002: return "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
      case 2003: return "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
      case 2004: return "ERROR_CODE_IO_BAD_HTTP_STATUS";
      case 2005: return "ERROR_CODE_IO_FILE_NOT_FOUND";
      case 2006: return "ERROR_CODE_IO_NO_PERMISSION";
      case 2007: return "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
      case 2008: return "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
      case 3001: return "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
      case 3002: return "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
      case 3003: return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
      case 3004: return "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
      case 4001: return "ERROR_CODE_DECODER_INIT_FAILED";
      case 4002: return "ERROR_CODE_DECODER_QUERY_FAILED";
      case 4003: return "ERROR_CODE_DECODING_FAILED";
      case 4004: return "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
      case 4005: return "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
      case 5001: return "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
      case 5002: return "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
      case 7000: return "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
      case 7001: return "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
      case 6000: return "ERROR_CODE_DRM_UNSPECIFIED";
      case 6001: return "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
      case 6002: return "ERROR_CODE_DRM_PROVISIONING_FAILED";
      case 6003: return "ERROR_CODE_DRM_CONTENT_ERROR";
      case 6004: return "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
      case 6005: return "ERROR_CODE_DRM_DISALLOWED_OPERATION";
      case 6006: return "ERROR_CODE_DRM_SYSTEM_ERROR";
      case 6007: return "ERROR_CODE_DRM_DEVICE_REVOKED";
      case 6008: return "ERROR_CODE_DRM_LICENSE_EXPIRED";
      default: return error.errorCode >= 1000000 ? "custom error code" : "invalid error code";
    }
  }

  /**
   * The label names the current lens, chosen from rearCamera.
   */
  public final void updateSwitchLensLabel() {
    if (switchLensButton != null) {
      switchLensButton.setText(getString(R.string.switch_camera_lens,
          getString(rearCamera ? R.string.rear_camera : R.string.front_camera)));
    }
  }

  /**
   * Replaces the accessibility description with one that includes the current angle; it runs on
   * creation and after each rotation.
   */
  public final void updateRotateDescription() {
    if (rotateButton != null) {
      rotateButton.setContentDescription(getString(R.string.rotate_video, rotationDegrees));
    }
  }

  /**
   * The text follows a fixed precedence: error, then recording, then on, then paused. For example,
   * on=true, recording=false with no error shows "starting". The switch is updated even when
   * recordingStateText is missing.
   */
  public final void updateRecordingState(boolean on, boolean recording, String error) {
    if (recordSwitch != null) {
      suppressSwitchListener = true;
      recordSwitch.setChecked(on);
      suppressSwitchListener = false;
    }
    if (recordingStateText == null) {
      return;
    }
    if (error != null && !error.isEmpty()) {
      recordingStateText.setText(getString(R.string.camera_recording_state_error, error));
    } else if (recording) {
      recordingStateText.setText(R.string.camera_recording_state_running);
    } else if (on) {
      recordingStateText.setText(R.string.camera_recording_state_starting);
    } else {
      recordingStateText.setText(R.string.camera_recording_state_paused);
    }
  }

}
