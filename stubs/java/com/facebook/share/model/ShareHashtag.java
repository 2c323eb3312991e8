/* Stand-in for the Facebook SDK's share hashtag (an AAR), under the shortened names called. */
package com.facebook.share.model;

public class ShareHashtag {
    private final String hashtag;

    private ShareHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getHashtag() {
        return hashtag;
    }

    public static class Builder {
        private String hashtag;

        /** setHashtag */
        public Builder e(String hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        /** build */
        public ShareHashtag a() {
            return new ShareHashtag(hashtag);
        }
    }
}
