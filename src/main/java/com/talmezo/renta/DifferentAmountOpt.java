/*
 * Option for recording a payment other than the computed total. It first rebuilds the adapter's
 * dialog, then opens the fragment's amount dialog prefilled with debt1. debt0 and the bill list
 * are passed on for setPaid.
 */
package com.talmezo.renta;

final class DifferentAmountOpt extends SingleChoiceDialog.Opt {

    final private BillAdapter				adapter;
    final String                            whichPaid;
    final TotalNoCheck                      total;

    DifferentAmountOpt(
        final BillAdapter               adapter,
        SingleChoiceDialog              singleChoiceDialog,
        String                          s,
        TotalNoCheck                    total,
        String                          whichPaid
    ) {
        singleChoiceDialog.super(s);
        this.adapter = adapter;
        this.total    = total;
        this.whichPaid=whichPaid;
    }

    @Override
    void onClick() {
        adapter.onChanged("onClick");
        adapter.fragment.show_get_money_layout(total.debt1, total.debt0, whichPaid);
    }
}
