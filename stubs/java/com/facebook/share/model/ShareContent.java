/*
 * Stand-in for the Facebook SDK's share content base (an AAR):
 * the tagged people and the hashtag of a post, handed to the app as intent extras.
 */
package com.facebook.share.model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareContent {
    public static final String EXTRA_PEOPLE = "people_ids";
    public static final String EXTRA_HASHTAG = "hashtag";

    private final List<String> peopleIds;
    private final ShareHashtag hashtag;

    protected ShareContent(Builder builder) {
        peopleIds = builder.peopleIds;
        hashtag = builder.hashtag;
    }

    /** Whether the content holds what a share needs (a link, a photo, a video). */
    public abstract boolean isComplete();

    /** The content as the extras of the intent that hands it to the app. */
    public void putInto(Intent intent) {
        if (peopleIds != null) {
            intent.putStringArrayListExtra(EXTRA_PEOPLE, new ArrayList<>(peopleIds));
        }
        if (hashtag != null) {
            intent.putExtra(EXTRA_HASHTAG, hashtag.getHashtag());
        }
    }

    public abstract static class Builder {
        private List<String> peopleIds;
        private ShareHashtag hashtag;

        public Builder setPeopleIds(List<String> peopleIds) {
            this.peopleIds = peopleIds == null ? null : new ArrayList<>(peopleIds);
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }
    }
}
