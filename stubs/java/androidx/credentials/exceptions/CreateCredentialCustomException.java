package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class CreateCredentialCustomException extends CreateCredentialException {
    public CreateCredentialCustomException(CharSequence message) {
        super(message);
    }
}
