/*
 * Event behind the fragment's pay button: vibrates, gives the dialog a default title when it has
 * none, shows it, then has the adapter rebuild.
 */
package com.talmezo.renta;

final class PaymentButtonEvent implements Utils.Event {

    final private BillAdapter           adapter;
    final private SingleChoiceDialog   singleChoiceDialog;

    PaymentButtonEvent(final BillAdapter adapter, final SingleChoiceDialog singleChoiceDialog) {
        this.adapter = adapter;
        this.singleChoiceDialog=singleChoiceDialog;
    }
    @Override
    public void exec() {
        Utils.vib();

            if (singleChoiceDialog.title == null || singleChoiceDialog.title.isEmpty())
                singleChoiceDialog.setTitle(S.g(R.string.choose__));

            singleChoiceDialog.show();
            // onChanged builds a new dialog and replaces the fragment's payment event; the dialog
            // already shown is left as it is.
            adapter.onChanged("payment_btn");
    }
}
