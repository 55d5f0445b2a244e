/*
 * Talks to a camera's HTTP API and sends the PIN in a header on every request. request does
 * blocking work on whatever thread calls it and answers by posting to the main-looper handler, so
 * callbacks can touch views. download hands its work to the shared executor, and shutdown stops
 * that executor's work.
 */
package net.evsara.dradetix.manager;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.actions.DownloadRecordingRunnable;
import app.ui.actions.ReportFailureRunnable;

/** HTTP client for a camera's API; answers are posted to the main looper. */
public final class ApiClient {
    /**
     * Cached pool: each concurrent task gets a thread, idle threads are reused, so parallel
     * fetches and downloads do not wait on each other.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Runs on the calling thread; callers run it on the executor. */
    public void request(String host, int port, String pin, String method, String path, ResponseCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http", host, port, path).openConnection();
            // Connecting waits up to 5 s and each read up to 10 s. A timeout surfaces as an
            // IOException and goes to the catch.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-DradeTix-Pin", pin);
            int code = connection.getResponseCode();
            // Any 2xx counts as success, and the body is read whole into memory before the
            // callback sees it.
            if (code >= 200 && code < 300) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                // Decoded as UTF-8 whatever charset the response declares.
                String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                handler.post(() -> callback.onSuccess(body));
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                handler.post(() -> callback.onError("PIN_INVALID"));
            } else {
                handler.post(() -> callback.onError("CAMERA_HTTP_ERROR:" + code));
            }
        } catch (IOException e) {
            // I/O failures reach the callback through ReportFailureRunnable, also posted to the
            // main looper.
            handler.post(new ReportFailureRunnable(callback, e, 0));
        } finally {
            // Null when the URL or the connection could not be created.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void download(String host, int port, String pin, String path, File file, DownloadCallback callback) {
        executor.execute(new DownloadRecordingRunnable(this, path, host, port, pin, file, callback));
    }

    public void shutdown() {
        // Interrupts running tasks and refuses new ones.
        executor.shutdownNow();
    }

    public interface ResponseCallback {
        void onSuccess(String body);

        void onError(String error);
    }

    public interface DownloadCallback {
        void onSuccess(File file);

        void onError(IOException error);
    }
}
