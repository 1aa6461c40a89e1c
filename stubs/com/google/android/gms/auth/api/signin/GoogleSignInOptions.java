// Stand-in for Google sign-in (a sign-in service, not rebuilt here): the account and permission
// members that the Google Fit code calls. A permission request is granted at once, as a user who
// accepts grants it, into the Google Fit replacement's FitnessStore.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.fitness.FitnessOptions;

public final class GoogleSignInOptions {
    private GoogleSignInOptions() {
    }

    public static final class Builder {
        public Builder addExtension(FitnessOptions extension) {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
