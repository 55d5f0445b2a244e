package app.ui.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import app.media.MediaHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Wrapper around the app's SharedPreferences: privacy decision, app mode, language,
 * device id, camera and recording state, and the PIN hash.
 */
public final class AppPreferences {
    public final SharedPreferences prefs;

    public AppPreferences(Context context) {
        // Other classes edit this file directly, e.g. pin_hash, so the file name and keys must
        // stay in step with them.
        prefs = context.getSharedPreferences("dradetix_state", Context.MODE_PRIVATE);
    }

    public boolean isFrontCamera() {
        return prefs.getBoolean("front_camera", false);
    }

    public void setFrontCamera(boolean front) {
        prefs.edit().putBoolean("front_camera", front).apply();
    }

    /** The app language, or "system" when none is stored. */
    public String getLanguage() {
        return prefs.getString("language", "system");
    }

    /** Records that the privacy decision was made and whether it was accepted. */
    public void setPrivacyDecision(boolean accepted) {
        // commit writes synchronously, so the decision is stored before the caller continues,
        // unlike the apply calls elsewhere.
        prefs.edit().putBoolean("privacy_decided", true)
                .putBoolean("privacy_accepted", accepted).commit();
    }

    /** The stored app mode; 1 if the stored name can't be parsed. */
    public int getMode() {
        String name = prefs.getString("mode", "UNSET");
        // Only IllegalArgumentException maps to mode 1; any other exception from modeOrdinal
        // propagates.
        try {
            return MediaHelper.modeOrdinal(name);
        } catch (IllegalArgumentException e) {
            return 1;
        }
    }

    public void setMode(int mode) {
        prefs.edit().putString("mode", MediaHelper.modeName(mode)).apply();
    }

    /** A stable per-installation device id (random UUID, generated once). */
    public String getDeviceId() {
        String id = prefs.getString("device_id", null);
        // Generated on first use and kept afterwards; the id is returned at once, even though
        // apply persists it asynchronously.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** Whether recording is marked as on. */
    public boolean isRecording() {
        return prefs.getBoolean("recording", false);
    }

    public void setRecording(boolean recording) {
        prefs.edit().putBoolean("recording", recording).apply();
    }

    /** Whether a PIN hash has been stored. */
    public boolean hasPin() {
        // Checks presence only; the stored value is not read.
        return prefs.contains("pin_hash");
    }

    /** SHA-256 of the string as lowercase hex. */
    public static String sha256Hex(String pin) {
        try {
            // UTF-8 fixes the byte encoding, so the same PIN always gives the same hash.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // b & 0xff keeps each byte non-negative and %02x pads it to two digits, so 32
                // digest bytes give 64 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
