package com.talmezo.renta;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public abstract class DB {

    static class StatusBar{
        final String txt;
        final boolean isAlert;
        final StatusBarType type;
        String _toStr = null;
        final Long days;
        final int anim_id;

        StatusBar(String txt, boolean isAlert, StatusBarType type, long days, int animId){
            this.txt = txt;
            this.isAlert = isAlert;
            this.type = type;
            this.days = days;
            this.anim_id = animId;
        }

        @Override
        public String toString() {
            // The text is built once and cached; later changes to the fields do not show in it.
            if(_toStr == null) {
                _toStr = "StatusBar{" +
                        "comment='" + txt + '\'' +
                        ", color=color" +
                        ", days=" + days +
                        ", type=" + type +
                        '}';
            }
            return _toStr;
        }
    }


    @Keep
    enum PaymentType {
        r, e, w, d, a,  a0, a1, a2, a3, a4, a5, a6, a7, a8, a9
        ;

    }

    @Keep
    enum BillStat {
        nu,
        ig,
        ad,
        no,
        po,
        pr
        ;

        /**
         * A post with withNo gives no, otherwise ad.
         */
        static BillStat getFromPost(boolean withNo) {
            return withNo ? no : ad;
        }

        /**
         * Only ad and pr count as belonging to the current bill.
         */
        public boolean isInCurBillStat() {
            return (equals(ad) || equals(pr));
        }
    }

    @Keep
    enum StatusBarType {
        empty,
        need2Pay0,
        need2Pay1,
        need2Pay2,
        undefParams
        ;

    }

    @Keep
    enum CounterType {
        non, e, w
    }

    public static class Tenant {
        @SerializedName("dtls") @Keep private List<Ditail> _ditails;
        @Keep public String started;
        @Keep public String ended;
        static String s_rent_str = S.g(R.string.rent);
        static String s_elect_str = S.g(R.string.elect);
        static String s_water_str = S.g(R.string.water);
        static String s_prop_tax_str = S.g(R.string.extra_payment);
        @Keep public int id = 0;
        transient Apartments apartments;
        @Keep public PS ps;
        transient float rent0 = 0f;

        class PS {
            @SerializedName("m") @Keep String sndMsg;
            @SerializedName("a0") @Keep int sndAmount;
            @SerializedName("a1") @Keep int paidAmount;
            @SerializedName("w") @Keep String which;
            @SerializedName("d") @Keep String date;
        }

        /**
         * Builds the status bar from the payment with the earliest next date. With curOnly false
         * the fallback is an "undefined" alert bar; with curOnly true it is null.
         */
        private StatusBar getStatusBar(boolean curOnly) {
            StatusBar statusBar = null;
            PaymentStat paymentStat = getPaymentStat();

            // Both branches assign statusBar; it is the value returned when no next date is found.
            if(curOnly) {
                statusBar = null;
            } else {
                statusBar = new StatusBar(S.g(R.string.undef_status), true, StatusBarType.undefParams, 0, R.anim.fade_in);
            }

            CurPaymentHndl[] ph = getPaymentHndl();

            // ih_min: payment with the latest previous date, ih_max: payment with the earliest next date
            int ih_min = -1;
            int ih_max = -1;
            // Scans enabled payments that still need paying; with curOnly set, a payment whose
            // bill status is known but is neither ad nor pr is skipped, while a null status still
            // counts.
            for (int i = 0; i < ph.length; i++) {
                if (curOnly) {
                    BillStat billStat = ph[i].getBillStat();
                    if(billStat != null && !billStat.isInCurBillStat()) continue;
                }

                if (ph[i].needToPay(true)) {
                    String ttl = ph[i].getPrev();
                    if (ttl != null && !ttl.equals("??-??-??")) {
                        Utils.MyDate a = new Utils.MyDate(ttl);
                        if (ih_min != -1) {
                            ttl = ph[ih_min].getPrev();
                            Utils.MyDate b = new Utils.MyDate(ttl);
                            // A later previous date replaces the current pick, so ih_min ends on
                            // the most recent previous date among the candidates.
                            if (b.getTimeInMillis() < a.getTimeInMillis()) {
                                ih_min = i;
                            }
                        } else {
                            ih_min = i;
                        }
                    }

                    ttl = ph[i].getNext();
                    if (ttl != null && !ttl.equals("??-??-??")) {
                        Utils.MyDate a = new Utils.MyDate(ttl);
                        if (ih_max != -1) {
                            ttl = ph[ih_max].getNext();
                            Utils.MyDate b = new Utils.MyDate(ttl);
                            // Ties keep the earlier index: a candidate only wins when its next
                            // date is strictly earlier than the current pick.
                            if (b.getTimeInMillis() <= a.getTimeInMillis()) {
                                continue;
                            }
                        }
                        ih_max = i;
                    }
                }
            }

            String minVarName = null;
            String maxVarName = null;

            // Gathers the names of every payment sharing the chosen previous or next date, so
            // payments due on the same day are listed together, comma separated.
            for (int i = 0; i < ph.length; i++) {
                // Guarded by ih_min >= 0, so getPrev() is only compared once a pick exists;
                // getPrev() on each handler must not return null here, as equals is called on it
                // directly.
                if (ih_min >= 0 && ph[i].getPrev().equals(ph[ih_min].getPrev())) {
                    if (minVarName==null) {
                        minVarName = ph[i].getPayVarName();
                    }else{
                        minVarName+=","+ph[i].getPayVarName();
                    }
                }
                if (ih_max >= 0 && ph[i].getNext().equals(ph[ih_max].getNext())) {
                    if (maxVarName==null) {
                        maxVarName = ph[i].getPayVarName();
                    }else{
                        maxVarName+=","+ph[i].getPayVarName();
                    }
                }
            }

            String max = null;
            if (ih_max!=-1) {
                max = ph[ih_max].getDynNextPay().toString();
            }else max = "??-??-??";

            // No usable next date means no status can be derived; the default from the top is
            // returned, which is null when curOnly is set.
            if (max.equals("??-??-??")) return statusBar;

            Utils.MyDate next_date = new Utils.MyDate(max);

            String sndBillMsgInfo = paymentStat.getSndBillMsgInfo();
            // A pending bill message outranks every date based status and is always shown as
            // need2Pay2.
            if (sndBillMsgInfo != null && !sndBillMsgInfo.isEmpty()) {
                return new StatusBar(sndBillMsgInfo, true, StatusBarType.need2Pay2, next_date.daysAgoAbs(),0);
            }

            if(ih_max!=-1) {
                Utils.MyDate waitDate = getDebtNextAlert();
                // A debt reminder is shown only when it is set, positive and falls before the next
                // payment date; otherwise the next payment decides.
                if (waitDate != null && (waitDate.getTimeInMillis() > 0) && (waitDate.getTimeInMillis() < next_date.getTimeInMillis())) {
                    return new StatusBar(
                            S.g(R.string.wait_for_debt) + ":" + waitDate.getDateFromNow(),
                            true, StatusBarType.need2Pay1, waitDate.daysAgo(),0);
                }

                // Once the next date can be paid the bar is an alert; before that it only
                // announces the coming bill and is not marked as an alert.
                if (next_date.canPay()) {
                    String title = S.g((ph[ih_max].payWithCheck() ? R.string.wait_for_deposit : R.string.wait_for_pay)) + ":" + next_date.getDateFromNow();
                    return new StatusBar(title, true, StatusBarType.need2Pay1, next_date.daysAgo(), 0);
                } else {
                    return new StatusBar(S.g(R.string.next_bill_0, next_date.getDateFromNow()), false, StatusBarType.need2Pay0, next_date.daysAgoAbs(), 0);
                }
            }else{
                return statusBar;
            }

        }

        // earliest log entry with a reading of the given counter, not before the tenant's start date
        public LogEntry _getFirstCntLog(CounterType ct){
            String started = getStarted();
            // Without a known start date there is no lower bound, so no entry is returned.
            if (started==null || started.equals("??-??-??")) return null;
            long tt = Utils.strDateToMsec(started);
            long cur_tt = -1;
            LogEntry out = null;
            if (apartments!=null && apartments.log != null) {
                for (LogEntry le : apartments.log) {
                    if(le!=null && le.counterType2Val!=null){
                        if (!le.counterType2Val.containsKey(ct)) continue;
                        long tt2 = Utils.strDateToMsec(le.date);
                        // An entry dated exactly on the start day counts, since the comparison is
                        // tt2 >= tt.
                        if (tt2>=tt && (out==null || cur_tt<=0 || cur_tt > tt2)){
                            out = le;
                            cur_tt = tt2;
                        }
                    }
                }
            }
            return out;
        }

        public boolean isLast() {
            return (apartments==null || apartments.getLastTenantInfo() == this);
        }

        public boolean isCurTenant() {
            return (this==apartments.getCurTenantInfo());
        }

        public void setCurTenant() {
            apartments._cur_tenant = this;
            return;
        }

        public String getStarted() {
            return started == null ? "??-??-??" : started;
        }

        public void setStarted(String date) {
            started = date;
        }

        String getNormPhone() {
            String str = getNameStr(true);
            return Utils.getContactNormNumber(str);
        }

        String getPhone(String defPhone) {
            String phone = null;
            String name = getNameStr(true);
            phone = Utils.getContactNumber(name);
            return (phone != null) ? phone : defPhone;
        }

        String getNameStr() {
            return getNameStr(false);
        }

        String getNameStr(boolean orig) {
            // With no details the name is "?", while the indexed variant returns null and
            // getNamesStr returns an empty string.
            if (_ditails == null || _ditails.size() == 0) return "?";
            return _ditails.get(0).getName(orig);
        }

        String getNameStr(int idx, boolean orig) {
            if (_ditails == null || _ditails.size() == 0) return null;
            // An index past the end falls back to the first entry rather than failing.
            Ditail ditail = (idx < _ditails.size()) ? _ditails.get(idx) : _ditails.get(0);
            return ditail.getName(orig);
        }

        String getNamesStr() {
            if (_ditails == null || _ditails.size() == 0) return "";
            String names = null;
            for (Ditail ditail : _ditails) {
                if (names != null) {
                    names += " , " + ditail.getName();
                } else {
                    names = ditail.getName();
                }
            }
            return "" + names;
        }

        boolean getNotToPayDefault(CounterType counterType) {
            if (apartments == null) return false;
            if (!apartments.isNormAprtmnt()) return false;
            // Counter-based payments default to "not to pay" when the current counter value is
            // zero or less; outside a normal apartment they default to being payable.
            return !(apartments.getCountsInfo(counterType).getCurCounterInfo().getIntVal() > 0.0);
        }



        public class Ditail{

            @SerializedName("n") @Keep String _nik;
            @SerializedName("o") @Keep String _orig;
            @SerializedName("p") @Keep String _backNormPhone;

            public Ditail(String name){
                _orig = name;
            }

            public String getName(boolean orig) {
                return orig ? _orig : getName();
            }

            public String getNumber() {
                return Utils.getContactNumber(_orig);
            }


            @Override
            public String toString() {
                return "Ditail{" +
                        "_nik='" + _nik + '\'' +
                        ", _orig='" + _orig + '\'' +
                        ", _backNormPhone='" + _backNormPhone + '\'' +
                        "}";
            }

            public String getBackNormPhone() {
                return _backNormPhone;
            }
            public String getNormPhone() {
                return Utils.getContactNormNumber(_orig);
            }

            public String getBoth() {
                return getBoth(false);
            }

            public String getBoth(boolean orig) {
                // The nickname is shown with the original in brackets only when they differ after
                // trimming and either orig is requested or the original does not already contain
                // the nickname.
                if (_nik != null && !_nik.trim().equals(_orig.trim())) {
                    if (orig || !_orig.contains(_nik)) {
                        return _nik+ "(" + _orig + ")";
                    } else return _nik;
                } else {
                    return _orig;
                }
            }

            public String getName() {
                return (_nik == null) ? _orig : _nik;
            }

            public void setNik(String nik) {
                this._nik = nik.trim();
            }

            boolean needNik(){
                if(_nik!=null) return false;
                // Digits are stripped first, so a nickname is needed only when the remaining text
                // has two or more words, for example "Ann Lee 0501" gives two words.
                String only_txt = _orig.replaceAll("\\d","");
                return (only_txt.trim().split("\\s+").length>1);
            }

            public String getOrig() {
                return _orig;
            }

            public String getNik() {
                return _nik;
            }

            public void updateBackPhoneNumber() {
                String nn = getNormPhone();
                // The saved phone is replaced only by a non-empty lookup result, so a failed
                // lookup keeps the previous value.
                if (nn!=null && !nn.isEmpty()) {
                    _backNormPhone = nn;
                }
            }

            public String getNotFoundTitle() {
                String title = S.g(R.string.contact_not_found, getBoth(true));
                if (getNormPhone() != null) title +="\n("+ getNormPhone()+")";
                if (getBackNormPhone() != null) title +="\n("+ getBackNormPhone()+")";
                return title;
            }
        }

        public CurPaymentHndl getPaymentHndl(PaymentType paymentType) {
            CurPaymentHndl[] ph = getPaymentHndl();
            for (CurPaymentHndl payment : ph) {
                if (payment.getPaymentType().equals(paymentType)) return payment;
            }
            return null;
        }

        /**
         * Returns the first disabled extra slot to reuse; null when all eleven extra payments plus
         * rent, electricity and water are enabled.
         */
        CurPaymentHndl AddNewExtraPayment() {
            CurPaymentHndl[] ph = getPaymentHndl(true);
            for (CurPaymentHndl payment : ph) {
                if (payment.isEnabled()) continue;
                return payment;
            }
            return null;
        }

        public CurPaymentHndl[] getPaymentHndl() {
            return getPaymentHndl(false);
        }


        /**
         * Always builds all fourteen handlers in a fixed order, rent first, then electricity,
         * water and the eleven extra payments; getDisabled decides whether disabled ones are kept.
         */
        public CurPaymentHndl[] getPaymentHndl(boolean getDisabled) {
            CurPaymentHndl[] ph = new CurPaymentHndl[14];
            ph[0]= new CurPaymentHndl(Tenant.s_rent_str, false, PaymentType.r, CounterType.non);
            ph[1] = new CurPaymentHndl(Tenant.s_elect_str, getNotToPayDefault(CounterType.e), PaymentType.e, CounterType.e);
            ph[2] = new CurPaymentHndl(Tenant.s_water_str, getNotToPayDefault(CounterType.w), PaymentType.w, CounterType.w);

            // Extra payments start with notToPay set, so by default they are left out of the
            // enabled list.
            ph[3] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a,  CounterType.non);
            ph[4] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a0, CounterType.non);
            ph[5] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a1, CounterType.non);
            ph[6] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a2, CounterType.non);
            ph[7] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a3, CounterType.non);
            ph[8] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a4, CounterType.non);
            ph[9] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a5, CounterType.non);
            ph[10] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a6, CounterType.non);
            ph[11] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a7, CounterType.non);
            ph[12] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a8, CounterType.non);
            ph[13] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a9, CounterType.non);

            List<CurPaymentHndl> phs = new ArrayList<>();
            for (CurPaymentHndl p : ph) {
               if (p.isEnabled()||getDisabled) phs.add(p);
            }

            return phs.toArray(new CurPaymentHndl[phs.size()]);
        }

        public CurPaymentHndl getPaymentHndl(CounterType counterType) {
            CurPaymentHndl[] ph = getPaymentHndl();
            for (CurPaymentHndl payment : ph) {
                if (payment.getCounterType().equals(counterType)) return payment;
            }
            return null;
        }

        public PaymentStat getPaymentStat() {
            return new PaymentStat();
        }

        // without an explicit end date, the contract renews yearly from the start date
        String getEnded() {
            if (ended!=null) return ended;
            if (started==null || started.equals("??-??-??")) return "??-??-??";
            Utils.MyDate prev = new Utils.MyDate(started);
            Utils.MyDate next = new Utils.MyDate();
            do{
                prev.addYears(1);
            }while (prev.getTimeInMillis() <= next.getTimeInMillis());
            prev.addDays(-1);
            return prev.toString();
        }


        public void setEnded(String date) {
            ended = date;
        }

        /**
         * Order matters: apartments must be set before the steps below, since chkLongPs and
         * getRentPrice reach the apartment data through it.
         */
        void init(Apartments db, int idx) {
            apartments = db;
            id = idx;
            ChkNames2Ditales();
            updateBackPhoneNumber();
            chkLongPs();
            // rent0 keeps the rent at load time; a negative price is stored as 0.
            rent0 = getRentPrice();
        }

        public float getRentPrice() {
            CurPaymentHndl ph = getPaymentHndl(PaymentType.r);
            float val = ph!=null ? ph.getPrice() : 0;
            return (val<0)? 0 : val;
        }

        void chkLongPs() {
            if (ps == null) return;
            String date = ps.date;
            if (date == null || date.equals("??-??-??")) return;
            if(apartments.getCurTenantInfo() != this) return;
            long daysAgo = Utils.MyDate.daysAgoAbs(date);
            // A payment status older than the allowed window is replaced with an empty one, and
            // only for the current tenant.
            if(daysAgo > Config.DAYS_PS_RELEVANT){
                ps = new PS();
                Analytics.send(Analytics.Category.Warn, "NewPs(" + daysAgo + ")");
            }

        }

        public DebtHndl getDebtHndl() {
            return new DebtHndl(this);
        }

        /**
         * Logs the change under today's date and always notifies the main screen, even when the
         * value did not change.
         */
        private void onDebtChanged(float new_data, float old_data) {
            if (old_data != new_data) {
                String alert_old_txt = DB.balanceOrDebtTxt(old_data > 0);
                String alert_new_txt = DB.balanceOrDebtTxt(new_data > 0);

                String old_data_abs = Utils.getCurrencyAbs(old_data);
                String new_data_abs = Utils.getCurrencyAbs(new_data);

                String log_txt = "";
                // A zero new value logs only the old amount; a zero old value logs the new amount
                // followed by "-> 0".
                if (new_data==0){
                    log_txt = alert_old_txt + " " + old_data_abs;
                }else if (old_data==0){
                    log_txt = alert_new_txt + " " + new_data_abs+" -> 0";
                }else if (alert_old_txt.equals(alert_new_txt)){
                    log_txt = alert_old_txt+String.format(" %s -> %s ",new_data_abs,old_data_abs);
                }else{
                    log_txt = alert_new_txt + " " + new_data_abs+" -> "+alert_old_txt + " " + old_data_abs;
                }
                apartments.getLogEntry(Utils.getCurDateStr()).addComment(log_txt, this.id);
            }

            MainActivity.getInst().onDebtChanged(this, new_data, old_data);
        }

    }
}
