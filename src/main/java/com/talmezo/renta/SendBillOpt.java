/*
 * Option that sends the bill message. A click passes the option name and two events to
 * Utils.testLimitSms. SendBillSmsEvent asks where to send; sendSMS then sends the comment box
 * text, and SendBillCallback records the message. The fields keep the totals and labels from the
 * onChanged pass that created the option.
 */
package com.talmezo.renta;

import android.widget.EditText;

final class SendBillOpt extends SingleChoiceDialog.Opt {
    final BillAdapter adapter;
    final EditText commentEt;
    final String nurmNumber;
    final Utils.Event showOthersAlerts;
    /**
     * Summary text txt1 from BillAdapter, passed to paymentStat.sendMsg after sending.
     */
    final String finalStat;
    final TotalNoCheck total;
    final String whichPaid;

    SendBillOpt(
        final BillAdapter       adapter,
        SingleChoiceDialog      singleChoiceDialog,
        String                  s,
        final EditText          commentEt,
        final String            nurmNumber,
        final Utils.Event       showOthersAlerts,
        final String            finalStat,
        final TotalNoCheck      total,
        final String            whichPaid
    ) {
        singleChoiceDialog.super(s);
        this.adapter = adapter;
        this.commentEt = commentEt;
        this.nurmNumber=nurmNumber;
        this.showOthersAlerts=showOthersAlerts;
        this.finalStat = finalStat;
        this.total=total;
        this.whichPaid = whichPaid;
    }

    @Override
    void onClick() {
        TenantBillsListAdapter._log("dbgsms 0");
        Utils.testLimitSms(name, new SendBillSmsEvent(this), new SendBillAfterLimitEvent(this));
    }

    void sendSMS(String phones) {
        Utils.sendSMS(phones, commentEt.getText().toString(), new SendBillCallback(this));
    }

    /**
     * Selecting the option enables editing of the message box; deselecting it disables editing.
     */
    @Override
    void onSelectChanged(boolean selected) {
        commentEt.setEnabled(selected);
    }
}
