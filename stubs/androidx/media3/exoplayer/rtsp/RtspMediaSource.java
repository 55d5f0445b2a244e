// Stand-in for androidx.media3's RtspMediaSource: an RTSP/1.0 session over one TCP connection
// (OPTIONS, DESCRIBE, SETUP of every media track with RTP interleaved on the connection, PLAY),
// each request with Basic credentials when the URI carries user:password.
// The video size comes from the SDP (a=x-dimensions:W,H or a=framesize:PT W-H); the RTP data is
// read and dropped.
package androidx.media3.exoplayer.rtsp;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RtspMediaSource implements MediaSource {
    public static final long DEFAULT_TIMEOUT_MS = 8000;

    private final Uri uri;
    private final int timeoutMs;
    private Socket socket;
    private boolean closed;
    private InputStream in;
    private OutputStream out;
    private int cSeq;
    private String authorization = "";

    private RtspMediaSource(Uri uri, int timeoutMs) {
        this.uri = uri;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public VideoSize open() throws IOException {
        Socket s = new Socket();
        synchronized (this) {
            if (closed) {
                throw new SocketException("Media source closed");
            }
            socket = s;
        }
        // The connection opens at once and no keep-alive is ever sent later, while media3 sends
        // one periodically within the server's session timeout.
        s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort()), timeoutMs);
        s.setSoTimeout(timeoutMs);
        in = new BufferedInputStream(s.getInputStream());
        out = s.getOutputStream();

        String url = uri.toString();
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            url = url.replace(uri.getEncodedUserInfo() + "@", "");
            // This header is sent with every request from the start, while media3 waits for a 401
            // and answers its WWW-Authenticate challenge with Basic or Digest.
            authorization = "Authorization: Basic "
                    + Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8)) + "\r\n";
        }
        request("OPTIONS", url, "");
        Map<String, String> describe = new HashMap<>();
        String sdp = request("DESCRIBE", url, "Accept: application/sdp\r\n", describe);
        String base = describe.containsKey("content-base") ? describe.get("content-base") : url;

        // One control URL per media section; the size may be at session or media level.
        List<String> controls = new ArrayList<>();
        int width = 0;
        int height = 0;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                controls.add(base);
            } else if (line.startsWith("a=control:") && !controls.isEmpty()) {
                controls.set(controls.size() - 1, resolve(base, line.substring(10).trim()));
            } else if (line.startsWith("a=x-dimensions:")) {
                String[] wh = line.substring(15).trim().split(",");
                width = Integer.parseInt(wh[0].trim());
                height = Integer.parseInt(wh[1].trim());
            } else if (line.startsWith("a=framesize:")) {
                String[] wh = line.substring(line.indexOf(' ') + 1).trim().split("-");
                width = Integer.parseInt(wh[0].trim());
                height = Integer.parseInt(wh[1].trim());
            }
        }

        String session = null;
        // Every media section is set up here, while media3 sets up only tracks whose format it
        // supports.
        for (int i = 0; i < controls.size(); i++) {
            Map<String, String> setup = new HashMap<>();
            request("SETUP", controls.get(i), "Transport: RTP/AVP/TCP;unicast;interleaved=" + (2 * i) + "-" + (2 * i + 1)
                    + "\r\n" + (session == null ? "" : "Session: " + session + "\r\n"), setup);
            if (session == null && setup.containsKey("session")) {
                session = setup.get("session").split(";")[0].trim();
            }
        }
        request("PLAY", base, (session == null ? "" : "Session: " + session + "\r\n") + "Range: npt=0.000-\r\n");
        // A live stream may pause (e.g. while the camera's looper is idle), so the data is read without a timeout.
        s.setSoTimeout(0);
        // The size comes only from SDP attributes here, while media3 learns it from the decoded
        // stream.
        return width > 0 && height > 0 ? new VideoSize(width, height) : VideoSize.UNKNOWN;
    }

    @Override
    public void load() throws IOException {
        byte[] buffer = new byte[16 * 1024];
        while (in.read(buffer) != -1) {
            // Nothing is decoded.
        }
        throw new EOFException("RTSP connection closed by the server");
    }

    @Override
    public synchronized void close() {
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    private static String resolve(String base, String control) {
        if (control.equals("*")) {
            return base;
        }
        if (control.toLowerCase(Locale.US).startsWith("rtsp://")) {
            return control;
        }
        return base.endsWith("/") ? base + control : base + "/" + control;
    }

    private String request(String method, String url, String headers) throws IOException {
        return request(method, url, headers, new HashMap<>());
    }

    /** Sends one request and returns the reply body; the reply headers go to replyHeaders with lower-case names. */
    private String request(String method, String url, String headers, Map<String, String> replyHeaders) throws IOException {
        cSeq++;
        out.write((method + " " + url + " RTSP/1.0\r\nCSeq: " + cSeq + "\r\nUser-Agent: ExoPlayerLib\r\n"
                + authorization + headers + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
        String status = readLine();
        String line;
        while (!(line = readLine()).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                replyHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String[] parts = status.split(" ");
        // Any status other than 200 fails here, redirects included, while media3 follows a
        // redirect on DESCRIBE and retries after a 401.
        if (parts.length < 2 || !parts[0].startsWith("RTSP/") || !parts[1].equals("200")) {
            throw new IOException(method + " failed: " + status);
        }
        int length = replyHeaders.containsKey("content-length") ? Integer.parseInt(replyHeaders.get("content-length")) : 0;
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n == -1) {
                throw new EOFException("RTSP connection closed by the server");
            }
            read += n;
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new EOFException("RTSP connection closed by the server");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    public static final class Factory {
        private long timeoutMs = DEFAULT_TIMEOUT_MS;

        /** RTP is always carried on the RTSP connection here. */
        public Factory setForceUseRtpTcp(boolean forceUseRtpTcp) {
            return this;
        }

        public Factory setTimeoutMs(long timeoutMs) {
            // The timeout is not checked here, while media3 requires a positive value.
            this.timeoutMs = timeoutMs;
            return this;
        }

        public RtspMediaSource createMediaSource(MediaItem mediaItem) {
            return new RtspMediaSource(mediaItem.localConfiguration.uri, (int) timeoutMs);
        }
    }
}
