/*
 * Dialog option that copies the bill message from the comment box to the system clipboard, shows a
 * short toast and refreshes the fragment. Any exception is logged, not propagated.
 */
package com.talmezo.renta;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

final class CopyOpt extends SingleChoiceDialog.Opt {

    final EditText	commentEt;

    CopyOpt(
        final BillAdapter           adapter,
        SingleChoiceDialog          singleChoiceDialog,
        int                         resId,
        final EditText              comment_et
    ) {
        singleChoiceDialog.super(resId);
        this.adapter = adapter;
        commentEt=comment_et;
    }

        @Override
        void onClick() {
            try {
                ClipboardManager clipboard = (ClipboardManager) MainActivity.getInst().getSystemService(Context.CLIPBOARD_SERVICE);
                // With no clipboard service, the option returns without copying or refreshing.
                if (clipboard == null) return;
                // The text is read at click time, so the user's edits are copied.
                ClipData clip = ClipData.newPlainText("renta", commentEt.getText());
                if (clip == null) return;

                clipboard.setPrimaryClip(clip);
                Toast.makeText(MainActivity.getInst(), R.string.copy, Toast.LENGTH_SHORT).show();
                adapter.fragment.refresh1("copy");
            } catch (Exception e) {
                TenantBillsListAdapter._log(Utils.Exp2Str(1215, e));
            }
        }

    private final BillAdapter   adapter;

}
