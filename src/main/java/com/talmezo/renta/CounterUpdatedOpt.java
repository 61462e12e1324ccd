/*
 * Option that marks every bill awaiting a counter update as updated, then asks the adapter to
 * refresh without re-sorting. BillAdapter offers it only when each of these bills allows being set
 * updated.
 */
package com.talmezo.renta;

import java.util.Set;

final class CounterUpdatedOpt extends SingleChoiceDialog.Opt {

    final private Set<TenantBillsListAdapter.BillInfo> needUpdate;

    CounterUpdatedOpt(
        final BillAdapter           adapter,
        SingleChoiceDialog          singleChoiceDialog,
        String                      s,
        final Set                   needUpdate
    ) {
        singleChoiceDialog.super(s);
        this.adapter = adapter;
        this.needUpdate = needUpdate;
    }

    @Override
    void onClick() {
        for (TenantBillsListAdapter.BillInfo info : needUpdate)
            info.setIsUpdated();
        adapter.refreshPrnt("counter_0_is_updated",false);
    }

    private final BillAdapter adapter;
}
