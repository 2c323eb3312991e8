package com.google.android.play.core.review;

/** Stand-in for Play in-app review (an AAR): the permit to show one review flow. */
public final class ReviewInfo {
    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
