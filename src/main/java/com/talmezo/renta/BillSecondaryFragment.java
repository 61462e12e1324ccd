/*
 * Payment tab for one apartment's current tenant. refresh1 finds the tab's views and wires the
 * rounding and detail checkboxes to rerun it. It creates a BillAdapter when none exists or the
 * tenant changed, and otherwise notifies the existing one. BillAdapter sets m_on_payment_btn,
 * which the tab's pay button runs. show_get_money_layout opens a dialog for entering paid and owed
 * amounts, keeps the owed field in step as the user types, and on OK records the payment and
 * forces a new adapter.
 */
package com.talmezo.renta;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.LinkedList;
import java.util.List;

public abstract class BillSecondaryFragment extends SecondaryFragment {

    private static void _log(String s) {
        Utils.logv("BillFragment", s);
    }

    private final DB.Apartments     _curApartments;
    private final DB.Tenant         _curTenantInfo;

    /**
     * Set in onCreateView; refresh1 returns at once while it is null.
     */
    private View    _view;

    /**
     * Adapter bound to the list; setting it to null makes the next refresh1 build a fresh one.
     */
    TenantBillsListAdapter _tenantBillsListAdapter;
    /**
     * Counts payments recorded through PayedOpt; BillAdapter marks the title and locks SMS editing
     * when it is nonzero.
     */
    int                     _alredy_payed_cnt = 0;

    @Override
    public int getTabTxtId() {return R.string.payment; }
    @Override
    public CharSequence getPageTitle() {
        String title = getTabTxt();
        if (_curApartments.getPaymentTabBadgerEn())
            return Html.fromHtml("<font color=\"#"+String.format("%X",Utils.getYellowColor()).substring(2)+"\">"+title+"</font>");
        return title;
    }

    private DB.Apartments getCurApartments() { return _curApartments; }

    public BillSecondaryFragment(DB.Apartments curApartments) {
        _curApartments    = curApartments;
        _curTenantInfo    = _curApartments.getCurTenantInfo();
    }

    @Override
    public boolean  enabled() {
        if (getCurApartments() == null) return false;
        DB.Tenant curTenantInfo = getCurApartments().getCurTenantInfo();
        if (curTenantInfo == null) return false;
        if (!curTenantInfo.isLast()) return false;
        if (getCurApartments().isEmpty()) return false;

        return true;
    }

    /**
     * Set by BillAdapter.onChanged; cleared at the start of refresh1 until the adapter sets it
     * again.
     */
    Utils.Event m_on_payment_btn;

    @Override
    public void refresh1(String msg) {
        m_on_payment_btn = null;
        _log("refresh1->"+msg);

        if (_view == null || _curApartments.getCurTenantInfo() == null) {
            _log("refresh1-> return 0");
            return;
        }
        _log("CounterBill refresh1 "+msg);

        ListView bills_list_view = _view.findViewById(R.id.bills_list_view);
        if (bills_list_view == null) {
            _log("refresh1-> return 1");
            return;
        }
        _log("refresh1-> return 2");

        DB.Tenant.PaymentStat paymentStat = _curApartments.getCurTenantInfo() != null ? _curApartments.getCurTenantInfo().getPaymentStat() : null;

        TextView            debt_info_tv        = _view.findViewById(R.id.debt_info_tv);
        TextView            calc_bill_txt       =_view.findViewById(R.id.calc_bill_txt);
        CheckBox            show_detailed_cb    = _view.findViewById(R.id.show_detailed_cb);
        final CheckBox      round_cb            = _view.findViewById(R.id.round_cb);
        LinearLayout        show_detailed_ll    = _view.findViewById(R.id.show_detailed_ll);

        calc_bill_txt.setText("");

        Utils.setUnderline(debt_info_tv, S.g(R.string.update_debt_balance), true);

        // Both checkboxes just rerun refresh1, and BillAdapter reads their checked state when it
        // rebuilds; each pass replaces the previous listeners.
        round_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh1("round_cb.setOnClickListener");
            }
        });
        show_detailed_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh1("show_detailed_cb.setOnClickListener");
            }
        });

        // A new adapter is built when none exists or it belongs to another tenant; both checkboxes
        // are reset, so a new tenant starts unrounded and with short texts.
        if (_tenantBillsListAdapter == null || _tenantBillsListAdapter.getCurTenantInfo() != getCurApartments().getCurTenantInfo()) {
            _log("refresh1-> return 3");
            show_detailed_cb.setChecked(false);
            round_cb.setChecked(false);

            _tenantBillsListAdapter
                = new BillAdapter(
                    this,
                    getCurApartments(),
                    show_detailed_cb,
                    round_cb,
                    show_detailed_ll,
                    debt_info_tv,
                    paymentStat,
                    calc_bill_txt
                );

            bills_list_view.setAdapter(_tenantBillsListAdapter);
        }
        else {
            _log("refresh1-> return 4");
            // Same tenant: the adapter is kept and only notified of changed data.
            _tenantBillsListAdapter.notifyDataSetChanged();
        }

        updateNextDateTextView(msg);

        _log("refresh1-> return 5");
    }

    private void updateNextDateTextView(String tag) {
        TextView next_pay_date_tv = _view.findViewById(R.id.next_pay_date_tv);
        _curApartments.updateNextDateTextView(tag, next_pay_date_tv, false);
    }

    /**
     * Opens the amount dialog with to-pay and paid both set to toalDebt1 and debt set to 0;
     * toalNoDebt and the payed label go unchanged to setPaid on OK.
     */
    final void show_get_money_layout(final int toalDebt1, final int toalNoDebt, final String payed) {
        DB.Tenant.PaymentStat paymentStat = _curApartments.getCurTenantInfo() != null ? _curApartments.getCurTenantInfo().getPaymentStat() : null;

        AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("CurDateStr"), Utils.getCurDateStr());
        View v = MainActivity.getInst().getLayoutInflater().inflate(R.layout.dialog_get_money, null);

        LinearLayout to_pay_ll    = v.findViewById(R.id.to_pay_ll);
        LinearLayout debt_ll      = v.findViewById(R.id.debt_ll);
        LinearLayout payed_ll     = v.findViewById(R.id.payed_ll);

        Utils.chkReversLayout1(to_pay_ll);
        Utils.chkReversLayout1(debt_ll);
        Utils.chkReversLayout1(payed_ll);

        final EditText to_pay_tv = v.findViewById(R.id.to_pay_tv);
        to_pay_tv.setText(""+toalDebt1);

        final EditText  payed_tv    = v.findViewById(R.id.payed_tv);
        payed_tv.setText(""+toalDebt1);

        final EditText  debt_tv     = v.findViewById(R.id.debt_tv);
        debt_tv.setText("0");

        final RadioGroup    is_debt_rg  = v.findViewById(R.id.is_debt_rg);

        // Editing either amount recomputes the difference through updatDebtTv.
        to_pay_tv.addTextChangedListener(new Utils.MyTextWatcher(){
            @Override
            public void afterTextChanged(Editable editable) {
                updatDebtTv(to_pay_tv, payed_tv, debt_tv,is_debt_rg);
            }
        });

        payed_tv.addTextChangedListener(new Utils.MyTextWatcher(){
            @Override
            public void afterTextChanged(Editable editable) {
                updatDebtTv(to_pay_tv, payed_tv, debt_tv,is_debt_rg);
            }
        });

        builder.setView(v);
        final AlertDialog alert = builder.create();

        Button ok_btn = v.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.vib();
                alert.dismiss();
                // The first radio button (balance) keeps the amount positive, a credit balance.
                // The second (debt) stores it negative, as a debt.
                boolean isDebt = is_debt_rg.getCheckedRadioButtonId() == R.id.is_debt0_rb;
                int debt1    = Utils.parseIntNoExp(debt_tv.getText().toString());
                // Trace: to-pay 1000 and paid 700 make updatDebtTv show 300 and check is_debt1_rb,
                // so isDebt is false and 300 becomes -300. Paid 1200 checks is_debt0_rb and keeps
                // +200.
                debt1 = isDebt ? debt1 : -debt1;
                int payed1   = Utils.parseIntNoExp(payed_tv.getText().toString());

                // paymentStat was read when the dialog opened. After the write, the adapter is
                // dropped so refresh1 rebuilds from the new state.
                paymentStat.setPaid(payed, payed1, debt1, toalNoDebt);


                _tenantBillsListAdapter = null;
                refresh1("ok_btn");
            }
        });

        Button cancel_btn = v.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.vib();
                alert.dismiss();

            }
        });

        alert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                TextView dialogTitleView = alert.findViewById(android.R.id.title);
                if (dialogTitleView != null)
                    dialogTitleView.setGravity(Gravity.CENTER);
            }
        });

        // show it
        alert.show();
    }

    private void updatDebtTv(EditText to_pay_tv, EditText payed_tv, EditText debt_tv, RadioGroup is_debt_rg) {
        // If either field fails to parse, the defaults stand: the debt box shows 0 and is_debt1_rb
        // is selected. Example: to-pay 500 and paid 800 give debt 300 and payed 0, selecting
        // is_debt0_rb.
        int debt    = 0;
        int payed   = 1;
        try {
            int to_pay  = Utils.parseIntNoExp(to_pay_tv.getText().toString());
            int payed1  = Utils.parseIntNoExp(payed_tv.getText().toString());

            debt = Math.abs(to_pay-payed1);
            payed   = to_pay >= payed1 ? 1 : 0;
        } catch(Exception e) {
            _log(Utils.Exp2Str(1096, e));
            e.printStackTrace();
        }

        debt_tv.setText(""+debt);
        is_debt_rg.check(payed != 0 ? R.id.is_debt1_rb : R.id.is_debt0_rb);
    }

    @Override
    public List getMenuItems() {
        _log("getMenuItems");
        List ret = new LinkedList();

        if (getCurApartments() != null && getCurApartments().getCurTenentNameOrNull() != null)
            ret.add(R.id.action_make_conntact_with);

        ret.add(R.id.action_change_billing_template);

        return ret;
    }

    @Override
    public boolean onOptionsItem(MenuItem mi) {
        _log("onOptionsItem");

        if (mi.getItemId() == R.id.action_make_conntact_with) {
            Utils.show_make_conntact(getCurApartments().getCurTenantInfo());
            return true;
        }

        return false;
    }

    @Override
    public String getMenuTitle(Integer id, String unlocalized) {
        if (id.equals(R.id.action_make_conntact_with)) {
            String tenantName = getCurApartments().getCurTenentNameOrNull();
            return tenantName != null ? String.format(unlocalized, tenantName) : null;
        }

        return null;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        _log("CounterBill onCreateView ");

        // Drops any adapter so the first refresh1 binds a new one to the freshly inflated list
        // view.
        _tenantBillsListAdapter = null;
        _view = inflater.inflate(R.layout.bill_frag, container, false);
        refresh1("onCreateView");
        return _view;
    }

    @Override
    public Runnable getGenEditClick(int index) {
        switch (index) {
            case 0:
                return new Runnable() {
                    @Override
                    public void run() {
                        DB.Tenant curTenentInfo = _curApartments.getCurTenantInfo();
                        if (curTenentInfo != null) {
                            String curTenantStarted = curTenentInfo.getStarted();
                            if (curTenantStarted == null || curTenantStarted.equals("??-??-??")) {
                                String s1 = S.g(R.string.undef_status) + "\n" + S.g(R.string.start_contract);
                                AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("start_contract"), s1);
                                builder.setPositiveButton(R.string.ok, null);
                                builder.show();
                                return;
                            }
                        }

                        if (m_on_payment_btn!=null) m_on_payment_btn.exec();
                    }
                };
        }

        return null;
    }

    @Override
    public int getGenEditImg(int index) {
        // Pay icon for index 0; 0 for any other index.
        switch (index) {
            case 0:
                return R.drawable.pay_icn;
        }
        return 0;
    }
    public abstract void switchToCounterPage(DB.CounterType counterType);

}
