package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class GetCredentialUnsupportedException extends GetCredentialException {
    public GetCredentialUnsupportedException(CharSequence message) {
        super(message);
    }
}
