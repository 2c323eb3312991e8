/* Stand-in for the Facebook SDK's shared photo (an AAR), under the shortened names called. */
package com.facebook.share.model;

import android.graphics.Bitmap;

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

        /** setBitmap */
        public Builder k(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /** setUserGenerated */
        public Builder n(boolean userGenerated) {
            this.userGenerated = userGenerated;
            return this;
        }

        /** build */
        public SharePhoto d() {
            return new SharePhoto(this);
        }
    }
}
