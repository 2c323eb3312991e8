package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services Tasks (play-services-tasks, an AAR): an operation's answer.
 * The stand-ins complete their tasks before handing them out, so a listener runs at once.
 */
public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
