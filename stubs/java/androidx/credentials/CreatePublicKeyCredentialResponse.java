package androidx.credentials;

/** Stand-in for androidx.credentials (an AAR): a new passkey's registration (WebAuthn JSON). */
public class CreatePublicKeyCredentialResponse extends CreateCredentialResponse {
    private final String registrationResponseJson;

    public CreatePublicKeyCredentialResponse(String registrationResponseJson) {
        this.registrationResponseJson = registrationResponseJson;
    }

    public String getRegistrationResponseJson() {
        return registrationResponseJson;
    }
}
