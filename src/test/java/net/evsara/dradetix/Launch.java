/*
 * Manual run of the whole app under Robolectric, standing in for the device around it. launch
 * grants permissions, opens MainActivity, then alternates run with tap. run advances the main
 * looper by elapsed wall time and calls host after each 20 ms step. host answers permission
 * requests, feeds started services into ServiceControllers and pushes started activities onto a
 * back stack. The activities list and services map are that shared state: the list's last entry is
 * the top activity used by tap, host and the final screenshot, and the map keeps one live instance
 * per service class.
 */
package net.evsara.dradetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: plays the host's part for the app under Robolectric. Opens MainActivity as a launcher
 * tap would, grants what the app asks for, creates the services it starts, runs the main looper
 * in step with real time for -Dlaunch.seconds, taps the labels of -Dlaunch.taps in order ("=text"
 * types text into the shown dialog's first empty field; "text*" taps the first view whose text
 * starts with text), then saves screen.png in the run's build folder (-Dlaunch.dir) and prints the
 * texts on screen. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * Back stack with the top activity last. The first entry, MainActivity, is never popped.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Keyed by class name, so later intents reach the running instance as new commands.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /**
     * The permission request already answered. getLastRequestedPermission keeps returning it, so
     * without this each tick would answer it again.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Granting every requested permission up front lets permission checks pass. host still
        // answers runtime requests.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // A phone reports the real total and free space of the folder that holds the app's files.
        File files = app.getExternalFilesDir(null);
        // Block counts come from the real disk, so free-space checks see the host machine's
        // numbers.
        ShadowStatFs.registerStats(files, blocks(files.getTotalSpace()), blocks(files.getFreeSpace()), blocks(files.getUsableSpace()));
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        activities.add(Robolectric.buildActivity(MainActivity.class, start).setup());
        long seconds = Long.getLong("launch.seconds", 5);
        String taps = System.getProperty("launch.taps", "");
        // One second to settle before the first tap and one after each tap, so a tap's effects
        // have run before the next label is looked up.
        run(1000);
        // An empty taps string gives no taps, since splitting it would yield one empty label.
        for (String label : taps.isEmpty() ? new String[0] : taps.split(",")) {
            if (!tap(label.trim())) {
                System.out.println("launch: nothing labelled \"" + label.trim() + "\"");
            }
            run(1000);
        }
        run(seconds * 1000);
        Activity top = activities.get(activities.size() - 1).get();
        View root = top.getWindow().getDecorView();
        // At least 1 pixel each way, because a bitmap cannot be zero-sized when the decor view has
        // no layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = shownDialog();
        if (dialog != null) {
            View panel = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // A shown dialog is drawn over the activity, centred in the same bitmap.
            canvas.translate((bitmap.getWidth() - panel.getWidth()) / 2f, (bitmap.getHeight() - panel.getHeight()) / 2f);
            panel.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("launch.dir", "target"), "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("launch: on screen (" + top.getClass().getSimpleName() + ")");
        printTexts(root);
        if (dialog != null) {
            System.out.println("launch: dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /** Runs the main looper in step with real time, doing the host's part meanwhile. */
    private void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // The looper advances by the time actually elapsed rather than a fixed 20 ms, so slow
            // host work does not let it fall behind real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            host();
        }
    }

    /**
     * Each tick handles, in order, a new permission request, started services, started activities
     * and finished activities, all against the current top.
     */
    private void host() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        ShadowActivity.PermissionsRequest request = shadowOf(top.get()).getLastRequestedPermission();
        // An array of zeros grants everything, since PERMISSION_GRANTED is 0.
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            top.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        Intent intent;
        // Drains every pending start, including ones issued by services started in this same loop.
        while ((intent = application.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // A service is created once per class. Later starts only add a command.
                service = Robolectric.buildService(Launch.<Service>appClass(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that stopped itself is destroyed and forgotten, so its next start creates
            // a new instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                services.remove(name);
            }
        }
        while ((intent = application.getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                // A system screen, which this host has not: the app's own screen stays on top.
                System.out.println("launch: system screen " + intent);
                continue;
            }
            // The old top is paused before the new activity is set up and stopped after it,
            // matching the order Android uses for the two lifecycles.
            top.pause();
            activities.add(Robolectric.buildActivity(Launch.<Activity>appClass(intent.getComponent().getClassName()), intent).setup());
            top.stop();
            // top now points at the new activity, so a further start pauses it in turn.
            top = activities.get(activities.size() - 1);
        }
        // Pops finished activities above the first one, restarting and resuming each one revealed.
        while (activities.size() > 1 && top.get().isFinishing()) {
            top.pause().stop().destroy();
            activities.remove(activities.size() - 1);
            top = activities.get(activities.size() - 1);
            top.restart().resume();
        }
    }

    private static int blocks(long bytes) {
        // Capped at Integer.MAX_VALUE, because registerStats takes int block counts.
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** The app's class of the given name, as the service or activity type its caller asks for. */
    @SuppressWarnings("unchecked")
    private static <T> Class<T> appClass(String name) {
        try {
            // Unchecked: the caller's T must match the named class. An unknown name fails the run
            // with IllegalStateException.
            return (Class<T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts. A dismissed latest dialog means none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks a dialog's button or list item, else a view of the top activity, by its label. */
    private boolean tap(String label) {
        Dialog dialog = shownDialog();
        // Labels starting with "=" type into the shown dialog's first empty field. They fail when
        // there is no dialog or no empty field.
        if (label.startsWith("=")) {
            EditText field = dialog == null ? null : firstEmptyField(dialog.getWindow().getDecorView());
            if (field != null) {
                field.setText(label.substring(1));
            }
            return field != null;
        }
        if (dialog instanceof AlertDialog) {
            ListView list = ((AlertDialog) dialog).getListView();
            for (int i = 0; list != null && i < list.getCount(); i++) {
                // List items match by String.valueOf of the adapter item. Position and id are both
                // passed as i.
                if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                    return true;
                }
            }
        }
        // Any other label, a trailing star included, goes unchanged to Rig.find: in the dialog if
        // one is shown, otherwise in the top activity.
        View root = dialog != null ? dialog.getWindow().getDecorView() : activities.get(activities.size() - 1).get().getWindow().getDecorView();
        View view = Rig.find(root, label);
        return view != null && view.performClick();
    }

    private static EditText firstEmptyField(View view) {
        // Searches depth first, in child order.
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEmptyField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) {
                // An empty field prints its hint instead.
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        // A hidden group is skipped together with its whole subtree.
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
