package androidx.credentials;

/** Stand-in for androidx.credentials (an AAR): a passkey creation, as WebAuthn request JSON. */
public class CreatePublicKeyCredentialRequest extends CreateCredentialRequest {
    private final String requestJson;

    public CreatePublicKeyCredentialRequest(String requestJson) {
        this.requestJson = requestJson;
    }

    public String getRequestJson() {
        return requestJson;
    }
}
