/*
 * Payment dialog whose cancel makes the owning BillAdapter rebuild its options and summary.
 */
package com.talmezo.renta;

final class BillAdapterDialog extends SingleChoiceDialog {

    final private BillAdapter    adapter;

    BillAdapterDialog(final BillAdapter adapter, Analytics.CatStr cat, final String name) {
        super(cat, name);
        this.adapter = adapter;
    }

    @Override
    public void onCancel() {
        adapter.onChanged("onCancel");
    }
}
