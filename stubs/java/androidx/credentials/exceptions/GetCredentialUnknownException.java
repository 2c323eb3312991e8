package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class GetCredentialUnknownException extends GetCredentialException {
    public GetCredentialUnknownException() {
        super(null);
    }
}
