package com.talmezo.renta;

import android.content.DialogInterface;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DB {

    // Setting is loaded by GSon so Public
    ///////////////////////////////////////////////////////////////////////
    public static class Setting {
        @Keep public String name;
        @Keep public boolean enable;
        @SerializedName("stpt")
        @Keep
        String sms_txt_ptrn;
        @SerializedName("rmf")
        @Keep
        long show_reports_month0=0;
        @SerializedName("rml")
        @Keep
        long show_reports_month1=0;



        @NonNull
        @Override
        public String toString() {
            return "(" + enable + "," + name + ")";
        }
    };


    @Keep
    enum PaymentType {
        r, e, w, d,
        a, a0,a1,a2,a3,a4,a5,a6,a7,a8,a9 };

    public static class Apartments {

        class CalInfo {
            final String msg;
            long date;
            final int color;
            final Runnable onClick;

            CalInfo(long date, @NonNull String msg, int color, Runnable onClick) {
                this.msg = msg;
                this.date = date;
                this.color = color;
                this.onClick = onClick;
            }

            @NonNull
            @Override
            public String toString() {
                return msg;
            }

            boolean isToday() {
                return Utils.getFixedDate(date) == Utils.getFixedDate();
            }

            public long getFixedDate() {
                return Utils.getFixedDate(date);
            }
        };


        @SerializedName("su")
        @Keep boolean sort_up = false;
        @SerializedName("hm")
        @Keep public boolean hide_meters;
        public @Keep
        @Nullable
        List<Apartments> apartments = null;  //keep public for file read write

        public @Keep @Nullable
        Tenant nextTenants = null;
        /**
         * This flag is transient, so it is not saved and starts false after loading; onLeave also
         * clears it.
         */
        public transient boolean nextTenantsActive = false;

        public @Keep
        @Nullable
        List<Tenant> tenants;

        public @Keep
        @Nullable
        List<LogEntry> log;

        // key is the alert's id as a string
        @Keep
        Map<String, AlertInfo> A;

        transient Apartments prnt;
        transient Tenant _cur_tenant = null;

        void onLeave() {
            _cur_tenant = null;
            nextTenantsActive = false;
        }


        public void set_show_reports_months_no(long m0,long m1)
        {
            // Both months must be positive and the first strictly below the second; any other
            // pair, including equal values, resets both to 0.
            if(m0 > 0 && m1 > 0 && m0 < m1) {
                this.setting.show_reports_month0=m0;
                this.setting.show_reports_month1=m1;
            }
            else
            {
                this.setting.show_reports_month0=0;
                this.setting.show_reports_month1=0;
            }
        }

        @NonNull
        boolean isUnit() {
            // A unit is any apartment two levels deep, meaning it has both a parent and a
            // grandparent.
            return prnt != null && prnt.prnt != null;
        }

        String getTitle() {
            if (haveChild()) return getName();
            return String.format("%s(%s)", getName(), this.isEmpty() ? S.g(R.string.empty)
                    : getCurTenantInfo(true).getNameStr());
        }

        public String getSmsTxtPtrn(){
            // A missing or empty pattern falls through to the parent's pattern, and null comes
            // back only when no ancestor has one.
            if(setting.sms_txt_ptrn!=null && !setting.sms_txt_ptrn.isEmpty())
                return setting.sms_txt_ptrn;
            else if(prnt!=null)
                return prnt.getSmsTxtPtrn();
            return null;
        }

        @Keep
        public final Setting setting = new Setting();

        enum ApartmentType {
            Norm, Sep, Unit
        }

        public void chnMetersHide(@NonNull Utils.Event onChange) {
            MainActivity.getInst().setPagerCurrentItem("chnMetersHide" , S.g(R.string.counters));
            // Turning meters back on happens at once; hiding them needs confirmation first, and
            // cancelling moves the pager to page 0.
            if (hide_meters) {
                hide_meters = false;
                onChange.exec();
                MainActivity.getInst().setPagerCurrentItem("chnMetersHide" , S.g(R.string.counters));
                return;
            }

            AlertDialog.Builder alert = Utils.getCustomDialog(new Analytics.CatStr("update_hide_meters"),
                    R.string.update_hide_meters);
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    MainActivity.getInst().setPagerCurrentItem("chnMetersHide", 0);
                }
            });
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    hide_meters = true;
                    onChange.exec();
                }
            });
            alert.show();
        }

        @NonNull
        static Pair<String, Integer> getApartmentSortKey(@NonNull Apartments s) {
            String name = s.getName();
            // Digits are stripped to get the letter part and non-digits are stripped to get the
            // number part, so "B12" gives ("B", 12) and "12B" gives the same key.
            String sLetters = name.replaceAll("\\d+", "");
            String sInts = name.replaceAll("\\D+", "");
            int ints0 = 0;
            try {
                // A name with no digits gives an empty string and a name with too many digits
                // overflows int, and both leave the number part at 0; for example "A" and "A0"
                // then sort as equal.
                ints0 = Integer.parseInt(sInts);
            } catch (Exception e) {
            }
            return new Pair(sLetters, ints0);
        }

        public void sort() {
            if (apartments == null) return;
            Collections.sort(apartments, new Comparator<Apartments>() {
                @Override
                public int compare(@NonNull Apartments s1, @NonNull Apartments s2) {

                    Pair<String, Integer> k1 = getApartmentSortKey(s1);
                    Pair<String, Integer> k2 = getApartmentSortKey(s2);

                    int cmSortStr = k1.first.compareTo(k2.first);
                    // Keys compare by letters first and by number only when the letters match, so
                    // "A2" comes before "A10", which a plain string compare would reverse.
                    int res = cmSortStr != 0 ? cmSortStr : k1.second.compareTo(k2.second);
                    // Flipping the sign of the whole result reverses both the letter order and the
                    // number order.
                    if (sort_up) res *= -1;
                    return res;

                }
            });
        }

        public String getActionDetailsAprtmnts(@NonNull final MainFragment prntThis) {
            if (apartments == null) return null;
            try {
                // Outside edit mode the summary is shown only when there are at least 5
                // apartments. In edit mode disabled apartments are counted as well.
                if (!MainActivity._edit_mode && apartments.size() < 5)
                    return null;

                String s = prntThis.getTabTxt() + " = ";
                int aprtmnts_enabled_size = 0;
                for (int i = 0; i < apartments.size(); ++i)
                    if (MainActivity._edit_mode || apartments.get(i).setting.enable)
                        ++aprtmnts_enabled_size;
                s += aprtmnts_enabled_size;
                return s;
            } catch (Exception e) {
                _log(Utils.Exp2Str(1091,e));
                e.printStackTrace();
                return null;
            }
        }

        public
        @Nullable
        Tenant getTenantByName(@NonNull String name) {
            // When several tenants share a name, the last one in the list is returned.
            if (tenants != null) {
                Tenant t = null;
                for (Tenant tt : tenants)
                    if (tt.getNameStr().equals(name))
                        t = tt;
                return t;
            }
            return null;
        }

        private Pair<Utils.Event/*open log*/, String/*title*/> getGoToPayEvent(final Apartments prnt, final Pair<Integer, String/*title*/> goToPageInd) {
            if(goToPageInd==null) return null;
            return new Pair<>(new Utils.Event() {
                @Override
                public void exec() {
                    MainActivity act = MainActivity.getInst();
                    if(act!=null)
                        act.goToAprtPage(prnt,Apartments.this , goToPageInd.first);
                }
            },goToPageInd.second);
        }

        Apartments(String name_str, boolean isSep) {
            setting.name = name_str;
            setting.enable = true;
            if (isSep)
                apartments = new ArrayList<>();
        }

        public ApartmentType getApartmentType() {
            if (this.haveChild()) return ApartmentType.Sep;
            else if (this.isUnit()) return ApartmentType.Unit;
            else return ApartmentType.Norm;
        }

        @NonNull
        boolean isStartEdit() {
            return haveChild() && apartments.size() == 0;
        }

        void del(@NonNull Apartments a) {
            if (apartments == null)
                return;
            apartments.remove(a);
        }

        void up(@NonNull Apartments a) {
            if (apartments == null)
                return;
            // The search starts at index 1, so the first entry is never moved up; an item not
            // found leaves the list unchanged.
            for (int i = 1/*can't up the first*/; i < apartments.size(); ++i)
                if (apartments.get(i) == a) {
                    Apartments tmp = apartments.get(i - 1);
                    apartments.set(i, tmp);
                    apartments.set(i - 1, a);
                    break;
                }
        }

        void down(@NonNull Apartments a) {
            if (apartments == null)
                return;
            // The search stops one before the end, so the last entry is never moved down.
            for (int i = 0; i < apartments.size() - 1/*can't down the last*/; ++i)
                if (apartments.get(i) == a) {
                    Apartments tmp = apartments.get(i + 1);
                    apartments.set(i, tmp);
                    apartments.set(i + 1, a);
                    break;
                }
        }

        boolean isFirstTenantCnt(@NonNull CounterInfo c) {
            Tenant t = getTenantByDate(c.getDate(), false);
            if (t == null) return false;
            LogEntry firstTenentCnt = t.getFirstCntLog(c._counterType);
            return firstTenentCnt == c._logEntry;
        }

        public Map<Long, List<CalInfo>> getCalInfo(@NonNull final LogerSecFrag.OnDone onDone) {
            List<CalInfo> list = new ArrayList<>();
            getCalInfo(list,onDone);
            for (final AlertHndl alertHndl : getAlertsHndl()) {
                list.add(new CalInfo(alertHndl.getAlertTime(), alertHndl.getTblMsgd(), 0xff00ff00, new Runnable() {
                    @Override
                    public void run() {
                        alertHndl.showDialog(false, new Utils.BEvent() {
                            @Override
                            public void exec(boolean b) {
                                if (b) onDone.run("");
                            }
                        });
                    }
                }));
            }
            // group the entries by their fixed date
            Map<Long, List<CalInfo>> result = new HashMap<>();
            for (CalInfo e : list) {
                long k = e.getFixedDate();
                // Entries are grouped by the date returned from Utils.getFixedDate, so several
                // events on that date share one list.
                if (!result.containsKey(k)) result.put(k, new ArrayList<CalInfo>());
                result.get(k).add(e);
            }
            return result;
        }

        /**
         * Each logged comment becomes one calendar entry per tenant id, and child apartments add
         * their own entries to the same list.
         */
        private void getCalInfo(@NonNull List<CalInfo> result,@NonNull final LogerSecFrag.OnDone onDone) {
            {
                if (log != null) {
                    for (final LogEntry e : log) {
                        long d = Utils.strDateToMsec(e.date);
                        if(e.tenentId2Comment !=null)
                            for (final Integer id : e.tenentId2Comment.keySet())
                            {
                                String msg= (getTenantById(id)!=null ?
                                        getTenantById(id).getNameStr() + ":":  "") + e.getComment(id,true);

                                result.add(new CalInfo(d, msg, 0xff008840, new Runnable() {
                                    @Override
                                    public void run() {
                                        LogerSecFrag.showDialogEditLog(Apartments.this,e,id,false,onDone);
                                    }
                                }));
                            }
                    }
                }
            }
            if (apartments != null)
                for (Apartments a : apartments)
                    a.getCalInfo(result,onDone);
        }

        public RepotrsHndl getRepotrsHndl(@NonNull Apartments s) {
            return new RepotrsHndl(s);
        }

        public String addAlert(int kind_,Date date, String msg_auto, Pair<Integer, String/*title*/> goToPageInd_) {
            // The key is the current time in milliseconds, so two alerts added within the same
            // millisecond share a key and the later one replaces the earlier.
            String aprtmntKey = Utils.getCurTimeMs() + "";
            if (A == null) A = new HashMap<>();
            A.put(aprtmntKey, new AlertInfo(kind_,msg_auto, date.getTime(), goToPageInd_));
            return aprtmntKey;
        }

        public void restorAutoAlerts() {
            if (A != null)
                A.clear();
            if (apartments != null)
                for (Apartments a : apartments)
                    if (a != null)
                        a.restorAutoAlerts();
        }

        public AlertHndl updadteAutoAlert(int kind_,
                @NonNull String aprtmntKey, Pair<Integer, String/*title*/> goToPageInd_, String msg_auto,
                Utils.MyDate md_) {

            long t = Utils.getAlertTime(md_);
            if (A == null) A = new HashMap<>();
            // An unknown key gets a new auto alert, and in both cases the alert is then updated
            // with the new time, message and target page.
            if (!A.containsKey(aprtmntKey))
                A.put(aprtmntKey, new AlertInfo(kind_,msg_auto, t, true, goToPageInd_));

            A.get(aprtmntKey).update(t, msg_auto, goToPageInd_);

            return new AlertHndl(this, aprtmntKey, getGoToPayEvent(this, A.get(aprtmntKey).getGoToPageInd()));
        }


        /**
         * Child apartments are gathered first, and a disabled child is skipped unless
         * includeDisabled is set. Calling this also deletes expired and stale auto alerts from A,
         * so it is more than a read.
         */
        public List<AlertHndl> getAlertsHndl(boolean includeDisabled) {
            List<AlertHndl> result = new ArrayList<>();
            if (apartments != null)
                for (Apartments a : apartments)
                    if (a != null && (a.setting.enable || includeDisabled))
                        result.addAll(a.getAlertsHndl(includeDisabled));

            Set<String> alertToDel = new HashSet<>();
            if (A != null)
                for (String k : A.keySet()) {

                    // The flag is cleared on every alert before the tenant's auto alerts are
                    // refreshed, so only alerts touched during that refresh end up marked as
                    // checked.
                    A.get(k).tmp_chk_auto = false;

                    if (A.get(k).fixMaxAlertTime())
                        alertToDel.add(k);
                }

            // This step has to come between clearing the flags and the removal pass below; run it
            // earlier or later and every auto alert would be dropped or none would.
            if (!isEmpty()) getCurTenantInfo().updadteAutoAlerts();

            // auto alerts that were not re-checked by the tenant are removed
            if (A != null)
                for (String k : A.keySet()) {
                    if (!A.get(k).tmp_chk_auto && A.get(k).isAuto())
                        alertToDel.add(k);
                }

            // Keys are collected first and removed afterwards because removing from A while
            // iterating its key set would throw a ConcurrentModificationException.
            for (String k : alertToDel)
                A.remove(k);

            if (A != null)
                for (String k : A.keySet())
                    result.add(new AlertHndl(this, k, getGoToPayEvent(this, A.get(k).getGoToPageInd())));

            Collections.sort(result, new Comparator<AlertHndl>() {
                @Override
                public int compare(AlertHndl a1, AlertHndl a2) {
                    // Alerts with no positive time are treated as Long.MAX_VALUE, so they sort
                    // after every timed alert.
                    return Long.valueOf(a1.getAlertTime() > 0 ? a1.getAlertTime() : Long.MAX_VALUE).compareTo(
                            Long.valueOf(a2.getAlertTime() > 0 ? a2.getAlertTime() : Long.MAX_VALUE));
                }
            });
            return result;
        }

        public void onDaylyAlertChanged() {
            for (AlertHndl h : getAlertsHndl(true))
                h.onDaylyAlertChanged();
        }

        public List<AlertHndl> getAlertsHndl() {
            return getAlertsHndl(false);
        }

        public List<AlertHndl> getPaymentAlertsHndl(List<AlertHndl> alerts) {
            if (alerts == null) return alerts;
            List<AlertHndl> result = new ArrayList<>();
            for (AlertHndl h : alerts)
                if (h.isPayment()) result.add(h);
            return result;
        }

        public AlertHndl getAlertHndl(@NonNull String aprtmntKey) {
            List<AlertHndl> lst = getAlertsHndl();
            if (lst == null) return null;
            for (AlertHndl h : lst)
                if (h.getKey().equals(aprtmntKey))
                    return h;
            return null;
        }

        public boolean isNormAprtmnt() {
            if (this.haveChild()) return false;
            if (this.isUnit()) return false;
            return true;
        }

        public void dump() {
            _log("dump 0");
            if (!Utils.EnLog()) return;
            int tenantsSiz;
            tenantsSiz = tenants != null ? tenants.size() : -1;

            _log("setting=" + setting);
            _log("apartments=" + apartments + ",apartments_size=" + (apartments!=null?apartments.size():-1));
            if (apartments != null) {
                _log("dump 1");
                for (Apartments a : apartments) {
                    if (a != null)
                        a.dump();
                }
                _log("dump 2");
            }
        }

        public ShortcutsCntHndl getShortcutsCntHndl() {
            return new ShortcutsCntHndl();
        }

        public void setNewTenant() {
            setEmpty(false);
            if (tenants == null)
                tenants = new ArrayList<>();
            // A tenant list with no entries is first seeded with one tenant built from the current
            // tenant info, so setNewTenant below has a tenant to act on.
            if (tenants.size() == 0) {
                Tenant cur_t = getCurTenantInfo();
                tenants.add(new Tenant(this, cur_t));
            }
            getCurTenantInfo();
            getCurTenantInfo().setNewTenant();
        }

        /**
         * A new tenant slot is appended only when the apartment is not already empty; on an
         * already empty apartment this does nothing.
         */
        public void setEmpty(boolean useNextTenant) {
            try {
                if (tenants == null)
                    tenants = new ArrayList<>();
                if (isEmpty())
                    return;
                nextTenantsActive = false;
                Tenant prev_t = getCurTenantInfo();
                // The queued next tenant is used only when asked for; otherwise a fresh tenant is
                // built from the previous one with a new id. Either way nextTenants is cleared.
                if (nextTenants != null && useNextTenant)
                    tenants.add(nextTenants);
                else {
                    Tenant t = new Tenant(this, prev_t);
                    t.init(this, prev_t.getNewId());
                    tenants.add(t);
                }
                nextTenants = null;
                Tenant new_t = getCurTenantInfo();
                // Every price except the rent is carried over, matched by the payment's variable
                // name; for example a water price set for the old tenant reappears for the new one
                // while the rent stays as the new tenant starts it.
                if (prev_t != null) {
                    // carry the prices of everything except the rent over to the new tenant
                    Map prices = new HashMap<>();
                    for (Tenant.CurPaymentHndl hndl : prev_t.getPaymentHndl())
                        if (hndl.getPaymentType() != PaymentType.r)
                            prices.put(hndl.getPayVarName(), hndl.getPrice());
                    for (Tenant.CurPaymentHndl hndl : new_t.getPaymentHndl())
                        if (prices.containsKey(hndl.getPayVarName()))
                            hndl.setPrice("setEmpty", prices.get(hndl.getPayVarName()), null);
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1091,e));
                e.printStackTrace();
            }
        }

        boolean isEmpty() {
            return tenants == null || getCurTenantInfo() == null || getCurTenantInfo().isEmpty();
        }

        String getIsEmptyStr() {
            if (!isEmpty()) return "";
            long days = getEmptyDays();
            if (days < 0) return S.g(R.string.Apartment_empty);
            return S.g(R.string.apartment_empty_0_days, days);
        }

        /**
         * The most recent tenant with a known end date is used, searching from the end of the
         * list; "??-??-??" counts as unknown. -1 means no end date was found.
         */
        private long getEmptyDays() {
            if (tenants != null)
                for (int i = tenants.size() - 1; i >= 0; --i) {
                    String ended = tenants.get(i).getEnded();
                    if (ended != null && !ended.equals("??-??-??"))
                        return Math.abs(new Utils.MyDate(ended).daysAgo());
                }
            return -1;
        }

        @NonNull
        List<Pair<Integer, String>> getAllsTenantNames() {
            Set<Tenant> tenants = getAllsTenant(false);
            List<Pair<Integer, String>> result = new ArrayList<>();
            if (tenants != null)
                for (Tenant t : tenants) {
                    if (t.getDitales() == null) continue;
                    // Bit 2 marks an enabled apartment and bit 1 the current tenant, so the value
                    // runs from 0 to 3.
                    int logicArray = (t.apartments.setting.enable ? 2 : 0) | (t.isCurTenant() ? 1 : 0);
                    result.add(new Pair<Integer, String>(logicArray, t.getNameStr()));
                }
            Collections.sort(result, new Comparator<Pair<Integer, String>>() {
                @Override
                public int compare(Pair<Integer, String> p1, Pair<Integer, String> p2) {
                    // Higher values come first, so current tenants of enabled apartments lead the
                    // list; ties are broken by name.
                    int differenceDegreeOfImportance = p2.first - p1.first;
                    return differenceDegreeOfImportance != 0 ? differenceDegreeOfImportance : p1.second.compareTo(p2.second);
                }
            });
            return result;
        }

        Set<Tenant> getAllsTenant() {
            return getAllsTenant(true);
        }

        /**
         * The current tenant is always included; past tenants are added only when disabled
         * apartments are also wanted. Disabled children are skipped when enabledOnly is set.
         */
        Set<Tenant> getAllsTenant(boolean enabledOnly) {
            Set<Tenant> result = new HashSet<>();
            {
                Tenant cur_t = getCurTenantInfo();
                if (cur_t != null) result.add(cur_t);
            }
            if (!enabledOnly && tenants != null)
                for (Tenant t : tenants)
                    result.add(t);
            if (apartments != null)
                for (Apartments a : apartments)
                    if (a.setting.enable || !enabledOnly)
                        result.addAll(a.getAllsTenant(enabledOnly));
            return result;
        }

    }
}
