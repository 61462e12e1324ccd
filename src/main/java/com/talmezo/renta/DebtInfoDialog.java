/*
 * Debt-handler dialog opened from the debt info line; any change refreshes the owning fragment
 * through the listener's adapter.
 */
package com.talmezo.renta;

final class DebtInfoDialog extends DB.Tenant.DebtHndl.UpdateDialog {

    final private DebtInfoClickListener listener;

    DebtInfoDialog(final DebtInfoClickListener o, DB.Tenant.DebtHndl debt_hndl) {
        debt_hndl.super();
        listener = o;
    }

    @Override
    void onChanged() {
        listener.adapter.fragment.refresh1("DB.Tenant");
    }
}
