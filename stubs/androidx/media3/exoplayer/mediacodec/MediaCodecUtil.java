// Stand-in for androidx.media3's MediaCodecUtil: lists decoders from android.media.MediaCodecList.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public final class MediaCodecUtil {
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private MediaCodecUtil() {
    }

    /** Decoders that support the mime type (and the secure / tunneled playback asked for). */
    public static List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling)
            throws DecoderQueryException {
        // Results are neither cached nor sorted here, unlike media3.
        List<MediaCodecInfo> infos = new ArrayList<>();
        try {
            for (android.media.MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (codec.isEncoder()) {
                    continue;
                }
                for (String type : codec.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    android.media.MediaCodecInfo.CodecCapabilities caps = codec.getCapabilitiesForType(type);
                    boolean secureOk = caps.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
                    boolean tunnelOk = caps.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
                    // Decoders that require secure or tunneled playback are kept here even when it
                    // is not asked for, while media3 leaves them out.
                    if ((secure && !secureOk) || (tunneling && !tunnelOk)) {
                        continue;
                    }
                    infos.add(new MediaCodecInfo(codec.getName(), codec.isHardwareAccelerated()));
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return infos;
    }
}
