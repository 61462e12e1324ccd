package com.talmezo.renta;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.annotations.SerializedName;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public abstract class DB {


    @Keep
    enum CounterType {non, e, w}

    @Keep
    enum PaymentType {r, e, w, d, a, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9}

    @Keep
    enum BillStat {
        nu, //the default, need to check due date
        ig, //ignore due date
        ad,
        no, //not yet due date
        po, //postpone, should update the nextDate
        pr;

        static BillStat getFromPost(boolean postpone) {
            return postpone ? no : ad;
        }

        public boolean isInCurBillStat() {
            return this.equals(ad) || this.equals(pr);
        }
    }


    private static Apartments _mainApartmentsTree = null;

    public static class Tenant {
        @Keep
        public int id = 0;
        @Keep
        Map<String, PMVar> pm;
        @Keep
        public String ended;
        @Keep
        public String started;
        @Keep
        public String debt;
        @Keep
        public boolean debtp; //debt posponded

        transient Apartments apartments;

        class PMVar {
            @SerializedName("v")
            @Keep
            float value;
            @SerializedName("n")
            @Keep
            String nextDate;
            @SerializedName("p")
            @Keep
            String prevDate;
            @SerializedName("f")
            @Keep
            int freq;
            @SerializedName("C")
            @Keep
            boolean payWithCheck;
            @SerializedName("P")
            @Keep
            boolean notToPay;
            @SerializedName("s")
            @Keep
            BillStat billStat;
            @SerializedName("nm")
            @Keep
            String name;
            transient int tmpFreq;
            transient boolean showTmp;

            public PMVar(boolean notToPay) {
                this.notToPay = notToPay;
            }
        }

        class DebtHndl {
            final Tenant tenant;

            DebtHndl(Tenant tenant) {
                this.tenant = tenant;
            }

            public boolean isZero() {
                String strVal = getStrVal();
                // getStrVal always formats a float, so a zero debt reads "0.0" and is caught by
                // the last test.
                return strVal == null || strVal.isEmpty() || strVal.trim().equals("0") || strVal.trim().equals("0.0");
            }

            String getDebt() {
                return (debt != null && !debt.isEmpty()) ? debt : "0";
            }

            public void setVal(String newDebt, boolean isDebt, boolean replace) {
                float prevSignVal = getSignVal();
                if (!Config.SIMULATE_EXC) {
                    try {
                        // Only checks that the text parses once a leading sign is removed; nothing
                        // is stored or merged when this fails.
                        Float.parseFloat(newDebt.replaceAll("^[-+]", ""));
                    } catch (Exception e) {
                        Utils.getCustomDialog(new Analytics.CatStr("illegal_debt"),
                                S.g(R.string.illegal_value) + "(" + newDebt + ")").setPositiveButton(R.string.ok, null)
                                .show();
                        return;
                    }
                }
                // Only merges into an existing non-zero value when the debt is postponed; when
                // replace is set, the debt is zero or it is in the current bill, the text is
                // stored as is.
                if (!replace && !isZero() && !getBillStat().isInCurBillStat()) {
                    // add the new value to the current debt/balance
                    double addVal = getIntVal(isDebt, newDebt);
                    // Both values are turned into signed numbers (debt negative, balance
                    // positive), summed and stored again with replace=true. E.g. debt "50" plus
                    // balance 20 gives -30, which is stored as a debt of "-30.0".
                    setVal(getIntVal(isMinus(), getDebt()) + addVal, true);
                } else {
                    // a leading "+" marks a balance, otherwise it is a debt
                    if (!newDebt.isEmpty() && !newDebt.equals("0") && !isDebt)
                        debt = "+" + newDebt;
                    else
                        debt = newDebt;
                    float newSignVal = getSignVal();
                    tenant.onDebtChanged(prevSignVal, newSignVal);
                }
            }

            private double getIntVal(boolean negative, String val) {
                // The magnitude comes from the text and the sign only from the flag, so "-5" with
                // negative=false gives +5.
                return (negative ? -1 : 1) * Math.abs(Double.parseDouble(val.replaceAll("^\\+", "")));
            }

            boolean isMinus() {
                // With no leading "+", any non-zero value counts as a debt.
                return !isPluse() && !isZero();
            }

            boolean isPluse() {
                return getDebt().startsWith("+");
            }

            public String getVar() {
                return DB.balanceOrDebtTxt(isPluse());
            }

            public void setVal(double val, boolean replace) {
                // A negative number is a debt, anything else a balance; the sign stays in the text
                // and is stripped by getInt1/getIntVal.
                setVal("" + val, val < 0.0, replace);
            }

            public float getSignVal() {
                return getInt1() * (isMinus() ? -1 : 1);
            }

            public float getInt1() {
                return Math.abs(Float.parseFloat(getDebt().replaceAll("^[-+]", "")));
            }

            public String getStrVal() {
                return "" + getInt1();
            }

            public String getCurrency() {
                return Utils.getCurrency(getInt1());
            }

            public BillStat getBillStat() {
                // The debt keeps just two states: postponed maps to no and anything else to ad.
                return BillStat.getFromPost(debtp);
            }

            public void setBillStat(BillStat stat) {
                // Only the postponed flag is stored; ad and pr clear it, and every other status,
                // including null, also clears it.
                debtp = stat != null && !stat.isInCurBillStat();
            }

            public String BalanceOrDebtTxt() {
                return isZero() ? S.g(R.string.no_debt) : String.format("%s %s", getVar(), getCurrency());
            }

            abstract class UpdateDialog {
                private void setVal(EditText text, boolean isDebt) {
                    // An empty field keeps the current amount but takes the sign of the button
                    // pressed.
                    if (text.getText().length() > 0)
                        DebtHndl.this.setVal(text.getText().toString(), isDebt, true);
                    else
                        DebtHndl.this.setVal(getStrVal(), isDebt, true);
                }

                public void show() {
                    Utils.vib();
                    AlertDialog.Builder customDialog = Utils.getCustomDialog(new Analytics.CatStr("update_debt_balance"),
                            R.string.update_debt_balance);
                    View view = LayoutInflater.from(Utils.getContext())
                            .inflate(R.layout.update_debt_dialog_layout, null);
                    customDialog.setView(view);
                    final EditText dialogEditTextDebt = (EditText) view.findViewById(R.id.cur_debt);
                    customDialog.setPositiveButton(R.string.balance, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateDialog.this.setVal(dialogEditTextDebt, false);
                            onChanged();
                        }
                    });
                    customDialog.setNegativeButton(R.string.debt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateDialog.this.setVal(dialogEditTextDebt, true);
                            onChanged();
                        }
                    });
                    customDialog.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing writes a plain "0", which isZero and isPluse read as no
                            // debt and no balance.
                            DebtHndl.this.setVal("0", false, true);
                            onChanged();
                        }
                    });
                    dialogEditTextDebt.setHint(getCurrency());
                    customDialog.show();
                }

                abstract void onChanged();
            }
        }

        class CurPaymentHndl {
            final boolean _notToPayDefault;
            final CounterType _counterType;
            final String _payVarName;
            final PaymentType _paymentType;

            Tenant getTenant() {
                return Tenant.this;
            }

            public CurPaymentHndl(String payVarName, boolean notToPayDefault,
                                  PaymentType paymentType, CounterType countType) {
                _paymentType = paymentType;
                _payVarName = payVarName;
                _counterType = countType;
                _notToPayDefault = notToPayDefault;
            }
            public CounterType getCounterType(){
                return _counterType;}
            /**
             * Entries in pm are keyed by the payment type name, so two handlers with the same type
             * share one PMVar.
             */
            String getVarKey() {
                return _paymentType.toString();
            }

            PaymentType getPaymentType() {
                return _paymentType;
            }

            public String toString() {
                return getPayVarName() + "->" + getNext();
            }

            /**
             * With create=false this never allocates, so read-only getters leave pm untouched;
             * with create=true the entry starts from the handler's default notToPay value.
             */
            PMVar getPMVar(boolean create) {
                if (create) {
                    if (null == pm) pm = new HashMap<String, PMVar>();
                    if (!pm.containsKey(getVarKey()))
                        pm.put(getVarKey(), new PMVar(_notToPayDefault));
                    return pm.get(getVarKey());
                } else
                    return (pm != null && pm.containsKey(getVarKey())) ? pm.get(getVarKey()) : null;
            }

            public Utils.MyDate getDynNextPay() {
                String nextStrDate = getNext();
                return Utils.getDynNextPay(nextStrDate, getBillStat());
            }

            String getCheckInfo() {
                try {
                    String nextPayStr = getNext();
                    String endStr = getEnded();
                    if ((nextPayStr == null) || nextPayStr.equals("??-??-??") || (endStr == null) || endStr.equals("??-??-??"))
                        return "???";
                    if (endStr.equals(nextPayStr))
                        return Tenant.s_single_check_str;

                    Date nextPayDate = Utils.parseDateBase(nextPayStr);
                    Date endDate = Utils.parseDateBase(endStr);

                    Calendar cal1 = new GregorianCalendar();
                    cal1.setTime(nextPayDate);
                    Calendar cal2 = new GregorianCalendar();
                    cal2.setTime(endDate);

                    int numMonthofCheckes = cal2.get(Calendar.MONTH) - cal1.get(Calendar.MONTH);
                    numMonthofCheckes += (cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR)) * 12;
                    // Counts whole months strictly between next payment and end; e.g. next 01-03,
                    // end 01-07 gives 7-3 = 4, minus 1 = 3 months.
                    numMonthofCheckes -= 1;
                    // Negative month spans are clamped to 0 here, so the "< 0" branch below can
                    // never be taken as written.
                    numMonthofCheckes = numMonthofCheckes > 0 ? numMonthofCheckes : 0;

                    if (numMonthofCheckes < 0)
                        return "??.(" + endStr + "," + started + ")";

                    // Divides by the payment frequency in months; getFreq() never returns 0, so
                    // this cannot divide by zero. E.g. 3 months with freq 2 gives 1 check.
                    int numChecks = numMonthofCheckes / getFreq();

                    if (numChecks == 0)
                        return S.g(R.string.last_check);

                    return S.g(R.string.more_0_checkes, numChecks);
                } catch (ParseException e) {
                    DB._log(Utils.Exp2Str(1090, e));
                    e.printStackTrace();
                }
                return "?-?-?";
            }

            boolean payWithCheck() {
                PMVar pmVar = getPMVar(false);
                return (null != pmVar) && pmVar.payWithCheck;
            }

            boolean needToPay(boolean considerZeroPrice) {
                if (considerZeroPrice) {
                    if (getPrice() <= 0)
                        return false;
                }

                PMVar pmVar = getPMVar(false);
                // Before any entry exists, the handler default decides; afterwards the stored flag
                // wins.
                if (pmVar == null) return !_notToPayDefault;
                return !pmVar.notToPay;
            }

            void setPayWithCheck(boolean payWithCheck) {
                PMVar pmVar = getPMVar(true);
                pmVar.payWithCheck = payWithCheck;
            }

            void setNotToPay(boolean notToPay) {
                PMVar pmVar = getPMVar(true);
                pmVar.notToPay = notToPay;
            }

            public int getFreq() {
                return getFreq(false);
            }

            public void setFreq(int freq) {
                PMVar pmVar = getPMVar(true);
                pmVar.freq = freq;
                pmVar.tmpFreq = -1;
            }

            public int getFreq(boolean inTmp) {
                PMVar pmVar = getPMVar(false);
                // tmpFreq only overrides the frequency when positive; -1 means there is no
                // temporary value.
                if (inTmp && pmVar != null && pmVar.tmpFreq > 0)
                    return pmVar.tmpFreq;
                // A stored freq of 0 (the unset value) counts as 1 month; a negative freq, such as
                // -1 stored from "-", is returned as is.
                return (pmVar != null && pmVar.freq != 0) ? pmVar.freq : 1;
            }

            public String updateNPosponded() {
                PMVar pmVar = getPMVar(false);
                if (null == pmVar)
                    return null;
                if (pmVar.billStat == BillStat.po) {
                    // Moves a postponed next date forward one month at a time until it is after
                    // now, then clears the status and the temporary frequency.
                    String nowDate = (pmVar.nextDate == null) ? getNext() : pmVar.nextDate;
                    Utils.MyDate nextDate = new Utils.MyDate(nowDate);
                    do {
                        nextDate.addMonths(1);
                    } while (nextDate.getTimeInMillis() <= (new Utils.MyDate()).getTimeInMillis());
                    pmVar.nextDate = nextDate.toString();
                    pmVar.billStat = null;
                    pmVar.tmpFreq = -1;
                    return S.g(R.string._0_post_to_0, getPayVarName(), pmVar.nextDate);
                }
                // Any status other than postponed is simply reset to unset here.
                pmVar.billStat = null;
                return null;
            }

            public String setNextNext() {
                // Prev is set before setNext, because getNext, used by getNextNextDate, derives
                // the next date from prev when none is stored.
                if (getPrev().equals("??-??-??"))
                    setPrev(Utils.getCurDateStr());
                setNext(getNextNextDate().toString());

                int nowFreq = -1;
                String infoMsg = null;
                PMVar pmVar = getPMVar(false);
                // tmpFreq is read after setNext has reset it to -1, so the message is only set if
                // that value is later above 1.
                if (pmVar != null)
                    nowFreq = pmVar.tmpFreq;
                if (nowFreq > 1)
                    infoMsg = S.g(R.string.n_month, nowFreq);

                setPrev(Utils.getCurDateStr());
                return infoMsg;
            }

            public Utils.MyDate getNextNextDate() {
                // Counter-based payments keep moving forward until the date is in the future; the
                // others move exactly one step.
                boolean keepNextInfutureOnly = getCounterType() != CounterType.non;
                Utils.MyDate nextDate = new Utils.MyDate(getNext());
                // The day of the month is aligned with the tenant's start date before months are
                // added.
                nextDate.setDayInMonthInInit((new Utils.MyDate(getStarted())));
                int nowFreq = getFreq(true);
                do {
                    nextDate.addMonths(nowFreq);
                    // With a frequency of 0 or less the loop stops after one step, so it cannot
                    // run forever.
                    if (nowFreq <= 0)
                        break;
                } while (keepNextInfutureOnly && nextDate.getTimeInMillis() <= (new Utils.MyDate().getTimeInMillis()));

                return nextDate;
            }

            public String getNext() {
                PMVar pmVar = getPMVar(false);
                if (pmVar != null && pmVar.nextDate != null)
                    return pmVar.nextDate;

                // With no stored next date, it is prev plus the frequency in months, e.g. prev
                // 10-01 with freq 2 gives 10-03.
                if (getPrev().equals("??-??-??"))
                    return "??-??-??";

                Utils.MyDate nextDate2 = new Utils.MyDate(getPrev());
                int freq = getFreq();
                if (freq <= 0)
                    return "??-??-??";
                nextDate2.addMonths(freq);
                return nextDate2.toString();
            }

            public void setNext(String value) {
                PMVar pmVar = getPMVar(true);
                pmVar.nextDate = value;
                pmVar.tmpFreq = -1;
                // A newly set next date resets the status to nu, so the due date is checked again.
                pmVar.billStat = BillStat.nu;
            }

            public boolean IsShowTmp() {
                PMVar pmVar = getPMVar(true);
                return pmVar.showTmp;
            }

            public void SetShowTmp(boolean showTmp) {
                PMVar pmVar = getPMVar(true);
                pmVar.showTmp = showTmp;
            }

            public String getPayVarName() {
                PMVar pmVar = getPMVar(true);
                return (pmVar.name != null && pmVar.name.length() > 0 ? pmVar.name : _payVarName);
            }

            public Utils.MyDate getPrevDate() {
                String prev = getPrev();
                return (null == prev || prev.equals("??-??-??")) ? new Utils.MyDate() : new Utils.MyDate(prev);
            }

            public String getPrev() {
                // An unknown start date makes prev unknown, even when a prev date is stored.
                if (getStarted().equals("??-??-??")) return "??-??-??";
                String ret = null;

                PMVar pmVar = getPMVar(false);
                if (pmVar != null && pmVar.prevDate != null)
                    ret = pmVar.prevDate;

                if (null != ret)
                    return ret;

                if (_counterType != CounterType.non) {
                    Apartments.CountersInfo counterInfo = apartments != null ? apartments.getCountsInfo(_counterType) : null;
                    CounterInfo lastBillCounterInfo = counterInfo != null ? counterInfo.getLastBill() : null;
                    if (lastBillCounterInfo != null) {
                        // For counter payments the date of the last billed counter is used, but
                        // never earlier than the tenant's start.
                        if (Utils.MyDate.diff(lastBillCounterInfo.getDate(), getTenant().getStarted()) >= 0) {
                            ret = lastBillCounterInfo.getDate();
                        } else {
                            ret = getTenant().getStarted();
                        }

                        return ret;
                    }
                }

                return "??-??-??";
            }

            public void setPrev(String value) {
                PMVar pmVar = getPMVar(true);
                pmVar.prevDate = value;
            }

            public String getTxtPrice() {
                return getTxtPrice(getFreq());
            }

            public String getTxtPrice(int freq) {
                if (getCounterType().equals(CounterType.non)) {
                    String val = Utils.getCurrency(getPrice());
                    val = (freq > 1) ? String.format("%s * %s", val, freq) : val;
                    return val;
                } else {
                    String price = (DB.rmvPrice0FromVal(getPrice(), false));
                    return price;
                }
            }

            public float getPrice() {
                PMVar pmVar = getPMVar(false);
                return pmVar != null ? pmVar.value : 0;
            }


            public void setPrice(String usr, Object value, Utils.Event event) {
                // If parsing fails, the value falls back to the current price, which is read
                // before the parse.
                float newvalue = Config.SIMULATE_EXC ? Float.valueOf(value.toString()) : 0;
                try {
                    newvalue = getPrice();
                    newvalue = Float.valueOf(value.toString());
                } catch (Exception e1) {
                    DB._log(Utils.Exp2Str(1237, e1));
                }

                PMVar pmVar = getPMVar(true);
                DB._log("0 setPrice " + pmVar.value + " -> " + newvalue + "," + usr + "," + getCounterType());

                // Non-counter payments, or a counter with no price yet, are stored directly;
                // otherwise the global counter update must accept the value first, and only then
                // is the event run.
                if ((getCounterType() == CounterType.non) || getPrice() <= 0)
                    pmVar.value = newvalue;
                else {
                    DB._log("1 setPrice " + pmVar.value + " -> " + newvalue + "," + usr + "," + getCounterType());
                    if (_mainApartmentsTree.updateGlobalCounter(this, Tenant.this, newvalue, event)) {
                        pmVar.value = newvalue;
                        if (event != null) event.exec();
                    }
                }
            }


            public void setFreq(String value) {
                value = value.replaceAll(",", "").trim();
                if (value.equals("-"))
                    setFreq(-1);
                else
                    setFreq(Integer.valueOf(value));
            }

            public BillStat getBillStat0() {
                PMVar pmVar = getPMVar(false);
                return (pmVar != null) ? pmVar.billStat : BillStat.nu;
            }


            public Utils.MyDate getNextDate() {
                String nextDateStr = getNext();
                if (nextDateStr == null || nextDateStr.equals("??-??-??"))
                    return null;

                return new Utils.MyDate(nextDateStr);
            }

            public boolean canPayToday() {
                Utils.MyDate nextDate = getNextDate();
                if (null == nextDate)
                    return false;

                return nextDate.canPay();
            }

            public boolean needToPay() {
                return needToPay(true);
            }

            public BillStat getBillStat() {
                final BillStat bs = getBillStat0();
                // A stored status other than nu wins; nu or null falls through to a check of
                // price, need to pay and due date.
                if (bs != null && bs != BillStat.nu)
                    return bs;
                if (!needToPay())
                    return BillStat.ig;
                if (getNext() == null)
                    return BillStat.ad;
                if (!canPayToday())
                    return BillStat.no;
                return BillStat.ad;
            }

            public void setBillStat(BillStat value) {
                PMVar pmVar = getPMVar(true);
                pmVar.billStat = value;
            }

            public void setTmpFreq(int freq) {
                PMVar pmVar = getPMVar(true);
                pmVar.tmpFreq = freq;
            }

            public int getTmpFreg() {
                PMVar pmVar = getPMVar(false);
                return pmVar == null ? -1 : pmVar.tmpFreq;
            }


            public void onPrevChanged(String cal) {
                if (apartments != null && apartments.log != null) {
                    Tenant curTenantInfo = apartments.getCurTenantInfo();
                    if (null != curTenantInfo) {
                        LogEntry lastLogEntry = null;
                        for (LogEntry logEntry : apartments.log) {
                            // Only log entries for this counter type that fall in the current
                            // tenant's period are touched.
                            if ((null != logEntry.counterType2Val) && logEntry.counterType2Val.containsKey(_counterType) && apartments.getTenantByDate(logEntry.date, true) == curTenantInfo) {
                                // Entries after the new prev date lose their bill mark; of the
                                // rest, only the latest is marked as billed.
                                if (Utils.strDateToMsec(logEntry.date) <= Utils.strDateToMsec(cal)) {
                                    lastLogEntry = lastLogEntry == null ? logEntry :
                                            (Utils.strDateToMsec(logEntry.date) >= Utils.strDateToMsec(lastLogEntry.date)) ? logEntry : lastLogEntry;
                                } else {
                                    logEntry.setBill(_counterType, false);
                                }
                            }
                        }

                        if (lastLogEntry != null)
                            lastLogEntry.setBill(_counterType, true);
                    }

                }
                // setPrev runs even when there is no log or current tenant.
                setPrev(cal);
            }

            public void SetName(String usr) {
                PMVar pmVar = getPMVar(true);
                pmVar.name = usr;
            }

            public boolean isEnabled() {
                // An extra payment is hidden only when its price is zero, its name is the default
                // one and no temporary display was asked for.
                if (!isExtraPayment())
                    return true;
                if (Math.abs(getPrice()) >= 0.01)
                    return true;
                if (!getPayVarName().equals(S.g(R.string.extra_payment)))
                    return true;
                if (IsShowTmp())
                    return true;
                return false;
            }

            public boolean isExtraPayment() {
                switch (getPaymentType()) {
                    case r:
                    case e:
                    case d:
                    case w:
                        return false;
                    case a:
                    case a0:
                    case a1:
                    case a2:
                    case a3:
                    case a4:
                    case a5:
                    case a6:
                    case a7:
                    case a8:
                    case a9:
                    default:
                        return true;
                }
            }


            public void Delete() {
                // pm is only created by getPMVar(true), so pm must already exist when this runs.
                pm.remove(getVarKey());
            }
        }


        static String s_single_check_str = S.g(R.string.single_check);
    }
}
