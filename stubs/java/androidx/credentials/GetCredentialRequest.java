package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for androidx.credentials (an AAR): the options of a credential request. */
public class GetCredentialRequest {
    final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) {
        this.options = options;
    }

    public static class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        /** The provider here answers at once when it has nothing to offer, whatever is preferred. */
        public Builder setPreferImmediatelyAvailableCredentials(boolean prefer) {
            return this;
        }

        /** No other UI here: kept for the call only. */
        public Builder setPreferIdentityDocUi(boolean preferIdentityDocUi) {
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(options));
        }
    }
}
