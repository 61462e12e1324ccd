/*
 * Plain OK option used when there is no upcoming cutoff; its onClick has no body.
 */
package com.talmezo.renta;

final class OkOpt extends SingleChoiceDialog.Opt {
    private final BillAdapter adapter;

    OkOpt(
        final BillAdapter       adapter,
        SingleChoiceDialog      singleChoiceDialog,
        int                     resId
    ) {
        singleChoiceDialog.super(resId);
        this.adapter=adapter;
    }

    @Override
    void onClick() {}
}
