// Stand-in for androidx.media3's ProgressiveMediaSource: a media file read whole over HTTP. The file
// is not parsed, so it gives no video size.
package androidx.media3.exoplayer.source;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;

import java.io.IOException;

public final class ProgressiveMediaSource implements MediaSource {
    private final Uri uri;
    private final DefaultHttpDataSource dataSource;

    private ProgressiveMediaSource(Uri uri, DefaultHttpDataSource dataSource) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public VideoSize open() throws IOException {
        dataSource.open(uri);
        return VideoSize.UNKNOWN;
    }

    @Override
    public void load() throws IOException {
        byte[] buffer = new byte[16 * 1024];
        while (dataSource.read(buffer, 0, buffer.length) != -1) {
            // Nothing is decoded.
        }
    }

    @Override
    public void close() {
        dataSource.close();
    }

    public static final class Factory {
        private final DefaultHttpDataSource.Factory dataSourceFactory;

        public Factory(DefaultHttpDataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem.localConfiguration.uri, dataSourceFactory.createDataSource());
        }
    }
}
