/*
 * Runs the camera as a foreground service together with an API server and an mDNS registration,
 * all created once in onCreate. Intents sent to onStartCommand carry START, STOP, PAUSE or RESUME
 * actions; every action except STOP goes on to hold a wake lock, post the notification and start
 * the camera and server. The recorder reports back through updateState, which updates the
 * notification only when its text changes, and broadcastState sends the current state to the app's
 * own components. Static weak references let other code reach the live service and the preview
 * view without keeping either alive.
 */
package net.evsara.dradetix.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.lifecycle.LifecycleService;

import app.ui.listeners.AppPreferences;
import app.media.MediaHelper;
import app.media.MediaUtil;
import app.dradetix.service.CameraServiceTask;
import app.dradetix.service.MdnsRegistrar;

import com.pedro.library.view.OpenGlView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.evsara.dradetix.MainActivity;
import net.evsara.dradetix.R;

public final class CameraService extends LifecycleService implements CameraRecorder.RecorderCallback, ApiServer.ServiceHolder {

    /**
     * Set only after onCreate has built every helper, and cleared in onDestroy.
     */
    public static WeakReference<CameraService> instance = new WeakReference<>(null);
    public static WeakReference<OpenGlView> previewViewRef = new WeakReference<>(null);

    public CameraRecorder cameraController;
    public ApiServer apiServer;
    public MdnsRegistrar mdnsRegistrar;
    public AppPreferences preferences;
    public PowerManager.WakeLock wakeLock;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True only while the API server and mDNS registration are both up; it guards stop calls and
     * prevents a second start.
     */
    public boolean running;
    public boolean recording;
    public String errorMessage;
    /**
     * Text of the notification last posted through updateState, used to skip identical re-posts.
     */
    public String lastNotificationText;

    /**
     * 若传入的视图是当前绑定的预览视图则将其清除，并在主线程上通知服务。
     */
    public static void releasePreview(OpenGlView view) {
        // Clears the reference only if it still points at this view, so a newer preview bound in
        // the meantime is not dropped.
        if (previewViewRef.get() == view) {
            previewViewRef.clear();
        }
        CameraService service = instance.get();
        if (service != null) {
            // The follow-up task is posted to the main looper and not run inline, so callers on
            // any thread can use this method.
            service.mainHandler.post(new CameraServiceTask(service, 0));
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        preferences = new AppPreferences(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                "camera",
                getString(R.string.notification_channel_camera),
                NotificationManager.IMPORTANCE_LOW
        );
        // Low importance and no sound keep the constant status notification silent.
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
        cameraController = new CameraRecorder(this, preferences, this);
        apiServer = new ApiServer(this, preferences, this);
        mdnsRegistrar = new MdnsRegistrar(this, preferences);
        // Published last, so any code that reaches the service through instance finds its helpers
        // already built.
        instance = new WeakReference<>(this);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent (a restart after START_STICKY) is treated as START.
        String action = intent != null ? intent.getAction() : "net.evsara.dradetix.camera.START";
        if ("net.evsara.dradetix.camera.STOP".equals(action)) {
            if (running) {
                mdnsRegistrar.unregister();
                apiServer.stop();
                running = false;
            }
            // The camera is released even if the server never started.
            cameraController.releaseCamera();
            broadcastState();
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
            stopForeground(true);
            stopSelf();
            // NOT_STICKY stops the system from restarting the service after an explicit stop.
            return START_NOT_STICKY;
        }
        if ("net.evsara.dradetix.camera.PAUSE".equals(action)) {
            // PAUSE and RESUME store the preference first, then apply it to the recorder, and then
            // continue through the normal start path below.
            preferences.setRecording(false);
            cameraController.applyRecordState(false);
        } else if ("net.evsara.dradetix.camera.RESUME".equals(action)) {
            preferences.setRecording(true);
            cameraController.applyRecordState(true);
        }
        // Acquired without a timeout and only when none is held, so repeated commands do not stack
        // locks; it is released only by STOP or onDestroy.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DradeTix:Camera");
            wakeLock.acquire();
        }
        startForeground(1001, buildNotification());

        // The server starts only once a PIN is set. On failure, running stays false, so the next
        // command tries again and the error is shown through broadcastState.
        if (!running && preferences.hasPin()) {
            try {
                apiServer.start();
                mdnsRegistrar.register();
                running = true;
            } catch (IOException error) {
                errorMessage = MediaHelper.newBuilder("CONTROL_SERVICE_FAILED:").append(error.getMessage()).toString();
            }
        }

        OpenGlView view = previewViewRef.get();
        // A preview view is attached only before the camera has started.
        if (view != null && !cameraController.cameraStarted) {
            cameraController.setPreviewView(view);
        }
        cameraController.startCamera(preferences.isRecording());

        // The camera choice from the extra is saved and applied after startCamera, so it switches
        // the running camera.
        if (intent != null && intent.hasExtra("front_camera")) {
            boolean front = intent.getBooleanExtra("front_camera", false);
            preferences.setFrontCamera(front);
            cameraController.setFrontCamera(front);
        }
        broadcastState();
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        if (running) {
            mdnsRegistrar.unregister();
            apiServer.stop();
            running = false;
        }
        cameraController.releaseCamera();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        instance.clear();
        super.onDestroy();
    }

    /**
     * Example: if the recorder reports active but the recording preference is off, nextRecording
     * is false. When both that flag and the error are unchanged (null-safe comparison), the method
     * does nothing. Otherwise the notification is re-posted only if its text differs, and the
     * state broadcast is always sent.
     */
    public final void updateState(boolean recordingActive, String error) {
        // Recording shows as active only while the recorder runs and the recording preference is on.
        boolean nextRecording = recordingActive && preferences.isRecording();
        boolean visibleStateUnchanged = recording == nextRecording
                && (errorMessage == null ? error == null : errorMessage.equals(error));
        recording = nextRecording;
        errorMessage = error;
        if (!visibleStateUnchanged) {
            Notification notification = buildNotification();
            String nextNotificationText = notification.extras.getString(Notification.EXTRA_TEXT);
            boolean notificationTextUnchanged = lastNotificationText == null
                    ? nextNotificationText == null
                    : lastNotificationText.equals(nextNotificationText);
            if (!notificationTextUnchanged) {
                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.notify(1001, notification);
                lastNotificationText = nextNotificationText;
            }
            broadcastState();
        }
    }

    public final void broadcastState() {
        // setPackage limits delivery to this app. "recording" is the stored preference, while
        // "active" is the recorder's actual state.
        Intent intent = new Intent("net.evsara.dradetix.camera.STATE_CHANGED")
                .setPackage(getPackageName())
                .putExtra("recording", preferences.isRecording())
                .putExtra("active", recording);
        // With no error, the extra is left out entirely, not sent as null.
        if (errorMessage != null) {
            intent.putExtra("error", errorMessage);
        }
        sendBroadcast(intent);
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(MediaUtil.applyLanguageContext(newBase));
    }

    public final Notification buildNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Text precedence: an error first, then running, then starting (the preference is on but
        // the recorder is not yet active), and otherwise paused.
        String text = errorMessage;
        if (text == null) {
            text = getString(recording ? R.string.camera_running : preferences.isRecording() ? R.string.camera_starting : R.string.camera_paused);
        }
        return new Notification.Builder(this, "camera")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }
}
