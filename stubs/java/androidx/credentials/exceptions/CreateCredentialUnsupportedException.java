package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class CreateCredentialUnsupportedException extends CreateCredentialException {
    public CreateCredentialUnsupportedException(CharSequence message) {
        super(message);
    }
}
