/* Stand-in for the Facebook SDK's link content (an AAR). */
package com.facebook.share.model;

import android.content.Intent;
import android.net.Uri;

/**
 * Counts as complete once a URL is set, which putInto adds as the link extra.
 */
public class ShareLinkContent extends ShareContent {
    public static final String EXTRA_LINK = "link";

    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        super(builder);
        contentUrl = builder.contentUrl;
    }

    @Override
    public boolean isComplete() {
        return contentUrl != null;
    }

    @Override
    public void putInto(Intent intent) {
        super.putInto(intent);
        intent.putExtra(EXTRA_LINK, contentUrl);
    }

    public static class Builder extends ShareContent.Builder {
        private Uri contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
