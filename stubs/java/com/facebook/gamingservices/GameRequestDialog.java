/*
 * Stand-in for the Facebook SDK's game request dialog (an AAR):
 * the Facebook app asks the player whom to invite; its answer lists the recipients (EXTRA_TO).
 */
package com.facebook.gamingservices;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the request's title, message, recipients and filter name into extras for the Facebook app,
 * and reads the recipients back, giving an empty list when there are none.
 */
public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    public static final String ACTION_GAME_REQUEST = "com.facebook.gamingservices.GAME_REQUEST";
    public static final int REQUEST_GAME_REQUEST = 0xFB04;
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TO = "to";
    public static final String EXTRA_FILTERS = "filters";

    /**
     * Holds only the recipients, unlike the SDK's result, which also has getRequestId.
     */
    public static final class Result {
        private final List<String> recipients;

        Result(List<String> recipients) {
            this.recipients = recipients;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        super(activity, REQUEST_GAME_REQUEST, FACEBOOK_APP, ACTION_GAME_REQUEST);
    }

    @Override
    protected boolean isComplete(GameRequestContent content) {
        return content.getMessage() != null && !content.getMessage().isEmpty();
    }

    @Override
    protected void putContent(GameRequestContent content, Intent intent) {
        intent.putExtra(EXTRA_TITLE, content.getTitle()).putExtra(EXTRA_MESSAGE, content.getMessage());
        if (content.getRecipients() != null) {
            intent.putStringArrayListExtra(EXTRA_TO, new ArrayList<>(content.getRecipients()));
        }
        if (content.getFilters() != null) {
            intent.putExtra(EXTRA_FILTERS, content.getFilters().name());
        }
    }

    @Override
    protected Result readResult(Intent data) {
        List<String> to = data == null ? null : data.getStringArrayListExtra(EXTRA_TO);
        return new Result(to == null ? new ArrayList<>() : to);
    }
}
