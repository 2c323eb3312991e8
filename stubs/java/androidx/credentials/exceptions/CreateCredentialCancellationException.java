package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class CreateCredentialCancellationException extends CreateCredentialException {
    public CreateCredentialCancellationException(CharSequence message) {
        super(message);
    }
}
