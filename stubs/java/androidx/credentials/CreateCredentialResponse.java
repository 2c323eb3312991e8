package androidx.credentials;

/** Stand-in for androidx.credentials (an AAR): the answer to a creation. */
public abstract class CreateCredentialResponse {
}
