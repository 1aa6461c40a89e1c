// Stand-in for Google sign-in (a sign-in service, not rebuilt here): the account and permission
// members that the Google Fit code calls. A permission request is granted at once, as a user who
// accepts grants it, into the Google Fit replacement's FitnessStore.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.FitnessStore;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getAccountForExtension(Context context, FitnessOptions options) {
        return new GoogleSignInAccount();
    }

    public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options) {
        return FitnessStore.getInstance().isGranted(options.getDataTypes());
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, FitnessOptions options) {
        FitnessStore.getInstance().grant(options.getDataTypes());
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
