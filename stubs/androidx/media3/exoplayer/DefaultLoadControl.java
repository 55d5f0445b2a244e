// Stand-in for androidx.media3's DefaultLoadControl: the buffering settings of a player. Nothing
// is buffered here (media data is read and dropped), so the settings are not kept.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    private DefaultLoadControl() {
    }

    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            // The values are ignored and unchecked here, while media3 keeps them and rejects
            // inconsistent durations.
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritizeTimeOverSizeThresholds) {
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl();
        }
    }
}
