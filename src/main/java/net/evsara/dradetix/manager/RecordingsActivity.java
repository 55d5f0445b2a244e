/*
 * Shows the recordings on one camera whose host, API port and PIN come from the launching intent.
 * onCreate builds the view tree in code and calls loadRecordings. Its ListCallback either fills
 * listLayout with one row per entry or shows a single message. Each row wires play, download and
 * delete to listeners that act on that row's path. The activity owns its ApiClient and shuts it
 * down in onDestroy.
 */
package net.evsara.dradetix.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.evsara.dradetix.R;

import app.media.MediaUtil;
import app.ui.actions.FetchCameraRunnable;
import app.ui.actions.RecordingItemClickListener;
import app.ui.listeners.DialogButtonClickListener;
import app.ui.listeners.DradeTixHelper;

/** Lists the camera's recordings, newest first, with play, download and delete buttons. */
public final class RecordingsActivity extends Activity {

    public ApiClient apiClient;
    public String cameraHost;
    public int cameraApiPort;
    public String cameraPin;
    private LinearLayout listLayout;
    private TextView messageText;

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(MediaUtil.applyLanguageContext(newBase));
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        cameraHost = getIntent().getStringExtra("camera_host");
        // Defaults to 8080 when the extra is missing, the same default RecordingPlaybackActivity
        // uses.
        cameraApiPort = getIntent().getIntExtra("camera_api_port", 8080);
        cameraPin = getIntent().getStringExtra("camera_pin");
        // One client per activity; onDestroy stops its threads.
        apiClient = new ApiClient();

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(getColor(R.color.dradetix_background));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(20), dp(16), dp(20));
        scrollView.addView(content);

        TextView title = new TextView(this);
        title.setText(R.string.recordings);
        title.setTextColor(getColor(R.color.dradetix_text));
        title.setTextSize(26);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(4), 0, dp(14));
        content.addView(title);

        messageText = new TextView(this);
        messageText.setTextColor(getColor(R.color.dradetix_text));
        messageText.setTextSize(16);
        messageText.setGravity(Gravity.CENTER);
        // Hidden until there is an error or an empty list to report.
        messageText.setVisibility(View.GONE);
        content.addView(messageText);

        // Rows live apart from messageText, so a reload can clear rows without touching the
        // message view.
        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(listLayout);
        setContentView(scrollView);
        // Called after the views exist, because the answer writes into them.
        loadRecordings();
    }

    @Override
    public final void onDestroy() {
        apiClient.shutdown();
        super.onDestroy();
    }

    /** Asks the camera for its recordings; the answer replaces the list. */
    public final void loadRecordings() {
        // Every call replaces what is shown; DeleteRecordingCallback calls it again after a
        // delete.
        apiClient.executor.execute(new FetchCameraRunnable(apiClient, cameraHost, cameraApiPort, cameraPin,
                new ListCallback(), 1));
    }

    /** The last segment of a camera path, e.g. "2024/clip.mp4" gives "clip.mp4". */
    public static String fileName(String path) {
        // Without a slash the whole path is returned (lastIndexOf gives -1, plus 1 is 0); a
        // trailing slash gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public final int dp(int value) {
        // e.g. 16 dp at density 2.75 is 44 px after rounding.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showMessage(String message) {
        // Clearing rows here keeps a stale list from sitting under a failure or empty message.
        listLayout.removeAllViews();
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    private void addRow(String path, long size, long modifiedAt) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));

        TextView name = new TextView(this);
        name.setText(fileName(path));
        name.setTextColor(getColor(R.color.dradetix_text));
        name.setTextSize(16);
        row.addView(name);

        TextView details = new TextView(this);
        // The size is formatted for the device, then the time with US digits in the default time
        // zone; modifiedAt is read as milliseconds.
        details.setText(Formatter.formatFileSize(this, size) + "  "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(modifiedAt)));
        details.setTextColor(0xFF65736F);
        details.setTextSize(13);
        details.setPadding(0, dp(2), 0, dp(6));
        row.addView(details);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Play is the only button with the primary style.
        Button play = addButton(buttons, R.string.play, true);
        play.setOnClickListener(new RecordingItemClickListener(this, path, 0));
        Button download = addButton(buttons, R.string.download, false);
        // The button itself is passed along, so the download path can change it and restore it
        // later.
        download.setOnClickListener(new DialogButtonClickListener(this, path, download, 1));
        Button delete = addButton(buttons, R.string.delete, false);
        delete.setOnClickListener(new RecordingItemClickListener(this, path, 1));
        row.addView(buttons);
        listLayout.addView(row);
    }

    private Button addButton(LinearLayout buttons, int text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(primary ? Color.WHITE : 0xFF10201D);
        button.setBackgroundResource(primary ? R.drawable.bg_primary_button : R.drawable.bg_secondary_button);
        // Width 0 with weight 1 gives the three buttons equal widths, each 44 dp tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1);
        // Every button gets this end margin, including the last.
        lp.setMarginEnd(dp(6));
        buttons.addView(button, lp);
        return button;
    }

    private final class ListCallback implements ApiClient.ResponseCallback {
        @Override
        public void onSuccess(String body) {
            // Entries are collected first, so a parse failure partway shows the error instead of a
            // partial list.
            List<JSONObject> items = new ArrayList<>();
            try {
                JSONArray recordings = new JSONObject(body).getJSONArray("recordings");
                for (int i = 0; i < recordings.length(); i++) {
                    items.add(recordings.getJSONObject(i));
                }
            } catch (JSONException e) {
                onError(e.getMessage());
                return;
            }
            if (items.isEmpty()) {
                showMessage(getString(R.string.no_recordings));
                return;
            }
            // Hides any earlier message and drops old rows before the new ones are added.
            messageText.setVisibility(View.GONE);
            listLayout.removeAllViews();
            for (JSONObject item : items) {
                // Rows keep the camera's order. A missing path gives an empty name, and a missing
                // size or time gives 0.
                addRow(item.optString("path"), item.optLong("size"), item.optLong("modifiedAt"));
            }
        }

        @Override
        public void onError(String error) {
            // The failure replaces the list with one message that includes the mapped error.
            showMessage(getString(R.string.recordings_load_failed,
                    DradeTixHelper.errorMessage(RecordingsActivity.this, error)));
        }
    }
}
