/* Stand-in for the Facebook SDK's shared video (an AAR), under the shortened names called. */
package com.facebook.share.model;

import android.net.Uri;

public class ShareVideo {
    private final Uri localUrl;

    private ShareVideo(Uri localUrl) {
        this.localUrl = localUrl;
    }

    public Uri getLocalUrl() {
        return localUrl;
    }

    public static class Builder {
        private Uri localUrl;

        /** setLocalUrl */
        public Builder h(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        /** build */
        public ShareVideo d() {
            return new ShareVideo(localUrl);
        }
    }
}
