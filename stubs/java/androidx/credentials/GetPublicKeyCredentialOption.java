package androidx.credentials;

/** Stand-in for androidx.credentials (an AAR): a passkey login, as WebAuthn request JSON. */
public class GetPublicKeyCredentialOption extends CredentialOption {
    private final String requestJson;

    public GetPublicKeyCredentialOption(String requestJson) {
        this.requestJson = requestJson;
    }

    public String getRequestJson() {
        return requestJson;
    }
}
