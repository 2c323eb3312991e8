package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR): a failed create request of the Credential Manager. */
public abstract class CreateCredentialException extends Exception {
    protected CreateCredentialException(CharSequence message) {
        super(message == null ? null : message.toString());
    }
}
