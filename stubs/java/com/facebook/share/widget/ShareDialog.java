/* Stand-in for the Facebook SDK's share dialog (an AAR): the post is shown by the Facebook app. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    public static final int REQUEST_SHARE = 0xFB02;

    /**
     * This stub only ever hands the post to the Facebook app; the SDK's ShareDialog can fall back
     * to a web dialog when the app is missing.
     */
    public ShareDialog(Activity activity) {
        this(activity, REQUEST_SHARE, FACEBOOK_APP);
    }

    ShareDialog(Activity activity, int requestCode, String appPackage) {
        super(activity, requestCode, appPackage, ACTION_SHARE);
    }

    @Override
    protected boolean isComplete(ShareContent content) {
        return content.isComplete();
    }

    @Override
    protected void putContent(ShareContent content, Intent intent) {
        content.putInto(intent);
    }

    @Override
    protected Sharer.Result readResult(Intent data) {
        return new Sharer.Result(data == null ? null : data.getStringExtra(Sharer.EXTRA_POST_ID));
    }
}
