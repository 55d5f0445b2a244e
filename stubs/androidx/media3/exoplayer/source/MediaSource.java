// Stand-in for androidx.media3's MediaSource: opens a medium and reads its data. The methods are the
// stand-in's own: ExoPlayer calls open() and then load() on a background thread, close() from release().
package androidx.media3.exoplayer.source;

import androidx.media3.common.VideoSize;

import java.io.IOException;

public interface MediaSource {
    /** Connects and returns the video size, VideoSize.UNKNOWN when the medium does not give one. */
    VideoSize open() throws IOException;

    /** Reads and drops the media data until it ends; throws when the medium fails. */
    void load() throws IOException;

    /** Closes the connection; a blocked open() or load() then throws. Later opens fail. */
    void close();
}
