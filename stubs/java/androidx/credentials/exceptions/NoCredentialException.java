package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR): no credential on the device answers the request. */
public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(CharSequence message) {
        super(message);
    }
}
