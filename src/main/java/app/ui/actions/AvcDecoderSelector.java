/*
 * Narrows the decoder list the media player gets for H.264 video on one family of devices.
 * getDecoderInfos first asks MediaCodecUtil for the full list that fits the MIME type and the
 * secure and tunneling needs. It filters that list only when the type is "video/avc", the
 * manufacturer or brand contains one of the listed strings, and the SDK level is 35 or higher. In
 * that case it keeps hardware-accelerated decoders and two named software decoders. Every other
 * type or device gets the library's list unchanged.
 */
package app.ui.actions;

import android.os.Build;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.evsara.dradetix.manager.PlaybackActivity;

public final class AvcDecoderSelector implements MediaCodecSelector {
    /**
     * Used only by the non-null check at the start of getDecoderInfos.
     */
    public final PlaybackActivity activity;

    public AvcDecoderSelector(PlaybackActivity playbackActivity) {
        this.activity = playbackActivity;
    }

    @Override // MediaCodecSelector
    public final List getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        Objects.requireNonNull(activity);
        List<MediaCodecInfo> decoderInfos = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        if ("video/avc".equals(mimeType)) {
            String str2 = Build.MANUFACTURER;
            if (str2 == null) {
                str2 = "";
            }
            // Lowercasing with Locale.US keeps the substring checks independent of the device
            // locale. A null manufacturer or brand becomes empty and then matches none of the
            // strings.
            String lowerCase = str2.toLowerCase(Locale.US);
            String str3 = Build.BRAND;
            String lowerCase2 = str3 == null ? "" : str3.toLowerCase(Locale.US);
            // On Xiaomi devices with API 35+, keep only hardware or known software AVC decoders
            if ((lowerCase.contains("xiaomi") || lowerCase2.contains("xiaomi") || lowerCase2.contains("redmi") || lowerCase2.contains("poco")) && Build.VERSION.SDK_INT >= 35) {
                ArrayList arrayList = new ArrayList();
                for (MediaCodecInfo mediaCodecInfo : decoderInfos) {
                    String str4 = mediaCodecInfo.name;
                    if (str4 == null) {
                        str4 = "";
                    }
                    String lowerCase3 = str4.toLowerCase(Locale.US);
                    if (mediaCodecInfo.hardwareAccelerated || lowerCase3.contains("c2.android.avc.decoder") || lowerCase3.contains("omx.google.h264.decoder")) {
                        arrayList.add(mediaCodecInfo);
                    }
                }
                // If filtering removes every entry, the unfiltered list is returned, so filtering
                // never turns a non-empty list into an empty one. For example, a device whose only
                // decoder is a non-accelerated vendor decoder ends up here and keeps that one-item
                // list.
                if (!arrayList.isEmpty()) {
                    return arrayList;
                }
            }
        }
        return decoderInfos;
    }
}
