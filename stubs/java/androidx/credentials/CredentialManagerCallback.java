package androidx.credentials;

/** Stand-in for androidx.credentials (an AAR): the answer of a Credential Manager request. */
public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
