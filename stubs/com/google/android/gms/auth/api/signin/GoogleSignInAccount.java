// Stand-in for Google sign-in (a sign-in service, not rebuilt here): the account and permission
// members that the Google Fit code calls. A permission request is granted at once, as a user who
// accepts grants it, into the Google Fit replacement's FitnessStore.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
}
