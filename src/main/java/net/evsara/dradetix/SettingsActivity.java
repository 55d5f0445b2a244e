/*
 * Builds one screen of the settings area in code, choosing its content from the "page" extra of
 * the launching intent: a main menu of buttons, or the privacy, about, help or support text pages.
 * Each page is stacked into one vertical layout inside a scroll view through shared helpers that
 * size everything with dp(). openPage starts a new instance of this activity for a sub-page. The
 * help and support pages show QR images that can be long-pressed; the document picker's result
 * then arrives in onActivityResult, which copies the stored QR resource to the chosen location.
 */
package net.evsara.dradetix;

import app.media.MediaUtil;

import app.ui.listeners.AppPreferences;
import app.ui.listeners.SaveLogLongClickListener;
import app.ui.listeners.SettingsClickListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;

public final class SettingsActivity extends Activity {
    public static final int NONE = 0;

    /**
     * Single column that every add* helper appends to, so views appear in the order the helpers
     * are called; it must exist before any helper runs.
     */
    public LinearLayout contentLayout;
    public AppPreferences preferences;
    // 长按二维码保存时要写出的资源
    public int qrResourceId;

    @Override
    public final void attachBaseContext(Context newBase) {
        // Wraps the base context with the one MediaUtil.applyLanguageContext returns before the
        // activity uses it, so every getString call in this activity resolves through that
        // context.
        super.attachBaseContext(MediaUtil.applyLanguageContext(newBase));
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // A picker opened before a recreation still saves the QR image it was opened for.
        if (state != null) {
            // Restores the value written in onSaveInstanceState; on a fresh start it keeps its
            // default of 0.
            qrResourceId = state.getInt("qrResourceId");
        }
        preferences = new AppPreferences(this);
        ScrollView scrollView = new ScrollView(this);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding is 24 dp and vertical padding 28 dp, converted to pixels for the
        // current screen.
        int p = dp(24);
        contentLayout.setPadding(p, dp(28), p, dp(28));
        contentLayout.setBackgroundColor(getColor(R.color.dradetix_background));
        scrollView.setBackgroundColor(getColor(R.color.dradetix_background));
        scrollView.addView(contentLayout);
        setContentView(scrollView);
        // A missing or unrecognised page value falls through to the final else and shows the main
        // settings menu.
        String page = getIntent().getStringExtra("page");
        if ("privacy".equals(page)) {
            addTitle(getString(R.string.privacy_title));
            addBodyText(getString(R.string.privacy_body));
        } else if ("about".equals(page)) {
            addTitle(getString(R.string.about));
            addBodyText(getString(R.string.about_body));
            addSectionHeader(getString(R.string.version_name, "0.2.1", Integer.valueOf(2)));
        } else if ("help".equals(page)) {
            addTitle(getString(R.string.help_title));
            // Rewrites wording in the localized help body before showing it; for example, "Pause
            // recording" becomes "Pause saving video locally" and "Recordings" becomes "Camera
            // monitoring videos". Each replace matches exact text, so a string absent from the
            // resource is left as it is.
            addBodyText(getString(R.string.help_body)
                    .replace("\u6682\u505c\u5f55\u50cf", "\u6682\u505c\u4fdd\u5b58\u89c6\u9891\u5230\u672c\u5730")
                    .replace("\u6062\u590d\u5f55\u50cf", "\u76d1\u63a7\u89c6\u9891\u4fdd\u5b58\u5230\u672c\u5730")
                    .replace("\u6682\u505c\u6216\u6062\u590d Camera \u5f55\u50cf",
                            "\u6682\u505c\u6216\u6062\u590d Camera \u672c\u5730\u89c6\u9891\u4fdd\u5b58")
                    .replace("Pause recording", "Pause saving video locally")
                    .replace("Resume recording", "Save monitoring video locally")
                    .replace("Pause or resume Camera recording", "Pause or resume Camera local video saving")
                    .replace("\u201c\u622a\u56fe\u201d", "\u201c\u76d1\u63a7\u622a\u56fe\u201d")
                    .replace("\u201c\u5f55\u50cf\u201d",
                            "\u201c\u6444\u50cf\u5934\u76d1\u63a7\u89c6\u9891\u5217\u8868\u201d")
                    .replace("\u201c\u4fdd\u5b58\u5230\u672c\u673a\u201d",
                            "\u201c\u76d1\u63a7\u89c6\u9891\u540c\u6b65\u5230\u672c\u673a\u201d")
                    .replace("Screenshot", "Monitor screenshot")
                    .replace("Recordings", "Camera monitoring videos")
                    .replace("Save locally", "Sync monitoring video locally"));
            addSectionHeader(getString(R.string.help_storage_title));
            addBodyText(getString(R.string.help_storage_body));
            addSectionHeader(getString(R.string.help_feedback_title));
            addBodyText(getString(R.string.help_feedback_body));
            // Adds a caption and a long-pressable JPEG QR image; the last two arguments are the
            // file-name prefix and suffix handed to the long-press listener.
            addQrImage(
                    R.drawable.weilu_tech_qr,
                    getString(R.string.weilu_tech_account),
                    "image/jpeg",
                    "Example-Studio-",
                    ".jpg"
            );
        } else if ("support".equals(page)) {
            addTitle(getString(R.string.support_title));
            TextView warning = new TextView(this);
            warning.setText(R.string.support_warning);
            warning.setTextColor(Color.parseColor("#666666"));
            warning.setTextSize(20);
            warning.setGravity(Gravity.CENTER);
            warning.setPadding(0, dp(12), 0, dp(12));
            // Built inline rather than with addBodyText, so this warning is larger, grey, centred
            // and has no link detection.
            contentLayout.addView(warning, buildLayoutParams(dp(12)));

            addBodyText(getString(R.string.wechat_save_instruction));
            addQrImage(
                    R.drawable.wechat_support,
                    getString(R.string.wechat),
                    "image/png",
                    "DradeTix-WeChat-",
                    ".png"
            );
            addBodyText(getString(R.string.support_footer));
        } else {
            addTitle(getString(R.string.settings));
            // The seven menu listeners receive the indexes 0 to 6 in the order the buttons are
            // added; the index is the only thing that tells them apart.
            addPrimaryButton(getString(R.string.privacy_policy),
                    new SettingsClickListener(this, 0));
            addPrimaryButton(getString(R.string.about),
                    new SettingsClickListener(this, 1));
            addPrimaryButton(getString(R.string.usage_help),
                    new SettingsClickListener(this, 2));
            addPrimaryButton(getString(R.string.support_developer),
                    new SettingsClickListener(this, 3));
            addSectionHeader(getString(R.string.general_settings));
            addSecondaryButton(getString(R.string.language),
                    new SettingsClickListener(this, 4));
            addSecondaryButton(getString(R.string.battery_optimization_settings),
                    new SettingsClickListener(this, 5));
            String batteryHint = getString(R.string.battery_optimization_hint);
            TextView hintView = new TextView(this);
            hintView.setText(batteryHint);
            hintView.setTextColor(0xFF65736F);
            hintView.setTextSize(13);
            hintView.setLineSpacing(dp(2), 1f);
            hintView.setPadding(dp(6), 0, dp(6), dp(6));
            // Grey hint placed directly under the battery button with smaller side padding than
            // the buttons.
            contentLayout.addView(hintView, buildLayoutParams(dp(12)));
            addSectionHeader(getString(R.string.camera_settings));
            addSecondaryButton(getString(R.string.reset_pin),
                    new SettingsClickListener(this, 6));
        }
    }

    public final void addTitle(String value) {
        TextView title = new TextView(this);
        title.setText(value);
        title.setTextColor(getColor(R.color.dradetix_text));
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(8), 0, dp(18));
        contentLayout.addView(title, buildLayoutParams(0));
    }

    public final void addBodyText(String value) {
        TextView body = new TextView(this);
        body.setText(value);
        body.setTextColor(getColor(R.color.dradetix_text));
        body.setTextSize(16);
        body.setLineSpacing(dp(3), 1f);
        // Web URLs in the body text become clickable links; other kinds of text are not linked.
        body.setAutoLinkMask(Linkify.WEB_URLS);
        body.setLinksClickable(true);
        contentLayout.addView(body, buildLayoutParams(dp(12)));
    }

    /**
     * Adds a centred caption followed by a full-width image of resourceId. The white background
     * and 10 dp padding keep a margin around the code on the app's own background. The long-press
     * listener receives the same resource ID, MIME type and file-name parts that this method is
     * given.
     */
    public final void addQrImage(int resourceId, String captionText, String mimeType, String filePrefix, String filePostfix) {
        TextView caption = new TextView(this);
        caption.setText(captionText);
        caption.setTextColor(getColor(R.color.dradetix_text));
        caption.setTextSize(17);
        caption.setGravity(Gravity.CENTER);
        contentLayout.addView(caption, buildLayoutParams(dp(8)));

        ImageView qrView = new ImageView(this);
        qrView.setImageResource(resourceId);
        qrView.setAdjustViewBounds(true);
        qrView.setBackgroundColor(Color.WHITE);
        qrView.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Same layout as buildLayoutParams, but with a 24 dp bottom margin instead of the usual 12
        // dp.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.bottomMargin = dp(24);
        contentLayout.addView(qrView, layout);
        qrView.setOnLongClickListener(new SaveLogLongClickListener(
                this,
                resourceId,
                mimeType,
                filePrefix,
                filePostfix
        ));
    }

    /**
     * Full-width filled button with white text and a minimum height of 52 dp; setAllCaps(false)
     * keeps the label exactly as the resource writes it.
     */
    public final void addPrimaryButton(String value, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setBackgroundResource(R.drawable.bg_primary_button);
        button.setTextColor(Color.WHITE);
        button.setMinHeight(dp(52));
        button.setOnClickListener(action);
        contentLayout.addView(button, buildLayoutParams(dp(12)));
    }

    /**
     * Smaller, dark-text variant of the primary button used for the settings entries, with the
     * same 52 dp minimum height and 12 dp spacing.
     */
    public final void addSecondaryButton(String value, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(0xFF10201D);
        button.setBackgroundResource(R.drawable.bg_secondary_button);
        button.setMinHeight(dp(52));
        button.setPadding(dp(14), dp(4), dp(14), dp(4));
        button.setOnClickListener(action);
        contentLayout.addView(button, buildLayoutParams(dp(12)));
    }

    public final void addSectionHeader(String value) {
        TextView header = new TextView(this);
        header.setText(value);
        header.setTextColor(0xFF54625F);
        header.setTextSize(16);
        header.setPadding(0, dp(18), 0, dp(8));
        contentLayout.addView(header, buildLayoutParams(0));
    }

    /**
     * The margin is in pixels; callers pass either a dp() result or 0.
     */
    public final LinearLayout.LayoutParams buildLayoutParams(int bottomMargin) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.bottomMargin = bottomMargin;
        return layout;
    }

    /**
     * Converts density-independent units to whole pixels and rounds to the nearest value. For
     * example, at density 2.75, dp(24) = round(66.0) = 66; at density 1.5, dp(3) = round(4.5) = 5.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Keeps the QR resource ID across recreation so that a picker result arriving after a
        // rotation still knows which image to write.
        state.putInt("qrResourceId", qrResourceId);
    }

    public final void openPage(String page) {
        // Opens a new instance of this same activity; its onCreate reads the page extra to choose
        // the content.
        startActivity(new Intent(this, SettingsActivity.class).putExtra("page", page));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request code 701 when the user confirmed and a target URI came back;
        // cancelled pickers and other request codes are ignored.
        if (requestCode == 701 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Try-with-resources closes both streams whether the copy succeeds or fails.
            try (
                    InputStream input = getResources().openRawResource(qrResourceId);
                    OutputStream output = getContentResolver().openOutputStream(data.getData())
            ) {
                // openOutputStream can return null; throwing here routes that case to the same
                // failure toast as I/O errors.
                if (output == null) {
                    throw new IllegalStateException("no output");
                }
                byte[] buffer = new byte[8192];
                int count;
                // Copies 8 KB at a time until read returns -1 at the end of the resource.
                while ((count = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, count);
                }
                output.flush();
                Toast.makeText(this, R.string.qr_saved, Toast.LENGTH_SHORT).show();
            } catch (Exception error) {
                Toast.makeText(this, R.string.qr_save_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
