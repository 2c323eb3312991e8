package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class GetCredentialProviderConfigurationException extends GetCredentialException {
    public GetCredentialProviderConfigurationException(CharSequence message) {
        super(message);
    }
}
