package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR): a failed get request of the Credential Manager. */
public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(CharSequence message) {
        super(message == null ? null : message.toString());
    }
}
