/*
 * Positive button of the send dialog: sends the comment box text to the normalized number through
 * Utils.sendWhatsApp. No send record or follow-up event runs on this path.
 */
package com.talmezo.renta;

import android.content.DialogInterface;

final class WhatsAppClickListener implements DialogInterface.OnClickListener {
    private final SendBillSmsEvent   event;

    WhatsAppClickListener(final SendBillSmsEvent event) {
        this.event = event;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.sendWhatsApp(event.opt.nurmNumber, event.opt.commentEt.getText().toString());
    }
}
