package com.talmezo.renta;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The bills of the tenant that is current when the adapter is built: one BillInfo per payment
 * handler and one for the debt. onChanged runs on the first getCount, which setAdapter makes, and
 * on every notifyDataSetChanged, after the list was rebuilt. It never runs from the constructor,
 * because subclass fields are not set yet there.
 */
abstract class TenantBillsListAdapter extends BaseAdapter {
    static void _log(String s) {
        Utils.logv("TenantBillsListAdapter", s);
    }

    final DB.Apartments                                 _curApartments;
    private final DB.Tenant                             _curTenantInfo;
    List<BillInfo>                                      _billInfoList;
    private List<BillInfo>                              _shownList;
    final Map<String, Pair<Utils.Event, String>>        _advanced_payments_dialog = new HashMap<>();
    private boolean                                     _changedDone = false;

    TenantBillsListAdapter(DB.Apartments curApartments) {
        _curApartments = curApartments;
        // The tenant is fixed here. Rebuilds always read this tenant, even if the current tenant
        // changes later.
        _curTenantInfo = curApartments.getCurTenantInfo();
        build();
    }

    public abstract void refreshPrnt(String msg, boolean sort);
    public abstract void onChanged(String msg);
    public abstract void switchToCounterPage(DB.CounterType counterType);

    DB.Tenant getCurTenantInfo() { return _curTenantInfo; }
    DB.Apartments getCurApartments() { return _curApartments; }

    private void build() {
        _billInfoList = new ArrayList<>();
        for (DB.Tenant.CurPaymentHndl ph : _curTenantInfo.getPaymentHndl())
            _billInfoList.add(new BillInfo(ph, null));
        // The debt is always appended last. Its next date is null, so the stable sort keeps it
        // after the undated payment bills.
        _billInfoList.add(new BillInfo(null, _curTenantInfo.getDebtHndl()));
        sortBills();
    }

    /** By next date, nearest first; undated bills and the debt go last. */
    void sortBills() {
        // Long.MAX_VALUE stands in for a missing date so that undated bills sort after all dated
        // ones.
        Collections.sort(_billInfoList, (b0, b1) -> Long.compare(
                b0.getNext() == null ? Long.MAX_VALUE : b0.getNext().getTimeInMillis(),
                b1.getNext() == null ? Long.MAX_VALUE : b1.getNext().getTimeInMillis()));
        // Ignored bills stay in _billInfoList but are left out of the shown rows.
        _shownList = new ArrayList<>();
        for (BillInfo info : _billInfoList)
            if (!info.ignor()) _shownList.add(info);
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is rebuilt first, so onChanged sees the new bills. super comes last, so the
        // ListView reads the rebuilt list.
        build();
        _changedDone = true;
        onChanged("notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // This runs only once, on the first getCount. Later runs come from notifyDataSetChanged.
        if (!_changedDone) {
            _changedDone = true;
            onChanged("getCount");
        }
        return _shownList.size();
    }

    @Override public Object getItem(int i) { return _shownList.get(i); }
    @Override public long getItemId(int i) { return i; }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bill_info, parent, false);
            Utils.chkReversLayout1((LinearLayout) view);
        }
        BillInfo info = _shownList.get(i);
        Utils.MyDate next = info.getNext();
        ((TextView) view.findViewById(R.id.bill_var_tv)).setText(info.getVar());
        ((TextView) view.findViewById(R.id.bill_val_tv)).setText(info.getTextVal(false));
        ((TextView) view.findViewById(R.id.bill_next_tv)).setText(next != null ? next.getDateFromNow() : "");
        return view;
    }

    /**
     * A bill of one payment handler, or, when the handler is null, the debt: a debt counts as a
     * positive value and a balance as a negative one.
     */
    class BillInfo {
        final DB.Tenant.CurPaymentHndl  _ph;
        final DB.Tenant.DebtHndl        _dh;

        BillInfo(DB.Tenant.CurPaymentHndl ph, DB.Tenant.DebtHndl dh) {
            _ph = ph;
            _dh = dh;
        }

        boolean isDebt() { return _ph == null; }
        DB.BillStat getBillStat() { return isDebt() ? _dh.getBillStat() : _ph.getBillStat(); }
        void setBillStat(DB.BillStat stat) {
            if (isDebt()) _dh.setBillStat(stat);
            else _ph.setBillStat(stat);
        }
        /**
         * A debt is hidden when it is zero. A payment is hidden when its status is ig.
         */
        boolean ignor() { return isDebt() ? _dh.isZero() : getBillStat() == DB.BillStat.ig; }
        String getVar() { return isDebt() ? _dh.getVar() : _ph.getPayVarName(); }
        int getFreq() { return isDebt() ? 1 : _ph.getFreq(); }
        boolean payWithCheck() { return !isDebt() && _ph.payWithCheck(); }
        Utils.MyDate getNext() { return isDebt() ? null : _ph.getDynNextPay(); }
        Utils.MyDate getPrev() {
            String prev = isDebt() ? null : _ph.getPrev();
            // "??-??-??" marks a missing previous date and maps to null.
            return prev == null || prev.equals("??-??-??") ? null : new Utils.MyDate(prev);
        }

        private DB.Apartments.CountersInfo counters() {
            // This is null for the debt and for handlers without a counter. units(), needUpdate
            // callers and setIsUpdated rely on it being non-null.
            return isDebt() || _ph.getCounterType() == DB.CounterType.non ? null : _curApartments.getCountsInfo(_ph.getCounterType());
        }

        /** Counter units since the last billed reading. */
        private double units() {
            // Call only for counter bills. The result is 0 when either reading is missing.
            DB.CounterInfo cur = counters().getCurCounterInfo();
            DB.CounterInfo bill = counters().getLastBill();
            if (cur == null || bill == null) return 0;
            Utils.DiffCount dc = new Utils.DiffCount(bill.getIntVal(), cur.getIntVal());
            // When DiffCount reports a wrap, fix_diff is used instead of the simple difference.
            return dc.is_wrap ? dc.fix_diff : dc.simp_diff;
        }

        double getVal() {
            // The sign is flipped, so a debt shows as positive and a balance as negative.
            if (isDebt()) return -_dh.getSignVal();
            int freq = _ph.getFreq(true);
            // A counter bill is units times price, for example 12 units at 5 gives 60. A fixed
            // bill is price times frequency when the frequency is above 1, for example 100 with
            // frequency 3 gives 300.
            return counters() != null ? units() * _ph.getPrice() : _ph.getPrice() * (freq > 1 ? freq : 1);
        }
        double addVal(int val) { return val + getVal(); }
        String getValFull() { return Utils.getCurrency(getVal()); }

        String getTextVal(boolean detailed) { return getTextVal(detailed, false); }
        String getTextVal(boolean detailed, boolean round) {
            String txt = Utils.getCurrency(round ? Utils.round(getVal(), true) : getVal());
            if (!detailed || isDebt()) return txt;
            if (counters() != null)
                return String.format("%s*%s=%s", Utils.double2Str(units()), DB.rmvPrice0FromVal(_ph.getPrice(), false), txt);
            return _ph.getFreq(true) > 1 ? _ph.getTxtPrice(_ph.getFreq(true)) + "=" + txt : txt;
        }

        /** True when the counter reading is too old to bill; dbg is the caller's tag and is not used. */
        boolean needUpdate(String dbg) { return counters() != null && counters().needUpdate(); }
        /** An auto counter is computed from the others and cannot be confirmed by hand. */
        boolean canSetIsUpdated() { return counters() != null && !counters().isAutoCnt(); }
        /** Confirms the current reading as today's. */
        void setIsUpdated() {
            // Call only for a counter bill that has a current reading. Its value is stored again
            // under today's date.
            DB.CounterInfo cur = counters().getCurCounterInfo();
            counters().update(Utils.getCurDateStr(), cur.getVal(), false, false);
        }
        /**
         * Call only for a payment bill. The debt has no counter type.
         */
        void goToUpdate() { switchToCounterPage(_ph.getCounterType()); }
    }
}
