/*
 * Option shown when the tenant has a nonzero debt; clicking opens a DebtBalanceDialog on that debt
 * handler.
 */
package com.talmezo.renta;

final class DebtBalanceOpt extends SingleChoiceDialog.Opt {

    /**
     * Package-visible so DebtBalanceDialog can reach the fragment.
     */
    final BillAdapter                           adapter;
    final private DB.Tenant.DebtHndl	        debtHndl;

    DebtBalanceOpt(
        final BillAdapter   adapter,
        SingleChoiceDialog  singleChoiceDialog,
        int                 resId,
        final DB.Tenant.DebtHndl	debtHndl
    ) {
        singleChoiceDialog.super(resId);
        this.adapter = adapter;
        this.debtHndl = debtHndl;
    }

    @Override
    void onClick() {
        new DebtBalanceDialog(this, debtHndl).show();
    }
}
