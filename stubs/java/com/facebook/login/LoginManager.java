/*
 * Stand-in for the Facebook SDK's LoginManager (an AAR).
 * A login asks the Facebook app for an account (an activity for result); its answer names
 * the account the user picked (EXTRA_USER_ID), or an error, or it is a cancel. The token is made
 * from the request (app id, permissions) and that account, and stays current until a logout.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookDialogBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_LOGIN = 0xFB01;
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** The account of the answer. */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_GRAPH_DOMAIN = "graph_domain";

    private static final LoginManager instance = new LoginManager();

    private String pendingAppId;
    private List<String> pendingPermissions;

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrent(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_LOGIN, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra(FacebookDialogBase.EXTRA_ERROR);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data == null || data.getStringExtra(EXTRA_USER_ID) == null) {
                callback.onError(new FacebookException("no account in the login answer"));
            } else {
                callback.onSuccess(new LoginResult(answer(data)));
            }
        });
    }

    private synchronized AccessToken answer(Intent data) {
        String userId = data.getStringExtra(EXTRA_USER_ID);
        String domain = data.getStringExtra(EXTRA_GRAPH_DOMAIN);
        // The SDK receives its token from Facebook's servers, while this stub composes one from
        // the pending app id, the chosen user id and the comma-joined permissions.
        String token = pendingAppId + "|" + userId + "|" + String.join(",", pendingPermissions);
        AccessToken accessToken = new AccessToken(token, pendingAppId, userId, pendingPermissions,
                domain != null ? domain : "facebook");
        AccessToken.setCurrent(accessToken);
        return accessToken;
    }

    /**
     * The SDK rejects publish or manage permissions passed as read permissions and throws a
     * FacebookException; this stub accepts any permission names unchecked.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String appId = FacebookSdk.getApplicationId();
        if (!FacebookSdk.isInitialized() || appId == null || appId.isEmpty()) {
            throw new FacebookException("the SDK has no app id: initialise it first");
        }
        if (activity == null) {
            throw new FacebookException("no activity to log in from");
        }
        synchronized (this) {
            pendingAppId = appId;
            pendingPermissions = new ArrayList<>(permissions);
        }
        Intent intent = new Intent(ACTION_LOGIN).setPackage(FacebookDialogBase.FACEBOOK_APP)
                .putExtra(EXTRA_APP_ID, appId)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }
}
