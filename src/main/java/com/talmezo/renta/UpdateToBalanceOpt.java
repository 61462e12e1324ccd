/*
 * Option that records no payment and carries the remaining total into the balance. setPaid gets 0
 * paid and -debt1, the same sign the amount dialog uses, so 500 owed is stored as -500. The
 * adapter is then dropped so refresh1 builds a new one.
 */
package com.talmezo.renta;

final class UpdateToBalanceOpt extends SingleChoiceDialog.Opt {

    final private BillAdapter adapter;
    final String whichPaid;
    final TotalNoCheck total;

    UpdateToBalanceOpt(
        final BillAdapter       adapter,
        SingleChoiceDialog      singleChoiceDialog,
        String                  s,
        String                  whichPaid,
        TotalNoCheck            total
    ) {
        singleChoiceDialog.super(s);
        this.adapter=adapter;
        this.whichPaid=whichPaid;

        this.total    = total;
    }

    @Override
    void onClick() {
        adapter.paymentStat.setPaid(whichPaid, 0, -total.debt1, total.debt0);
        adapter.fragment._tenantBillsListAdapter = null;
        adapter.fragment.refresh1("ok_btn");

    }
}
