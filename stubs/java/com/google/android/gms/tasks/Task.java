package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services Tasks (play-services-tasks, an AAR): an operation's answer.
 * The stand-ins complete their tasks before handing them out, so a listener runs at once.
 */
public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    /** The stand-ins' tasks are never cancelled. */
    public boolean isCanceled() {
        return false;
    }

    public abstract TResult getResult();

    public abstract Exception getException();

    /** The result, or the task's exception thrown as the given type when it is one. */
    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        Exception e = getException();
        if (e != null && type.isInstance(e)) {
            throw type.cast(e);
        }
        return getResult();
    }

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
