/* Stand-in for the Facebook SDK's video content (an AAR). */
package com.facebook.share.model;

import android.content.Intent;

/**
 * Complete once a video with a local URI is set; putInto adds that URI as the video extra.
 */
public class ShareVideoContent extends ShareContent {
    public static final String EXTRA_VIDEO = "video";

    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        super(builder);
        video = builder.video;
    }

    @Override
    public boolean isComplete() {
        return video != null && video.getLocalUrl() != null;
    }

    @Override
    public void putInto(Intent intent) {
        super.putInto(intent);
        intent.putExtra(EXTRA_VIDEO, video.getLocalUrl());
    }

    public static class Builder extends ShareContent.Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
