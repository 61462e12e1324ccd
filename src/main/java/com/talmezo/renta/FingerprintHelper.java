/*
 * Checks whether strong biometric authentication can be used and, when it can, shows a system
 * biometric prompt whose outcome reaches a caller-supplied callback. showFingerprintDialog calls
 * isFingerprintAvailable first. When that check fails, it passes the message from
 * getFingerprintStatusMessage to onError and shows nothing. Both checks ask BiometricManager about
 * BIOMETRIC_STRONG, so they agree unless the device state changes between the calls. All prompt
 * text comes from string resources through S.g.
 */
package com.talmezo.renta;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public abstract class FingerprintHelper {

    /**
     * onSuccess follows a recognized biometric. onFailed follows a user cancel or a tap on the
     * negative button. onError, with a message, follows every other prompt error and also the case
     * where biometrics are unavailable.
     */
    public interface FingerprintCallback {
        void onSuccess();
        void onError(String errorMessage);
        void onFailed();
    }

    public static boolean isFingerprintAvailable(Context context) {
        // Below API 23 (M) the method reports no biometrics without asking BiometricManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        BiometricManager biometricManager = BiometricManager.from(context);
        int canAuthenticate = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG);

        // Only BIOMETRIC_SUCCESS counts, so enrolled biometrics that fall short of the strong
        // class give another code and return false.
        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static String getFingerprintStatusMessage(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return S.g(R.string.fingerprint_not_available);
        }


        BiometricManager biometricManager = BiometricManager.from(context);
        int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        // Maps each BiometricManager status to a resource message, with null meaning there is
        // nothing to report. Codes not listed, such as an unsupported or update-required status,
        // fall through to the not-available message after the switch.
        switch (canAuthenticate) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return null; // Available
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                return S.g(R.string.fingerprint_not_available);
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return S.g(R.string.fingerprint_error);
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return S.g(R.string.fingerprint_no_enrolled);
        }
        return S.g(R.string.fingerprint_not_available);
    }

    public static void showFingerprintDialog(FragmentActivity activity, FingerprintCallback callback) {
        if (!isFingerprintAvailable(activity)) {
            callback.onError(getFingerprintStatusMessage(activity));
            return;
        }

        // The main executor makes every AuthenticationCallback method, and so each
        // FingerprintCallback call, run on the main thread.
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // A user cancel or a tap on the Cancel button becomes onFailed rather than
                        // onError, so callers can tell a dismissal from a system error such as a
                        // lockout.
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                                errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            callback.onFailed();
                        } else {
                            callback.onError(errString.toString());
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        callback.onSuccess();
                    }

                    // A rejected biometric reaches no FingerprintCallback method, and the prompt
                    // stays open for another try.
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                    }
                });

        // The negative button text is required here because the prompt allows only biometrics and
        // not the device credential; build() throws without it.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(S.g(R.string.fingerprint_title))
                .setDescription(S.g(R.string.fingerprint_description))
                .setNegativeButtonText(S.g(R.string.cancel))
                .build();

        // Returns at once, and the outcome arrives later through the callback above.
        biometricPrompt.authenticate(promptInfo);
    }
}
