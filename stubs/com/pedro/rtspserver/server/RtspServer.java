// Stand-in for pedro's RTSP server stream client (what RtspServerCamera2.getStreamClient gives):
// a small RTSP server on plain sockets, one thread per client, that sends the camera's frames
// as RTP to the clients that PLAY.
package com.pedro.rtspserver.server;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class RtspServer {
    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    private final int port;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ServerClient> clients = new CopyOnWriteArrayList<>();
    final AtomicLong sentVideoFrames = new AtomicLong();
    final AtomicLong droppedVideoFrames = new AtomicLong();
    private volatile ClientListener clientListener;
    private volatile String authorization;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private int width;
    private int height;
    int sampleRate;
    private boolean stereo;

    public RtspServer(int port) {
        this.port = port;
    }

    public void setClientListener(ClientListener clientListener) {
        this.clientListener = clientListener;
    }

    /** Basic credentials that every request but OPTIONS must carry; an empty password lets no one in. */
    public void setAuthorization(String user, String password) {
        authorization = password.isEmpty() ? "" : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    boolean authorized(String header) {
        return authorization == null || !authorization.isEmpty() && authorization.equals(header);
    }

    public int getNumClients() {
        return clients.size();
    }

    public long getSentVideoFrames() {
        return sentVideoFrames.get();
    }

    public long getDroppedVideoFrames() {
        return droppedVideoFrames.get();
    }

    /** Opens the port; a port that cannot be opened throws IllegalStateException. */
    public void startServer(int width, int height, int sampleRate, boolean stereo) {
        this.width = width;
        this.height = height;
        this.sampleRate = sampleRate;
        this.stereo = stereo;
        ServerSocket socket;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
        } catch (IOException error) {
            throw new IllegalStateException(error.getMessage(), error);
        }
        serverSocket = socket;
        acceptThread = new Thread(() -> acceptClients(socket), "RtspServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stopServer() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
                // Closed either way.
            }
            serverSocket = null;
            // The port is free only once the thread blocked in accept has let go of it.
            try {
                acceptThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (ServerClient client : clients) {
            client.stopClient();
        }
        clients.clear();
    }

    /** Queues a frame of track 0 (video) or 1 (audio) for every playing client. */
    public void sendFrame(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] data = null;
        for (ServerClient client : clients) {
            if (!client.playing) {
                continue;
            }
            if (data == null) {
                data = new byte[info.size];
                ByteBuffer source = buffer.duplicate();
                source.position(info.offset);
                source.get(data);
            }
            if (!client.queue.offer(new ServerClient.Frame(track, data, info.presentationTimeUs)) && track == 0) {
                droppedVideoFrames.incrementAndGet();
            }
        }
    }

    private void acceptClients(ServerSocket socket) {
        while (true) {
            Socket connection;
            try {
                connection = socket.accept();
            } catch (IOException closed) {
                return;
            }
            ServerClient client = new ServerClient(this, connection);
            clients.add(client);
            mainHandler.post(() -> {
                ClientListener listener = clientListener;
                if (listener != null) {
                    listener.onClientConnected(client);
                }
            });
            Thread clientThread = new Thread(client, "RtspClient");
            clientThread.setDaemon(true);
            clientThread.start();
        }
    }

    void clientClosed(ServerClient client) {
        clients.remove(client);
        mainHandler.post(() -> {
            ClientListener listener = clientListener;
            if (listener != null) {
                listener.onClientDisconnected(client);
            }
        });
    }

    /** The session description: H264 video at the prepared size and AAC audio. */
    String sdp(InetAddress localAddress) {
        String address = (localAddress instanceof Inet6Address ? "IN IP6 " : "IN IP4 ")
                + localAddress.getHostAddress();
        int rateIndex = 0;
        while (rateIndex < AAC_SAMPLE_RATES.length - 1 && AAC_SAMPLE_RATES[rateIndex] != sampleRate) {
            rateIndex++;
        }
        int channels = stereo ? 2 : 1;
        // AudioSpecificConfig: AAC LC, sample rate index, channel count (always 4 hex digits).
        int config = (2 << 11) | (rateIndex << 7) | (channels << 3);
        return "v=0\r\n"
                + "o=- 0 0 " + address + "\r\n"
                + "s=Unnamed\r\n"
                + "c=" + address + "\r\n"
                + "t=0 0\r\n"
                + "a=control:*\r\n"
                + "m=video 0 RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1\r\n"
                + "a=framesize:96 " + width + "-" + height + "\r\n"
                + "a=x-dimensions:" + width + "," + height + "\r\n"
                + "a=control:trackID=0\r\n"
                + "m=audio 0 RTP/AVP 97\r\n"
                + "a=rtpmap:97 MPEG4-GENERIC/" + sampleRate + "/" + channels + "\r\n"
                + "a=fmtp:97 streamtype=5; profile-level-id=15; mode=AAC-hbr; config="
                + Integer.toHexString(config) + "; sizelength=13; indexlength=3; indexdeltalength=3\r\n"
                + "a=control:trackID=1\r\n";
    }
}
