/*
 * Builds the payment dialog and the summary text for the current tenant. onChanged walks the
 * adapter's bill list twice. The first pass groups preceded and postponed bills and finds the
 * nearest cutoff day. The second pass collects payable bills, totals, check bills and bills
 * awaiting a counter update. From these it fills a new BillAdapterDialog with option objects that
 * call back into this adapter and its fragment, and writes the summary into calcBillTxt. The
 * dialog is handed to the fragment as its payment-button event, so the pay button opens whatever
 * the latest onChanged built.
 */
package com.talmezo.renta;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class BillAdapter extends TenantBillsListAdapter {
    /**
     * Owning fragment; options reach it to refresh, count payments and open the amount dialog.
     */
    final BillSecondaryFragment         fragment;
    final private CheckBox				showDetailedCb;
    final private CheckBox				roundCb;
    final private LinearLayout			showDetailedLl;
    final private TextView				debtInfoTv;
    /**
     * Payment record supplied by the fragment; options write paid, check and sent-message state
     * through it.
     */
    final DB.Tenant.PaymentStat	        paymentStat;
    final private TextView				calcBillTxt;

    BillAdapter(
        final BillSecondaryFragment 	    _fragment,
        DB.Apartments                       _curApartments,
        final CheckBox				        _showDetailedCb,
        final CheckBox				        _roundCb,
        final LinearLayout			        _showDetailedLl,
        final TextView				        _debtInfoTv,
        final DB.Tenant.PaymentStat	        _paymentStat,
        final TextView				        _calcBillTxt
    ) {
        super(_curApartments);
        fragment       = _fragment;
        showDetailedCb = _showDetailedCb;
        roundCb        = _roundCb;
        showDetailedLl = _showDetailedLl;
        debtInfoTv     = _debtInfoTv;
        paymentStat    = _paymentStat;
        calcBillTxt    = _calcBillTxt;
    }

    /**
     * Optionally re-sorts the fragment's list adapter, then asks the fragment to rebuild; with an
     * unchanged tenant the fragment keeps this adapter and only notifies it.
     */
    @Override
    public void     refreshPrnt(String s, boolean sort){
        if (sort)
            fragment._tenantBillsListAdapter.sortBills();
        fragment.refresh1("refreshPrnt :"+s);
    }

    @Override
    public void 	onChanged(String msg) {
        _log("onChanged->"+msg);
        // Text-level ids for the options; index 3 labels the debt-balance option below.
        final int[] btns = new int[] {
            R.string.pay_by_check_opt,
            R.string.payed_0,
            R.string.pay_different_amount,
            R.string.update_debt_balance,
            R.string.update_o_to_o,
            R.string.update_counter_0,
            R.string._0_not_in_cur_bill,
            R.string.send_bill,
            R.string.make_conntact_with,
            R.string.copy
        };

        // A new dialog on every call; its onCancel calls back into onChanged to rebuild.
        final SingleChoiceDialog    singleChoiceDialog  = new BillAdapterDialog(this, new Analytics.CatStr("tenantBills"), "");

        singleChoiceDialog.setTextsLvl(btns);

        final Utils.Event	payEvent				        = new PayEvent(this);

        // Detail and rounding controls start hidden; they are shown again below only when rounding
        // changes the total or some bill's short and detailed texts differ.
        showDetailedCb.setVisibility(View.GONE);
        roundCb.setVisibility(View.GONE);
        showDetailedLl.setVisibility(View.GONE);
        // From here on, the fragment's pay button opens this call's dialog.
        fragment.m_on_payment_btn = new PaymentButtonEvent(this, singleChoiceDialog);

        singleChoiceDialog.clear();

        DB.Tenant.DebtHndl	debt_hndl = getCurTenantInfo().getDebtHndl();
        // hasDebt is true only for a handler that exists and holds a nonzero balance.
        boolean			hasDebt		= debt_hndl != null && !debt_hndl.isZero();

        if (hasDebt) {
            singleChoiceDialog.addOpt(new DebtBalanceOpt(this, singleChoiceDialog, btns[3], debt_hndl))
                    .setTxtLvl(btns[3]);
        }


        // debt1 sums current-bill amounts not paid by check; debt0 is the same sum without the
        // debt entry.
        TotalNoCheck total                  = new TotalNoCheck();
        List<BillInfo> postponedBills     = new ArrayList<>();
        List<BillInfo> precedeBills       = new ArrayList<>();
        // Sentinels for no cutoff seen yet; later tests compare nearestNextDaysAgo with the same
        // 100000000 literal.
        long lastCutoffDaysAgo            = -100000000;
        long nearestNextDaysAgo            = 100000000;	// NextCutoffDateFromToday
        String nextCutoffDaysVar							= null;

        // First pass: group preceded and postponed bills, skip ignored ones, and keep the smallest
        // daysAgo of any next cutoff and the largest of any previous cutoff.
        for (BillInfo info : _billInfoList) {
            final DB.BillStat billStat = info.getBillStat();

            switch (billStat) {
                case pr: precedeBills.add(info); break;
                case po: postponedBills.add(info); break;
                // continue skips the date checks for ignored bills, while the other cases fall
                // through to them.
                case ig: continue;
            }

            Utils.MyDate cutoffDate = info.getNext();
            if (cutoffDate != null) {
                // Labels of every bill with a next cutoff, compared later with nearestDueVars.
                nextCutoffDaysVar = Utils.addSepStr(nextCutoffDaysVar, info.getVar());
                if (nearestNextDaysAgo > cutoffDate.daysAgo())
                    nearestNextDaysAgo = cutoffDate.daysAgo();
            }

            Utils.MyDate lastCutoffDate = info.getPrev();
            if (lastCutoffDate != null) {
                if (lastCutoffDaysAgo < lastCutoffDate.daysAgo())
                    lastCutoffDaysAgo = lastCutoffDate.daysAgo();
            }
        }

        Set<BillInfo> needUpdate		= new HashSet<>();
        List<BillInfo> costs			= new ArrayList<>();
        List<BillInfo> costs1			= new ArrayList<>();
        List<BillInfo> inCheck		= new ArrayList<>();
        String nearestDueVars						= null;

        int total_payment	                = 0;
        boolean has_undated_bill 				= false;

        // Second pass: decide which bills belong in the current bill and add up their amounts.
        for (BillInfo info : _billInfoList) {
            Utils.MyDate due_date = info.getNext();

            // When there is an outstanding debt, an undated debt entry gets a new MyDate so it
            // counts as a dated cost below.
            if (due_date == null && info.isDebt() && hasDebt) {
                due_date = new Utils.MyDate();
            }
            // Any non-ignored bill still without a due date hides the debt info line later.
            if (due_date == null && !info.ignor()) {
                has_undated_bill = true;
            }

            // This check comes after has_undated_bill, so bills outside the current bill still
            // affect that flag but none of the totals.
            if (!info.getBillStat().isInCurBillStat()) continue;

            // Check bills go only to inCheck and stay out of costs and totals.
            if (info.payWithCheck()) {
                inCheck.add(info);
                continue;
            }

            // costs1 holds dated bills only; costs also takes undated bills with a nonzero value.
            // costs1 decides whether anything is payable now.
            if (due_date != null) {
                costs1.add(info);
                costs.add(info);
            } else if (info.getVal() != 0.0f) {
                costs.add(info);
            }

            if (info.needUpdate(null))
                needUpdate.add(info);

            if (due_date != null) {
                // Collects labels of bills whose due day equals the nearest cutoff day.
                if (nearestNextDaysAgo == due_date.daysAgo()) {
                    nearestDueVars = Utils.addSepStr(nearestDueVars, (info.payWithCheck() ? S.g(R.string.check1) : "") + info.getVar());
                }
            }

            // addVal returns the running sum plus this bill's value, cast to int.
            total_payment = (int)info.addVal(total_payment);

            if (!info.payWithCheck()) {
                total.debt1 = (int)info.addVal(total.debt1);
                // debt0 leaves out the debt entry, so it counts only the charges.
                if (!info.isDebt())
                    total.debt0 = (int)info.addVal(total.debt0);
            }
        }

        // The debt info link appears only when every non-ignored bill has a due date.
        if (has_undated_bill) {
            debtInfoTv.setVisibility(View.GONE);
        }
        else {
            debtInfoTv.setVisibility(View.VISIBLE);
            Utils.setOnClickListener(debtInfoTv, () -> new DebtInfoClickListener(this).onClick(debtInfoTv));
            // Tags pass the sign and amount to DebtInfoClickListener: fmt is 1 for a negative
            // balance, and msg holds getInt1 as a long.
            debtInfoTv.setTag(R.string.fmt, debt_hndl.isMinus() ? 1 : 0);
            debtInfoTv.setTag(R.string.msg, (long) debt_hndl.getInt1());
            // hasDebt may be false here, but getDebtHndl always returns a handler, so debt_hndl is
            // not null.
            if (debt_hndl.isMinus()) debtInfoTv.setTextColor(Utils.getRedColor());
        }

        // True when the only dated cost is the debt entry itself; the update-to-balance option is
        // then left out.
        boolean	is_just_debt_in_bill = costs1.size() == 1 && costs1.get(0).isDebt();

        // When both check and regular bills are due, option labels get the list of regular bills
        // appended in parentheses.
        boolean		mix_check		= inCheck.size() > 0 && costs1.size() > 0;

        String title;

        if (costs1.size() > 0) {
            // Pending counter updates replace the payment options: per-bill update, exclude from
            // the bill, postpone, and mark-as-updated when every bill allows it.
            if (needUpdate.size() > 0) {
                String val	= Utils.join(needUpdate, "/");

                title = S.g(R.string.wait_for_update_or_post_0, val);
                singleChoiceDialog.setTitle(title);
                {
                    int updated	=0;
                    for (BillInfo info : needUpdate) {
                        if (info.canSetIsUpdated()) updated++;
                        String s = S.g(R.string.update_counter_0, info.getVar());
                        singleChoiceDialog.addOpt(new UpdateCounterOpt(this, singleChoiceDialog, s, info))
                            .setTxtLvl(R.string.update_counter_0);

                    }
                    String s0 = S.g(R.string._0_not_in_cur_bill, val);
                    singleChoiceDialog.addOpt(new NotInCurBillOpt(this, singleChoiceDialog, s0, needUpdate))
                        .setTxtLvl(R.string._0_not_in_cur_bill);

                    String s1 = S.g(R.string.post_pay_0_to_next_month, val);
                    singleChoiceDialog.addOpt(new PostPayOpt(this, singleChoiceDialog, s1, needUpdate))
                        .setTxtLvl(R.string.post_pay_0_to_next_month);

                    // Example: three bills need updates and only two canSetIsUpdated, so 2 != 3
                    // and no mark-as-updated option is added.
                    if (updated == needUpdate.size()) {
                        String s2 = S.g(R.string.counter_0_is_updated, val);
                        singleChoiceDialog.addOpt(new CounterUpdatedOpt(this, singleChoiceDialog, s2, needUpdate))
                            .setTxtLvl(R.string.counter_0_is_updated);
                    }
                }
            }
            else {
                // Rounding is offered only when the rounded total is positive and differs from the
                // exact total.
                int calc_val = Utils.round(total.debt1, true);

                boolean round = roundCb.isChecked();
                // Otherwise the checkbox stays hidden and round is forced off, even if the box was
                // left checked.
                if (!((calc_val > 0) && (calc_val != total.debt1))) {
                    round = false;
                }
                else {
                    roundCb.setVisibility(View.VISIBLE);
                    showDetailedLl.setVisibility(View.VISIBLE);
                }

                if (round) {
                    // The rounding difference comes off debt1 and debt0 alike. Example: debt1 1237
                    // rounding to 1240 gives rest -3, so debt1 becomes 1240 and debt0 rises by 3.
                    final int rest = total.debt1 - calc_val;
                    total.debt1    = calc_val;
                    total.debt0    -= rest;
                }

                // cost_var1 is the plus-joined bill list that options pass on as the paid-for
                // label; cost_var2 lists the bills one per line for the dialog title.
                String cost_var1 = Utils.join(costs, "+");
                String cost_var2 = Utils.join(costs, "\n", true);

                String rest = "";
                if (mix_check)
                   rest = String.format("\n(%s)", cost_var1);

                // An asterisk marks that a payment was already recorded in this fragment.
                singleChoiceDialog.setTitle(S.g(R.string.wait_for_pay)+(fragment._alredy_payed_cnt > 0 ? "*" : "")+"\n"+cost_var2);

                // The pay-the-total option is offered only for a positive total; the boolean
                // passed is whether a payment was already recorded.
                if (total.debt1 > 0) {
                    String s = S.g(R.string.payed_0, Utils.getCurrency(total.debt1))+rest;
                    singleChoiceDialog.addOpt(fragment._alredy_payed_cnt > 0, new PayedOpt(this, singleChoiceDialog, s, cost_var1, total, payEvent))
                        .setTxtLvl(R.string.payed_0);
                }
                String s = S.g(R.string.pay_different_amount)+rest;
                singleChoiceDialog.addOpt(new DifferentAmountOpt(this, singleChoiceDialog, s, total, cost_var1))
                    .setTxtLvl(R.string.pay_different_amount);

                // Extra payment options from _advanced_payments_dialog; entries lacking an event
                // or a label are skipped.
                for (Pair<Utils.Event, String> p : _advanced_payments_dialog.values()) {
                    if (p==null||p.first==null||p.second==null) continue;

                    singleChoiceDialog.addOpt(new AdvancedPaymentOpt(this, singleChoiceDialog, p.second, p))
                        .setTxtLvl(R.string.pay_different_amount);
                }

                // The detailed checkbox appears only when some bill's short and detailed texts
                // differ.
                for (BillInfo info : costs) {
                    if (!info.getTextVal(false).equals(info.getTextVal(true))) {
                        showDetailedLl.setVisibility(View.VISIBLE);
                        showDetailedCb.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                boolean     show_detailed = showDetailedCb.isChecked();
                String txt1 = S.g(R.string.total)+"=";

                // With one bill, the total line is that bill's text with rounding applied. With
                // several bills, it is the currency total followed by each bill.
                if (costs.size() == 1) {
                    if (show_detailed) txt1 = txt1+"\n";

                    String val  = costs.get(0).getTextVal(show_detailed, round);
                    String val1 = costs.get(0).getTextVal(false, round);
                    String val2 = costs.get(0).getTextVal(true, round);

                    _log("DBG1a "+costs.get(0).getVar()+" "+val1+" "+val2);

                    txt1 = txt1+String.format("%s %s", costs.get(0).getVar(), val);
                }
                else {
                    txt1 = txt1+Utils.getCurrency(total.debt1)+"\n";

                    int i=0;
                    for (BillInfo info : costs) {
                        if (!info.getBillStat().isInCurBillStat()) continue;

                        // Separators for four bills, not detailed: i=1 adds a comma, i=2 a newline
                        // and i=3 a comma, giving two bills per line; detailed puts each bill on
                        // its own line.
                        if (i>0) txt1 = txt1+(!show_detailed&&i%2!=0 ? "," : "\n");
                        i++;

                        String val  = info.getTextVal(false);
                        String val1 = info.getTextVal(true);
                        String val2 = info.getTextVal(show_detailed);
                        _log("DBG1b "+info.getVar()+" "+val+" "+val1);

                        txt1 = txt1+String.format("%s=%s", info.getVar(), val2);
                    }
                }
                // txt1 becomes both the summary title and the bill text used for the SMS.
                title = txt1;

                LayoutInflater inflater = LayoutInflater.from(MainActivity.getInst());
                // The send and copy options read the message from this EditText, so every edit the
                // user makes is included.
                final View v = inflater.inflate(R.layout.alert_comment, null);
                final EditText comment_et = v.findViewById(R.id.comment_et);
                comment_et.setPadding(10, 0, 10, 0);
                singleChoiceDialog.dialogview = v;

                DB.Tenant curTenentInfo = getCurApartments().getCurTenantInfo();

                boolean isSndBillMsgInfo = paymentStat.isSndBillMsgInfo();

                String curTenentPhoneStr0 = curTenentInfo.getNormPhone();

                // Offers writing the remainder as a debt (positive total) or a balance (negative),
                // except when the debt entry is the only dated cost.
                if (total.debt1 != 0 && !is_just_debt_in_bill) {
                    String msg1 = S.g(total.debt1 > 0 ? R.string.debt : R.string.balance);
                    String s1 = S.g(R.string.update_o_to_o, msg1, Utils.getCurrencyAbs(total.debt1));
                    singleChoiceDialog.addOpt(new UpdateToBalanceOpt(this, singleChoiceDialog, s1, cost_var1, total))
                        .setTxtLvl(R.string.update_o_to_o);
                }

                // The message box is editable only before any bill message was sent and before a
                // payment in this fragment.
                boolean enEditSMS = !isSndBillMsgInfo && fragment._alredy_payed_cnt == 0;
                String sendBillTxt = S.g(R.string.send_bill) + rest;
                singleChoiceDialog.addOpt(false, enEditSMS, new SendBillOpt(this, singleChoiceDialog, sendBillTxt, comment_et, curTenentPhoneStr0, payEvent, txt1, total, cost_var1))
                    .setTxtLvl(R.string.send_bill);

                String contactMsg = S.g(R.string.make_conntact_with, curTenentInfo.getNameStr());
                singleChoiceDialog.addOpt(new MakeContactOpt(this, singleChoiceDialog, contactMsg, curTenentInfo))
                    .setTxtLvl(R.string.make_conntact_with);

                singleChoiceDialog.addOpt(new CopyOpt(this, singleChoiceDialog, R.string.copy, comment_et))
                    .setTxtLvl(R.string.copy);

                // The checkbox is offered only if an emoji version of the text exists and differs
                // from the SMS text; it swaps between the two.
                String smsTxt = MainActivity.getSmsTxtMsg(msg, _curApartments, txt1);
                String imojiTxt = Utils.textToImoji(txt1);
                CheckBox imoji_cb = v.findViewById(R.id.checkBox1);
                if (imoji_cb != null && imojiTxt != null && !imojiTxt.equals(smsTxt)) {
                    imoji_cb.setVisibility(View.VISIBLE);
                    imoji_cb.setText(R.string.imojie);
                    imoji_cb.setOnClickListener(new ImojiClickListener(this, comment_et, imoji_cb, imojiTxt, smsTxt));
                }
                comment_et.setText(smsTxt);
                singleChoiceDialog.analyticsVars.put("SmsText", smsTxt);

                Utils.setRTL(comment_et);
            }
        }
        else {
            // Nothing dated is payable: the title reports the last payment and the distance to the
            // next cutoff, or says the rent data is not updated.
            String title1="";
            if (paymentStat.getSndAmountVal() > 0) {
                title1 = S.g(R.string.payment_0_done_at_0, paymentStat.getSndAmountTxt(), new Utils.MyDate(paymentStat.getDate()).getDateFromNow("\n"))+"\n";

                // A positive value is reported as days to the next bill and a negative one as
                // delay; the sentinel means no cutoff.
                if (nearestNextDaysAgo > 0 && nearestNextDaysAgo != 100000000)
                    title1 += S.g(R.string.in_0_days_to_next_bill, Math.abs(nearestNextDaysAgo));

                if (nearestNextDaysAgo < 0)
                    title1 += S.g(R.string.pay_delayed_0_days, Math.abs(nearestNextDaysAgo));
            }
            else {
                if (nearestNextDaysAgo != 100000000) {
                    title1 = S.g(R.string.in_0_days_to_next_bill, nearestNextDaysAgo);
                }
            }

            // Due-day labels are added only when they differ from the full list of bills with
            // cutoffs.
            if (nearestDueVars != null && !nearestDueVars.equals(nextCutoffDaysVar))
                title1 += "\n("+ nearestDueVars +")";

            title = title1;
            singleChoiceDialog.setTitle(title);

            // With an upcoming cutoff, offers billing those bills early; otherwise only an OK
            // option is shown.
            if (nearestNextDaysAgo != 100000000) {
                singleChoiceDialog.addOpt(new PreBillOpt(this, singleChoiceDialog, R.string.pre_bill, nearestNextDaysAgo))
                    .setTxtLvl(R.string.pre_bill);
                singleChoiceDialog.setEnOkBtn();
            }
            else {
                singleChoiceDialog.setTitle(S.g(R.string.rental_not_updated));
                singleChoiceDialog.addOpt(true, new OkOpt(this, singleChoiceDialog, R.string.ok));
            }
        }

        // Only the first check bill is handled, because of the break.
        if (inCheck.size() > 0) {
            for (BillInfo info : inCheck) {
                long check_due_days = info.getNext().daysAgoAbs();
                // A zero day count drops the days text.
                String daysTxt = (check_due_days == 0 ? "" : S.g(R.string.days1, check_due_days));
                String title2 = S.g(R.string._o_pending_deposit_check_0_days, info.getVar(), daysTxt);
                title = title2+"\n"+title.trim();
                String checkMsg = S.g(R.string.pay_by_check_opt, info.getValFull(), info.getVar(), info.getNext().getMonthNStr());
                String ok_s = S.g(R.string.ok);
                // With nothing else dated, the check message replaces the title and every option.
                // Otherwise it is prefixed to the dialog title and becomes the option label.
                if (costs1.size() == 0) {
                    singleChoiceDialog.setTitle(checkMsg);
                    singleChoiceDialog.clear();
                }
                else {
                    // A line break is put after every colon in the merged title.
                    singleChoiceDialog.title = ((title2+"\n"+singleChoiceDialog.title.trim()).trim()).replaceAll(":", ":\n");
                    ok_s = checkMsg;
                }
                singleChoiceDialog.addOpt1(new PayByCheckOpt(this, singleChoiceDialog, ok_s, info, checkMsg))
                    .setTxtLvl(R.string.pay_by_check_opt);

                break;
            }
        }

        String bills_stat = null;
        // Prefixes a line naming the preceded and postponed bills, separated by a comma when both
        // exist and ending with a period.
        if (precedeBills.size() > 0 || postponedBills.size() > 0) {
            bills_stat = S.g(R.string.payment)+":";

            if (precedeBills.size() > 0)
                bills_stat += S.g(R.string._0_precede, Utils.join(precedeBills, "/"));

            if (postponedBills.size() > 0) {
                if (precedeBills.size() > 0) bills_stat += ",";

                bills_stat += S.g(R.string._0_postponed, Utils.join(postponedBills, "/"));
            }

            bills_stat += ".";
        }

        if (bills_stat!=null)
            title = bills_stat+"\n"+title.trim();


        // An empty apartment replaces the whole summary text.
        if (getCurApartments().isEmpty()) {
            title = getCurApartments().getIsEmptyStr();
        }

        calcBillTxt.setText(title);
    }

    @Override
    public void switchToCounterPage(final DB.CounterType counterType) { fragment.switchToCounterPage(counterType);}

    /**
     * Hook that options call after they act.
     */
    final void chkShowDialogAgain() {}
}
