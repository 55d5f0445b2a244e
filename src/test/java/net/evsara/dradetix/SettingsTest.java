/*
 * Exercises the settings screens and first-run behaviour under Robolectric. Covered are the
 * privacy dialog that gates analytics start-up, the menu rows opening privacy, about, help and
 * support pages, and the language choice that recreates activities and relabels the camera
 * notification. Also covered are the battery-optimisation link, PIN reset, and saving the QR image
 * through a create-document request. Rows are found by visible text with Rig.find, pages are read
 * with Rig.texts, and started intents come back from the activity's shadow. relaunch reruns
 * Application.onCreate with UMConfigure's static owner cleared, so the test sees what start-up
 * does with the stored consent.
 */
package net.evsara.dradetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.umeng.commonsdk.UMConfigure;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.evsara.dradetix.camera.CameraService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The store every test reads and writes. Writes use commit so the next read sees them.
     */
    private final SharedPreferences prefs = Rig.prefs().prefs;

    @Test
    public void privacyConsentStartsAnalyticsOnlyAfterAgree() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Neither an outside touch nor back closes the dialog, and analytics stay uninitialised
        // until a button is pressed.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(UMConfigure.isInitialized());
        // Accepting records both privacy_decided and privacy_accepted, and initialises UMConfigure
        // with the policy granted.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("privacy_decided", false) && prefs.getBoolean("privacy_accepted", false));
        assertTrue(UMConfigure.policyGranted() && UMConfigure.isInitialized());
        first.pause().stop().destroy();
        // After a relaunch with consent stored, start-up initialises analytics again, and a new
        // MainActivity opens no dialog, so the latest dialog is still the accepted one.
        relaunch();
        assertTrue(UMConfigure.isInitialized());
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Clearing prefs and relaunching starts over. The grant is submitted as true first, so the
        // refusal below must itself revoke it.
        prefs.edit().clear().commit();
        relaunch();
        UMConfigure.submitPolicyGrantResult(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, refusal);
        // Declining records the decision but not acceptance, and leaves the policy ungranted and
        // UMConfigure uninitialised, both now and after another relaunch.
        click(refusal, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("privacy_decided", false));
        assertFalse(prefs.getBoolean("privacy_accepted", true) || UMConfigure.policyGranted() || UMConfigure.isInitialized());
        second.pause().stop().destroy();
        relaunch();
        assertFalse(UMConfigure.isInitialized());
    }

    @Test
    public void menuOpensPrivacyAboutHelpAndSupportPages() {
        // Each menu row starts a SettingsActivity intent with a page extra. page builds that page
        // in its own activity and returns its rows' text.
        SettingsActivity menu = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(page(open(menu, "Privacy policy")).contains("Analytics:"));
        assertTrue(page(open(menu, "About")).contains("Version 0.2.1 (build 2)"));
        Intent help = open(menu, "Help");
        String english = page(help);
        for (String s : new String[] {"Pause saving video locally", "Save monitoring video locally",
                "Pause or resume Camera local video saving", "Monitor screenshot", "Camera monitoring videos",
                "Sync monitoring video locally"}) {
            assertTrue(s, english.contains(s));
        }
        assertTrue(page(open(menu, "Support the developer")).contains("Every feature stays free."));
        // With language zh the same intents render Chinese. The about page is reached by copying
        // the help intent and replacing its page extra.
        prefs.edit().putString("language", "zh").commit();
        assertTrue(page(new Intent(help).putExtra("page", "about")).contains("版本 0.2.1（构建 2）"));
        String chinese = page(help);
        for (String s : new String[] {"暂停保存视频到本地", "监控视频保存到本地", "暂停或恢复 Camera 本地视频保存",
                "“监控截图”", "“摄像头监控视频列表”", "“监控视频同步到本机”"}) {
            assertTrue(s, chinese.contains(s));
        }
    }

    @Test
    public void languageChoiceRecreatesScreensAndNotification() {
        // With en stored, the language list shows item 2 checked. Picking item 1 stores zh.
        prefs.edit().putString("language", "en").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity is only paused while the language changes, so on resume it must rebuild as
        // a new instance showing Chinese rows.
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity before = settings.get();
        Rig.find(before.contentLayout, "Language").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals("zh", prefs.getString("language", null));
        // The choice recreates SettingsActivity, so the controller now holds a different instance
        // whose first row is the Chinese title.
        assertNotSame(before, settings.get());
        assertTrue(Rig.texts(settings.get().contentLayout).startsWith("设置"));
        settings.pause().stop().destroy();
        MainActivity old = main.get();
        main.resume();
        idle();
        assertNotSame(old, main.get());
        assertTrue(Rig.texts(main.get().contentLayout).contains("设置"));
        main.pause().stop().destroy();

        // A service created after the change builds its notification text and channel name from
        // the stored zh language; recording was never turned on here.
        ServiceController<CameraService> service = Robolectric.buildService(CameraService.class).create();
        Notification notification = service.get().buildNotification();
        assertEquals("录像已暂停", notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager manager = service.get().getSystemService(NotificationManager.class);
        assertEquals("摄像头服务", manager.getNotificationChannel("camera").getName().toString());
        service.destroy();
    }

    @Test
    public void batteryOptimisationOpensSystemList() {
        SettingsActivity menu = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The row opens the system-wide battery-optimisation list rather than a request for this
        // app alone.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, open(menu, "Battery optimization").getAction());
    }

    @Test
    public void resetPinRemovesOnlyThePinAndCameraModeAsksAgain() {
        // After reset only pin_hash is gone: privacy_decided stays, the mode still reads CAMERA,
        // the menu finishes and a new MainActivity offers Set PIN.
        Rig.setUp(2, false);
        SettingsActivity menu = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Rig.find(menu.contentLayout, "Reset PIN").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing() && prefs.contains("pin_hash"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("pin_hash"));
        assertTrue(prefs.getBoolean("privacy_decided", false) && "CAMERA".equals(prefs.getString("mode", null)));
        assertEquals("PIN removed", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Rig.texts(main.get().contentLayout).contains("Set PIN"));
        main.pause().stop().destroy();
    }

    @Test
    public void longPressSavesQrImageToChosenFile() throws Exception {
        // Long-pressing the support page's image requests a PNG document. A cancelled result
        // writes nothing to the registered stream.
        SettingsActivity support = launch(new Intent().putExtra("page", "support"));
        ShadowActivity.IntentForResult png = longPress(support);
        assertEquals("image/png", png.intent.getType());
        assertTrue(png.intent.getStringExtra(Intent.EXTRA_TITLE).matches("DradeTix-WeChat-\\d+\\.png"));
        ByteArrayOutputStream cancelled = new ByteArrayOutputStream();
        Uri uri = Uri.parse("content://docs/qr");
        shadowOf(support.getContentResolver()).registerOutputStream(uri, cancelled);
        shadowOf(support).receiveResult(png.intent, Activity.RESULT_CANCELED, new Intent().setData(uri));
        assertEquals(0, cancelled.size());

        // On the help page the request uses code 701 and ACTION_CREATE_DOCUMENT for a JPEG. An OK
        // result copies the drawable's file bytes unchanged to the chosen URI and toasts success;
        // any re-encoding would fail the byte comparison.
        SettingsActivity help = launch(new Intent().putExtra("page", "help"));
        ShadowActivity.IntentForResult jpeg = longPress(help);
        assertEquals(701, jpeg.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, jpeg.intent.getAction());
        assertEquals("image/jpeg", jpeg.intent.getType());
        assertTrue(jpeg.intent.getStringExtra(Intent.EXTRA_TITLE).matches("Example-Studio-\\d+\\.jpg"));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(help.getContentResolver()).registerOutputStream(uri, saved);
        shadowOf(help).receiveResult(jpeg.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/weilu_tech_qr.jpg")), saved.toByteArray());
        assertEquals("QR code saved", ShadowToast.getTextOfLatestToast());
    }

    private static void relaunch() {
        // Clearing the static owner lets onCreate run UMConfigure set-up as in a new process.
        ReflectionHelpers.setStaticField(UMConfigure.class, "owner", null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so work the click posts, such as toasts and recreation, runs before the caller
        // asserts.
        idle();
    }

    private static SettingsActivity launch(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static String page(Intent intent) {
        // The page is destroyed after reading so no activity is left between page checks.
        ActivityController<SettingsActivity> page = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        String text = Rig.texts(page.get().contentLayout);
        page.pause().stop().destroy();
        return text;
    }

    private static Intent open(SettingsActivity menu, String label) {
        Rig.find(menu.contentLayout, label).performClick();
        // Returns null if the row starts nothing. getNextStartedActivity consumes the intent.
        return shadowOf(menu).getNextStartedActivity();
    }

    private static ShadowActivity.IntentForResult longPress(SettingsActivity activity) {
        View qr = null;
        // Keeps the last ImageView among the direct rows; if there is none, performLongClick
        // throws on null. performLongClick must return true, meaning a listener handled it.
        for (int i = 0; i < activity.contentLayout.getChildCount(); i++) {
            if (activity.contentLayout.getChildAt(i) instanceof ImageView) {
                qr = activity.contentLayout.getChildAt(i);
            }
        }
        assertTrue(qr.performLongClick());
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
