package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.credentials (an AAR): the options of a credential request. The builder
 * answers to the plain names and to the shortened ones (a: add option, c: prefer immediately
 * available credentials, d: prefer the identity document UI, b: build).
 */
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

        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(options));
        }

        public Builder a(CredentialOption option) {
            return addCredentialOption(option);
        }

        public Builder c(boolean prefer) {
            return setPreferImmediatelyAvailableCredentials(prefer);
        }

        /** No other UI here: kept for the call only. */
        public Builder d(boolean preferIdentityDocUi) {
            return this;
        }

        public GetCredentialRequest b() {
            return build();
        }
    }
}
