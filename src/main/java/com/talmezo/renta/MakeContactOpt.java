/*
 * Option that opens the contact screen for the tenant captured when the dialog was built, through
 * the same call the fragment's menu uses.
 */
package com.talmezo.renta;

final class MakeContactOpt extends SingleChoiceDialog.Opt {
    private final BillAdapter   adapter;
    final DB.Tenant	tenantInfo;

    MakeContactOpt(
        final BillAdapter       adapter,
        SingleChoiceDialog      singleChoiceDialog,
        String                  s,
        final DB.Tenant tenatntInfo
    ) {
        singleChoiceDialog.super(s);
        this.adapter = adapter;
        tenantInfo=tenatntInfo;
    }

    @Override
    void onClick() {
        Utils.show_make_conntact(tenantInfo);
    }
}
