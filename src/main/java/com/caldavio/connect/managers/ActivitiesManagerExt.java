package com.caldavio.connect.managers;

import android.content.Intent;
import android.text.TextUtils;

import com.caldavio.connect.Constants;
import com.caldavio.connect.schema.Activity;

/**
 * Sharing the current activity through the Discord app.
 */
public final class ActivitiesManagerExt {
    public static final String EXTRA_APPLICATION_ID = "application_id";
    public static final String EXTRA_PARTY_ID = "party_id";
    public static final String EXTRA_ACTION_TYPE = "action_type";

    /**
     * Asks the Discord app to share the current activity's party for the action. False when no
     * activity is set, it has no secret for the action, or no app takes the share.
     */
    public static boolean shareAction(ActivitiesManager manager, android.app.Activity activity, ActivitiesManager.ActionType actionType) {
        Activity current = manager.get();
        if (activity == null || current == null || current.party == null || current.secrets == null
                || TextUtils.isEmpty(current.secrets.join)) {
            return false;
        }
        Intent intent = new Intent(Constants.ACTION_SHARE)
                .putExtra(EXTRA_APPLICATION_ID, current.applicationId)
                .putExtra(EXTRA_PARTY_ID, current.party.id)
                .putExtra(EXTRA_ACTION_TYPE, actionType.name());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    private ActivitiesManagerExt() {
    }
}
