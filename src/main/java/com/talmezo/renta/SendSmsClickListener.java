/*
 * Neutral button of the send dialog: sends the message to the tenant's phone string through the
 * option's sendSMS, then runs the option's follow-up event.
 */
package com.talmezo.renta;

import android.content.DialogInterface;

final class SendSmsClickListener implements DialogInterface.OnClickListener {
    private final SendBillSmsEvent event;
    private final DB.Tenant        tenant;

    SendSmsClickListener(
        final SendBillSmsEvent  event,
        final DB.Tenant         tenant
    ) {
        this.event = event;
        this.tenant=tenant;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses getPhone(""), not the normalized number that the WhatsApp path uses.
        String phones = tenant.getPhone("");
        event.opt.sendSMS(phones);
        event.opt.showOthersAlerts.exec();
    }
}
