package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class CreateCredentialUnknownException extends CreateCredentialException {
    public CreateCredentialUnknownException() {
        super(null);
    }
}
