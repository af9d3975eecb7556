/* Stand-in for the Facebook SDK's ShareHashtag (see com.facebook.FacebookSdk). */
package com.facebook.share.model;

/**
 * The hashtag is a public field here; the SDK reads it through getHashtag.
 */
public class ShareHashtag {
    public final String hashtag;

    private ShareHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public static class Builder {
        private String hashtag;

        public Builder setHashtag(String hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareHashtag build() {
            return new ShareHashtag(hashtag);
        }
    }
}
