/*
 * Stand-in for AndroidX media2 (see MediaItem): a media item read from a URI.
 */
package androidx.media2.common;

import android.net.Uri;

public class UriMediaItem extends MediaItem {
    private final Uri uri;

    UriMediaItem(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private final Uri uri;

        public Builder(Uri uri) {
            this.uri = uri;
        }

        public UriMediaItem build() {
            return new UriMediaItem(uri);
        }
    }
}
