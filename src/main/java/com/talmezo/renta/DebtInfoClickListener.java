/*
 * Handles taps on the debt info line. Pro apartments open the debt handler's dialog. Otherwise,
 * only when the fmt tag is 1 (negative balance), it opens the amount dialog with the amount stored
 * in the msg tag.
 */
package com.talmezo.renta;

import android.view.View;

final class DebtInfoClickListener implements View.OnClickListener {

    final BillAdapter          adapter;

    DebtInfoClickListener(final BillAdapter adapter) { this.adapter = adapter; }

    @Override
    public void onClick(final View  view) {
        if (adapter._curApartments.PRO()) {
            DB.Tenant.DebtHndl	dh = adapter.getCurTenantInfo().getDebtHndl();

            new DebtInfoDialog(this, dh).show();
        }
        else {
            if (Utils.parseIntNoExp(String.valueOf(view.getTag(R.string.fmt))) == 1) {
                long prev_total		= Utils.parseLongNoExp(view.getTag(R.string.msg).toString());
                // The to-pay amount is 0 when the tenant should pay with missing counters; the
                // label comes from the debt handler's getVar.
                adapter.fragment.show_get_money_layout((int)(!adapter.getCurTenantInfo().isShouldPayWithMissingCounters() ? prev_total : 0), (int)prev_total, adapter.getCurTenantInfo().getDebtHndl().getVar());
            }
        }

    }
}
