/*
 * Option for paying exactly the computed total. It bumps the fragment's payment counter and
 * records debt1 as paid, with zero debt and debt0 as the charges. It then refreshes and runs the
 * follow-up event, which is PayEvent from BillAdapter.
 */
package com.talmezo.renta;

final class PayedOpt  extends SingleChoiceDialog.Opt {

    final private BillAdapter	                adapter;
    final String                whichPaid;
    final TotalNoCheck          total;
    final Utils.Event           showOthersAlerts;

    PayedOpt(
        final BillAdapter               adapter,
        SingleChoiceDialog              singleChoiceDialog,
        String                          s,
        String                          whichPaid,
        TotalNoCheck                    total,
        final Utils.Event               showOthersAlerts
    ) {
        singleChoiceDialog.super(s);
        this.adapter = adapter;
        this.whichPaid=whichPaid;

        this.total    = total;
        this.showOthersAlerts=showOthersAlerts;
    }

    @Override
    void onClick() {
        // The counter rises before the refresh, so the rebuilt dialog shows the asterisk and locks
        // SMS editing.
        adapter.fragment._alredy_payed_cnt++;

        adapter.paymentStat.setPaid(whichPaid, total.debt1, 0, total.debt0);
        adapter.refreshPrnt("payed_0",false);
        showOthersAlerts.exec();
        adapter.chkShowDialogAgain();
    }

}
