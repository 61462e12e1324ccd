/*
 * Option that bills early: every non-ignored bill whose due day equals the nearest cutoff day gets
 * status pr, then the fragment refreshes. BillAdapter offers it only when such a cutoff exists.
 */
package com.talmezo.renta;

final class PreBillOpt extends SingleChoiceDialog.Opt {

    final long nearestNextDaysAgo;

    PreBillOpt(
        final BillAdapter               adapter,
        SingleChoiceDialog              singleChoiceDialog,
        int                             resId,
        final long                      nearestNextDaysAgo
    ) {
        singleChoiceDialog.super(resId);
        this.adapter = adapter;
        this.nearestNextDaysAgo = nearestNextDaysAgo;
    }
    @Override
    void onClick() {
        for (TenantBillsListAdapter.BillInfo info : adapter._billInfoList) {
            if (info.ignor()) continue;

            Utils.MyDate due_date = info.getNext();
            // The match is exact, so a bill due one day later is left alone.
            if (due_date != null && nearestNextDaysAgo == due_date.daysAgo()) {
                info.setBillStat(DB.BillStat.pr);
            }
        }
        adapter.fragment.refresh1("singleChoiceDialog");
    }

    private final BillAdapter   adapter;
}
