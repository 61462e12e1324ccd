/*
 * Shows a send confirmation with the tenant's name and the current message, after rebuilding the
 * adapter's dialog. With a normalized number it offers SMS and WhatsApp buttons. Without one, the
 * neutral button reads OK and still goes through SendSmsClickListener.
 */
package com.talmezo.renta;

import androidx.appcompat.app.AlertDialog;

final class SendBillSmsEvent implements Utils.Event {
    final SendBillOpt    opt;

    SendBillSmsEvent(final SendBillOpt opt) {
        this.opt = opt;
    }

    @Override
    public void exec() {
        opt.adapter.onChanged("send_bill");
        DB.Tenant tenant_info = opt.adapter.getCurApartments().getCurTenantInfo();
        // nurmNumber comes from getNormPhone; null means there is no number for WhatsApp.
        boolean sms = opt.nurmNumber != null;
        AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("send_sms_to"), S.g(R.string.send_sms_to_0, Utils.addQuotIfSpace(tenant_info.getNameStr()))+"\n"+opt.commentEt.getText(), true);
        builder.setNeutralButton(sms ? R.string.SMS : R.string.ok, new SendSmsClickListener(this, tenant_info));
        if (sms)
            builder.setPositiveButton(R.string.WhatsApp, new WhatsAppClickListener(this));
        builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
        builder.setCancelable(false); // This blocks the 'BACK' button
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

}
