/* Stand-in for the Facebook SDK's ShareLinkContent (see com.facebook.FacebookSdk). */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Only the link and hashtag are kept, as public fields, where the Facebook SDK reads them through
 * getters.
 */
public class ShareLinkContent {
    public final Uri contentUrl;
    public final ShareHashtag shareHashtag;

    private ShareLinkContent(Uri contentUrl, ShareHashtag shareHashtag) {
        this.contentUrl = contentUrl;
        this.shareHashtag = shareHashtag;
    }

    public static class Builder {
        private Uri contentUrl;
        private ShareHashtag shareHashtag;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            this.shareHashtag = shareHashtag;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(contentUrl, shareHashtag);
        }
    }
}
