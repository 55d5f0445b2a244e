/*
 * Background task that downloads one recording from the camera's HTTP API into a local file. It
 * opens a plain HTTP GET with the path URL-encoded in the query and the PIN in a request header,
 * and it requires a 200 response. It then creates the destination's parent directory if needed and
 * streams the body into the file. The result, either the file or the IOException, is posted to the
 * client's handler as a CallbackMessage, so the callback runs on the handler's thread. The
 * connection is disconnected whether the download succeeds or fails.
 */
package app.ui.actions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import tasks.CallbackMessage;
import net.evsara.dradetix.manager.ApiClient;

public final class DownloadRecordingRunnable implements Runnable {
    public final ApiClient client;
    public final ApiClient.DownloadCallback callback;
    public final File destination;
    public final String host;
    public final String path;
    public final String pin;
    public final int port;

    public DownloadRecordingRunnable(ApiClient apiClient, String path, String host, int port, String pin, File file, ApiClient.DownloadCallback downloadCallback) {
        this.client = apiClient;
        this.path = path;
        this.host = host;
        this.port = port;
        this.pin = pin;
        this.destination = file;
        this.callback = downloadCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiClient apiClient = this.client;
        String str = this.path;
        String str2 = this.host;
        int i = this.port;
        String str3 = this.pin;
        File file = this.destination;
        ApiClient.DownloadCallback downloadCallback = this.callback;
        Objects.requireNonNull(apiClient);
        HttpURLConnection httpURLConnection = null;
        try {
            String encode = URLEncoder.encode(str, StandardCharsets.UTF_8.name());
            httpURLConnection = (HttpURLConnection) new URL("http", str2, i, "/api/v1/recordings/file?path=" + encode).openConnection();
            // Connecting may take up to 5 seconds. Each read may wait up to 30 seconds without
            // data before it times out.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setRequestProperty("X-DradeTix-Pin", str3);
            int responseCode = httpURLConnection.getResponseCode();
            // Any status other than 200 becomes an IOException whose message is the status after a
            // fixed prefix, so 404 gives CAMERA_HTTP_ERROR:404. It then takes the same cleanup and
            // error path as a network failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("CAMERA_HTTP_ERROR:" + responseCode);
            }
            File parentFile = file.getParentFile();
            // A missing parent directory is created together with any missing ancestors. A null
            // parent means the destination has no directory part, so nothing needs creating.
            if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                throw new IOException("CREATE_DOWNLOAD_DIR_FAILED");
            }
            InputStream inputStream = httpURLConnection.getInputStream();
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    // Copies in 64 KiB chunks until read returns -1. Each write uses only the
                    // count actually read, because the last chunk is usually shorter than the
                    // buffer; a 100,000-byte body is written as 65,536 bytes and then 34,464.
                    byte[] buffer = new byte[65536];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                } catch (Throwable th) {
                    try {
                        fileOutputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                fileOutputStream.close();
            } catch (Throwable th3) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable th4) {
                        th3.addSuppressed(th4);
                    }
                }
                throw th3;
            }
            inputStream.close();
            // The file reaches the callback (code 15) only after both streams have closed without
            // error.
            apiClient.handler.post(new CallbackMessage(downloadCallback, file, 15));
        } catch (IOException e) {
            // Remove the partial download before reporting the failure
            if (file.exists()) {
                file.delete();
            }
            // The failure path hands the exception to CallbackMessage with code 16, after removing
            // whatever part of the file was written.
            apiClient.handler.post(new CallbackMessage(downloadCallback, e, 16));
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
