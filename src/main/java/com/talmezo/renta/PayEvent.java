/*
 * Follow-up event given to the pay and send options; it reads the apartment's alerts handler, then
 * calls the main activity's onPressPay.
 */
package com.talmezo.renta;

final class PayEvent implements Utils.Event {

    final private BillAdapter   adapter;

    PayEvent(final BillAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void exec() {
        adapter._curApartments.getAlertsHndl();
        MainActivity.getInst().onPressPay();
    }

}
