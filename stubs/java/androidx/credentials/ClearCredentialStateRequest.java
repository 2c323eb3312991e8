package androidx.credentials;

/** Stand-in for androidx.credentials (an AAR): a sign-out from the credential providers. */
public class ClearCredentialStateRequest {
}
