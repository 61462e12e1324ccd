package com.talmezo.renta;

import android.content.DialogInterface;
import android.util.Pair;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import com.roomorama.caldroid.CaldroidFragment;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class DB {
    static int g_refresh_cnt = 0;

    public static class Tenant {
        transient Apartments apartments;
        @Keep
        public PS ps;
        class PS {
            @Keep @SerializedName("w") String which;
            @Keep @SerializedName("m") String sndMsg;
            @Keep @SerializedName("d") String date;
            @Keep @SerializedName("a0") int sndAmount;
            @Keep @SerializedName("a1") int paidAmount;
        }
        @Keep public int id = 0;
        class PMVar {
            @Keep @SerializedName("nm") String name;
            @Keep @SerializedName("n") String nextDate;
            @Keep @SerializedName("p") String prevDate;
            @Keep @SerializedName("v") float value;
            @Keep @SerializedName("f") int freq;
            @Keep @SerializedName("P") boolean notToPay;
            @Keep @SerializedName("C") boolean payWithCheck;
            @Keep @SerializedName("s") BillStat billStat;
            transient boolean showTmp;
            transient int tmpFreq;
            public PMVar(boolean notToPay_) {
                notToPay = notToPay_;
            }
        }

        class PaymentStat {
            String getSndMsgInfo() {
                final String sndMsg = getMsg();
                if (sndMsg == null) {
                    return "";
                }
                _log("dbgsms 60");
                return S.g(R.string.message_amant_0_send_at_0, getSndAmountTxt(), getDate()) + "\n";
            }

            String getMsg() {
                return Tenant.this.ps == null ? null : Tenant.this.ps.sndMsg;
            }

            String getDate() {
                // Placeholder date shown when no payment state exists yet.
                return Tenant.this.ps == null ? "??-??-??" : Tenant.this.ps.date;
            }

            boolean isBillSended(String which) {
                // Substring test on the stored which list, not an exact name match.
                return (Tenant.this.ps != null) && (Tenant.this.ps.which != null) && Tenant.this.ps.which.contains(which);
            }

            boolean isWaitForPaid() {
                // Any negative paidAmount counts as waiting; sendMsg stores -1 for this.
                return (Tenant.this.ps != null) && (Tenant.this.ps.paidAmount < 0);
            }

            int getSndAmountVal() {
                return Tenant.this.ps == null ? 0 : Tenant.this.ps.sndAmount;
            }

            void setPayWithCheckPayed(TenantBillsListAdapter.BillInfo bi, String place) {
                final String tmp_assrt_str = "setPayWithCheckPayed";
                Utils.Assert(bi.payWithCheck(), 10002, tmp_assrt_str + "1" + place);

                boolean found = false;
                final CurPaymentHndl[] curPaymentHndls = Tenant.this.getPaymentHndl();
                for (CurPaymentHndl curPaymentHndl : curPaymentHndls)  {
                    if (curPaymentHndl.getPayVarName().equals(bi.getVar())) {
                        // Only one handler may match the bill's variable name; a second match
                        // trips this assertion.
                        Utils.Assert(!found, 10003, tmp_assrt_str + "2" + place);
                        final LogEntry logEntry = Tenant.this.apartments.getLogEntry(Utils.getCurDateStr());
                        // Advances the matching handler before ps is replaced, and the log entry
                        // is fetched first so the report lands on today's entry.
                        curPaymentHndl.setNextNext();

                        // Replaces any previous payment state, dropping a pending message and its
                        // which list; sent and paid amounts are set equal, so isWaitForPaid is
                        // false afterwards.
                        Tenant.this.ps = new PS();
                        Tenant.this.ps.date = Utils.getCurDateStr();
                        Tenant.this.ps.sndAmount = Tenant.this.ps.paidAmount = (int) curPaymentHndl.getPrice();

                        final String op = bi.getPrev() == null ? new Utils.MyDate().getMonthNStr() : bi.getPrev().getMonthNStr();

                        // The subject passed here becomes the text split in getOrigComment, so its
                        // word layout must keep the first and third words meaningful.
                        logEntry.updateReport(Tenant.this.id, RecordType.pay_by_check_opt, bi.getValFull(),
                                S.g(R.string.pay_by_check_opt_for, bi.getVar(), op).trim());
                        found = true;
                    }
                }
                // Asserts that some handler matched bi.getVar(); with no match nothing about ps or
                // the log is changed.
                Utils.Assert(found, 10004, tmp_assrt_str + "3" + place);
                Utils.playCashRegisterSoundEffect(tmp_assrt_str);
            }

            /**
             * Settles the bills recorded in ps.which: it advances each sent handler, marks its
             * counter as billed, logs postponement comments, and stores the new state. paidAmount
             * minus debt becomes sndAmount, so paying 500 with a debt of 120 stores 380.
             */
            void setPaid(String which, int paidAmount, int debt, double price_debug) {
                if (Tenant.this.ps == null) {
                    Tenant.this.ps = Tenant.this.new PS();
                }
                // which must be set before the loop, because isBillSended reads ps.which to choose
                // which handlers to advance.
                Tenant.this.ps.which = which;
                Tenant.this.getDebtHndl().setVal(debt, false);

                final LogEntry logEntry = Tenant.this.apartments.getLogEntry(Utils.getCurDateStr());

                String which_upd = null;
                final PaymentStat paymentStat = Tenant.this.getPaymentStat();

                final CurPaymentHndl[] curPaymentHndls = Tenant.this.getPaymentHndl();
                for (CurPaymentHndl curPaymentHndl : curPaymentHndls) {
                    // isBillSended uses a substring match, so a variable name held inside another
                    // sent name also counts as sent.
                    if (paymentStat.isBillSended(curPaymentHndl.getPayVarName())) {
                        String toPrING2Recipt2 = curPaymentHndl.setNextNext();
                        // Builds a comma list of settled names, with a handler's setNextNext
                        // result in parentheses, for example "r,e(x)".
                        which_upd = (which_upd == null ? "" : which_upd + ",") + curPaymentHndl.getPayVarName();
                        if (toPrING2Recipt2 != null) {
                            which_upd += "(" + toPrING2Recipt2 + ")";
                        }
                        if (curPaymentHndl.getCounterType() != CounterType.non) {
                            Tenant.this.apartments.getCountsInfo(curPaymentHndl.getCounterType()).setBill();
                        }
                    }
                    // Runs for every handler, sent or not, so postponement comments are logged
                    // even when nothing was billed.
                    final String c = curPaymentHndl.updateNPosponded();
                    if (c != null) {
                        logEntry.addComment(c, Tenant.this.id);
                    }
                }
                if (which_upd == null) {
                    which_upd = which;
                }

                // A zero price adds no report line, but ps is still updated below.
                if (price_debug != 0) {
                    logEntry.updateReport(Tenant.this.id, RecordType.payed_0_on_0, price_debug, which_upd);
                }
                Tenant.this.ps.date = Utils.getCurDateStr();
                // Clearing which and sndMsg ends the pending bill; paidAmount is no longer -1, so
                // isWaitForPaid turns false unless paidAmount is negative.
                Tenant.this.ps.which = null;
                Tenant.this.ps.sndMsg = null;
                Tenant.this.ps.paidAmount = paidAmount;
                Tenant.this.ps.sndAmount = paidAmount - debt;
                Utils.playCashRegisterSoundEffect("setPaid");
            }

            /**
             * Marks a bill as sent and pending. paidAmount -1 is the sentinel that isWaitForPaid
             * checks.
             */
            void sendMsg(String msg, int sndAmount, String which) {
                if (Tenant.this.ps == null) {
                    Tenant.this.ps = Tenant.this.new PS();
                }
                Tenant.this.ps.which = which;
                Tenant.this.ps.sndMsg = msg;
                Tenant.this.ps.date = Utils.getCurDateStr();
                Tenant.this.ps.sndAmount = sndAmount;
                Tenant.this.ps.paidAmount = -1;
            }

            public String getSndBillMsgInfo() {
                return isWaitForPaid() ? getSndMsgInfo() : null;
            }

            /**
             * Returns true only while a payment is pending and a message was recorded;
             * getSndMsgInfo returns "" when sndMsg is null.
             */
            boolean isSndBillMsgInfo() {
                if (!isWaitForPaid()) {
                    return false;
                }
                final String sndBillMsg = getSndMsgInfo();
                if ((sndBillMsg != null) && (!sndBillMsg.isEmpty())) {
                    return true;
                }
                return false;
            }

            String getSndAmountTxt() {
                return Utils.getCurrency(getSndAmountVal());
            }
        }
    }

    public static class LogEntry {
        @Keep @SerializedName("T") public Map<Integer, TenentLog> tenentId2Comment = null;
        @Keep public final String date;
        @Keep @SerializedName("R") public Map<Integer, Set<ReportLog>> tenentId2Report = null;
        /**
         * A value starting with $ marks a billed reading; getBill tests for that prefix, and
         * getCounterVal shows it as a space.
         */
        @Keep @SerializedName("C") public Map<CounterType, String> counterType2Val = null; //value starting with $ indicates there was a bill
        transient Apartments apartments = null;

        /**
         * Each tenant keeps a set of report lines; a line is added only when ReportLog equality
         * sees it as new.
         */
        public String updateReport(Integer tentantId, RecordType recordType, double price_, String which) {
            if (tenentId2Report == null) {
                tenentId2Report = new HashMap<Integer, Set<ReportLog>>();
            }
            if (!tenentId2Report.containsKey(tentantId)) {
                tenentId2Report.put(tentantId, new HashSet<ReportLog>());
            }
            final ReportLog reportLog = new ReportLog(recordType, price_, which);
            tenentId2Report.get(tentantId).add(reportLog);
            return reportLog.getOrigComment();
        }

        public String updateReport(Integer tentantId, RecordType recordType, String price_, String which) {
            // Keeps only the digits, so signs and decimal points are lost: "-12.50" becomes 1250.
            // Input with no digits adds nothing and returns "".
            price_ = price_.replaceAll("\\D+", "");

            if (price_.length() == 0) {
                return "";   //no add to report
            }
            return updateReport(tentantId, recordType, Utils.parseDouble(price_), which);
        }

        public class ReportLog {
            @Keep @SerializedName("T") RecordType recordType = null;
            @Keep @SerializedName("P") double price = 0;
            @Keep @SerializedName("S") String subject = null;
            public ReportLog(RecordType recordType_, double price_, String subject_) {
                recordType = recordType_;
                price = price_;
                subject = subject_;
                // Every new report line bumps the global refresh counter, including lines the set
                // later rejects as duplicates.
                DB.g_refresh_cnt++;
            }
            public String getOrigComment() {
                switch (recordType) {
                    case payed_0_on_0:
                        return S.g(R.string.payed_0_on_0, Utils.double2Str(price), subject);
                    case pay_by_check_opt:
                        // Reads the first and third whitespace-separated words of subject, so a
                        // pay_by_check_opt subject must hold at least three words or this throws.
                        return S.g(R.string.pay_by_check_opt, Utils.getCurrency(Utils.double2Str(price)), subject.split("\\s")[0], subject.split("\\s")[2]);
                    case manual_add:
                      return String.format("%s ( %s %s )", subject, S.g(price >= 0 ? R.string.revenue : R.string.expenses), Utils.getCurrency(price));
                }
                return null;
            }
            public double getPrice() { return price; }
            public String getSubject() { return subject; }

            /**
             * Both payment record types always count as income; a manual entry counts as income
             * only when its price is above zero, so zero is neither.
             */
            public boolean isIncomes() {
                switch (recordType) {
                case pay_by_check_opt:
                case payed_0_on_0:
                    return true;
                default:
                    return getPrice() > 0;
                }
            }

        }
       public class TenentLog {
            @Keep @SerializedName("C") String comment;
           boolean isEmpty() { return comment == null; }
       }

        public LogEntry(Apartments apartments_, String date_) {
            this.apartments = apartments_;
            date = date_;
            // A null date is reported through an alert, but the entry is still created with a null
            // date.
            if (date == null) {
                Utils.showAlert(new Utils.AlertParm("A").setLastLifeCycle("A_" + MainActivity._last_life_cycles)
                        .setLast_dialog(Utils.last_dialog).setExcpId(1028L).setMsg("date == null")
                        .setLogBuf(Utils.LogBufer.ToStr()));
            }
        }
        boolean isEmpty() {
            return isEmpty(true);
        }
        boolean isEmpty(boolean checkCounters) {
            final boolean rep = tenentId2Report == null || tenentId2Report.size() == 0;
            final boolean com = tenentId2Comment == null || tenentId2Comment.size() == 0;
            final boolean count = counterType2Val == null || counterType2Val.size() == 0;

            // Passing false lets an entry that holds only counter readings count as empty.
            return checkCounters ? (count && rep && com) : (rep && com);
        }
        void init(Apartments apartments_) {
            apartments = apartments_;
        }
        void addComment(String comment, int id) {
            if (comment == null) {
                return;
            }
            comment = comment.trim();
            if (comment.isEmpty()) {
                return;
            }
            if (tenentId2Comment == null) {
                tenentId2Comment = new HashMap<Integer, TenentLog>();
            }
            if (tenentId2Comment.get(id) == null) {
                tenentId2Comment.put(id, new TenentLog());
            }

            if (tenentId2Comment.get(id).comment == null) {
                tenentId2Comment.get(id).comment = comment;
            } else {
                // A newer comment goes in front of older ones, separated by a newline and "*".
                tenentId2Comment.get(id).comment = comment + "\n*" + tenentId2Comment.get(id).comment;
            }
        }
        /**
         * Removes a tenant's comment and sets the map back to null once it is empty, keeping
         * isEmpty consistent.
         */
        void delComment(int id_) {
            if (tenentId2Comment != null) {
                if (tenentId2Comment.containsKey(id_)) {
                    tenentId2Comment.get(id_).comment = null;
                    if (tenentId2Comment.get(id_).isEmpty()) {
                        tenentId2Comment.remove(id_);
                    }
                    if (tenentId2Comment.size() == 0) {
                        tenentId2Comment = null;
                    }
                }
            }
        }
        void updateCounter(CounterType counterType, String val, boolean isBill) {
            // A null or empty value removes the reading, and the map is reset to null when it
            // becomes empty.
            if ((val == null) || (val.isEmpty())) {
                if (counterType2Val != null) {
                    counterType2Val.remove(counterType);
                    if (counterType2Val.size() == 0) {
                        counterType2Val = null;
                    }
                }
                return;
            }

            if (counterType2Val == null) {
                counterType2Val = new HashMap<CounterType, String>();
            }

            getBill(counterType);

            // Any $ already in val is stripped, so only isBill decides the prefix.
            counterType2Val.put(counterType, (isBill ? "$" : "") + val.replaceAll("\\$", ""));
        }
        String getComment(int id_, boolean with_reports) {
            String out = null;
            if ((tenentId2Comment != null) && tenentId2Comment.containsKey(id_)) {
                out = tenentId2Comment.get(id_).comment;
            }

            if (with_reports && (tenentId2Report != null) && tenentId2Report.containsKey(id_)) {
                for (ReportLog reportLog : tenentId2Report.get(id_)) {
                    if (reportLog == null) {
                        continue;
                    }
                    // Report lines follow the comment, in set iteration order, one per line.
                    out = (out == null ? "" : out + "\n") + reportLog.getOrigComment();
                }
            }
            return out;
        }
        boolean testCounterValid(CounterType counterType) {
            return (counterType2Val != null) && counterType2Val.containsKey(counterType) &&
                    (counterType2Val.get(counterType).length() > 0);
        }
        public String get_Date() {
            return date;
        }


        String getCounterVal(CounterType counterType) {
            // Returns "?" when there is no reading. With a $ prefix the result begins with a
            // space, which GetVal trims.
            return (counterType2Val != null) && counterType2Val.containsKey(counterType) ? counterType2Val.get(counterType).replace('$', ' ') : "?";
        }
        /**
         * There is no null check, so a reading for counterType must already exist or this throws.
         */
        public void setBill(CounterType counterType, boolean isToPay) {
            counterType2Val.put(counterType, (isToPay ? "$" : "") + counterType2Val.get(counterType).replaceAll("\\$", ""));
        }
        boolean getBill(CounterType counterType) {
          return ((counterType2Val != null) && counterType2Val.containsKey(counterType)) ?
                (counterType2Val.get(counterType).startsWith("$")) : false;
        }
    }

    static public class CounterInfo {
        final CounterType _counterType;
        final LogEntry _logEntry;
        final Apartments _apartment;

        Apartments getApartments() {
            return _apartment;
        }

        CounterInfo(CounterType counterType, LogEntry logEntry, Apartments apartment) {
            _counterType = counterType;
            _logEntry = logEntry;
            _apartment = apartment;
        }

        /**
         * Adds up "+"-separated parts, so "12.5+3" gives 15.5 before double2XX formatting.
         */
        public static String GetVal(String val_str) {
            if (val_str == null) {
                return null;
            }
            val_str = val_str.trim();
            double out = 0.0;
            for (String val_field : val_str.split("\\+")) {
                out += Utils.parseDouble(val_field);
            }
            return "" + Utils.double2XX(out);
        }

        /**
         * Any parse failure is shown as an alert and becomes "?".
         */
        public static String getVal(String val) {
            try {
                return GetVal(val);
            } catch (Exception e) {
                Utils.showAlert(1029L, e);
            }
            return "?";
        }

        public boolean getBill() {
            // A reading counts as billed either from its $ mark or when isFirstTenantCnt holds for
            // this counter.
            return _logEntry.getBill(_counterType) || _apartment.isFirstTenantCnt(this);
        }

        public String getDate() {
            return _logEntry.date;
        }

        String _getVal() {
            return _logEntry.getCounterVal(this._counterType);
        }

        public double getIntVal() {
            return Utils.parseDouble(getVal());
        }

        public String getVal() {
            return getVal(_getVal());
        }
    }

    public static class AlertInfo {
        @Keep private final boolean a;
        @Keep final long id;
        @SerializedName("ms")
        @Keep long alertTime;
        @Keep String msg;
        @SerializedName("c")
        @Keep String comment;
        transient long origms;

        @SerializedName("cn")
        @Keep Map<String, String> contacts;

        public void addContact(String type, String contact) {
            if (contacts == null) {
                contacts = new HashMap<String, String>();
            }
            contacts.put(type, contact);
        }

        void setMs(String cause, long alertTime_) {
            _log("setMs " + cause + " " + this.alertTime + "->" + alertTime_);

            // Times are stored rounded to minutes; origms keeps the unrounded value.
            this.alertTime = Utils.roundMsecToMinuts(alertTime_);
        }

        transient boolean tmp_chk_auto;

        transient Pair _goToPageInd = null;

        void update(long origms_, String msg_, Pair goToPageInd) {
            msg = msg_;
            tmp_chk_auto = true;
            origms = origms_;
            _goToPageInd = goToPageInd;
        }

        AlertInfo(int id_, String msg_, long ms, boolean auto_, Pair goToPageInd)
        {
            _log("new AlertInfo " + Utils.msecToFullDateStr(ms));
            id = id_;
            origms = ms;
            setMs("AlertInfo", ms);
            msg = msg_;
            a = auto_;
            tmp_chk_auto = true;
            _goToPageInd = goToPageInd;
        }
        AlertInfo(int id_, String comment_, long ms, Pair goToPageInd)
        {
            // A comment-only alert is never automatic and starts without a message.
            this(id_, null, ms, false, goToPageInd);
            comment = comment_;
        }
        String getInDaysTitle() {
            final String due_date = (alertTime > 0) ? Utils.msecToStrDiff(alertTime, false) : S.g(R.string.alert_canceled);
            return S.g(R.string.reminder1_0, due_date);
        }
        public Pair getGoToPageInd() {
            return _goToPageInd;
        }

        /**
         * A relative delay of one day or more goes through Utils.getAlertTime; a shorter one is
         * added directly to the current time. A negative delay stores -1, meaning no alarm.
         */
        public void delay(long ms, boolean is_absolute_ms) {
            if (is_absolute_ms) {
                setMs("delay", ms);
            } else {
                final long curTime = Utils.getCurTimeMs();

                if (ms >= 0) {                  //delay
                    if (ms >= 24 * 3600 * 1000) {
                        setMs("delay", Utils.getAlertTime(curTime + ms));
                    } else {
                        setMs("delay", curTime + ms);
                    }
                } else {                        //no alarm
                    setMs("delay", -1);
                }
            }
            // Logs alertTime on both sides of the arrow, since the previous value is already
            // overwritten.
            _log("change_alert " + Utils.msecToFullDateStr(alertTime) + " -> " + Utils.msecToFullDateStr(alertTime));
        }

        public boolean fixMaxAlertTime() {
            if (!isAuto()) {
                return false;
            }
            final long MAX_PREV_DAYS_AUTO_ALERT = Config.MAX_PREV_DAYS_AUTO_ALERT;
            // True for an automatic alert that is set and older than the configured number of
            // days; a limit of zero or less turns the check off.
            return (MAX_PREV_DAYS_AUTO_ALERT > 0) ? ((this.alertTime > 0) && (Utils.getCurTimeMs() - this.alertTime > MAX_PREV_DAYS_AUTO_ALERT * 24 * 3600 * 1000)) : false;
        }

        public boolean isAuto() { return a; }

        @Override
        public String toString() {
            return "AlertInfo{" +
                    "id=" + id +
                    ", msg='" + msg + '\'' +
                    ", ms='" + alertTime + '\'' +
                    '}' + Utils.msecToFullDateStr(alertTime);
        }
    }
    static class StatusBar {
        final StatusBarType type;
        final Long days;
        String _toStr = null;
        final String txt;
        final boolean isAlert;
        final int anim_id;

        @Override
        public String toString() {
            // The text is built once and cached; the fields it uses are final, so the cache stays
            // valid.
            if (_toStr == null) {
                _toStr = "StatusBar{" +
                        "comment='" + txt + '\'' +
                        ", color=" + "color" +
                        ", days=" + days +
                        ", type=" + type +
                        '}';
            }
            return _toStr;
        }

        StatusBar(String comment_, boolean isAlert_, StatusBarType type_, long days_, int anim_id_) {
            txt = comment_;
            isAlert = isAlert_;
            type = type_;
            days = days_;
            anim_id = anim_id_;
        }
    }

    @Keep enum PaymentType {
        r,
        e,
        w,
        d,
        a,  a0,a1,a2,a3,a4,a5,a6,a7,a8,a9
    }

    @Keep enum CounterType {
        non,
        e,
        w
    }
    @Keep enum StatusBarType {
        empty,
        need2Pay0,
        need2Pay1,
        need2Pay2,
        undefParams
    }
    @Keep enum BillStat {
        nu,
        ig,
        ad,
        no,
        po,
        pr;
        static BillStat getFromPost(boolean isPost) {
            return isPost ? no : ad;
        }
        /**
         * Only ad and pr count as part of the current bill.
         */
        public boolean isInCurBillStat() {
            return equals(ad) || equals(pr);
        }
    }

    @Keep enum RecordType {pay_by_check_opt, payed_0_on_0, manual_add }

    public static class CaldroidFragment1 extends CaldroidFragment
    {
        public Runnable onCancelFunc = null;
        /**
         * Calls the framework handler first, then the optional hook.
         */
        public void onCancel(DialogInterface dialog)
        {
            super.onCancel(dialog);
            if (onCancelFunc != null) {
                onCancelFunc.run();
            }
        }
    }

}
