/*
 * Stand-in for the Facebook SDK's gaming image uploader (an AAR):
 * the image goes to the logged-in user's media (GraphRequest.upload); on success the
 * Facebook app's media dialog can open on it.
 */
package com.facebook.gamingservices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.internal.FacebookDialogBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class GamingImageUploader {
    public static final String ACTION_MEDIA_DIALOG = "com.facebook.gamingservices.MEDIA_DIALOG";
    public static final String EXTRA_MEDIA = "media";

    private final Context context;

    public GamingImageUploader(Context context) {
        this.context = context;
    }

    public void uploadToMediaLibrary(String caption, Bitmap image, boolean shouldLaunchMediaDialog, GraphRequest.Callback callback) {
        AccessToken token = requireUser();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        upload(context, token, "photos", ".png", caption, new ByteArrayInputStream(bytes), bytes.length, "image/png",
                shouldLaunchMediaDialog, callback);
    }

    static AccessToken requireUser() {
        AccessToken token = AccessToken.current();
        if (token == null) {
            throw new FacebookException("uploads need a logged-in user");
        }
        return token;
    }

    static void upload(final Context context, AccessToken token, String kind, String suffix, String caption,
                       InputStream body, long length, String contentType, boolean shouldLaunchMediaDialog, GraphRequest.Callback callback) {
        // The SDK posts the media through its Graph requests to me/photos or me/videos; this stub
        // instead builds its own path from the user id, the kind, the current time and the suffix,
        // with the caption in the query string.
        final String path = "/" + token.getUserId() + "/" + kind + "/" + System.currentTimeMillis() + suffix
                + "?caption=" + Uri.encode(caption == null ? "" : caption);
        Runnable openDialog = !shouldLaunchMediaDialog ? null : () -> context.startActivity(
                new Intent(ACTION_MEDIA_DIALOG).setPackage(FacebookDialogBase.FACEBOOK_APP)
                        .putExtra(EXTRA_MEDIA, path).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        GraphRequest.upload(path, token, body, length, contentType, openDialog, callback);
    }
}
