/*
 * Stand-in for the Facebook SDK's dialog base (an AAR).
 * A dialog hands its content to a Facebook app (an activity for result); the answer comes
 * back through the host activity and the CallbackManager the dialog is registered with: an error
 * (EXTRA_ERROR), a cancel, or the dialog's result read from the answer.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    public static final String FACEBOOK_APP = "com.facebook.katana";
    public static final String MESSENGER_APP = "com.facebook.orca";
    public static final String EXTRA_ERROR = "error_message";

    protected final Activity activity;
    private final int requestCode;
    private final String appPackage;
    private final String action;

    /** The dialog is shown by the app of the package, asked with the action. */
    protected FacebookDialogBase(Activity activity, int requestCode, String appPackage, String action) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.appPackage = appPackage;
        this.action = action;
    }

    /** Whether the content holds what the dialog needs. */
    protected abstract boolean isComplete(CONTENT content);

    protected abstract void putContent(CONTENT content, Intent intent);

    protected abstract RESULT readResult(Intent data);

    /** Whether the content is complete and the app that shows it is installed. */
    public boolean canShow(CONTENT content) {
        if (activity == null || content == null || !isComplete(content)) {
            return false;
        }
        try {
            activity.getPackageManager().getPackageInfo(appPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        callbackManager.register(requestCode, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else {
                callback.onSuccess(readResult(data));
            }
        });
    }

    public void show(CONTENT content) {
        Intent intent = new Intent(action).setPackage(appPackage);
        if (content != null) {
            putContent(content, intent);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
