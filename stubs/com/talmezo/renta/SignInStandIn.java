/*
 * SignInStandIn: a stand-in for Google's sign-in, for tests on this machine (no Play services, no Google account).
 * resultIntent(email) is the data Intent the sign-in screen would return for request 12326; the real play-services-auth
 * (GoogleSignIn.getSignedInAccountFromIntent) reads the account from it. ShadowGoogleAuthUtil is a Robolectric shadow of
 * GoogleAuthUtil's token calls (made by GoogleAccountCredential for each Drive request): it hands out a fixed token.
 * Use: @Config(shadows = SignInStandIn.ShadowGoogleAuthUtil.class), then answer the started sign-in Intent with
 * shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, SignInStandIn.resultIntent("a@b.c")).
 */
package com.talmezo.renta;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class SignInStandIn {
    public static Intent resultIntent(String email) {
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(email, "com.google")));
    }

    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return "stand-in-token-" + accountName;
        }

        /**
         * Empty here, unlike the real call, which invalidates the cached token.
         */
        @Implementation
        protected static void clearToken(Context context, String token) {
        }
    }
}
