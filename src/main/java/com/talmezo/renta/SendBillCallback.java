/*
 * Runs after the SMS send: records the message with the bill text, total and bill list, then
 * refreshes the fragment.
 */
package com.talmezo.renta;

final class SendBillCallback implements Runnable {

    final private SendBillOpt opt;

    SendBillCallback(final SendBillOpt opt) { this.opt = opt; }

    @Override
    public void run() {
        opt.adapter.paymentStat.sendMsg(opt.finalStat, opt.total.debt1, opt.whichPaid);
        opt.adapter.fragment.refresh1("sendSMS");
    }
}
