package androidx.credentials.exceptions.publickeycredential;

import androidx.credentials.exceptions.CreateCredentialException;

/** Stand-in for androidx.credentials (an AAR): a WebAuthn DOM error of a passkey creation. */
public class CreatePublicKeyCredentialDomException extends CreateCredentialException {
    public CreatePublicKeyCredentialDomException(CharSequence message) {
        super(message);
    }
}
