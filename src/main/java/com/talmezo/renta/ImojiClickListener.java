/*
 * Checkbox listener that swaps the comment box between the emoji and plain message texts, both
 * built when the dialog was created; each toggle replaces any manual edits.
 */
package com.talmezo.renta;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

final class ImojiClickListener implements View.OnClickListener {

    final private BillAdapter                  adapter;
    final private EditText                     commentEt;
    final private CheckBox                     checkBox;
    final private String                   imojiText;
    final private String                   smsText;

    ImojiClickListener(
        final BillAdapter adapter,
        EditText commentEt, CheckBox checkBox,
        String imojiText, String smsText
    ) {
        this.adapter = adapter;
        this.commentEt = commentEt;
        this.checkBox = checkBox;
        this.imojiText = imojiText;
        this.smsText = smsText;
    }
    @Override
    public void onClick(View v) {
        // A checkbox has already toggled when its click listener runs, so isChecked is the new
        // state.
        commentEt.setText(checkBox.isChecked() ? imojiText : smsText);
    }
}
