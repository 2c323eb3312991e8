package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR): a failed clear request of the Credential Manager. */
public abstract class ClearCredentialException extends Exception {
    protected ClearCredentialException(CharSequence message) {
        super(message == null ? null : message.toString());
    }
}
