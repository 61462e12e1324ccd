/*
 * Option that moves every bill awaiting a counter update out of the current bill, then refreshes
 * the fragment so BillAdapter rebuilds without those bills in the totals.
 */
package com.talmezo.renta;

import java.util.Set;

/**
 * Встановлює статус NO (Не в рахунок).
 */
final class NotInCurBillOpt extends SingleChoiceDialog.Opt {

    final private Set<TenantBillsListAdapter.BillInfo> needUpdate;

    NotInCurBillOpt(
        final BillAdapter       adapter,
        SingleChoiceDialog      singleChoiceDialog,
        String                  s,
        final Set               needUpdate
    ) {
        singleChoiceDialog.super(s);
        this.adapter = adapter;
        this.needUpdate = needUpdate;
    }

    @Override
    void onClick() {
        for (TenantBillsListAdapter.BillInfo info : needUpdate)
            info.setBillStat(DB.BillStat.no);

        adapter.fragment.refresh1("_0_not_in_cur_bill");
    }

    private final BillAdapter adapter;
}
