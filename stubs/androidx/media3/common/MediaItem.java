// Stand-in for androidx.media3's MediaItem: the URI of the media to play.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /** Where the media is; null when the item has no URI. */
    public final LocalConfiguration localConfiguration;

    private MediaItem(Uri uri) {
        localConfiguration = uri == null ? null : new LocalConfiguration(uri);
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        private LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public static final class Builder {
        private Uri uri;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri);
        }
    }
}
