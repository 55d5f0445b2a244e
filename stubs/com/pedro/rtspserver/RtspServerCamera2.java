// Stand-in for pedro's RTSP server RtspServerCamera2: the camera of Camera2Base streamed by an
// RTSP server listening on the given port.
package com.pedro.rtspserver;

import android.content.Context;
import android.media.MediaCodec;

import com.pedro.common.ConnectChecker;
import com.pedro.library.base.Camera2Base;
import com.pedro.library.view.OpenGlView;
import com.pedro.rtspserver.server.RtspServer;

import java.nio.ByteBuffer;

public class RtspServerCamera2 extends Camera2Base {
    private final RtspServer rtspServer;

    /**
     * connectChecker is ignored in both constructors, so no connection events are ever reported to
     * it.
     */
    public RtspServerCamera2(OpenGlView openGlView, ConnectChecker connectChecker, int port) {
        super(openGlView);
        rtspServer = new RtspServer(port);
    }

    public RtspServerCamera2(Context context, boolean useOpengl, ConnectChecker connectChecker, int port) {
        super(context, useOpengl);
        rtspServer = new RtspServer(port);
    }

    public RtspServer getStreamClient() {
        return rtspServer;
    }

    @Override
    protected void startStreamRtp() {
        rtspServer.startServer(width, height, sampleRate, stereo);
    }

    @Override
    protected void stopStreamRtp() {
        rtspServer.stopServer();
    }

    @Override
    protected void getVideoDataRtp(ByteBuffer videoBuffer, MediaCodec.BufferInfo info) {
        rtspServer.sendFrame(0, videoBuffer, info);
    }

    @Override
    protected void getAudioDataRtp(ByteBuffer audioBuffer, MediaCodec.BufferInfo info) {
        rtspServer.sendFrame(1, audioBuffer, info);
    }
}
