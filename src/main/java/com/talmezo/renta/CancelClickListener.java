/*
 * Negative-button listener for the send dialog; its onClick has no body.
 */
package com.talmezo.renta;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    private final SendBillSmsEvent event;

    CancelClickListener(final SendBillSmsEvent event) { this.event = event; }
    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
