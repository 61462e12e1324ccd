/*
 * Drives the recovery progress UI held in the activity's _load_progress1 field. With en set, it
 * shows the progress dialog, or only updates its message if one is already up. Without en, it
 * dismisses the dialog and then either restarts the app or shows txt and restarts on OK when
 * restart is set. It builds dialogs, so it must run on the main thread.
 */
package com.talmezo.renta;

import android.content.DialogInterface;
import android.app.ProgressDialog;

import androidx.appcompat.app.AlertDialog;

class RecoveryRunnable implements Runnable {
    final boolean en;
    final String txt;
    final boolean restart;
    final MainActivity mainActivity;

    RecoveryRunnable(MainActivity mainActivity, boolean en, String txt, boolean restart) {
        this.mainActivity = mainActivity;
        this.en = en;
        this.txt = txt;
        this.restart = restart;
    }

    @Override
    public void run() {
        if (en) {
            // Only one progress dialog is kept; later calls with en reuse it and change its
            // message to the wait text followed by txt.
            if (mainActivity._load_progress1 == null) {
                mainActivity._load_progress1 = ProgressDialog.show(mainActivity,
                        S.g(R.string.recovery_from_google_drive_), S.g(R.string.wait__) + txt, true);
                mainActivity._load_progress1.setCancelable(true);
                // Cancelling asks whether to stop. Yes restarts the application; No dismisses the
                // dialog, clears the field and calls showRecovery with the same en, txt and
                // restart values.
                mainActivity._load_progress1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AlertDialog.Builder alert = Utils.getCustomDialog(new Analytics.CatStr("stop_this_progress"), R.string.stop_this_progress);
                        alert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mainActivity._load_progress1 != null)
                                    mainActivity._load_progress1.dismiss();
                                mainActivity._load_progress1 = null;
                                mainActivity.showRecovery(en, txt, restart);
                            }
                        });
                        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mainActivity.restartApplication("showRecovery_2", null, false, false);
                            }
                        });
                        alert.show();
                    }
                });
            } else {
                mainActivity._load_progress1.setMessage(S.g(R.string.wait__) + txt);
            }
        } else {
            // The field is cleared even when it was already null, so the next call with en creates
            // a new dialog.
            if (mainActivity._load_progress1 != null)
                mainActivity._load_progress1.dismiss();
            mainActivity._load_progress1 = null;
            // A null txt restarts at once; otherwise txt is shown, and OK restarts only when
            // restart is true.
            if (txt == null) {
                mainActivity.restartApplication("showRecovery", null, false, false);

            } else {
                AlertDialog.Builder alert = Utils.getCustomDialog(new Analytics.CatStr("showRecovery"), txt);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (restart)
                            mainActivity.restartApplication("_recovery_showRecovery", null, false, false);
                    }
                });
                alert.show();
            }
        }
    }
}
