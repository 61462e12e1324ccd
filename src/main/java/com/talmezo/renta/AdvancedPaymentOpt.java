/*
 * Wraps one entry of the adapter's advanced-payment map as a payment-dialog choice; the entry's
 * string is the option label, and choosing it runs the entry's event.
 */
package com.talmezo.renta;

import android.util.Pair;

final class AdvancedPaymentOpt extends SingleChoiceDialog.Opt {

    final Pair<Utils.Event,String> pair;

    AdvancedPaymentOpt(
        final BillAdapter               adapter,
        SingleChoiceDialog              singleChoiceDialog,
        String                          s,
        final Pair<Utils.Event,String>  pair
    ) {
        singleChoiceDialog.super(s);
        this.adapter = adapter;
        this.pair = pair;
    }

    @Override
    void onClick() {
        // BillAdapter skips pairs without an event or label, so first is set here.
        pair.first.exec();
    }


    private final BillAdapter   adapter;
}
