/*
 * Option for one bill awaiting a counter update: starts that bill's update through goToUpdate,
 * then refreshes the fragment. BillAdapter creates one option for each such bill.
 */
package com.talmezo.renta;

final class UpdateCounterOpt extends SingleChoiceDialog.Opt {

    final TenantBillsListAdapter.BillInfo billInfo;

    UpdateCounterOpt(
        final BillAdapter       adapter,
        SingleChoiceDialog      singleChoiceDialog,
        String                  s,
        final TenantBillsListAdapter.		        BillInfo	info
    ) {
        singleChoiceDialog.super(s);
        this.adapter = adapter;
        this.billInfo = info;
    }

    @Override
    void onClick() {
        billInfo.goToUpdate();
        adapter.fragment.refresh1("update_counter_0");
    }

    private final BillAdapter   adapter;
}
