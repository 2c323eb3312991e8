package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class GetCredentialCustomException extends GetCredentialException {
    public GetCredentialCustomException(CharSequence message) {
        super(message);
    }
}
