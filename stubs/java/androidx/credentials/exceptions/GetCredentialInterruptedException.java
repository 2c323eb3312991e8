package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class GetCredentialInterruptedException extends GetCredentialException {
    public GetCredentialInterruptedException(CharSequence message) {
        super(message);
    }
}
