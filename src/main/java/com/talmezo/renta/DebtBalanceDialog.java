/*
 * Debt-handler update dialog opened from DebtBalanceOpt; after a change it refreshes the fragment
 * and calls the adapter's chkShowDialogAgain.
 */
package com.talmezo.renta;

final class DebtBalanceDialog extends DB.Tenant.DebtHndl.UpdateDialog {

    final private DebtBalanceOpt			opt;

    DebtBalanceDialog(final DebtBalanceOpt o, DB.Tenant.DebtHndl debt_hndl) {
        debt_hndl.super();
        opt	= o;
    }
    @Override
    void onChanged() {
        opt.adapter.fragment.refresh1("DB.Tenant");

        opt.adapter.chkShowDialogAgain();
    }
}
