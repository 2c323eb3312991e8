package androidx.credentials;

/** Stand-in for androidx.credentials (an AAR): a request to create a credential. */
public abstract class CreateCredentialRequest {
}
