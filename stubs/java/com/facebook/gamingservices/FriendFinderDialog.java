/*
 * Stand-in for the Facebook SDK's friend finder (an AAR): the
 * Facebook app shows the players to befriend, for the logged-in user only.
 */
package com.facebook.gamingservices;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.internal.FacebookDialogBase;

public class FriendFinderDialog extends FacebookDialogBase<Void, FriendFinderDialog.Result> {
    public static final String ACTION_FRIEND_FINDER = "com.facebook.gamingservices.FRIEND_FINDER";
    public static final int REQUEST_FRIEND_FINDER = 0xFB05;

    public static final class Result {
    }

    public FriendFinderDialog(Activity activity) {
        super(activity, REQUEST_FRIEND_FINDER, FACEBOOK_APP, ACTION_FRIEND_FINDER);
    }

    /** Needs a logged-in user. */
    public void show() {
        if (AccessToken.current() == null) {
            throw new FacebookException("the friend finder needs a logged-in user");
        }
        show(null);
    }

    @Override
    protected boolean isComplete(Void content) {
        return true;
    }

    @Override
    protected void putContent(Void content, Intent intent) {
    }

    @Override
    protected Result readResult(Intent data) {
        return new Result();
    }
}
