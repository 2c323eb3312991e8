/*
 * Stand-in for the Facebook SDK's gaming video uploader (an AAR):
 * the video file goes to the logged-in user's media, with progress.
 */
package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class GamingVideoUploader {
    private final Context context;

    public GamingVideoUploader(Context context) {
        this.context = context;
    }

    public void uploadToMediaLibrary(String caption, Uri videoUri, boolean shouldLaunchMediaDialog, GraphRequest.OnProgressCallback callback)
            throws FileNotFoundException {
        AccessToken token = GamingImageUploader.requireUser();
        File file = new File(videoUri.getPath());
        FileInputStream body = new FileInputStream(file);
        GamingImageUploader.upload(context, token, "videos", "-" + file.getName(), caption, body, file.length(), "video/mp4",
                shouldLaunchMediaDialog, callback);
    }
}
