/*
 * Shows a month calendar whose day cells are colored from per-day entries supplied by the current
 * apartments, with a list of the selected day's entries below it. initView places a
 * CaldroidFragment1 into the activity's calendar container, and that fragment's onCreateView calls
 * refresh1 and then selectToday on the outer instance through the static calendarMainFragment.
 * refresh1 fetches a map from day time in milliseconds to a list of entries, paints the day
 * backgrounds, and installs a listener that records _curDate and fills the ListView through
 * onSelectDate1. refresh1 does nothing until initView has created caldroidFragment.
 */
package com.talmezo.renta;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CalendarMainFragment extends MainFragment {
    private  static void    _log(String s)  {Utils.logv("CalendarMainFragment", "" + s); }

    /**
     * Set by the instance initializer, so it holds the most recently constructed instance; the
     * nested CaldroidFragment1 reaches the outer fragment only through it.
     */
    static  CalendarMainFragment   calendarMainFragment;

    {calendarMainFragment = this;}

    /**
     * The layout and handler come from the MainActivity instance, so that activity must exist
     * before this fragment is constructed.
     */
    public CalendarMainFragment() {
        super(R.layout.cal_frag, MainActivity.getInst()._calendar_frgmnt_hndl);
    }

    /**
     * Index 0 gives the add-new action, matching the edit icon that getGenEditImg returns for
     * index 0; any other index gives null.
     */
    public Runnable getGenEditClick(int i) {
        if (i == 0) return new Runnable() {
            public void run() {
                showAddNewAlertDialog();
            }
        };
        return null;
    }

    public void showAddNewAlertDialog() {
        // When the dialog reports back, the calendar is rebuilt so a new entry shows up as a
        // colored day.
        Utils.showAddNewAlertDialog(_curApartments, new Utils.SEvent() {
            public void exec(String v) {
                refresh1("new alert");
            }
        });
    }

    public List    getMenuItems() {
        _log("getMenuItems");
        List  rv = new LinkedList();
        rv.add( R.id.action_add_new);
        return rv;
    }

    public boolean onOptionsItem(MenuItem item) {
        if (item.getItemId() == R.id.action_add_new) {
            showAddNewAlertDialog();
            return true;
        }
        return false;
    }

    Date    _curDate = null;

    /**
     * Returns true only if the already selected date equals today's fixed date to the millisecond.
     * It then moves to today and fires the listener, which updates _curDate, so refresh1 must
     * already have installed that listener.
     */
    boolean selectToday() {
        Date    dt = new Date(Utils.getFixedDate());
        boolean rv = _curDate != null && _curDate.getTime() == dt.getTime();
        caldroidFragment.moveToDate(dt);
        caldroidFragment.getCaldroidListener().onSelectDate(dt, null);
        return rv;
    }

    @Override
    public boolean onBackPressed() {
        Utils.MyDate dt = new Utils.MyDate();
        // When another month is shown, back jumps to today and is consumed. In the current month,
        // !selectToday() consumes back only if today was not yet selected, so the first press
        // selects today and the second press passes through.
        if (caldroidFragment.getMonth() != dt.getMonth()  || caldroidFragment.getYear() != dt.getYear()) {
            selectToday();
            return true;
        }
        return !selectToday();
    }

    /**
     * Any entry marked today forces red. Otherwise the entry colors are combined with bitwise OR,
     * e.g. 0xFF00FF00 | 0xFF0000FF gives 0xFF00FFFF, and an empty list gives 0.
     */
    ColorDrawable    getColor(Long date, List<DB.Apartments.CalInfo> calInfos) {
        int cl = 0;
        for (DB.Apartments.CalInfo calInfo : calInfos) {
            if (calInfo.isToday())    return new ColorDrawable(Color.RED);
            cl |= calInfo.color;
        }
        return new ColorDrawable(cl);
    }


    static    public class CaldroidFragment1 extends CaldroidFragment {

        @Override
        public void onResume() {
            super.onResume();
            // Forwards the calendar's resume to the outer fragment returned by inst1().
            calendarMainFragment.inst1().onResume();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            _log("onCreateView 1");

            View view = super.onCreateView(inflater, container, savedInstanceState);

            setCalendarDate(Utils.getCurDate());

            // refresh1 must run before selectToday, because selectToday calls
            // getCaldroidListener(), and only refresh1 sets that listener.
            calendarMainFragment.refresh1("init");
            calendarMainFragment.selectToday();

            return view;
        }

        @Override
        public void onDetach() {
            // CaldroidFragment.onDetach nulls mChildFragmentManager, which androidx still uses after it: put it back.
            Object fm = getChildFragmentManager();
            super.onDetach();
            try {
                // The field is looked up on the androidx Fragment class, where it is declared, and
                // any reflection failure is rethrown unchecked.
                java.lang.reflect.Field f = androidx.fragment.app.Fragment.class.getDeclaredField("mChildFragmentManager");
                f.setAccessible(true);
                f.set(this, fm);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Looks up entries by date.getTime(), so the date must equal a map key exactly. Returns
     * whether that day had an entry list, which the listener uses to decide whether to vibrate.
     */
    public boolean onSelectDate1(final Map   calendarInfo,
                          Date    date) {

        List        list  = null;
        _log("onSelectDate 0");


        ListView    cal_events = (ListView)_rootView.findViewById(R.id.cal_events);
        if (calendarInfo.containsKey(date.getTime()))    list = (List) calendarInfo.get(date.getTime());
        final   List    list1 = list;
        BaseAdapter adapter = new BaseAdapter() {
            // A day with no entries yields an empty list rather than an error.
            public int getCount()  { return list1 != null ? list1.size() : 0; }
            public Object getItem(int position) { return list1.get(position); }
            public long   getItemId(int position) { return position; }

            public View   getView(final int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View    rv = inflater.inflate(R.layout.row_cal_events, null);

                LinearLayout ll    = (LinearLayout)  rv.findViewById(R.id.cal_ll);
                TextView     text1 = (TextView)      rv.findViewById(R.id.cal_text1);
                ImageView    iv    = (ImageView)     rv.findViewById(R.id.cal_iv);
                // Tapping a row's icon vibrates and then runs that entry's own onClick action.
                iv.setOnClickListener(new View.OnClickListener() {
                    void onClick1(View v) {
                        Utils.vib();
                        ((DB.Apartments.CalInfo) list1.get(position)).onClick.run();
                    }
                    public void onClick(View v) {    onClick1(v); }
                });
                text1.setText(((DB.Apartments.CalInfo)list1.get(position)).msg);
                Utils.chkReversLayout1(ll);

                return rv;
            }
        };
        cal_events.setAdapter(adapter);
        return  list != null;
    }

    CaldroidFragment    caldroidFragment = null;

    public void refresh1(String   mthd) {
        if (caldroidFragment == null)   return;

        // The callback passed to getCalInfo calls refresh1 again with the string it receives, so
        // the calendar repaints whenever getCalInfo reports through it.
        final   Map calendarInfo = MainActivity.getInst().__curApartmentsMain.getCalInfo(new LogerSecFrag.OnDone() {
                void run1(String    s) {
            refresh1(s);
        }
        public void run(String    v) {    run1(v); }
    });

        // Clearing both color maps first means days that no longer have entries lose their old
        // color.
        caldroidFragment.getBackgroundForDateTimeMap().clear();
        caldroidFragment.getTextColorForDateTimeMap().clear();
        caldroidFragment.refreshView();

        if (calendarInfo != null) {
            Iterator it = calendarInfo.keySet().iterator();


            while (it.hasNext()) {
                Long   date   = (Long) it.next();
                List<DB.Apartments.CalInfo>    calInfos = (List<DB.Apartments.CalInfo>) calendarInfo.get(date);
                ColorDrawable color = getColor(date, calInfos);
                caldroidFragment.setBackgroundDrawableForDate(color, new Date(date));
                _log("onSelectDate " + new Date(date));

            }
        }
        // The listener is replaced on every refresh so that it captures this call's calendarInfo
        // map instead of an older one.
        caldroidFragment.setCaldroidListener(new CaldroidListener() {
            void onSelectDate1(Date date, View view) {
                _curDate    = date;
                // Only the selected day keeps the blue text color, because the map is cleared
                // before each new selection.
                caldroidFragment.getTextColorForDateTimeMap().clear();
                caldroidFragment.setTextColorForDate(R.color.main_blue, date );

                if (CalendarMainFragment.this.onSelectDate1(calendarInfo, date)) Utils.vib();
                caldroidFragment.refreshView();

            }
            public void onSelectDate(Date date, View view) {    onSelectDate1(date, view); }

        });
        // Re-selecting the previous date refills the list below the calendar from the newly
        // fetched data.
        if (_curDate != null) {
            caldroidFragment.getCaldroidListener().onSelectDate(_curDate, null);
        }
    }

    View  _rootView = null;

    @Override
    void   initView(View rootView) {
        _rootView = rootView;
        caldroidFragment = new CaldroidFragment1();
        FragmentTransaction t = MainActivity.getInst().getSupportFragmentManager().beginTransaction();
        // commit is asynchronous, so CaldroidFragment1.onCreateView, and with it the first
        // refresh, runs after initView returns.
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

    }

    MainFragment inst1() {return this;}

    public int     getGenEditImg(int i) {
        if (i == 0)     return R.drawable.edit;
        return 0;
    }

    public int     getTabTxtId() {return R.string.calendar;    }

}
