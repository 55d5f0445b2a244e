/*
 * Builds the whole screen in code inside a scrolling vertical LinearLayout, and rebuilds it from
 * scratch in buildUi whenever the stored mode or the data shown changes. Mode 1 shows a chooser.
 * Mode 2 shows a camera preview, status and controls, and starts CameraService. Any other mode
 * lists saved and NSD-discovered cameras and connects to them through ApiClient, then opens
 * PlaybackActivity. onStart registers the recording-state receiver and restores the preview or
 * discovery. onStop tears down discovery, the preview and the receiver. onResume recreates the
 * activity when the language setting changed.
 */
package net.evsara.dradetix;

import app.ui.actions.FetchCameraRunnable;
import app.ui.listeners.ActionClickListener;
import app.ui.listeners.ActivityClickListener;
import app.ui.listeners.AppPreferences;
import app.ui.listeners.EditCameraClickListener;
import app.ui.listeners.DradeTixHelper;
import app.ui.listeners.PreviewSurfaceCallback;
import app.ui.listeners.ProfileClickListener;
import app.ui.listeners.DeviceKeyFunction;
import app.media.MediaUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pedro.library.view.OpenGlView;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import net.evsara.dradetix.camera.CameraService;
import net.evsara.dradetix.manager.ApiClient;
import net.evsara.dradetix.manager.ConnectionStore;
import net.evsara.dradetix.manager.NsdDiscovery;
import net.evsara.dradetix.manager.PlaybackActivity;
import net.evsara.dradetix.manager.ServiceDiscoveryListener;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.CallbackMessage;

public final class MainActivity extends Activity {
    public static final int UNSET_MODE = 0;
    public NsdDiscovery discovery;
    /**
     * Last "error" extra from the state broadcast, in the form "CODE" or "CODE:detail". Null or
     * empty means no error is shown.
     */
    public String errorCode;
    /**
     * Last "active" extra from the state broadcast. A broadcast without that extra keeps the
     * previous value.
     */
    public boolean recording;
    public Button lensButton;
    /**
     * True between onResume and onPause. startCameraService does nothing while it is false.
     */
    public boolean resumed;
    public Button pauseButton;
    public AppPreferences settings;
    public BroadcastReceiver stateReceiver;
    public TextView statusText;
    public ConnectionStore store;
    /**
     * Keyed by "host:port", so a camera announced again replaces its entry instead of adding a
     * second button. Insertion order sets the button order in the manager list. It is only changed
     * on the UI thread through DeviceDiscoveryListener.
     */
    public final LinkedHashMap discoveredCameras = new LinkedHashMap();
    public LinearLayout contentLayout;
    public ApiClient client;
    /**
     * Language read in onCreate. onResume compares it with the current setting to decide whether
     * to recreate the activity.
     */
    public String lastLanguage;
    /**
     * Non-null only while the camera-mode UI with a PIN is on screen. buildUi and onStop release
     * it, and onStart treats null as the signal to rebuild in camera mode.
     */
    public OpenGlView previewView;

    /**
     * Appends a full-width button with a 12dp bottom gap. Because contentLayout is vertical, the
     * order of these calls is the on-screen order.
     */
    public final void addPrimaryButton(String str, View.OnClickListener onClickListener) {
        Button button = new Button(this);
        button.setText(str);
        button.setAllCaps(false);
        button.setTextSize(16.0f);
        button.setTextColor(-1);
        button.setBackgroundResource(R.drawable.bg_primary_button);
        button.setMinHeight(dp(52));
        button.setPadding(dp(14), dp(4), dp(14), dp(4));
        button.setOnClickListener(onClickListener);
        contentLayout.addView(button, createItemParams(dp(12)));
    }

    /**
     * Passes a bottom margin of 0 because the 12dp top and 8dp bottom padding already space the
     * header from its neighbours.
     */
    public final void addSectionHeader(String str) {
        TextView textView = new TextView(this);
        textView.setText(str);
        textView.setTextColor(-11247009);
        textView.setTextSize(14.0f);
        textView.setPadding(dp(4), dp(12), dp(4), dp(8));
        contentLayout.addView(textView, createItemParams(0));
    }

    /**
     * Removes every view and rebuilds from the mode, read once here. 1 gives the chooser. 2 gives
     * the camera screen, or a PIN prompt when no PIN is set. Every other value, including 0, gives
     * the manager list.
     */
    public final void buildUi() {
        OpenGlView openGlView = this.previewView;
        if (openGlView != null) {
            // Releases the old preview through CameraService before removeAllViews detaches it, so
            // the service does not keep the discarded view.
            CameraService.releasePreview(openGlView);
            this.previewView = null;
        }
        // Cleared so that updateStatusText and updateLensLabel return early when the branch taken
        // below does not recreate these views.
        this.statusText = null;
        this.pauseButton = null;
        this.lensButton = null;
        contentLayout.removeAllViews();
        TextView banner = new TextView(this);
        banner.setText("DradeTix");
        banner.setTextColor(getColor(R.color.dradetix_text));
        banner.setTextSize(34.0f);
        banner.setGravity(17);
        contentLayout.addView(banner, createItemParams(dp(24)));
        addSecondaryButton(getString(R.string.settings), new ActivityClickListener(this, 0));
        final int settingsMode = this.settings.getMode();
        if (settingsMode == 1) {
            addDescription(getString(R.string.mode_chooser_description));
            addPrimaryButton(getString(R.string.camera_mode), new ActivityClickListener(this, 4));
            addPrimaryButton(getString(R.string.manager_mode), new ActivityClickListener(this, 5));
        } else {
            if (settingsMode == 2) {
                // Camera mode needs a PIN. Without one, only the PIN setup and manager-switch
                // buttons are added.
                if (this.settings.hasPin()) {
                    FrameLayout preview = new FrameLayout(this);
                    preview.setBackgroundColor(-16777216);
                    OpenGlView openGlView2 = new OpenGlView(this);
                    this.previewView = openGlView2;
                    openGlView2.getHolder().addCallback(new PreviewSurfaceCallback(this));
                    preview.addView(this.previewView, new FrameLayout.LayoutParams(-1, -1));
                    TextView previewLabel = new TextView(this);
                    previewLabel.setText(R.string.preview_label);
                    previewLabel.setTextColor(-1);
                    previewLabel.setTextSize(14.0f);
                    previewLabel.setGravity(17);
                    previewLabel.setBackgroundColor(1711276032);
                    // The label is overlaid on the bottom 36dp strip of the preview, which fills
                    // the whole FrameLayout.
                    preview.addView(previewLabel, new FrameLayout.LayoutParams(-1, dp(36), 80));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(260));
                    params.bottomMargin = dp(18);
                    contentLayout.addView(preview, params);
                    // First non-loopback IPv4 address of an active interface
                    String address;
                    // The labelled block lets both the null-enumeration case and the found-address
                    // case jump past the fallback below. An exception, or a scan that finds
                    // nothing, falls through to it.
                    addressLookup:
                    {
                        try {
                            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                            if (interfaces == null) {
                                address = getString(R.string.ip_unavailable);
                                break addressLookup;
                            }
                            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                                    for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                                        if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                                            address = inetAddress.getHostAddress();
                                            break addressLookup;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        // Reached only when no usable address was found or the lookup threw.
                        address = getString(R.string.ip_unavailable);
                    }
                    // The port shown is the fixed value 8080 and is not read from any setting.
                    addDescription(getString(R.string.camera_local_address, address, 8080));
                    this.statusText = new TextView(this);
                    this.statusText.setTextColor(getColor(R.color.dradetix_text));
                    this.statusText.setTextSize(17.0f);
                    this.statusText.setGravity(17);
                    contentLayout.addView(this.statusText, createItemParams(dp(16)));
                    Button button2 = new Button(this);
                    this.pauseButton = button2;
                    button2.setTextSize(16.0f);
                    this.pauseButton.setTextColor(-1);
                    this.pauseButton.setBackgroundResource(R.drawable.bg_primary_button);
                    this.pauseButton.setMinHeight(dp(52));
                    this.pauseButton.setOnClickListener(new ActivityClickListener(this, 1));
                    contentLayout.addView(this.pauseButton, createItemParams(dp(12)));
                    // Called only after statusText and pauseButton both exist, because
                    // updateStatusText returns early if either is null. The same applies to
                    // updateLensLabel with lensButton.
                    updateStatusText();
                    Button lens = new Button(this);
                    this.lensButton = lens;
                    lens.setAllCaps(false);
                    this.lensButton.setTextSize(15.0f);
                    this.lensButton.setBackgroundResource(R.drawable.bg_secondary_button);
                    this.lensButton.setMinHeight(dp(50));
                    updateLensLabel();
                    this.lensButton.setOnClickListener(new ActivityClickListener(this, 2));
                    contentLayout.addView(this.lensButton, createItemParams(dp(12)));
                    addSecondaryButton(getString(R.string.switch_to_manager_mode), new ActivityClickListener(this, 3));
                    // The service starts here only when both camera and microphone are already
                    // granted. Otherwise request code 20 is handled in onRequestPermissionsResult,
                    // which starts it later.
                    if (hasCameraPermissions()) {
                        startCameraService();
                    } else {
                        ArrayList<String> permissions = new ArrayList<>();
                        permissions.add("android.permission.CAMERA");
                        permissions.add("android.permission.RECORD_AUDIO");
                        requestPermissions(permissions.toArray(new String[0]), 20);
                    }
                } else {
                    addDescription(getString(R.string.camera_pin_required_description));
                    addPrimaryButton(getString(R.string.set_pin), new ActivityClickListener(this, 6));
                    addSecondaryButton(getString(R.string.switch_to_manager_mode), new ActivityClickListener(this, 7));
                }
            } else {
                addDescription(getString(R.string.manager_intro));
                addSecondaryButton(getString(R.string.manual_ip), new ActivityClickListener(this, 8));
                ConnectionStore connectionStore = this.store;
                final ArrayList<ConnectionStore.StoredConnection> saved = new ArrayList<>();
                // Scans every preference entry. Non-string values and strings that parse returns
                // null for are skipped, so a malformed entry hides that one camera and not the
                // whole list.
                for (Map.Entry<String, ?> entry : connectionStore.prefs.getAll().entrySet()) {
                    if (!(entry.getValue() instanceof String)) {
                        continue;
                    }
                    ConnectionStore.StoredConnection stored = connectionStore.parse((String) entry.getValue());
                    if (stored != null) {
                        saved.add(stored);
                    }
                }
                // Sorted by the key that DeviceKeyFunction.instance extracts, so saved buttons
                // have a stable order regardless of preference map order.
                saved.sort(Comparator.comparing(DeviceKeyFunction.instance));
                if (!saved.isEmpty()) {
                    addSectionHeader(getString(R.string.saved_cameras));
                    for (final ConnectionStore.StoredConnection connection : saved) {
                        // Each saved connection becomes a button that carries the stored
                        // connection to ProfileClickListener.
                        addPrimaryButton(getString(R.string.saved_camera_item, connection.name, connection.host), new ProfileClickListener(this, connection, 0));
                    }
                }
                if (!this.discoveredCameras.isEmpty()) {
                    addSectionHeader(getString(R.string.discovered_cameras));
                    for (final NsdDiscovery.DiscoveredService discovered : (Collection<NsdDiscovery.DiscoveredService>) this.discoveredCameras.values()) {
                        addPrimaryButton(discovered.name + "\n" + discovered.host + ":" + discovered.port, new ProfileClickListener(this, discovered, 1));
                    }
                }
                // Safe to reach on every rebuild: startDiscovery returns at once when a discovery
                // is already running, so rebuilding after each discovery event does not restart
                // it.
                startDiscovery();
                addSecondaryButton(getString(R.string.switch_to_camera_mode), new ActivityClickListener(this, 9));
            }
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(MediaUtil.applyLanguageContext(newBase));
    }

    /**
     * Runs the request on apiClient.executor through FetchCameraRunnable and reports back through
     * the callback below. On success it optionally saves the PIN, reads the RTSP settings from the
     * response and opens PlaybackActivity. clearSavedOnInvalidPin decides whether a "PIN_INVALID"
     * error deletes the saved entry.
     */
    public final void connectCamera(final NsdDiscovery.DiscoveredService camera, final String pin, final boolean rememberPin, final boolean clearSavedOnInvalidPin) {
        ApiClient apiClient = this.client;
        ApiClient.ResponseCallback responseCallback = new ApiClient.ResponseCallback() {
            @Override
            public final void onSuccess(String authorizedCookie) {
                // The entry is stored as JSON under ConnectionStore.keyFor(host, port), so
                // connecting again to the same host and port overwrites the earlier entry.
                if (rememberPin) {
                    ConnectionStore connectionStore = MainActivity.this.store;
                    boolean written = false;
                    try {
                        JSONObject entry = new JSONObject();
                        entry.put("name", camera.name);
                        entry.put("host", camera.host);
                        entry.put("port", camera.port);
                        entry.put("pin", connectionStore.encodePin(pin));
                        // commit writes synchronously and returns whether the write succeeded,
                        // which gates the read-back below. Any exception while building the JSON
                        // leaves written false.
                        written = connectionStore.prefs.edit().putString(ConnectionStore.keyFor(camera.host, camera.port), entry.toString()).commit();
                    } catch (Exception ignored) {
                    }
                    // Read the entry back to confirm the PIN really was stored
                    ConnectionStore.StoredConnection stored = null;
                    if (written) {
                        ConnectionStore readStore = MainActivity.this.store;
                        String value = readStore.prefs.getString(ConnectionStore.keyFor(camera.host, camera.port), null);
                        if (value != null) {
                            stored = readStore.parse(value);
                        }
                    }
                    // Warns when the write failed, when the entry is missing or unparsable, or
                    // when the PIN read back differs from the one typed. Playback still opens in
                    // every case.
                    if (stored == null || !pin.equals(stored.pin)) {
                        Toast.makeText(MainActivity.this, R.string.pin_save_failed, Toast.LENGTH_LONG).show();
                    }
                }
                // Defaults apply when the response is not JSON or lacks a field. For example,
                // {"rtspPort":9000} gives port 9000 with path "/".
                int rtspPort = 8554;
                String rtspPath = "/";
                try {
                    JSONObject json = new JSONObject(authorizedCookie);
                    rtspPort = json.optInt("rtspPort", 8554);
                    rtspPath = json.optString("rtspPath", "/");
                } catch (JSONException ignored) {
                }
                // The raw PIN and its SHA-256 hex form are both passed to PlaybackActivity.
                MainActivity.this.startActivity(new Intent(MainActivity.this, PlaybackActivity.class)
                        .putExtra("camera_name", camera.name)
                        .putExtra("camera_host", camera.host)
                        .putExtra("camera_api_port", camera.port)
                        .putExtra("camera_rtsp_port", rtspPort).putExtra("camera_rtsp_path", rtspPath)
                        .putExtra("camera_pin", pin)
                        .putExtra("camera_pin_hash", AppPreferences.sha256Hex(pin)));
            }

            @Override
            public final void onError(String error) {
                // Only a connection started from saved data removes the stored entry on a
                // "PIN_INVALID..." error and reopens the PIN dialog. A PIN typed by hand that
                // fails, and every other error, only shows a toast.
                if (clearSavedOnInvalidPin && error != null && error.startsWith("PIN_INVALID")) {
                    MainActivity.this.store.prefs.edit().remove(ConnectionStore.keyFor(camera.host, camera.port)).commit();
                    Toast.makeText(MainActivity.this, R.string.saved_pin_expired, Toast.LENGTH_LONG).show();
                    MainActivity.this.showConnectDialog(camera);
                    return;
                }
                Toast.makeText(MainActivity.this, DradeTixHelper.errorMessage(MainActivity.this, error), Toast.LENGTH_LONG).show();
            }
        };
        apiClient.executor.execute(new FetchCameraRunnable(apiClient, camera.host, camera.port, pin, responseCallback, 0));
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(52) is 52 × 2.75 = 143.
     */
    public final int dp(int value) {
        return Math.round(((float) value) * getResources().getDisplayMetrics().density);
    }

    /**
     * Both permissions must return 0, the granted value. One missing permission counts as not
     * granted.
     */
    public final boolean hasCameraPermissions() {
        return checkSelfPermission("android.permission.CAMERA") == 0 && checkSelfPermission("android.permission.RECORD_AUDIO") == 0;
    }

    public final LinearLayout.LayoutParams createItemParams(int bottomMargin) {
        // Full width, with height wrapped to the content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = bottomMargin;
        return params;
    }

    /**
     * The remember box starts checked. Cancel has no listener and only dismisses. Connect hands
     * the PIN field and checkbox to EditCameraClickListener, which reads them when pressed.
     */
    public final void showConnectDialog(final NsdDiscovery.DiscoveredService camera) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        layout.setPadding(dp(24), 0, dp(24), 0);
        EditText pinField = new EditText(this);
        pinField.setInputType(18);
        pinField.setHint(R.string.camera_pin_hint);
        layout.addView(pinField);
        CheckBox rememberBox = new CheckBox(this);
        rememberBox.setText(R.string.remember_pin);
        rememberBox.setChecked(true);
        layout.addView(rememberBox);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.connect_camera_title, new Object[]{camera.name}))
                .setView(layout).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.connect, new EditCameraClickListener(this, camera, pinField, rememberBox))
                .show();
    }

    /**
     * Keeps at most one NsdDiscovery alive. Its results reach DeviceDiscoveryListener, which
     * updates discoveredCameras.
     */
    public final void startDiscovery() {
        if (this.discovery != null) {
            return;
        }
        NsdDiscovery nsdDiscovery = new NsdDiscovery(this, new DeviceDiscoveryListener(this));
        this.discovery = nsdDiscovery;
        // The listener is stored so it can be passed to
        // stopServiceDiscovery later.
        if (nsdDiscovery.discoveryListener == null) {
            // Searches for the "_dradetix._tcp." DNS-SD service type.
            ServiceDiscoveryListener discoveryListener = nsdDiscovery.discoveryListener = new ServiceDiscoveryListener(nsdDiscovery);
            nsdDiscovery.nsdManager.discoverServices("_dradetix._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }

    /**
     * The label names the lens the button switches to: when the front camera is set, it offers the
     * rear one, and the reverse.
     */
    public final void updateLensLabel() {
        if (this.lensButton == null) {
            return;
        }
        this.lensButton.setText(getString(R.string.switch_camera_lens, getString(this.settings.isFrontCamera() ? R.string.rear_camera : R.string.front_camera)));
    }

    @Override
    public void onDestroy() {
        // Shuts down the ApiClient once the activity is finished for good. onStop alone leaves it
        // running.
        this.client.shutdown();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        this.resumed = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 20 is the camera and microphone request made in buildUi. 21 is the notification request
        // made below. Any other code is ignored.
        if (requestCode == 20 || requestCode == 21) {
            // A denial only shows a toast. Nothing asks again until buildUi runs again.
            if (requestCode == 20 && !hasCameraPermissions()) {
                Toast.makeText(this, R.string.capture_permission_required, Toast.LENGTH_LONG).show();
            } else if (requestCode == 20 && Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                if (this.settings.getMode() == 2 && this.settings.hasPin()) {
                    buildUi();
                }
                requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 21);
            } else if (this.settings.getMode() == 2 && this.settings.hasPin()) {
                buildUi();
                startCameraService();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final String currentLanguage = this.settings.getLanguage();
        // A changed language recreates the activity so attachBaseContext runs again. resumed stays
        // false, so this instance does not start the camera.
        if (!currentLanguage.equals(this.lastLanguage)) {
            this.lastLanguage = currentLanguage;
            recreate();
            return;
        }
        this.resumed = true;
        // Restarts the camera on resume only when the preview exists. startCameraService
        // additionally waits for a valid surface.
        if (this.settings.getMode() == 2 && this.settings.hasPin() && hasCameraPermissions() && this.previewView != null) {
            startCameraService();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh receiver is created on each onStart and unregistered in onStop, so exactly one
        // is registered while the activity is started.
        this.stateReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                MainActivity.this.recording = intent.getBooleanExtra("active", MainActivity.this.recording);
                MainActivity.this.errorCode = intent.getStringExtra("error");
                MainActivity.this.updateStatusText();
            }
        };
        IntentFilter intentFilter = new IntentFilter("net.evsara.dradetix.camera.STATE_CHANGED");
        if (Build.VERSION.SDK_INT >= 33) {
            // On Android 13 and later, other apps cannot
            // deliver this broadcast.
            registerReceiver(this.stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.stateReceiver, intentFilter);
        }
        // The preview released in onStop is rebuilt in camera mode, and discovery stopped in
        // onStop is restarted in mode 3.
        if (this.settings.getMode() == 2 && this.previewView == null) {
            buildUi();
        } else if (this.settings.getMode() == 3) {
            startDiscovery();
        }
    }

    @Override
    public void onStop() {
        // Same teardown as switchToCameraMode. The listener field is cleared first so a later
        // startDiscovery registers a new one.
        NsdDiscovery nsdDiscovery = this.discovery;
        if (nsdDiscovery != null) {
            ServiceDiscoveryListener discoveryListener = nsdDiscovery.discoveryListener;
            nsdDiscovery.discoveryListener = null;
            if (discoveryListener != null) {
                try {
                    nsdDiscovery.nsdManager.stopServiceDiscovery(discoveryListener);
                } catch (IllegalArgumentException ignored) {
                }
            }
            this.discovery = null;
        }
        OpenGlView openGlView = this.previewView;
        if (openGlView != null) {
            CameraService.releasePreview(openGlView);
            this.previewView = null;
        }
        BroadcastReceiver receiver = this.stateReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            this.stateReceiver = null;
        }
        super.onStop();
    }

    public final void addSecondaryButton(String str, View.OnClickListener onClickListener) {
        Button button = new Button(this);
        button.setText(str);
        button.setAllCaps(false);
        button.setTextSize(16.0f);
        button.setTextColor(-15720419);
        button.setBackgroundResource(R.drawable.bg_secondary_button);
        button.setMinHeight(dp(52));
        button.setPadding(dp(14), dp(4), dp(14), dp(4));
        button.setPadding(dp(14), dp(4), dp(14), dp(4));
        button.setOnClickListener(onClickListener);
        contentLayout.addView(button, createItemParams(dp(12)));
    }

    /**
     * Centered body text with a 24dp gap below.
     */
    public final void addDescription(String str) {
        TextView textView = new TextView(this);
        textView.setText(str);
        textView.setTextColor(getColor(R.color.dradetix_text));
        textView.setTextSize(17.0f);
        textView.setGravity(17);
        contentLayout.addView(textView, createItemParams(dp(24)));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings, the client and the store are created before buildUi, because buildUi reads the
        // mode and the manager branch reads the store.
        this.settings = new AppPreferences(this);
        lastLanguage = this.settings.getLanguage();
        client = new ApiClient();
        store = new ConnectionStore(this);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout linearLayout = new LinearLayout(this);
        contentLayout = linearLayout;
        linearLayout.setOrientation(1);
        contentLayout.setGravity(1);
        contentLayout.setPadding(dp(24), dp(56), dp(24), dp(24));
        contentLayout.setBackgroundColor(getColor(R.color.dradetix_background));
        scrollView.setBackgroundColor(getColor(R.color.dradetix_background));
        scrollView.addView(contentLayout);
        setContentView(scrollView);
        buildUi();
        // The dialog reappears on each create until privacy_decided is set. It cannot be
        // cancelled, so one of the two buttons must be pressed.
        if (!settings.prefs.getBoolean("privacy_decided", false)) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.privacy_consent_title)
                    .setMessage(R.string.privacy_body)
                    .setNegativeButton(R.string.privacy_disagree, new ActionClickListener(this, 0))
                    .setPositiveButton(R.string.privacy_agree, new ActionClickListener(this, 1)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Needs the activity resumed and the preview's surface valid. Otherwise it returns and waits
     * for a later call from onResume, the permission result or the surface callback.
     */
    public final void startCameraService() {
        if (!resumed) {
            // Only bind the preview while the activity is resumed
            return;
        }
        SurfaceView surfaceView = this.previewView;
        if (surfaceView != null && surfaceView.getHolder().getSurface() != null
                && this.previewView.getHolder().getSurface().isValid()) {
            OpenGlView view = this.previewView;
            // Set before the start intent so a newly started service can find the view. A
            // WeakReference does not keep the view alive after it is released.
            CameraService.previewViewRef = new WeakReference<>(view);
            startForegroundService(new Intent(this, CameraService.class)
                    .setAction("net.evsara.dradetix.camera.START"));
            OpenGlView attached = this.previewView;
            CameraService.previewViewRef = new WeakReference<>(attached);
            // When the service is already running, the same view is also posted to its main
            // handler.
            CameraService service = CameraService.instance.get();
            if (service != null) {
                // Hand the preview surface to an already running service
                service.mainHandler.post(new CallbackMessage(service, attached, 12));
            }
        }
    }

    /**
     * Stops any running discovery, stores mode 2 and rebuilds, which shows the camera screen or
     * the PIN prompt.
     */
    public final void switchToCameraMode() {
        NsdDiscovery nsdDiscovery = this.discovery;
        if (nsdDiscovery != null) {
            ServiceDiscoveryListener discoveryListener = nsdDiscovery.discoveryListener;
            nsdDiscovery.discoveryListener = null;
            if (discoveryListener != null) {
                try {
                    nsdDiscovery.nsdManager.stopServiceDiscovery(discoveryListener);
                } catch (IllegalArgumentException ignored) {
                }
            }
            this.discovery = null;
        }
        this.settings.setMode(2);
        buildUi();
    }

    /**
     * An error message takes precedence. Otherwise recording from the broadcast shows running,
     * then settings.isRecording shows starting, else paused. The button label depends only on
     * settings.isRecording.
     */
    public final void updateStatusText() {
        if (this.statusText == null || this.pauseButton == null) {
            return;
        }
        boolean isActive = this.settings.isRecording();
        String error = this.errorCode;
        if (error != null && !error.isEmpty()) {
            TextView tv = this.statusText;
            String detail = this.errorCode;
            // Splits at the first ':'. For example, "RECORD_WRITE_FAILED:disk full" gives the code
            // "RECORD_WRITE_FAILED" and the suffix "disk full".
            int index = detail.indexOf(':');
            String code;
            String suffix;
            if (index >= 0) {
                code = detail.substring(0, index);
                suffix = detail.substring(index + 1);
            } else {
                suffix = "";
                code = detail;
            }
            // Known codes show only the part after ':', unknown ones the whole error
            int messageId;
            switch (code) {
                case "CAMERA_START_FAILED":
                    messageId = R.string.error_camera_start_failed;
                    detail = suffix;
                    break;
                case "CREATE_RECORDING_DIR_FAILED":
                    messageId = R.string.error_create_recording_dir_failed;
                    detail = suffix;
                    break;
                case "RECORD_WRITE_FAILED":
                    messageId = R.string.error_record_write_failed;
                    detail = suffix;
                    break;
                case "CONTROL_SERVICE_FAILED":
                    messageId = R.string.error_control_service_failed;
                    detail = suffix;
                    break;
                case "RECORD_START_FAILED":
                    messageId = R.string.error_record_start_failed;
                    detail = suffix;
                    break;
                case "INVALID_SEGMENT":
                    messageId = R.string.error_invalid_segment;
                    detail = suffix;
                    break;
                case "ENCODER_PREPARE_FAILED":
                    messageId = R.string.error_encoder_prepare_failed;
                    detail = suffix;
                    break;
                case "RECORD_WRITE_RETRY":
                    messageId = R.string.error_record_write_retry;
                    detail = suffix;
                    break;
                // An unknown code keeps the full text as detail. For example, "FOO:bar" shows the
                // unknown message with "(FOO:bar)".
                default:
                    messageId = R.string.error_unknown;
                    break;
            }
            String description = getString(messageId);
            // A known code with no ':' has an empty suffix, so no parenthesised detail is
            // appended.
            if (!detail.isEmpty())
                description += " (" + detail + ")";
            tv.setText(getString(R.string.recording_status_error, description));
        } else {
            this.statusText
                    .setText(this.recording ? R.string.recording_status_running : isActive ? R.string.recording_status_starting : R.string.recording_status_paused);
        }
        this.pauseButton.setText(getString(isActive ? R.string.pause_recording : R.string.resume_recording));
    }

    /** Keeps discoveredCameras in step with discovery. */
    public final class DeviceDiscoveryListener implements NsdDiscovery.ServiceListener {
        public final MainActivity mainActivity;

        public DeviceDiscoveryListener(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        /**
         * The map update and rebuild run on the UI thread. The screen is rebuilt only in mode 3,
         * although the map is updated in every mode.
         */
        public final void onCameraDiscovered(final NsdDiscovery.DiscoveredService camera) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    MainActivity.this.discoveredCameras.put(camera.host + ":" + camera.port, camera);
                    if (MainActivity.this.settings.getMode() == 3) {
                        MainActivity.this.buildUi();
                    }
                }
            });
        }

        /**
         * Removes the entry under the same "host:port" key used when the camera was added, so a
         * lost camera's button disappears on the next rebuild.
         */
        public final void onCameraLost(final NsdDiscovery.DiscoveredService camera) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    MainActivity.this.discoveredCameras.remove(camera.host + ":" + camera.port);
                    if (MainActivity.this.settings.getMode() == 3) {
                        MainActivity.this.buildUi();
                    }
                }
            });
        }
    }
}
