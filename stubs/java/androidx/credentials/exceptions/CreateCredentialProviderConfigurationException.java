package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials (an AAR). */
public class CreateCredentialProviderConfigurationException extends CreateCredentialException {
    public CreateCredentialProviderConfigurationException(CharSequence message) {
        super(message);
    }
}
