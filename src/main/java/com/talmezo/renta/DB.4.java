package com.talmezo.renta;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DB {

    public static class Setting {
        @SerializedName("stpt") @Keep
        String sms_txt_ptrn;
        @Keep
        public String name;
        @Keep
        public boolean enable;

        @SerializedName("rmf")
        @Keep
        long show_reports_month0 =0;
        @SerializedName("rml")
        @Keep
        long show_reports_month1 =0;

        @Override
        public String toString() {
              return "(" + enable + "," + name + ")";
        }
    }
    static class StatusBar{
        final String txt;
        final boolean isAlert;
        final StatusBarType type;
        final Long days;
        final int anim_id;
        StatusBar(String _txt, boolean isred, StatusBarType _type, long _days, int anim_mode) {
            txt=_txt;
            isAlert=isred;
            type=_type;
            days=_days;
            anim_id=anim_mode;
        }
        String _toStr=null;
        @Override
        public String toString() {
            if(_toStr==null)
                _toStr="StatusBar{" +
                        "comment='" + txt + '\'' +
                        ", color=" + ((isAlert)? "color" : "color") +
                        ", days=" + days +
                        ", type=" + type +
                        '}';
            return _toStr;
        }
    }

    @Keep
    enum CounterType {
        non,
        e,
        w
    }

    public static class Apartments {
        @SerializedName("uol2r_2")
        @Keep
        boolean _updatedOnceFromLogs2Record = false;
        @SerializedName("cvf")
        @Keep
        public long change_ver_first;

        @Keep
        public final Setting setting = new Setting();
        @Keep
        public String ver;
        @Keep
        public List<LogEntry> log;
        @Keep
        public List<Tenant> tenants;
        @Keep
        public Tenant nextTenants=null;

        @Keep
        public List<Apartments> apartments=null;
        transient Map _countersInfo;
        transient Tenant _cur_tenant=null;

        enum ApartmentType {
            Norm,
            Sep,
            Unit,
        }

        transient Apartments prnt;
        public transient int max_id=0;
        public transient boolean nextTenantsActive=false;


        transient boolean updateGlobalCounterDialogBusy =false;
        boolean updateGlobalCounter(final Tenant.CurPaymentHndl h, final Tenant tenant, final float val,
                                    final Utils.Event onClick) {
            if (updateGlobalCounterDialogBusy) return true;
            Set<Tenant> set = getAllsTenant();
            Utils.Assert(set.contains(tenant), 10005, "updateGlobalCounter1");
            Map<String, Tenant.CurPaymentHndl> absPath2PaymentHndl=new HashMap<String, Tenant.CurPaymentHndl>();
            for(Tenant t : set) {
                for(Tenant.CurPaymentHndl ph : t.getPaymentHndl()) {
                    // Only handlers with the same pay-variable name and the same positive price as
                    // h are grouped; a zero or negative price on h leaves the map empty and trips
                    // the assert below.
                    if (! ph.getPayVarName().equals(h.getPayVarName()) || ph.getPrice() != h.getPrice() || (! (h.getPrice() > 0))) continue;
                    // Each apartment path must appear at most once, since the path string is both
                    // the dialog label and the lookup key used on confirm.
                    Utils.Assert(absPath2PaymentHndl.containsKey(t.apartments.getAbsPath()) == false, 10006, "updateGlobalCounter0" );
                    absPath2PaymentHndl.put(t.apartments.getAbsPath(), ph);
                }
            }
            Utils.Assert(absPath2PaymentHndl.size() > 0, 10007, "updateGlobalCounter3");
            // With a single matching handler there is nothing to propagate, so the caller may
            // apply the value itself.
            if (absPath2PaymentHndl.size() == 1) return true;
            // Set before the dialog opens and cleared only by OK or Cancel, so re-entrant calls
            // return true without stacking dialogs; if the dialog is dismissed any other way the
            // flag stays set.
            updateGlobalCounterDialogBusy =true;
            final CharSequence[] items = new CharSequence[absPath2PaymentHndl.size()];
            boolean[] checked = new boolean[absPath2PaymentHndl.size()];
            final Set seletedItems=new HashSet();
            int cnt=0;
            // All entries start checked, and the selection set holds indexes into items, which
            // follows the map's key order at this moment.
            for(String key : absPath2PaymentHndl.keySet()) {
                seletedItems.add(cnt);
                checked[cnt]=true;
                items[cnt++]=key;
            }
            AlertDialog.Builder builder = Utils.getCustomDialog(
                new Analytics.CatStr("also_update_in_units"),
                S.g(R.string.also_update_0_in_units, h.getPayVarName()));
            builder.setMultiChoiceItems(items, checked,
            new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        seletedItems.add(which);
                    } else {
                        seletedItems.remove(which);
                    }
                }
            })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (Object id : seletedItems) {
                                // The stored index is mapped back to its path label, then to the
                                // handler; the new value is written to every selected unit.
                                absPath2PaymentHndl.get(items[(int)id]).setPrice("onClick2", val, onClick);
                            }
                            updateGlobalCounterDialogBusy=false;
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateGlobalCounterDialogBusy=false;
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // False tells the caller the update is now deferred to the dialog.
            return false;
        }

        public Tenant getTenantById(int id) {
            if(tenants==null) return null;
            for(Tenant t : tenants) {
                if (t==null) continue;
                if (t.id==id) return t;
            }
            return null;
        }


        public Tenant getTenantByDate(long msec, boolean log_mode) { return _getTenantByDate(msec, log_mode); }
        public Tenant getTenantByDate(String date, boolean log_mode) { return _getTenantByDate(date, log_mode); }
        public Tenant _getTenantByDate(String date, boolean log_mode) {
            return _getTenantByDate(Utils.strDateToMsec(date), log_mode);
        }

        public Tenant _getTenantByDate(long date_msec, boolean log_mode) {
            if(tenants==null) return null;
            Tenant ret=null;
            for(Tenant t : tenants) {
                if (t==null) continue;
                String s = t.getStarted();
                if (s==null||s.equals("??-??-??")) continue;
                String e = t.getEnded();
                if (e==null||e.equals("??-??-??")) continue;
                long tstart_date_msec=Utils.strDateToMsec(s);
                long tend_date_msec=Utils.strDateToMsec(e);
                    // Tenants without both a start and an end date were skipped above; a date
                    // equal to the start is inside the range.
                    if(date_msec >= tstart_date_msec) {
                        // the last matching tenant wins; a contract ending today still counts
                        if (date_msec < tend_date_msec
                                || (log_mode && date_msec == tend_date_msec)
                                || Utils.getCurDateStr().equals(e)) {
                            ret=t;
                        }
                    }
            }
            return ret;
        }

        LogEntry getFirstTenentLogEntry() {
            return getFirstTenentLogEntry(getCurTenantId());
        }
        LogEntry getFirstTenentLogEntry(int id) {
            // Unlike getLogEntry this does not guard a null log.
            for (LogEntry l : log) {
                if (l.tenentId2Comment==null
                        || l.tenentId2Comment.containsKey(id)==false) continue;
                return l;
            }
            return null;
        }
        LogEntry getLogEntry() {
            return getLogEntry(Utils.getCurDateStr());
        }

        /**
         * Returns the entry for the given date, creating it when absent, so it never returns null;
         * the log list is created on first use.
         */
        LogEntry getLogEntry(String date) {
            if (log==null) log=new ArrayList<LogEntry>();
            for (LogEntry l : log) {
                if (l.date.equals(date)==false) continue;
                return l;
            }
            LogEntry ret=new LogEntry(this, date);
            log.add(ret);
            // Keeps the log in ascending date order after each insertion, which
            // getFirstTenentLogEntry relies on to find the earliest entry for a tenant.
            Collections.sort(log, new Comparator<LogEntry>() {
                @Override
                public int compare(LogEntry lhs, LogEntry rhs) {
                    return Long.valueOf(Utils.strDateToMsec(lhs.date)).compareTo(Utils.strDateToMsec(rhs.date));
                }
            });
            return ret;
        }
        public void onActionSetNextTenant() {
            // The next tenant is created only once and reused on later calls; its id comes from
            // the current tenant.
            if (nextTenants==null) {
                Tenant t=getCurTenantInfo();
                nextTenants=new Tenant(this, t);
                nextTenants.setNewTenant();
                nextTenants.init(this, t.getNewId());
            }
            nextTenantsActive=true;          }

        public void onActionTenantEnded(final  Utils.Event action_tenant_ended) {
            List<String> warnings=new ArrayList<>();
            String outdated=null;
            String unpaid=null;
            // Collected warnings are informational; only outdated counters or unpaid counter bills
            // block ending the contract.
            if (getCurTenantInfo().getDebtHndl().isZero()==false) {
                warnings.add(S.g(R.string.debt_0_of_0,
                getCurTenantInfo().getDebtHndl().getVar(),
                getCurTenantInfo().getDebtHndl().getCurrency()));
            }
            for(Tenant.CurPaymentHndl ph : getCurTenantInfo().getPaymentHndl()){
                if (! ph.needToPay(false)) continue;
                // if counter
                if(ph.getCounterType()!= CounterType.non) {
                    // An outdated counter takes priority over an unpaid one for the same handler,
                    // and each name is joined with "/" into a single list.
                    if(getCountsInfo(ph.getCounterType()).needUpdate()){
                        if(outdated==null) {
                            outdated = ph.getPayVarName();
                        }else {
                            outdated += "/" + ph.getPayVarName();
                        }
                        continue;
                    }
                    if(getCountsInfo(ph.getCounterType()).haveDebt()){
                        if(unpaid==null) {
                            unpaid = ph.getPayVarName();
                        }else {
                            unpaid += "/" + ph.getPayVarName();
                        }
                        continue;
                    }
                    continue;
                }
                if(ph.getPrice() > 0) {
                    Utils.MyDate d = ph.getPrevDate();
                    if (d!=null)
                    warnings.add(S.g(R.string.previous_payment_was_0, ph.getPayVarName(), d.getDateFromNow()));
                    d = ph.getNextDate();
                    if (d!=null)
                    warnings.add(S.g(R.string.next_0_payment_be_at_0, ph.getPayVarName(), d.getDateFromNow()));
                }
            }
            String allert=null;
            // An outdated counter wins over unpaid bills; either one replaces the warning text and
            // suppresses the end-contract button below.
            if(outdated!=null) allert = S.g(R.string.counter_0_out_of_date_cant_end_contract, outdated);
            else if(unpaid!=null) allert = S.g(R.string._0_bill_not_paid_close_it_or_update_debt, unpaid);
            if(getCurTenantInfo().getEnded()!=null && (!getCurTenantInfo().getEnded().equals("??-??-??"))) {
                Utils.MyDate d=new Utils.MyDate(getCurTenantInfo().getEnded());
                    // Warns only when the recorded end date is more than three days past.
                    if(d.daysAgo() > 3)
                    warnings.add(S.g(R.string.termination_should_be_in_0, d.getDateFromNow()));
            }
            if(getCurTenantInfo().getStarted()!=null && (!getCurTenantInfo().getStarted().equals("??-??-??"))) {
               Utils.MyDate d=new Utils.MyDate(getCurTenantInfo().getStarted());
               warnings.add(S.g(R.string.total_0_months, d.montyhAgo()));
             }
            String msg = Utils.joinStr(warnings, "*", "\n");
            AlertDialog.Builder builder = Utils.getCustomDialog(
                    new Analytics.CatStr("end_contract_with"),
                    S.g(R.string.end_contract_with_0, getCurTenantInfo().getNameStr()));

            builder
                    .setMessage(allert!=null?allert:msg)
                    .setNegativeButton(R.string.cancel, null);

            if(allert==null)
            builder.setPositiveButton(R.string.end_contract,
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The end date is set to today and a comment is logged under the
                            // tenant's id before the callback runs.
                            getCurTenantInfo().setEnded(Utils.getCurDateStr());
                            getLogEntry().addComment(
                                    S.g(R.string._0_finished_contract,
                                            getCurTenantInfo().getNameStr()
                                    ), getCurTenantInfo().id);
                            if(action_tenant_ended!=null) action_tenant_ended.exec();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        boolean isInit() { return _countersInfo!=null; }
        void onClose() {
            if(tenants!=null) for(Tenant t : tenants) t.onClose();
            if(apartments!=null)  for(Apartments a : apartments) a.onClose();
        }

        /**
         * Rebuilds transient state after load: one CountersInfo per counter type, parent link,
         * tenant ids and child apartments recursively.
         */
        void init(Apartments parent)
        {
            _countersInfo=new HashMap();
            _cur_tenant=null;
            nextTenantsActive=false;
            for(CounterType ct : CounterType.values())
                _countersInfo.put(ct, new CountersInfo(ct));

            prnt =parent;
            if (tenants!=null) {
                max_id=0;
                int id=1;
                // Tenants without an id take the running counter; an existing id resets the
                // counter, so later unnumbered tenants continue from it. For ids 0, 5, 0 the
                // result is 1, 5, 6 and max_id becomes 7.
                for(Tenant t : tenants) {
                    if(t.id>0) id=t.id;
                    t.init(this, id);
                    if(t.id==0) t.id=id;
                    id++;
                    max_id=Math.max(max_id, t.id);
                }
                // max_id ends at least one above the last assigned id and never below the tenant
                // count.
                max_id=Math.max(max_id, id);
                max_id=Math.max(max_id, tenants.size());
                if (nextTenants != null) {
                    int i=nextTenants.id;
                    // The next tenant keeps its own id if set, otherwise it takes the counter
                    // value following the last tenant.
                    if(i>0) id=i;
                    nextTenants.init(this, id);
                    if(nextTenants.id==0) nextTenants.id=id;
                    max_id=Math.max(max_id, nextTenants.id);
                }
            }
            // Log entries and child apartments are initialised after tenant ids are settled.
            if (log != null)  for(LogEntry l : log)  l.init(this);
            if (apartments != null) for(Apartments a : apartments)  a.init(this);
        }

        public String getAbsPath() {
            return getAbsPath(null);
        }

        public String getAbsPathR() {
            return getAbsPathR(null);
        }

        /**
         * Reverses the segment order of getAbsPath, so "a/b/c" becomes "c/b/a".
         */
        public String getAbsPathR(Apartments fromPtr) {
            String path=getAbsPath(fromPtr);
            if(path==null  || path.isEmpty()) return path;
            StringBuilder ret=new StringBuilder();
            String[] rr=path.split("/");
            for(int i=rr.length-1;i>=0;i--) {
                ret.append(rr[i]);
                if(i>0) ret.append("/");
            }
            return ret.toString();
        }

        /**
         * Builds a "/"-joined path from this node upward, stopping at fromPtr or the root; the
         * root itself contributes "" so its name never appears. A child "u1" of "house" under the
         * root gives "u1/house".
         */
        public String getAbsPath(Apartments fromPtr) {
            // Asking for the path from itself returns only its own name.
            if(fromPtr ==this) return getName();
            if (prnt !=null) {
                String s=getName()+"";
            if(fromPtr !=null) {
                if(fromPtr ==this) return "";
                if(fromPtr == prnt) return s;
            }
                String pPath= prnt.getAbsPath(fromPtr);
                if (pPath.isEmpty()==false)
                    return s+="/"+pPath;
                else
                    return s;
            }
            return "";
        }

        /** @param add_disabled include disabled apartments */
        public Apartments[] getApartments(boolean add_disabled) {
             // Null when there are no children at all, an empty array when all are disabled and
             // add_disabled is false.
             if (apartments==null) return null;
            List<Apartments> ret=new ArrayList<>();
            for(Apartments a : apartments) {
                if (a.setting.enable || add_disabled)
                    ret.add(a);
            }
            return ret.toArray(new Apartments[ret.size()]);
        }
        public void addNew(String name, boolean enable) {
            String debug = "AddNewAprt(" + enable +")";
            Analytics.send(Analytics.Category.Edit, debug);
            if (apartments==null) apartments=new ArrayList<Apartments>();
            Apartments a =new Apartments(name, enable);
            a.init(this);
            apartments.add(a);
        }

        public Apartments get(String name) {
          if (apartments!=null)
            for(Apartments a : apartments)
                if (a.getName().equals(name))
                    return a;
            return null;
        }
        public boolean haveChild() { return apartments!=null; }

        public String getName() {
            return (setting!=null)?setting.name: null;
        }
       public void setName(String name) {
            setting.name=name;
        }

        /**
         * Returns null before init has filled the counter map.
         */
        public CountersInfo getCountsInfo(CounterType counterType) {
            if (_countersInfo != null  && _countersInfo.containsKey(counterType)) {
                return (CountersInfo) _countersInfo.get(counterType);
            }
            return null;
        }


        public int getCurTenantId() {
            Tenant ret=getCurTenantInfo();
            return ret!=null? ret.id : 0;
        }
        public Tenant getLastTenantInfo() { return getCurTenantInfo(true);    }

        public Tenant getCurTenantInfo()   { return getCurTenantInfo(false); }
        public void SetnextTenantsNotActive() {  ;      nextTenantsActive=false;        }
        public boolean isInNextTenant() { return nextTenants != null && nextTenantsActive ; }
        public Tenant getNextTenant() {
            return nextTenants; }
        /** get a tenant that have to be charged next payment */
        public Tenant getCurTenantInfo(boolean getLast)   {
            // An active next tenant overrides both the cached and the last tenant.
            if(nextTenants !=null && nextTenantsActive ) return nextTenants;
            if(tenants ==null || tenants.size()==0) return null;
            // Without a cached current tenant the most recently added one is used.
            if(getLast || _cur_tenant ==null) return tenants.get(tenants.size()-1);
            return _cur_tenant;
        }

        boolean _nextPaymentRed =false;
         public boolean nextPaymentRed() { return _nextPaymentRed; }
        StatusBar updateNextDateTextView(String caller, TextView txt, boolean force_red) {
            String txt_;
            _log("dbgsms updateNextDateTextView 0 " +caller);
            StatusBar status_bar= getStatusBar();
            txt_= (status_bar!=null?status_bar.txt:"");
           // Digits are masked before logging so amounts and dates are not written to the log.
           _log("dbgsms updateNextDateTextView 1 " + ("" + txt_).replaceAll("\\D+", "?"));
            txt.setText((txt_).replace("(","\n("));

            // Red is the default when there is no status; an alert is yellow unless force_red is
            // set; a non-alert status is green.
            int color=Utils.getRedColor();
            if (status_bar!=null) {
                if (status_bar.isAlert) {
                    if (force_red) {
                        color= Utils.getRedColor();
                    } else {
                        color = Utils.getYellowColor();
                    }
                } else {
                    color=Utils.GetGreenColor();
                }
            }
            txt.setTextColor(color);
            _nextPaymentRed = (status_bar!=null) && status_bar.isAlert;
            _log("dbgsms updateNextDateTextView 2");
            return status_bar;
        }
        /** highest status type first, then fewest days */
        StatusBar getStatusBar() {
                if (apartments==null) return _getStatusBar();
                List<StatusBar> nextpaymnt_lst=new ArrayList<StatusBar>();
                for(Apartments a: apartments) {
                    if (a.setting.enable == false) continue;
                    StatusBar l=a.getStatusBar();
                    if(l!=null)
                    nextpaymnt_lst.add(l);
                }


                // Sorts by descending status type ordinal, then ascending days; the first entry is
                // the most urgent. Days is a boxed Long built from a long, so it is never null
                // here.
                Collections.sort(nextpaymnt_lst, new Comparator<StatusBar>() {
                    @Override public int compare(StatusBar lhs, StatusBar rhs) {
                       if(!(rhs.type.equals(lhs.type))) {
                           return rhs.type.compareTo(lhs.type);
                       }
                        return lhs.days.compareTo(rhs.days);

                    }

                });
            // With no enabled child producing a status, falls back to this apartment's own status.
            if(nextpaymnt_lst.size()==0) return _getStatusBar();
            return nextpaymnt_lst.get(0);
        }
        /**
         * The failed-state status is preferred; the normal one is used only when it returns null.
         */
        StatusBar _getStatusBar() {
            StatusBar ret=_getStatusBar(true);
            if(ret!=null) return ret;
            ret=_getStatusBar(false);
            return ret;
        }
        StatusBar _getStatusBar(boolean failed_state) {
            // An empty apartment always reports an alert; a Sep-type apartment asks for units
            // instead of the usual empty text.
            if (isEmpty())  {
                final StatusBar ret=new StatusBar(getApartmentType().equals(ApartmentType.Sep) ?
                    S.g(R.string.add_units):getIsEmptyStr(),
                        true,
                        StatusBarType.empty,
                        getEmptyDays(),
                        R.anim.fade_in);

                return ret;
            }
            Tenant curTenant = getCurTenantInfo();
            if(curTenant==null) return null;
            return curTenant.getStatusBar(failed_state);
        }
        private List getCurTenantDitales() {
            Tenant curTenant = getCurTenantInfo();
            if(curTenant==null) return null;
            return curTenant.getDitales();
        }


        public void updateOnceFromLogs2Record() {
            if (_updatedOnceFromLogs2Record) return;
            scan4ReportsInLogs();
        }
        public void updateVer() {
            _log("updateVer 0 change_ver_first="+ change_ver_first +",ver="+ver+",new_ver"+Utils.getVersion());
            // Versions are compared as strings, so the first-change time is reset whenever the
            // stored version is missing or sorts lower.
            if (ver==null || ver.compareTo(Utils.getVersion()) < 0) {
                change_ver_first =System.currentTimeMillis();
                _log("updateVer 1 change_ver_first="+ change_ver_first +",ver="+ver+",new_ver"+Utils.getVersion());
            }
            ver= Utils.getVersion();
        }
        /** Applies the log record handlers to the tenant comments of every log entry
         * (child apartments first), strips the matched text from the comments and
         * drops comments that become empty. */
        public void scan4ReportsInLogs(){
            // Marked done before scanning, so updateOnceFromLogs2Record runs the scan at most once
            // per flag value.
            _updatedOnceFromLogs2Record=true;
            Map<Pattern, Utils.LogRecordUpdate> log_handlers = Utils.getLogStr2LogRecordUpdate();
            // convert logs
            if(apartments!=null) for (Apartments a : apartments) {
                if (a == null) continue;
                a.scan4ReportsInLogs();
            }
            if (log!=null) for (LogEntry l : log) {
                if (l==null) continue;
                // Reports are rebuilt from comments each time, so previous report data is
                // discarded first.
                l.tenentId2Report=null;
                if (l.tenentId2Comment==null) continue;
                Set<Integer> toRemove=new HashSet<Integer>();
                // Removals are gathered in a separate set because the key set is being iterated.
                for(Integer tid : l.tenentId2Comment.keySet()) {
                    LogEntry.TenentLog t=l.tenentId2Comment.get(tid);
                    if (t==null
                            || t.comment==null)
                        continue;
                    for(Pattern logStr : log_handlers.keySet()) {
                        // Rechecked on each pattern because earlier handlers rewrite the comment.
                        if (t.comment == null) continue;
                        String strLtoStr = t.comment.trim();
                        Matcher mr = logStr.matcher(strLtoStr);
                        if (mr.find()==false) continue;
                        Utils.LogRecordUpdate logRecordUpdate=log_handlers.get(logStr);
                        String toStr=logRecordUpdate.update(l, tid, mr);
                        // A handler returning null or empty leaves the comment untouched.
                        if(toStr==null || toStr.length()==0) continue;
                        String fromStr= mr.group(0).toString();

                        // Logs only when the rewritten text differs from the match in anything
                        // other than non-word characters.
                        if(!toStr.replaceAll("\\W+", "")
                                 .equals(fromStr.replaceAll("\\W+", ""))) {
                            _log(toStr);
                        }

                        // Every occurrence of the matched text is removed, not just the first; a
                        // comment left blank is dropped after the loop.
                        t.comment=t.comment.replace(mr.group(0).toString(), "");
                        if (t.comment.trim().length()==0) {
                            toRemove.add(tid);
                        }
                    }
                }
                for(Integer i : toRemove) {
                    l.tenentId2Comment.remove(i);
                }
            }
        }

    }

    @Keep
    enum StatusBarType {
        /**
         * Constant order matters: getStatusBar ranks higher ordinals first.
         */
        empty,
        need2Pay0,
        need2Pay1,
        need2Pay2, undefParams,


    }

}
