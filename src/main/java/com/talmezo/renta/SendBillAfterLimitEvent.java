/*
 * Second event that SendBillOpt hands to Utils.testLimitSms; it only rebuilds the adapter's
 * dialog.
 */
package com.talmezo.renta;

final class SendBillAfterLimitEvent implements Utils.Event {
    private final SendBillOpt opt;

    SendBillAfterLimitEvent(final SendBillOpt opt) { this.opt = opt; }

    @Override
    public void exec() {
        opt.adapter.onChanged("send_bill");
    }
}
