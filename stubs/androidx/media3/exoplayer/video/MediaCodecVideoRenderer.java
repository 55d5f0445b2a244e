// Stand-in for androidx.media3's MediaCodecVideoRenderer: marks that a player has video output.
// No decoder is built: nothing is decoded or drawn.
package androidx.media3.exoplayer.video;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

public final class MediaCodecVideoRenderer implements Renderer {
    /**
     * Both arguments are ignored, so no decoder is chosen, whereas the media3 renderer uses the
     * selector to pick its decoder.
     */
    public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector) {
    }

    @Override
    public int getTrackType() {
        return C.TRACK_TYPE_VIDEO;
    }
}
