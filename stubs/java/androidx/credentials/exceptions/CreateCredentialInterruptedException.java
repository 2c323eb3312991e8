package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class CreateCredentialInterruptedException extends CreateCredentialException {
    public CreateCredentialInterruptedException(CharSequence message) {
        super(message);
    }
}
