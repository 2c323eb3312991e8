package androidx.credentials;

/** Stand-in for androidx.credentials (an AAR): one kind of credential that a request accepts. */
public abstract class CredentialOption {
}
