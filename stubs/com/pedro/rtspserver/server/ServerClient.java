// Stand-in for pedro's RTSP server ServerClient: one connected RTSP client. Its thread answers
// OPTIONS, DESCRIBE, SETUP, PLAY and TEARDOWN (all but OPTIONS only with the server's credentials,
// if it has any); after PLAY a second thread sends the queued
// frames as RTP packets, interleaved on the RTSP connection or by UDP to the client's ports.
package com.pedro.rtspserver.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ServerClient implements Runnable {
    private static final int MAX_RTP_PAYLOAD = 1400;

    private final RtspServer server;
    private final Socket socket;
    private final String session = Integer.toHexString(System.identityHashCode(this));
    // Per track (0 video, 1 audio): interleaved channel, UDP port (-1 for TCP), RTP sequence.
    private final int[] channels = {0, 2};
    private final int[] udpPorts = {-1, -1};
    private final int[] sequences = new int[2];
    private DatagramSocket udpSocket;
    private OutputStream out;
    final BlockingQueue<Frame> queue = new ArrayBlockingQueue<>(120);
    volatile boolean playing;

    ServerClient(RtspServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void stopClient() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Closed either way.
        }
    }

    @Override
    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
            String requestLine;
            while ((requestLine = in.readLine()) != null) {
                if (requestLine.isEmpty()) {
                    continue;
                }
                Map<String, String> headers = new HashMap<>();
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                    }
                }
                if (headers.containsKey("content-length")) {
                    in.skip(Integer.parseInt(headers.get("content-length")));
                }
                String[] parts = requestLine.split(" ");
                if (!answer(parts[0], parts.length > 1 ? parts[1] : "", headers)) {
                    break;
                }
            }
        } catch (IOException ignored) {
            // The client left or was stopped.
        } finally {
            playing = false;
            stopClient();
            if (udpSocket != null) {
                udpSocket.close();
            }
            server.clientClosed(this);
        }
    }

    // Answers one request; false after TEARDOWN.
    private boolean answer(String method, String url, Map<String, String> headers) throws IOException {
        String response = "RTSP/1.0 200 OK\r\nCSeq: " + headers.get("cseq") + "\r\n";
        String body = "";
        boolean allowed = "OPTIONS".equals(method) || server.authorized(headers.get("authorization"));
        switch (allowed ? method : "401") {
            case "OPTIONS":
                response += "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
                break;
            case "DESCRIBE":
                body = server.sdp(socket.getLocalAddress());
                response += "Content-Base: " + (url.endsWith("/") ? url : url + "/") + "\r\n"
                        + "Content-Type: application/sdp\r\n"
                        + "Content-Length: " + body.length() + "\r\n";
                break;
            case "SETUP":
                int track = url.contains("trackID=1") ? 1 : 0;
                String transport = headers.getOrDefault("transport", "RTP/AVP/TCP;unicast;interleaved=" + channels[track] + "-" + (channels[track] + 1));
                for (String part : transport.split(";")) {
                    if (part.startsWith("interleaved=")) {
                        channels[track] = Integer.parseInt(part.substring(12).split("-")[0]);
                    } else if (part.startsWith("client_port=") && !transport.contains("TCP")) {
                        udpPorts[track] = Integer.parseInt(part.substring(12).split("-")[0]);
                        if (udpSocket == null) {
                            udpSocket = new DatagramSocket();
                        }
                    }
                }
                response += "Transport: " + transport + "\r\nSession: " + session + "\r\n";
                break;
            case "PLAY":
                response += "Session: " + session + "\r\nRange: npt=0.000-\r\n";
                if (!playing) {
                    playing = true;
                    Thread sender = new Thread(this::sendFrames, "RtspClientSender");
                    sender.setDaemon(true);
                    sender.start();
                }
                break;
            case "TEARDOWN":
                response += "Session: " + session + "\r\n";
                break;
            case "401":
                response = "RTSP/1.0 401 Unauthorized\r\nCSeq: " + headers.get("cseq")
                        + "\r\nWWW-Authenticate: Basic realm=\"DradeTix\"\r\n";
                break;
            default:
                response = "RTSP/1.0 501 Not Implemented\r\nCSeq: " + headers.get("cseq") + "\r\n";
                break;
        }
        synchronized (out) {
            out.write((response + "\r\n" + body).getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        return !"TEARDOWN".equals(method);
    }

    private void sendFrames() {
        try {
            while (!socket.isClosed()) {
                Frame frame = queue.poll(500, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    send(frame);
                    if (frame.track == 0) {
                        server.sentVideoFrames.incrementAndGet();
                    }
                }
            }
        } catch (IOException | InterruptedException error) {
            stopClient();
        }
    }

    // Splits a frame into RTP packets; the last one carries the marker bit.
    private void send(Frame frame) throws IOException {
        int track = frame.track;
        long timestamp = track == 0 ? frame.ptsUs * 90L / 1000L : frame.ptsUs * server.sampleRate / 1_000_000L;
        int ssrc = session.hashCode() + track;
        for (int offset = 0; offset < frame.data.length; offset += MAX_RTP_PAYLOAD) {
            int size = Math.min(MAX_RTP_PAYLOAD, frame.data.length - offset);
            int sequence = sequences[track]++;
            byte[] packet = new byte[4 + 12 + size];
            packet[0] = '$';
            packet[1] = (byte) channels[track];
            packet[2] = (byte) ((12 + size) >> 8);
            packet[3] = (byte) (12 + size);
            packet[4] = (byte) 0x80;
            packet[5] = (byte) ((offset + size == frame.data.length ? 0x80 : 0) | (track == 0 ? 96 : 97));
            packet[6] = (byte) (sequence >> 8);
            packet[7] = (byte) sequence;
            for (int i = 0; i < 4; i++) {
                packet[8 + i] = (byte) (timestamp >> (24 - 8 * i));
                packet[12 + i] = (byte) (ssrc >> (24 - 8 * i));
            }
            System.arraycopy(frame.data, offset, packet, 16, size);
            if (udpPorts[track] > 0) {
                udpSocket.send(new DatagramPacket(packet, 4, 12 + size, socket.getInetAddress(), udpPorts[track]));
            } else {
                synchronized (out) {
                    out.write(packet);
                }
            }
        }
    }

    static final class Frame {
        final int track;
        final byte[] data;
        final long ptsUs;

        Frame(int track, byte[] data, long ptsUs) {
            this.track = track;
            this.data = data;
            this.ptsUs = ptsUs;
        }
    }
}
