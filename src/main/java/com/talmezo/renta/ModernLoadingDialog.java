/*
 * Wraps an Android Dialog that shows a progress layout with a changeable message and starts out
 * non-cancelable. show and dismiss check isShowing first and swallow any exception, so calling
 * either one twice does not throw, and neither does calling it after the window is gone.
 * setCancelable and setOnCancelListener pass straight through to the same dialog.
 */
package com.talmezo.renta;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ModernLoadingDialog {
    private Dialog dialog;
    private TextView messageTextView;

    public ModernLoadingDialog(Context context) {
        this(context, null);
    }

    /**
     * A null message leaves whatever text the layout defines. The view is inflated without a
     * parent and then set as the dialog's whole content.
     */
    public ModernLoadingDialog(Context context, String message) {
        dialog = new Dialog(context, R.style.ModernDialogTheme);

        View view = LayoutInflater.from(context).inflate(R.layout.modern_loading_dialog, null);
        messageTextView = view.findViewById(R.id.loading_message);

        if (message != null) {
            messageTextView.setText(message);
        }

        dialog.setContentView(view);
        dialog.setCancelable(false); // Non-cancelable by default
    }

    /**
     * Can be called while the dialog is showing to change the text in place.
     */
    public void setMessage(String message) {
        if (messageTextView != null) {
            messageTextView.setText(message);
        }
    }

    public void show() {
        // Skipping show when the dialog is already showing avoids showing it twice. An exception
        // from show, for example when the host window is no longer valid, is dropped.
        if (dialog != null && !dialog.isShowing()) {
            try {
                dialog.show();
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void setCancelable(boolean cancelable) {
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        if (dialog != null) {
            dialog.setOnCancelListener(listener);
        }
    }
}
