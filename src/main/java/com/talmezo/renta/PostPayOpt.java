/*
 * Option that postpones every bill awaiting a counter update by setting its status to po, then
 * refreshes the fragment; BillAdapter then names those bills in the postponed line of the summary.
 */
package com.talmezo.renta;

import java.util.Set;

final class PostPayOpt extends SingleChoiceDialog.Opt {

    final private Set<TenantBillsListAdapter.BillInfo> needUpdate;

    PostPayOpt(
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
            info.setBillStat(DB.BillStat.po);
        adapter.fragment.refresh1("post_pay_0_to_next_month");
    }

    private final BillAdapter adapter;
}
