/*
 * Option that records a check payment for one bill through paymentStat, using the check message as
 * its text. It then refreshes the adapter without sorting and calls chkShowDialogAgain.
 * BillAdapter adds it only for the first check bill.
 */
package com.talmezo.renta;

final class PayByCheckOpt extends SingleChoiceDialog.Opt {

    final TenantBillsListAdapter.BillInfo	billInfo;
    final String	optText;

    PayByCheckOpt(
        final BillAdapter               adapter,
        SingleChoiceDialog              singleChoiceDialog,
        String                          s,
        final TenantBillsListAdapter.BillInfo billInfo,
        final String		            optText
    ) {
        singleChoiceDialog.super(s);
        this.adapter = adapter;
        this.billInfo = billInfo;
        this.optText = optText;
    }

    @Override
    void onClick() {
        adapter.paymentStat.setPayWithCheckPayed(billInfo, optText);
        adapter.refreshPrnt("setPayWithCheckPayed", false);

        adapter.chkShowDialogAgain();
    }

    private final BillAdapter	adapter;

}
