package androidx.credentials;

/** Stand-in for androidx.credentials (an AAR): the chosen credential. */
public class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
