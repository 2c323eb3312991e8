package com.google.android.gms.tasks;

/** Stand-in for Google Play services Tasks (play-services-tasks, an AAR). */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
