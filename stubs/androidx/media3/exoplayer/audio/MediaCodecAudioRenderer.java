// Stand-in for androidx.media3's MediaCodecAudioRenderer: marks that a player has audio output.
// No decoder is built: nothing is decoded or played.
package androidx.media3.exoplayer.audio;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

public final class MediaCodecAudioRenderer implements Renderer {
    /**
     * The arguments are ignored here, while media3's renderer queries decoders through the
     * selector.
     */
    public MediaCodecAudioRenderer(Context context, MediaCodecSelector mediaCodecSelector) {
    }

    @Override
    public int getTrackType() {
        return C.TRACK_TYPE_AUDIO;
    }
}
