package com.google.android.gms.tasks;

/** Stand-in for Google Play services Tasks (play-services-tasks, an AAR). */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
