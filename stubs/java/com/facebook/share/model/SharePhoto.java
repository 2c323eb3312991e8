/* Stand-in for the Facebook SDK's shared photo (an AAR). */
package com.facebook.share.model;

import android.graphics.Bitmap;

/**
 * Holds only a bitmap and a user-generated flag; the SDK's SharePhoto also takes an image URL and
 * a caption.
 */
public class SharePhoto {
    private final Bitmap bitmap;
    private final boolean userGenerated;

    private SharePhoto(Builder builder) {
        bitmap = builder.bitmap;
        userGenerated = builder.userGenerated;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isUserGenerated() {
        return userGenerated;
    }

    public static class Builder {
        private Bitmap bitmap;
        private boolean userGenerated;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            this.userGenerated = userGenerated;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
