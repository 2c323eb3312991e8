/* Stand-in for the Facebook SDK's photo content (an AAR). */
package com.facebook.share.model;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
    public static final String EXTRA_PHOTOS = "photos";

    private final List<SharePhoto> photos;

    private SharePhotoContent(Builder builder) {
        super(builder);
        photos = new ArrayList<>(builder.photos);
    }

    @Override
    public boolean isComplete() {
        for (SharePhoto photo : photos) {
            // Here every photo must carry a bitmap, whereas the SDK's SharePhoto may carry an
            // image URL instead.
            if (photo.getBitmap() == null) {
                return false;
            }
        }
        return !photos.isEmpty();
    }

    @Override
    public void putInto(Intent intent) {
        super.putInto(intent);
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (SharePhoto photo : photos) {
            bitmaps.add(photo.getBitmap());
        }
        intent.putParcelableArrayListExtra(EXTRA_PHOTOS, bitmaps);
    }

    public static class Builder extends ShareContent.Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            if (photo != null) {
                photos.add(photo);
            }
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
