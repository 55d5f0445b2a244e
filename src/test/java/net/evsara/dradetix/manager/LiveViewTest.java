/*
 * Drives the live playback screen under Robolectric against a camera service running in the same
 * process. It covers connecting, status polling, the recording switch, lens switching, rotation,
 * screenshots, reconnecting after the camera goes away, and AVC decoder filtering. Each test calls
 * open, which starts the camera and builds the activity from an intent carrying the host, ports,
 * path, PIN and PIN hash. The test then drives the lifecycle either all at once with setup or step
 * by step to inspect intermediate states. Waits go through until, which pairs real sleeps with
 * main-looper idling so server threads and posted UI work both make progress.
 */
package net.evsara.dradetix.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.C;

import app.ui.actions.AvcDecoderSelector;
import app.ui.listeners.AppPreferences;

import com.pedro.rtspserver.server.RtspServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.evsara.dradetix.R;
import net.evsara.dradetix.Rig;
import net.evsara.dradetix.camera.CameraService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * Controller from Rig.startCamera; tests that destroy the camera themselves set this to null
     * so tearDown does not destroy it a second time.
     */
    private ServiceController<CameraService> camera;
    private ActivityController<PlaybackActivity> live;

    /**
     * Closes the activity before destroying the camera service; each step is skipped when its
     * field is null, either because open was not reached or because a test already released it.
     */
    @After
    public void tearDown() {
        if (live != null) {
            live.close();
        }
        if (camera != null) {
            camera.destroy();
        }
    }

    /** Starts the camera and builds the live view from the intent MainActivity.connectCamera sends. */
    private PlaybackActivity open(boolean recording) {
        Rig.setUp(2, recording);
        camera = Rig.startCamera();
        live = Robolectric.buildActivity(PlaybackActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra("camera_name", "Cam").putExtra("camera_host", "127.0.0.1")
                .putExtra("camera_api_port", 8080).putExtra("camera_rtsp_port", 8554)
                .putExtra("camera_rtsp_path", "/").putExtra("camera_pin", Rig.PIN)
                .putExtra("camera_pin_hash", AppPreferences.sha256Hex(Rig.PIN)));
        return live.get();
    }

    /**
     * Expectations are built from the app's own string resources with format arguments, so they
     * follow the real wording instead of literals.
     */
    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static String shown(TextView view) {
        return view.getText().toString();
    }

    /** Runs the main looper, its clock at most as fast as real time, until the condition holds. */
    private static void until(BooleanSupplier condition) {
        // The 10-second limit uses the wall clock, so a condition that never holds fails with
        // "timed out" instead of hanging the run.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each 10 ms step first sleeps in real time and then idles the looper by the same 10
            // ms, so delayed posts never run ahead of real elapsed time.
            Rig.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * findViewsWithText matches views whose text contains the label, and the first match is
     * returned; if nothing matches, get(0) throws.
     */
    private static View button(PlaybackActivity a, int label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text(label), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Reaches the RTSP server through the service's static instance, so it is only usable while
     * the camera service is running.
     */
    private static RtspServer rtsp() {
        return CameraService.instance.get().cameraController.streamer.getStreamClient();
    }

    @Test
    public void openingConnectsAndPlaysVideoWithSeparateAudioPlayer() {
        // create is run on its own first, so the initial connecting status can be checked before
        // start begins the connection.
        PlaybackActivity a = open(false);
        live.create();
        assertEquals(text(R.string.live_connecting), shown(a.statusText));
        live.start().postCreate(null).resume().visible();
        until(() -> a.statusText.getVisibility() == View.GONE && a.previewPlayer.isPlaying());
        assertTrue(a.player.isPlaying());
        // The camera stream is expected at 1280x720, and the surface layout must keep 1280/720 ≈
        // 1.78 = 16/9 within 0.02.
        assertEquals(1280, a.videoWidth);
        assertEquals(720, a.videoHeight);
        ViewGroup.LayoutParams lp = a.videoSurface.getLayoutParams();
        assertEquals(16f / 9, (float) lp.width / lp.height, 0.02f);
        // Video is rendered by the main player while previewPlayer has a single audio renderer;
        // the server is expected to count two clients, one per player.
        assertEquals(C.TRACK_TYPE_VIDEO, a.player.getRendererType(0));
        assertEquals(1, a.previewPlayer.getRendererCount());
        assertEquals(C.TRACK_TYPE_AUDIO, a.previewPlayer.getRendererType(0));
        assertEquals(2, rtsp().getNumClients());
    }

    @Test
    public void pollShowsBatteryRecordingAndLens() {
        // The battery broadcast is sticky and sent before the activity exists, so a receiver
        // registered later still gets it: level 37 on scale 50 is 74 percent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The front-camera preference is set before opening, so the lens button should offer the
        // rear camera.
        Rig.prefs().setFrontCamera(true);
        PlaybackActivity a = open(true);
        live.setup();
        View badge = (View) a.batteryText.getParent();
        // The badge becomes visible and the recording text reads running only after a status poll
        // returns; open(true) starts the camera already recording.
        until(() -> badge.getVisibility() == View.VISIBLE
                && shown(a.recordingStateText).equals(text(R.string.camera_recording_state_running)));
        // The expected text is a prefix character followed by 37 / 50 × 100 = 74%.
        assertEquals("\u26a174%", shown(a.batteryText));
        assertTrue(a.recordSwitch.isChecked());
        assertEquals(text(R.string.switch_camera_lens, text(R.string.rear_camera)), shown(a.switchLensButton));
        // Calling the static update directly with a level of 150 must hide the badge.
        PlaybackActivity.updateBatteryLevel(a, 150, true);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void recordingSwitchPausesAndResumesCamera() {
        PlaybackActivity a = open(false);
        live.setup();
        a.recordSwitch.performClick();
        // Each click waits until both the stored preference and the switch agree, so the switch
        // only reflects state the camera has confirmed.
        until(() -> Rig.prefs().isRecording() && a.recordSwitch.isChecked());
        a.recordSwitch.performClick();
        until(() -> !Rig.prefs().isRecording() && !a.recordSwitch.isChecked());
        // The camera is destroyed so the next click fails; the field is nulled so tearDown skips
        // it.
        camera.destroy();
        camera = null;
        // The switch state is saved so the test can check that a failed request puts it back.
        boolean before = a.recordSwitch.isChecked();
        a.recordSwitch.performClick();
        // Any toast ends the wait; its text is the error that the status line must then show,
        // formatted through camera_recording_state_error.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        String error = ShadowToast.getTextOfLatestToast();
        assertEquals(before, a.recordSwitch.isChecked());
        assertEquals(text(R.string.camera_recording_state_error, error), shown(a.recordingStateText));
        assertFalse(Rig.prefs().isRecording());
    }

    @Test
    public void lensButtonSwitchesCameraLens() {
        PlaybackActivity a = open(false);
        live.setup();
        assertEquals(text(R.string.switch_camera_lens, text(R.string.front_camera)), shown(a.switchLensButton));
        a.switchLensButton.performClick();
        // The wait ends only when the activity's rearCamera flag and the stored front-camera
        // preference are both true; the streamer must also report the front camera, and the label
        // flips to offer the rear one.
        until(() -> a.rearCamera && Rig.prefs().isFrontCamera());
        assertTrue(CameraService.instance.get().cameraController.streamer.isFrontCamera());
        assertEquals(text(R.string.switch_camera_lens, text(R.string.rear_camera)), shown(a.switchLensButton));
        a.switchLensButton.performClick();
        until(() -> !a.rearCamera && !Rig.prefs().isFrontCamera());
        assertFalse(CameraService.instance.get().cameraController.streamer.isFrontCamera());
        assertEquals(text(R.string.switch_camera_lens, text(R.string.front_camera)), shown(a.switchLensButton));
    }

    @Test
    public void rotateCyclesBetweenSurfaceAndTextureView() {
        PlaybackActivity a = open(false);
        int[] layouts = {0};
        // The global-layout listener fails the test on the 30th layout pass, catching a layout
        // that keeps re-triggering itself.
        live.create().get().getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> assertTrue("relayout loop", ++layouts[0] < 30));
        live.start().postCreate(null).resume().visible();
        until(() -> a.videoWidth > 0);
        int cw = a.videoContainer.getWidth();
        int ch = a.videoContainer.getHeight();
        // Each click adds 90 degrees, and the fourth click returns to 0. At 90, 180 and 270 the
        // rotated textureView is shown and the surface is INVISIBLE; at 0 the surface is shown and
        // the textureView is GONE.
        for (int deg : new int[] {90, 180, 270, 0}) {
            a.rotateButton.performClick();
            assertEquals(text(R.string.rotate_video, deg), a.rotateButton.getContentDescription());
            View on = deg == 0 ? a.videoSurface : a.textureView;
            View off = deg == 0 ? a.textureView : a.videoSurface;
            assertEquals(View.VISIBLE, on.getVisibility());
            assertEquals(deg == 0 ? View.GONE : View.INVISIBLE, off.getVisibility());
            assertEquals(deg, on.getRotation(), 0);
            ViewGroup.LayoutParams lp = on.getLayoutParams();
            // At 90 and 270 degrees the on-screen width is the layout height. Requiring that
            // footprint to be 9:16 means the view itself keeps its 16:9 layout and only its
            // rotation turns it.
            int w = deg % 180 == 0 ? lp.width : lp.height;
            int h = deg % 180 == 0 ? lp.height : lp.width;
            assertEquals(deg % 180 == 0 ? 16f / 9 : 9f / 16, (float) w / h, 0.02f);
            // The rotated footprint must fit inside the container measured before rotating and
            // touch at least one of its sides, which is a fit-inside scale.
            assertTrue(w <= cw && h <= ch && (w == cw || h == ch));
        }
        Rig.run(300);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotSavesJpegOrSaysNoVideo() throws Exception {
        PlaybackActivity a = open(false);
        live.create();
        // Before start there is no decoded video, so the screenshot button only reports that.
        button(a, R.string.screenshot).performClick();
        assertEquals(text(R.string.no_video_for_screenshot), ShadowToast.getTextOfLatestToast());
        live.start().postCreate(null).resume().visible();
        until(() -> a.videoWidth > 0);
        button(a, R.string.screenshot).performClick();
        // The saved-toast prefix is obtained by formatting the message with an empty path, so the
        // path is taken as everything after it; this relies on the path coming last in the
        // message.
        until(() -> ShadowToast.getTextOfLatestToast().startsWith(text(R.string.screenshot_saved, "")));
        File file = new File(ShadowToast.getTextOfLatestToast().substring(text(R.string.screenshot_saved, "").length()));
        assertEquals(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screenshots"), file.getParentFile());
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The file must sit in Pictures/screenshots under the app's external files and start with
        // the JPEG start-of-image marker FF D8.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(bytes, 2));
    }

    @Test
    public void stoppedCameraFailsPlayerThenReconnects() {
        PlaybackActivity a = open(false);
        live.setup();
        until(() -> a.liveStarted);
        List<String> texts = new ArrayList<>();
        // Records every status text set after live playback has started, to check the exact
        // sequence shown while the connection is lost.
        a.statusText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                texts.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        camera.destroy();
        camera = null;
        // Destroying the camera makes the player fail with a network connection error. The player
        // is released to null, and the status shows the failure and then reconnecting, with the
        // preview player also released.
        Rig.waitFor(() -> a.player == null);
        assertEquals(Arrays.asList(text(R.string.live_connection_failed, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"),
                text(R.string.live_reconnecting)), texts);
        assertNull(a.previewPlayer);
        // No new text appears within 700 ms; after 200 ms more (900 ms in total) buffering is
        // shown, so the retry fires after more than 700 ms and by 900 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(2, texts.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(text(R.string.buffering), texts.get(2));
        camera = Rig.startCamera();
        // With the camera restarted, the retry reconnects both players.
        until(() -> a.liveStarted && rtsp().getNumClients() == 2);
        // Pausing and stopping releases both players, and the server must drop to zero clients.
        live.pause().stop();
        assertNull(a.player);
        assertNull(a.previewPlayer);
        until(() -> rtsp().getNumClients() == 0);
    }

    @Test
    public void avcDecodersOnXiaomiKeepHardwareAndStandardSoftware() throws Exception {
        // Registers four AVC decoders in the shadow codec list: rows marked "hw" are hardware
        // accelerated and the rest are software-only, all with a flexible YUV420 color format.
        for (String[] codec : new String[][] {{"c2.qti.avc.decoder", "hw"}, {"c2.android.avc.decoder", ""},
                {"OMX.google.h264.decoder", ""}, {"c2.exynos.avc.sw.decoder", ""}}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, "video/avc");
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(codec[0])
                    .setIsHardwareAccelerated(!codec[1].isEmpty()).setIsSoftwareOnly(codec[1].isEmpty())
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                    .build());
        }
        // The selector only needs an activity as its context, so an unlaunched one is enough.
        AvcDecoderSelector selector = new AvcDecoderSelector(Robolectric.buildActivity(PlaybackActivity.class).get());
        String all = "[c2.qti.avc.decoder, c2.android.avc.decoder, OMX.google.h264.decoder, c2.exynos.avc.sw.decoder]";
        String kept = "[c2.qti.avc.decoder, c2.android.avc.decoder, OMX.google.h264.decoder]";
        // For the first three manufacturer and brand pairs the fourth decoder is dropped and the
        // order of the rest is kept. The third pair matches by brand alone, since its manufacturer
        // is different. The last pair keeps all four.
        for (String[] device : new String[][] {{"Xiaomi", "Xiaomi", kept}, {"Xiaomi", "Redmi", kept},
                {"Other", "POCO", kept}, {"samsung", "samsung", all}}) {
            ShadowBuild.setManufacturer(device[0]);
            ShadowBuild.setBrand(device[1]);
            assertEquals(device[2], selector.getDecoderInfos("video/avc", false, false).toString());
        }
    }
}
