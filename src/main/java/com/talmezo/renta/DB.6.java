package com.talmezo.renta;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DB {
    /**
     * Global change counter. Each RepotrsHndl keeps a copy of it to tell whether its list is
     * stale.
     */
    static int g_refresh_cnt = 0;
    
    public static class Apartments {
        enum ApartmentType {
            Norm,
            Sep,
            Unit
        }


        public class AlertHndl {
            final String _key;

            boolean is_new_alert = false;

            /**
             * Every accessor returns a neutral value when the alert map is null or has no entry
             * for this key.
             */
            public Pair getGoToPageInd() {
                if (A == null || !A.containsKey(_key)) {
                    return null;
                }
                return A.get(_key).getGoToPageInd();
            }

            public Utils.MyDate getMyData() { return new Utils.MyDate(getAlertTime()); }

            public void setIsNewAlert() { is_new_alert = true; }

            /**
             * When the last contact is removed, the map is set to null rather than left empty.
             */
            private void rmvContact(String number) {
                if (A == null || !A.containsKey(_key)) {
                    return;
                }
                AlertInfo alertInfo = A.get(_key);
                if (alertInfo.contacts == null) {
                    return;
                }
                alertInfo.contacts.remove(number);
                // Callers therefore treat a null contact map as having no contacts.
                if (alertInfo.contacts.size() == 0) {
                    alertInfo.contacts = null;
                }
            }

            public void addContact(String name, String number) {
                if (A == null || !A.containsKey(_key)) {
                    return;
                }
                A.get(_key).addContact(name, number);
            }

            Map getExtContacts() {
                if (A == null || !A.containsKey(_key)) {
                    return null;
                }
                return A.get(_key).contacts;
            }

            public String getDateTvTxt() { return getDateTvTxt(false); }

            /**
             * The short form is never null for callers.
             */
            public String getDateSep() {
                String str = getDateTvTxt(true);
                if (str == null) {
                    return "";
                }
                return str;
            }

            /**
             * A non-positive alert time means the alert was canceled. The short form gives today
             * for zero or negative day differences, tomorrow for 1, a weekday name for up to 6
             * days if one is available, and a formatted date otherwise.
             */
            public String getDateTvTxt(boolean bShort) {
                if (getAlertTime() <= 0) {
                    if (bShort) {
                        return "---------";
                    }
                    else {
                        return S.g(R.string.alert_canceled);
                    }
                }
                Utils.MsecToStrDiff m = Utils.msecToStrDiff(getAlertTime(), true, true);
                String res = m.info;


                if(bShort) {
                    if (m.diff_days <= 0) {
                        res = S.g(R.string.today);
                    } else
                    if (m.diff_days == 1) {
                        res = S.g(R.string.tomorrow);
                    } else
                    if (m.diff_days < 7 && m.in_day != null) {
                        res = m.in_day;
                    } else
                        res = Utils.alertDateSepFormat.format(getAlertTime());
                }


                return res;
            }
        }

        abstract class AppDataHndl {
            public abstract void onLaunch();
            abstract String getLbl();
            abstract String getProcess();

            // Icons are cached per process name
            Drawable getDrawable() throws PackageManager.NameNotFoundException {
                String process = getProcess();
                // The icon is looked up only on a cache miss. A package that is not found throws
                // NameNotFoundException and nothing is cached.
                Map<String, Drawable> m = _process2icon;
                if (m.get(process) == null) {
                    m.put(process, MainActivity.getInst().getPackageManager().getApplicationIcon(process));
                }
                return m.get(process);
            }

            @Override
            public String toString() {
                return getLbl();
            }

            Intent getLaunchIntent() {
                return MainActivity.getInst().getPackageManager().getLaunchIntentForPackage(getProcess());
            }
        }


        @Keep
        public List<Apartments> apartments = null;


        @Keep
        Map<String, AlertInfo> A;

        class AppData {

            @Keep
            final String lbl;

            @Override
            public String toString() {
                return "AppData{" +
                        ", lbl='" + lbl + '\'' +
                        '}';
            }

            AppData (String lbl) {
                this.lbl = lbl;
            }

            /**
             * The click count is shared by all shortcuts and does not depend on which app was
             * launched.
             */
            public void inc() {
                SP.short_cut_clicks.next();
            }
        }

        @SerializedName("apps")
        @Keep
        public Map<String, AppData> shortcutsCnt = null;

        public class ShortcutsCntHndl {
            public long totoalClicks() {
                return SP.short_cut_clicks.get();
            }

            public void setDefault(String msg) {
                _log("set shortcutsCnt default " + msg);
                shortcutsCnt = null;
            }

            /**
             * app.first is the process name and app.second is the label. Selecting a process that
             * is already present keeps its existing data.
             */
            public void update(Pair app, Boolean selected) {
                String proc = (String) app.first;
                if (shortcutsCnt == null) {
                    shortcutsCnt = new HashMap<>();
                }

                if (selected) {
                    if (!shortcutsCnt.containsKey(proc)) {
                        shortcutsCnt.put(proc, new AppData((String) app.second));
                    }
                }
                else {
                    shortcutsCnt.remove(proc);
                }
            }

            /**
             * Apps are deduplicated by their trimmed label, and the first app with a given label
             * wins. Entries whose process name contains this app's package are skipped after their
             * label has been recorded.
             */
            List getAppDataHndlAll(MainActivity act, boolean sort) {
            List<ResolveInfo> apps = Utils.getAllProcResolveInfos();
                List<Pair<String, String>> r = new ArrayList<>();
                Set<String> lbls = new HashSet<>();
                for (ResolveInfo a : apps) {
                    final String lbl = act.getPackageManager().getApplicationLabel(a.activityInfo.applicationInfo).toString().trim();
                    if (lbls.contains(lbl)) {
                        continue;
                    }
                    lbls.add(lbl);

                    String proc = a.activityInfo.applicationInfo.processName.trim();
                    // The app itself is not offered as a shortcut
                    if (proc.contains("com.talmezo.renta")) {
                        continue;
                    }
                    r.add(new Pair<>(proc, lbl));
                }
                if (sort) {
                    Collections.sort(r, new Comparator<Pair<String, String>>() {
                        @Override
                        public int compare(Pair<String, String> pr, Pair<String, String> t1) {
                            String l = normalSortStrKey(pr.second);
                            String r = normalSortStrKey(t1.second);
                            return l.compareTo(r);
                        }
                    });
                }
                return r;
            }

            /**
             * Removal goes through update, so the empty label passed here is never stored.
             */
            public void rmv(String proc) {
                update(new Pair<>(proc, ""), false);
            }

            public boolean selected(String proc) {
                return shortcutsCnt != null && shortcutsCnt.containsKey(proc);
            }

            List getAppDataHndlUser(MainActivity act) {

                // A broken entry resets the whole map to the defaults
                if (shortcutsCnt != null) {
                    // Only the first broken entry is reported. setDefault clears the map, which is
                    // rebuilt from the defaults just below.
                    for (String proc : (Iterable<String>) shortcutsCnt.keySet()) {
                        if (shortcutsCnt.get(proc) == null || shortcutsCnt.get(proc).lbl == null) {
                            setDefault("proc=" + proc + "," + String.valueOf(shortcutsCnt.get(proc)));
                            break;
                        }
                    }
                }

                // A null map means no stored selection, so it is built from the apps that are
                // shown by default.
                if (shortcutsCnt == null) {
                    List<Pair<String, String>> apps = getAppDataHndlAll(act, false);
                    shortcutsCnt = new HashMap<>();
                    for (Pair<String, String> item: apps) {
                        if (Utils.isAppShortcutShownByDefault(item.first, item.second)) {
                            shortcutsCnt.put(item.first, new AppData(item.second));
                        }
                    }
                }

                List<AppDataHndl> hndl = new ArrayList<>();

                // The handlers look up the label and click counter by process name each time they
                // are used, so removing a process from the map afterwards makes these calls throw.
                for (String proc : (Iterable<String>) shortcutsCnt.keySet()) {
                    hndl.add(new AppDataHndl() {
                        @Override
                        public void onLaunch() {
                            shortcutsCnt.get(proc).inc();
                        }

                        @Override
                        public String getLbl() {
                            return shortcutsCnt.get(proc).lbl;
                        }

                        @Override
                        public String getProcess() {
                            return proc;
                        }
                    });
                }
                Collections.sort(hndl, new Comparator<AppDataHndl>() {
                    @Override
                    public int compare(AppDataHndl appDataHndl, AppDataHndl file) {
                        return normalSortStrKey(appDataHndl.getLbl()).compareTo(normalSortStrKey(file.getLbl()));
                    }
                });
                return hndl;
            }
        }



        class CalInfo {
            public long getFixedDate() {
                return Utils.getFixedDate(date);
            }

            long date;
            final String msg;
            final Runnable onClick;
            final int color;
            CalInfo(long date, String msg, int color, Runnable onClick) {
                this.msg = msg;
                this.date = date;
                this.color = color;
                this.onClick = onClick;
            }

            @Override
            public String toString() {
                return msg;
            }

            /**
             * Both sides are reduced to fixed dates, so any time on the same day matches.
             */
            boolean isToday() {
                return Utils.getFixedDate(date) == Utils.getFixedDate();
            }
        }


        static class RepotrsHndl {
            ArrayList _repotrHndl;
            int _refresh_cnt = 0;

            /**
             * Any change that bumps the global counter, such as deleting a report entry, makes
             * every handler whose copy differs report itself as stale.
             */
            public boolean isUpdated() { return _refresh_cnt != g_refresh_cnt; }

            final Apartments curApartments;

            public RepotrHndl getRepotrHndl(int i) {
                // An index past the end gets an invalid dummy entry instead of an exception, so
                // callers holding an older count can still read from the list.
                if (_repotrHndl == null || i >= _repotrHndl.size()) {
                    RepotrHndl hndl = new RepotrHndl() {
                        @Override
                        String getTenant() {
                            return S.g(R.string.tenant);
                        }

                        @Override
                        String getSubject() {
                            return "?";
                        }

                        @Override
                        String getPriceTxt() {
                            return "0";
                        }

                        @Override
                        double getPriceVal() {
                            return 0;
                        }

                        @Override
                        boolean isIncome() {
                            return false;
                        }

                        @Override
                        Utils.MyDate getDate() {
                            Utils.MyDate date = new Utils.MyDate();
                            return date;
                        }

                        @Override
                        void delete() {

                        }

                        @Override
                        Apartments getAprtmnt() {
                            return null;
                        }

                        @Override
                        boolean isValid() { return false; }
                    };
                    return hndl;
                }
                return (RepotrHndl) _repotrHndl.get(i);
            }

            int getCount() {
                if (_repotrHndl == null) {
                    return 0;
                }
                return _repotrHndl.size();
            }

            Utils.MyDate _minDate = null;
            Utils.MyDate getMinDate() {
                return _minDate;
            }

            Utils.MyDate _maxDate = null;
            Utils.MyDate getMaxDate() {
                return _maxDate;
            }

            RepotrsHndl(Apartments apts) {
                curApartments = apts;
                refresh();
            }

            public void refresh() {
                updateRefreshCnt();
                _repotrHndl = new ArrayList<>();
                _minDate = null;

                    loadReports(_repotrHndl, curApartments);

                // An empty list leaves _minDate null and _maxDate unchanged from any earlier
                // refresh.
                if (_repotrHndl == null || _repotrHndl.size() == 0) {
                    return;
                }

                sortRepotrHndl();

                // After sorting newest first, the last element holds the oldest date and the first
                // holds the newest.
                _minDate = new Utils.MyDate(((RepotrHndl) _repotrHndl.get(_repotrHndl.size() - 1)).getDate());
                _maxDate = new Utils.MyDate(((RepotrHndl) _repotrHndl.get(0)).getDate());

                // Months without any report get an empty placeholder entry
                Set<String> iter = new HashSet<>();
                for (RepotrHndl hndl : (ArrayList<RepotrHndl>)_repotrHndl) {
                    iter.add(hndl.getDate().getMonthAndYearKey());
                }

                Utils.MyDate date_from = new Utils.MyDate();

                Utils.MyDate idate = new Utils.MyDate(getMinDate()).setDayOfMonth(1);
                // Fills every calendar month from the oldest report's month up to now that has no
                // report with a placeholder entry, so the list has no gaps. The start is moved to
                // day 1 so the current month is still reached when today's day of month is smaller
                // than the oldest report's day, e.g. oldest on the 20th and today the 5th.
                while (idate.getTimeInMillis() <= date_from.getTimeInMillis()) {
                    if (!iter.contains(idate.getMonthAndYearKey())) {
                        RepotrHndl irepotrHndl = new RepotrHndl() {
                            // The date is copied because idate keeps advancing after this entry is
                            // created; keeping a reference would make every placeholder end up on
                            // the last month.
                            Utils.MyDate d1 = new Utils.MyDate(idate);
                            @Override
                            String getSubject() {
                                return "-!-";
                            }

                            @Override
                            boolean isIncome() {
                                return true;
                            }

                            @Override
                            String getPriceTxt() {
                                return "-0-";
                            }

                            @Override
                            double getPriceVal() {
                                return 0;
                            }

                            @Override
                            Utils.MyDate getDate() {
                                return d1;
                            }

                            @Override
                            Apartments getAprtmnt() {
                                return curApartments;
                            }

                            @Override
                            boolean isValid() { return true; }

                            @Override
                            void delete() {

                            }
                        };
                        _repotrHndl.add(irepotrHndl);
                    }
                    idate.addMonths(1);
                }

                // The placeholders were appended at the end, so a second sort puts them back into
                // date order.
                sortRepotrHndl();

                // Marks the list as current only after the rebuild, so isUpdated stays true if
                // anything bumps g_refresh_cnt while the list is being rebuilt.
                updateRefreshCnt();
            }

            public void updateRefreshCnt() { _refresh_cnt = g_refresh_cnt; }

            // Newest first
            public void sortRepotrHndl() {
                Collections.sort(_repotrHndl, new Comparator<RepotrHndl>() {

                    @Override
                    public int compare(RepotrHndl file, RepotrHndl t1) {
                        if (t1 == null || t1.getDate() == null || file.getDate() == null) {
                            _log("error");
                        }

                        // The comparison uses the sign of the difference, not the difference cast
                        // to int, so millisecond gaps larger than the int range still order
                        // correctly. A null date is only logged here; the next line still
                        // dereferences it.
                        long diff = t1.getDate().getTimeInMillis() - file.getDate().getTimeInMillis();
                        if (diff > 0) {
                            return +1;
                        }
                        else if (diff < 0) {
                            return -1;
                        }
                        else {
                            return 0;
                        }
                    }
                });
            }


            public abstract static class RepotrHndl {
                String _textFiltered = null;

                /**
                 * The search text is built once and cached; it is never rebuilt, so later changes
                 * to the underlying data are not reflected.
                 */
                String getTextFiltered() {
                    if (_textFiltered == null) {
                        _textFiltered = _getTextFiltered();
                    }
                    return _textFiltered;
                }

                String _getTextFiltered() {
                    try {

                        // A set is used, so duplicate parts such as the tenant name appearing
                        // twice appear only once. Its iteration order is not fixed. Any exception
                        // while building the text gives an empty string.
                        Set<String> iter = new HashSet<>(Arrays.asList(new String[]
                                {
                                        getTenant(),
                                        getSubject(),
                                        getPriceTxt(),
                                        getTenant()
                                }
                            )
                        );
                        if (getDate() != null) {
                            iter.add(getDate().toString());
                        }
                        if (getAprtmnt() != null) {
                            iter.add(getAprtmnt().getName());
                        }

                        // The leading and trailing spaces let a caller match whole words by
                        // searching for a term with spaces around it.
                        String t = " ";
                        for (String str : iter) {
                            t += str + " ";
                        }
                        return t;
                    }
                    catch (Exception e) {
                        return "";
                    }
                }


                @Override
                public String toString() {
                    return getDate().toString() + "|" + getSubject();
                }

                String getTenant() {
                    Apartments apts = getAprtmnt();
                    if (apts == null) {
                        return "--";
                    }

                    if (getDate() == null) {
                        return "--";
                    }

                    Tenant tenant = apts.getTenantByDate(getDate().getTimeInMillis(), true);
                    if (tenant == null) {
                        return "--";
                    }
                    return tenant.getNameStr();
                }

                abstract String getSubject();
                abstract String getPriceTxt();
                abstract double getPriceVal();
                abstract boolean isIncome();
                abstract Utils.MyDate getDate();
                abstract Apartments getAprtmnt();
                abstract boolean isValid();

                boolean showUpdateDiablog(Runnable action) {
                    return false;
                }

                abstract void delete();
            }

            /**
             * Adds the reports of nested apartments first, depth first, then this apartment's own
             * entries. Disabled children are skipped entirely, and so is this apartment's own data
             * when it is disabled.
             */
            private static void loadReports(List arr, Apartments apartments) {
                if (apartments == null) {
                    return;
                }

                List<Apartments> aprtmtns = apartments.apartments;
                if (aprtmtns != null) {
                    for (Apartments aprtmnt: aprtmtns) {
                        if (aprtmnt != null && aprtmnt.setting.enable) {
                            loadReports(arr, aprtmnt);
                        }
                    }
                }

                if (!apartments.setting.enable) {
                    return;
                }
                Tenant.DebtHndl hndl;
                if (apartments.getCurTenantInfo() == null) {
                    hndl = null;
                }
                else {
                    hndl = apartments.getCurTenantInfo().getDebtHndl();
                }


                // A nonzero current tenant balance is shown as one extra entry dated now. It is a
                // balance if the sign is positive and a debt otherwise.
                if (hndl != null && !hndl.isZero()) {
                    RepotrHndl tmpHndl = new RepotrHndl() {
                        Utils.MyDate d1 = new Utils.MyDate();
                        @Override
                        String getSubject() {
                            return S.g(hndl.isPluse()?R.string.balance:R.string.debt);
                        }

                        @Override
                        boolean isIncome() {
                            return hndl.isPluse();
                        }

                        @Override
                        String getPriceTxt() {
                            return Utils.getCurrencyAbs(getPriceVal());
                        }

                        @Override
                        double getPriceVal() {
                            return hndl.getSignVal();
                        }

                        @Override
                        Utils.MyDate getDate() {
                            return d1;
                        }

                        @Override
                        Apartments getAprtmnt() {
                            return apartments;
                        }

                        @Override
                        boolean isValid() { return true; }

                        @Override
                        boolean showUpdateDiablog(Runnable onDone) {
                            hndl.new UpdateDialog() {
                                @Override
                                void onChanged() {
                                    if (onDone != null) {
                                        onDone.run();
                                    }
                                }
                            }.show();
                            return true;
                        }
                        @Override
                        void delete() {

                        }
                    };
                    arr.add(tmpHndl);
                }

                List<LogEntry> log = apartments.log;
                if (log == null) {
                    return;
                }
                for (LogEntry income : log) {
                    if (income == null) {
                        continue;
                    }
                    if (income.tenentId2Report == null) {
                        continue;
                    }
                    for (Integer tenantId : income.tenentId2Report.keySet()) {
                        for (final LogEntry.ReportLog log2 : income.tenentId2Report.get(tenantId)) {
                            // The loop values are copied into final locals so each anonymous entry
                            // keeps its own tenant id and log entry.
                            final int id = tenantId;
                            final LogEntry income_ref = income;
                            RepotrHndl tmpHndl = new RepotrHndl() {
                                @Override
                                String getTenant() {
                                    Apartments apts = apartments;
                                    if (apts == null) {
                                        return "--";
                                    }

                                    int tenantId = id;
                                    Tenant tenant = apts.getTenantById(tenantId);
                                    if (tenant == null) {
                                        return "--";
                                    }

                                    return tenant.getNameStr();
                                }

                                @Override
                                String getSubject() {
                                    return log2.getSubject();
                                }

                                @Override
                                boolean isIncome() {
                                    return log2.isIncomes();
                                }

                                @Override
                                String getPriceTxt() {
                                    return Utils.getCurrencyAbs(getPriceVal());
                                }

                                @Override
                                double getPriceVal() {
                                    return log2.getPrice();
                                }

                                @Override
                                Utils.MyDate getDate() {
                                    LogEntry income = income_ref;
                                    if (income == null) {
                                        return null;
                                    }

                                    if (income.get_Date() == null) {
                                        return null;
                                    }
                                    return new Utils.MyDate(income_ref.get_Date());
                                }

                                @Override
                                Apartments getAprtmnt() {
                                    return apartments;
                                }

                                @Override
                                void delete() {
                                    // Removes this report from the shared log. The counter bump
                                    // makes every RepotrsHndl see that it is stale, so each will
                                    // rebuild on its next refresh.
                                    income.tenentId2Report.get(id).remove(log2);
                                    g_refresh_cnt++;
                                }

                                @Override
                                public boolean isValid() { return log2.getPrice() != 0; }
                            };

                            // Zero-priced reports are left out of the list.
                            if (tmpHndl.isValid()) {
                                arr.add(tmpHndl);
                            }
                        }
                    }
                }
            }

        }

        @Keep
        public final Setting setting = new Setting();

        @Keep
        public List<LogEntry> log;
    }

}
