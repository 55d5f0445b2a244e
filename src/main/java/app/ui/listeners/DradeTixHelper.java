/*
 * Turns error codes from the camera client into screen text and starts the analytics SDK.
 * errorMessage splits the code at the first colon: the part before picks a string resource, and
 * the part after is shown in parentheses. A code it does not know shows the unknown text followed
 * by the whole raw error. onPrivacyAccepted records consent with the SDK before start initialises
 * it.
 */
package app.ui.listeners;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

import net.evsara.dradetix.MainActivity;
import net.evsara.dradetix.R;

/** Error texts for the manager screens, and the analytics start. */
public final class DradeTixHelper {
    /**
     * Known codes show their text with the detail after ':' in parentheses; unknown ones show the
     * unknown text with the whole error.
     */
    public static String errorMessage(Context context, String error) {
        // Example: "CAMERA_HTTP_ERROR:503" gives code "CAMERA_HTTP_ERROR" and detail "503".
        // "PIN_INVALID" has no colon, so its detail is empty and no parentheses are added. With
        // two colons the detail keeps everything after the first.
        int index = error.indexOf(':');
        String code = index >= 0 ? error.substring(0, index) : error;
        String detail = index >= 0 ? error.substring(index + 1) : "";
        int messageId;
        switch (code) {
            case "PIN_INVALID":
                messageId = R.string.error_pin_invalid;
                break;
            case "CAMERA_CONNECT_FAILED":
                messageId = R.string.error_camera_connect_failed;
                break;
            case "CAMERA_HTTP_ERROR":
                messageId = R.string.error_camera_http_error;
                break;
            case "DELETE_FAILED":
                messageId = R.string.error_delete_failed;
                break;
            case "CREATE_DOWNLOAD_DIR_FAILED":
                messageId = R.string.error_create_download_dir_failed;
                break;
            default:
                messageId = R.string.error_unknown;
                // An unknown code keeps the whole text, so "timeout" shows the unknown message
                // followed by " (timeout)".
                detail = error;
                break;
        }
        String message = context.getString(messageId);
        // A known code with nothing after its colon, such as "DELETE_FAILED:", shows the plain
        // message.
        return detail.isEmpty() ? message : message + " (" + detail + ")";
    }

    /** Starts analytics; only called once privacy was accepted. The app key is a placeholder. */
    public static void start(Context context) {
        UMConfigure.init(context, "DRADETIX_APP_KEY_PLACEHOLDER", "default", UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    public static void onPrivacyAccepted(MainActivity activity) {
        Context context = activity.getApplicationContext();
        // The grant is submitted before init runs.
        UMConfigure.submitPolicyGrantResult(context, true);
        start(context);
    }
}
