package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(CharSequence message) {
        super(message);
    }
}
