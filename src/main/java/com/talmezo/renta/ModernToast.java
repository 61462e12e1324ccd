/*
 * Shows a short message as a Snackbar that carries a custom layout with text and an optional icon.
 * If any step of that setup throws, a plain Toast is shown instead. The Snackbar is anchored to
 * the content view of the activity from MainActivity.getInst(). The passed context is used only to
 * inflate the custom layout and for the Toast. showSuccess, showError and showWarning each pick a
 * duration and an icon and then call show.
 */
package com.talmezo.renta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public abstract class ModernToast {

    /**
     * Any exception lands in the catch, including one from a null activity instance or a missing
     * view. The fallback Toast is always short and has no icon, whatever duration and iconResId
     * were requested.
     */
    public static void show(Context context, String message, int duration, Integer iconResId) {
        try {
            MainActivity activity = MainActivity.getInst();

            Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "", duration);

            // Get the Snackbar layout
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();

            // Get the Snackbar's text view and make it invisible
            TextView defaultTextView = snackbarLayout.findViewById(com.google.android.material.R.id.snackbar_text);
            // INVISIBLE rather than GONE hides the default text but keeps its space in the
            // Snackbar layout.
            defaultTextView.setVisibility(View.INVISIBLE);

            // Inflate the custom Snackbar layout
            View customView = LayoutInflater.from(context).inflate(R.layout.custom_snackbar, null);

            // Set message text
            TextView messageView = customView.findViewById(R.id.snackbar_text);
            messageView.setText(message);

            // Set icon if provided
            if (iconResId != null) {
                ImageView iconView = customView.findViewById(R.id.snackbar_icon);
                iconView.setImageResource(iconResId);
                iconView.setVisibility(View.VISIBLE);
            }

            // Add the custom view to the Snackbar layout
            snackbarLayout.setPadding(0, 0, 0, 0);
            // Index 0 places the custom view before the Snackbar's own children. The layout's
            // padding is cleared first, so the custom view alone sets the spacing.
            snackbarLayout.addView(customView, 0);

            snackbar.show();
        } catch (Exception e) {
            // Fallback to regular toast if Snackbar fails
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Success messages use LENGTH_SHORT, while the error and warning messages below use
     * LENGTH_LONG.
     */
    public static void showSuccess(Context context, String message) {
        show(context, message, Snackbar.LENGTH_SHORT, R.drawable.ic_check_circle);
    }

    public static void showError(Context context, String message) {
        show(context, message, Snackbar.LENGTH_LONG, R.drawable.ic_error);
    }

    public static void showWarning(Context context, String message) {
        show(context, message, Snackbar.LENGTH_LONG, R.drawable.ic_warning);
    }
}
