// Stand-in for androidx.media3's MediaCodecInfo: one decoder as MediaCodecList describes it.
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
    public final String name;
    public final boolean hardwareAccelerated;

    public MediaCodecInfo(String name, boolean hardwareAccelerated) {
        this.name = name;
        this.hardwareAccelerated = hardwareAccelerated;
    }

    @Override
    public String toString() {
        return name;
    }
}
