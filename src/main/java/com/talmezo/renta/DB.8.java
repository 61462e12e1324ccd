package com.talmezo.renta;
import android.util.Pair;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class DB {

static Map _aprtmentOrder = new HashMap();

    public static class Setting {
        @Keep
        public boolean enable;

        @Keep
        @SerializedName("rmf")
        long show_reports_month0 = 0;

        @Keep
        @SerializedName("rml")
        long show_reports_month1 = 0;

        @SerializedName("stpt")
        @Keep
        String  sms_txt_ptrn;

        @Keep
        public String name;

        @Override
        public String toString() {
            return "(" + enable + "," + name + ")";
        }

    }

    @Keep
    enum CounterType {
        non, e, w
    }

    @Keep
    enum PaymentType {
        r,
        e,
        w,
        d,
        a,
        a0, a1, a2, a3, a4, a5, a6, a7, a8, a9
    }

    abstract static class AnalyticsInfo {
        static int _aprtmnts_cnt = 0;
        static int _dis_aprtmnts_cnt = 0;
        static int _unit_cnt = 0;
        static int _empty_cnt = 0;

        static int _auto_alert_cnt0 = -1;
        static int _auto_alert_cnt1 = -1;

        static boolean _two_ten_names = false;
        static boolean _ten_name_spc = false;

        static boolean _tenantChanged = false;

        static private Utils.MyDate _firstInstallFromLog = null;
        static private int _use_e_cnt = 0;
        static private int _use_w_cnt = 0;


        static void addSpVars(Map info, SP.SPVar[] list) {
            for (SP.SPVar v : list) {
                if (!v.isDefault()) {
                    info.put("SP_" + v.getName(), v.getStrVal());
                }
            }
        }

        static void send(String sendInfo) {
            try {
                _log("AnalyticsInfo.send");
                if (!Analytics.Enabled()) return;

                // Saves the earliest log date found by countLogs on the first send only; later
                // sends leave the stored value unchanged.
                if (SP.firstInstallFromLog.isEmpty()) {
                    SP.firstInstallFromLog.set(_firstInstallFromLog + "");
                }

                Map info = new HashMap();

                info.put("SendInfo", sendInfo);
                try {
                    //noinspection ConstantConditions
                    info.put("DisplayLanguage", Locale.getDefault().getDisplayLanguage() + "");
                    info.put("Country", Locale.getDefault().getCountry());
                    info.put("DisplayName", Locale.getDefault().getDisplayName());
                } catch (Exception e) {
                    info.put("Locale", e + "");
                }

                info.put("DBFiles", SP.num_of_db_files.get() + "");
                info.put("IsPro", Utils.isSubscribed("DB.AnalyticsInfo") + "");
                info.put("DefaultLang", SP.lang.isDefault() + "");
                info.put("UsePsw", (!SP.pswd.isEmpty()) + "");

                // These two keys are put again further down with the same values.
                info.put("auto_alert_cnt1", _auto_alert_cnt1 + "");
                info.put("auto_alert_cnt0", _auto_alert_cnt0 + "");

                // Only settings that differ from their defaults are added, each under the prefix
                // "SP_".
                addSpVars(info, new SP.SPVar[] {
                        SP.firstInstall,
                        SP.runAppCnt,
                        SP.show_gen_edit_btn,
                        SP.dailyAlert,
                        SP.lang,
                        SP.sendBillLimit,
                        SP.google_drive_mode,
                        SP.purchaseTime,
                        SP.firstInstallFromLog
                });

                info.put("two_ten_names", _two_ten_names+"");
                info.put("aprtmnts_cnt", _aprtmnts_cnt+"");
                info.put("dis_aprtmnts_cnt", _dis_aprtmnts_cnt+"");
                info.put("unit_cnt", _unit_cnt+"");
                info.put("empty_cnt", _empty_cnt+"");
                info.put("auto_alert_cnt0", _auto_alert_cnt0+"");
                info.put("auto_alert_cnt1", _auto_alert_cnt1+"");
                info.put("use_e_cnt", _use_e_cnt+"");
                info.put("use_w_cnt", _use_w_cnt+"");

                if (MainActivity._alertStr != null) {
                    info.put("alertStr", MainActivity._alertStr);
                }
                if (MainActivity.getInst() != null) {
                    info.put("start_by_notif", MainActivity.getInst()._start_by_notif);
                    //noinspection ConstantConditions
                    if (MainActivity.getInst()._restart_info != null) {
                        info.put("restart_info", MainActivity.getInst()._restart_info);
                    }
                }
                info.put("localizedPattern", Utils.getLocalizedPattern());
                info.put("localized_date_pattern", SP._localized_date_pattern.get());

                info.put("titleDate", Utils.dateToShow());

                Analytics.send(Analytics.Category.Usage, info, 0L);
            } catch (Exception e) {
                _log(Utils.Exp2Str(1013, e));
            }
        }

        public static void countAlerts(List<Apartments.AlertHndl> alertList) {
            try {
                if (!Analytics.Enabled()) return;
                if (alertList == null) return;

                // Auto alerts increase _auto_alert_cnt1 and manual ones increase _auto_alert_cnt0.
                // Both start at -1, so a count of n alerts reads as n-1.
                for (Apartments.AlertHndl ah : alertList) {
                    if (ah.isAuto()) { _auto_alert_cnt1++; } else { _auto_alert_cnt0++; }
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1014, e));
            }
        }

        @SuppressWarnings("ConstantConditions")
        public static void countAprtment(Apartments ap) {
            // Records the position in which each apartment is first counted, keyed by name; a
            // repeated name keeps its old key but takes the current map size as its new value.
            _aprtmentOrder.put(ap.getName(),_aprtmentOrder.size());
            // dbg_point tracks how far the method got, so the logged exception shows the failing
            // step (2 means before countLogs, 7-10 mean inside the sub-apartment loop).
            int dbg_point = 2;
            try {
                countLogs  (ap.log);
                             dbg_point++; //3
                _aprtmnts_cnt++;

                if (ap.isUnit()) { _unit_cnt++; }
                                        dbg_point++; //4
                if (ap.isEmpty()) { _empty_cnt++; }
                                        dbg_point++; //5
                if (ap.setting != null) {
                    if (!ap.setting.enable) { _dis_aprtmnts_cnt++; }
                }
                dbg_point++; //6

                List<Apartments> sapartments = ap.apartments;
                if (sapartments != null) {
                    for (Apartments sa : sapartments) {
                        dbg_point = 7;
                        countCounters (sa);
                        dbg_point = 8;
                        countTenants(sa);
                        dbg_point = 9;
                        // Recurses into each sub-apartment, so the counters add up over the whole
                        // tree; the counters and tenants of the top-level apartment itself are not
                        // counted here.
                        countAprtment(sa);
                        dbg_point = 10;
                    }
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1015, e, dbg_point));
            }
        }

        private static void countLogs(List<LogEntry> log_list) {
            // Starts from the current time, so any dated log entry earlier than now replaces it;
            // the value is set even when the saved setting already exists.
            if (_firstInstallFromLog == null) {
                _firstInstallFromLog = new Utils.MyDate();
            }
            // Once SP.firstInstallFromLog has been stored, the logs are not scanned again.
            if (log_list == null || !SP.firstInstallFromLog.isEmpty()) return;

            for (LogEntry le : log_list) {
                if (null == le.date) continue;

                Utils.MyDate ld = new Utils.MyDate(le.date);
                if (_firstInstallFromLog != null) {
                    // Keeps only the earliest date seen; entries equal to or later than the
                    // current minimum are skipped.
                    if (_firstInstallFromLog.getTimeInMillis() <= ld.getTimeInMillis()) continue;
                }
                _firstInstallFromLog = ld;
            }
        }

        private static void countCounters(Apartments ap) {
            if (ap == null) return;
            try {
                List<LogEntry> l = ap.log;
                if (l == null) return;

                for (LogEntry i : l) {
                    // A null entry or a null counter map stops the scan of this whole log, not
                    // just the current entry.
                    if (i == null) return;
                    Map<CounterType, String> m = i.counterType2Val;
                    if (m == null) return;
                    if (m.containsKey(CounterType.e)) _use_e_cnt++;
                    if (m.containsKey(CounterType.w)) _use_w_cnt++;
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1016, e));
            }
        }

        private static void countTenants(Apartments ap) {
            if (ap == null) return;
            try {
                Set<Tenant> ts = ap.getAllsTenant();
                if (ts == null) return;

                if (ts.size() > 0) {
                    _tenantChanged = true;
                }

                for (Tenant t : ts) {
                    List<Tenant.Ditail> dl = t.getDitales();
                    if (dl == null) continue;
                    if (dl.size() > 1) {
                        _two_ten_names = true;
                    }

                    for (Tenant.Ditail d : dl) {
                        // A name with two or more whitespace-separated words, for example "Ann
                        // Lee" splitting into 2 parts, sets the flag.
                        if (d.getOrig().split("\\s+").length > 1) {
                            _ten_name_spc = true;
                        }
                    }
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1017, e));
            }
        }

        public static void countFiles(FileInfo[] list) {
            try {
                // The first install date is written only once; it comes from the first file in the
                // list, or from the current time if there are no files.
                if (SP.firstInstall.isEmpty()) {
                    if (list != null && list.length > 0) {
                        SP.firstInstall.set(list[0].getDateStr(true));
                    } else {
                        SP.firstInstall.set(Utils._fullTimeFormat.format(new Date()));
                    }
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1018, e));
            }
        }
    }

    public static class Tenant {

        class PS {
            @SerializedName("d")
            @Keep
            String date;

            @SerializedName("a1")
            @Keep
            int paidAmount;

            @SerializedName("a0")
            @Keep
            int sndAmount;

            @SerializedName("m")
            @Keep
            String sndMsg;

            @SerializedName("w")
            @Keep
            String which;
        }

        class PMVar {
            @SerializedName("s")
            @Keep
            BillStat billStat;

            @SerializedName("f")
            @Keep
            int freq;

            @SerializedName("nm")
            @Keep
            String name;

            @SerializedName("n")
            @Keep
            String nextDate;

            @SerializedName("C")
            @Keep
            boolean payWithCheck;

            @SerializedName("p")
            @Keep
            String prevDate;

            transient boolean showTmp;
            transient int tmpFreq;

            @SerializedName("v")
            @Keep
            float value;

            @SerializedName("P")
            @Keep
            boolean notToPay;

            public PMVar(boolean notToPay) {
                this.notToPay = notToPay;
            }
        }

        static String s_rent_str = S.g(R.string.rent);
        static String s_elect_str = S.g(R.string.elect);
        static String s_water_str = S.g(R.string.water);
        static String s_prop_tax_str = S.g(R.string.extra_payment);
        static String s_single_check_str = S.g(R.string.single_check);

        @SerializedName("dtls")
        @Keep
        private List<Ditail> _ditails;

        @Keep
        public List<String> names;

        @Keep
        public int     id = 0;

        @Keep
        public String  debt;

        @Keep
        public boolean debtp;

        @Keep
        public String  started;

        @Keep
        public String  ended;

        @Keep
        public PS ps;

        @Keep
        Map<String, PMVar> pm;

        transient float   rent0 = 0;

        transient Apartments apartments; // parent is necessary(for getLogEntry)

        public Ditail getDitale() {
            if (_ditails == null) return null;
            if (_ditails.size() == 0) return null;

            return _ditails.get(0);
        }

        public Utils.MyDate getDebtNextAlert() {
            Apartments.AlertHndl ah = updadteAutoAlertsDebt();
            if (ah == null) return null;
            if (ah.getAlertTime() <= 0) return null;
            return ah.getMyData();
        }

        public void onClose() {
            if (!Config.LOG_RENT_CHANGES) return;

            float cur_rent = getRentPrice();
            // A comment is logged only when the rent differs from rent0, which is updated
            // afterwards, so closing twice without a change adds nothing.
            if (cur_rent == rent0) return;

            if (apartments == null) return;
            LogEntry le = apartments.getLogEntry();
            if (le == null) return;

            // When there was no earlier rent (rent0 <= 0), only the new value is shown; otherwise
            // it is written as "old -> new".
            String comment = S.g(R.string.rent) +" ( " +
                    ((rent0 <= 0)
                            ? rmvPrice0FromVal(cur_rent, true)
                            : rmvPrice0FromVal(rent0, true) + " -> " + rmvPrice0FromVal(cur_rent, true)) +
                    " )";

            le.addComment(comment, id);
            rent0 = cur_rent;
        }

        public void setNewTenant() {_ditails = new ArrayList<>();}

        public boolean isEmpty() {
            if (_ditails == null) return true;
            if (_ditails.size() == 0) {
                // A tenant with no details still counts as present when it has a real start date;
                // "??-??-??" is treated as an unset date.
                if (    started == null ||
                        started.isEmpty() ||
                        started.equals("??-??-??")) return true;
                return false;
            }
            return false;
        }

        public boolean haveDitalis() { return (_ditails != null && _ditails.size() > 0); }

        public boolean haveName(String newEditName) {
            if (_ditails == null) return false;
            if (_ditails.size() == 0) return false;
            for (Ditail td : _ditails) {
                if (td.getName().equals(newEditName)) {
                    return true;
                }
            }
            return false;
        }

        public void addDitalis(String editTenantNameStr) {
            // setNewTenant or ChkNames2Ditales must have run first; _ditails may still be null
            // after construction.
            _ditails.add(new Ditail(editTenantNameStr));
        }

        public void rmvDitalis(int index) {
            _ditails.remove(index);
        }

        public List getDitales() {
            return _ditails;
        }

        void updateBackPhoneNumber() {
            if (_ditails == null) return;
            for (Ditail td : _ditails) {
                if (td == null) continue;
                td.updateBackPhoneNumber();
            }
        }

        // Converts the names list into ditails
        void ChkNames2Ditales() {
            if (names != null) {
                _ditails = new ArrayList<>();
                for (int j = 0; j < names.size(); j++) {
                    _ditails.add(new Ditail(names.get(j)));
                }
                names = null;
                return;
            }
        }

        Tenant(Apartments parent, Tenant copy_this) {
            int new_id;
            if (copy_this != null) {
                // When copying, the new id comes from the parent's max_id counter, which is why
                // apartments must be set before this call.
                new_id = copy_this.getNewId();
            } else {
                new_id = 1;
            }
            init(parent, new_id);
        }

        /**
         * Increments the shared counter, so every call uses up one id even if the tenant is never
         * kept.
         */
        int getNewId() {return ++apartments.max_id; }

        public void updadteAutoAlerts() {
            updadteAutoAlertsNextPay();
            updadteAutoAlertsContract();
            updadteAutoAlertsDebt();
        }

        public Apartments.AlertHndl updadteAutoAlertsDebt() {
            try {
                if (!SP.en_debt_alert.get()) return null;

                // Add auto alerts for debt
                DebtHndl dh = getDebtHndl();
                if (dh != null && dh.isMinus()) {
                    Utils.MyDate when = new Utils.MyDate();
                    // The debt alert is always set two days from now; its key includes the debt
                    // amount, so a changed amount makes a new alert.
                    when.addDays(2);

                    String key = "ten_" + id + "_debt_" + dh.getInt1();
                    Integer type = 1;
                    String message = getNameStr() + " " + S.g(R.string.debt) + "(" + dh.getCurrency() + ")";
                    Pair<Integer, String> title = new Pair(type, S.g(R.string.payment_or_deposit));
                    return apartments.updadteAutoAlert(id, key, title, message, when);
                }
            } catch (Exception e) {
                DB._log(Utils.Exp2Str(1220, e));
            }
            return null;
        }

        private void updadteAutoAlertsContract() {
            if (getEnded() == null) return;
            if (getEnded().equals("??-??-??")) return;

            // Add auto alerts for the end of the contract
            for (int i = 0; i < 2; i++) {
                // The end date is part of the key, so a new end date creates new alerts instead of
                // reusing the old ones.
                String key = "ten_" + id + "_end_" + i + "_" + getEnded();
                Utils.MyDate when = new Utils.MyDate(getEnded());

                if (i == 0) when.addMonths(-1);

                if ((i == 0 ? SP.lease_renewal_alert : SP.end_of_contract_alert).get()) {
                    String message = S.g(
                            (i == 0 ?
                                    R.string.end_of_contract_alert0
                                    : R.string.end_of_contract_alert1),
                            getNameStr());

                    if (i == 1) message += "\n" + "(" + Utils.dateToShow(getEnded()) + ")";

                    Integer type = 0;
                    if (apartments != null) {
                        // The title uses the apartment's current tenant name, which may not be
                        // this tenant.
                        Pair<Integer, String> title = new Pair<>(type, S.g(R.string.contract_with_0, apartments.getCurTenantInfo().getNameStr()));
                        apartments.updadteAutoAlert(id, key,
                                title,
                                message, when);
                    }
                }
            }
        }

        private void updadteAutoAlertsNextPay() {
            // Add auto alerts for next payment status
            CurPaymentHndl[] pa_all = getPaymentHndl();
            // Bills paid without a check are grouped by due date. TreeMap keeps them in
            // PaymentType order, so the combined key is stable, for example "rew" for rent,
            // electricity and water due on the same day.
            Map m = new HashMap<String, SortedMap<PaymentType, CurPaymentHndl>>();
            for (CurPaymentHndl pa : pa_all) {
                Utils.MyDate nextPayDate = pa.getDynNextPay();
                if (nextPayDate == null) continue;
                String nextPayDateStr = nextPayDate.toString();

                if (!pa.needToPay(true)) continue;

                //Gen alert string
                if (pa.payWithCheck()) {
                    String alertMassage =
                            S.g(R.string.deposit_check_of_0, getNameStr()+","+pa.getTxtPrice(),
                                    Utils.MyDate.getMonthNStr(pa.getNext()),
                                    pa.getCheckInfo());

                    String key = "ten_"+ id +"_"+ pa.getPaymentType() +"_"+nextPayDateStr;
                    Integer type = 1;

                    if (apartments != null) {
                        Pair<Integer, String> title = new Pair<>(type,
                                S.g(R.string.payment_or_deposit));
                        apartments.updadteAutoAlert(id, key, title,
                                alertMassage, nextPayDate);
                    }
                } else {
                    if (!m.containsKey(nextPayDateStr)) {
                        m.put(nextPayDateStr, new TreeMap<PaymentType, CurPaymentHndl>());
                    }
                    ((SortedMap)m.get(nextPayDateStr)).put(pa.getPaymentType(), pa);
                }
            }
            for (Object nextPayDateStr : m.keySet()) {
                SortedMap<PaymentType, CurPaymentHndl> m1 = (SortedMap)m.get(nextPayDateStr);
                String key = "";
                String alertMassageBills = "";
                for (PaymentType pt : m1.keySet()) {
                    CurPaymentHndl pa = m1.get(pt);

                    key += pt;
                    String billName = pa.getPayVarName();

                    // The substring test skips a bill name already present, and also any name
                    // contained in a longer name already listed.
                    if (!alertMassageBills.contains(billName)) {
                        if (!alertMassageBills.isEmpty()) alertMassageBills += "/";
                        alertMassageBills += billName;
                    }
                }
                key = "ten_"+ id +"_"+key+"_"+nextPayDateStr;
                Utils.MyDate when = new Utils.MyDate((String)nextPayDateStr);
                String alertMassage = S.g(R.string.bill_of_0, getNameStr(),
                                                          alertMassageBills,
                                                          Utils.MyDate.getMonthNStr((String)nextPayDateStr));
                if (apartments != null) {
                    Pair<Integer, String> title = new Pair<>(1, S.g(R.string.payment_or_deposit));
                    apartments.updadteAutoAlert(id, key, title,
                            alertMassage, when);
                }
            }
        }

        public LogEntry getFirstCntLog(CounterType ct) {return _getFirstCntLog(ct);}

    }
}
