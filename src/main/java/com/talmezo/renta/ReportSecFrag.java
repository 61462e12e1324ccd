/*
 * Fills a list of month headers and record rows from the records handler of the apartments passed
 * to setCurApartments, with their income and expense totals. onCreateView attaches an adapter that
 * reads _rows and then calls refresh1. refresh1 does nothing until both the list view and the
 * apartments exist. It rebuilds _rows and the totals using the stored month range and the last
 * search text. Every action that changes data calls refresh1 again when it finishes: the
 * delete-log menu, the month pickers, a row edit and a row delete.
 */
package com.talmezo.renta;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports tab: the income and expense records of the apartments and of all units below them, newest
 * month first, each month under its own header, within the month range the user chose; totals on
 * top. A tap edits a record where the record allows it, a long tap deletes it.
 */
public class ReportSecFrag extends SecondaryFragment {
    private static void _log(String s) {
        Utils.logv("ReportSecFrag", s);
    }

    private DB.Apartments                   _curApartments = null;
    /**
     * Fetched on the first refresh1 that has apartments, then reused; later calls reload it only
     * when isUpdated reports a change.
     */
    private DB.Apartments.RepotrsHndl       _repotrsHndl = null;
    /** A month header (String) or a record (RepotrHndl). */
    private final List<Object>              _rows = new ArrayList<>();
    private ListView                        _report_lv;
    private TextView                        _report_sum_tv;

    /**
     * Returns this so the call can be chained; until it is called, refresh1 returns at once and
     * the list stays empty.
     */
    ReportSecFrag setCurApartments(DB.Apartments apartments) {
        _curApartments = apartments;
        return this;
    }

    @Override
    public int getTabTxtId() { return R.string.reports; }

    @Override
    public List getMenuItems() {
        List ret = new ArrayList();
        ret.add(R.id.action_del);
        return ret;
    }

    @Override
    public boolean onOptionsItem(MenuItem item) {
        if (item.getItemId() != R.id.action_del) return false;
        DB.showDelLogDialog(_curApartments, () -> refresh1("showDelLogDialog"));
        return true;
    }

    @Override
    public boolean IsSupportSearch() { return true; }

    /**
     * Button 0 picks the first and then the last month to show; "all" shows every month again.
     */
    @Override
    public Runnable getGenEditClick(int index) {
        // Only button 0 has an action; any other index gets null.
        if (index != 0) return null;
        // The first picker starts at the handler's earliest record date, or at a new MyDate when
        // the handler is not loaded yet or has no minimum.
        return () -> new Utils.MonthYearDatePicker(R.string.from_month,
                _repotrsHndl != null && _repotrsHndl.getMinDate() != null ? _repotrsHndl.getMinDate() : new Utils.MyDate(), null, null) {
            @Override
            void onSelectDate(final Utils.MyDate month0) {
                // The second picker starts at the month chosen first.
                new Utils.MonthYearDatePicker(R.string.to_month, month0, null, null) {
                    @Override
                    void onSelectDate(Utils.MyDate month1) {
                        // The stored end is the start of the month after the last month shown.
                        _curApartments.set_show_reports_months_no(month0.getTimeInMillis(), new Utils.MyDate(month1).addMonths(1).getTimeInMillis());
                        refresh1("to_month");
                    }
                }.show();
            }

            @Override
            void build(final SingleChoiceDialog dialog) {
                // Storing 0 as the start turns the range filter off in refresh1, because it
                // filters only when m0 > 0.
                dialog.onNeutral = dialog.new Opt(R.string.all) {
                    @Override
                    void onClick() {
                        _curApartments.set_show_reports_months_no(0, 0);
                        refresh1("all");
                    }
                };
            }
        }.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.report_frag, container, false);
        _report_sum_tv = rootView.findViewById(R.id.report_sum_tv);
        _report_lv = rootView.findViewById(R.id.report_lv);
        _report_lv.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return _rows.size(); }
            @Override public Object getItem(int i) { return _rows.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public int getViewTypeCount() { return 2; }
            // A header is type 0 and a record is type 1, which matches the count of 2, so a
            // recycled view always has the layout its row needs.
            @Override public int getItemViewType(int i) { return _rows.get(i) instanceof String ? 0 : 1; }

            @Override
            public View getView(int i, View view, ViewGroup parent) {
                if (_rows.get(i) instanceof String) {
                    if (view == null) view = inflater.inflate(R.layout.row_alert_info_data_sep, parent, false);
                    ((TextView) view.findViewById(R.id.date_sep)).setText((String) _rows.get(i));
                    return view;
                }
                if (view == null) {
                    view = inflater.inflate(R.layout.row_report_info, parent, false);
                    // Applied only when the view is inflated, because a recycled row view already
                    // has it.
                    Utils.chkReversLayout1((LinearLayout) view);
                }
                final DB.Apartments.RepotrsHndl.RepotrHndl hndl = (DB.Apartments.RepotrsHndl.RepotrHndl) _rows.get(i);
                String who = hndl.getTenant();
                // The unit name is appended only for records of another unit, compared by
                // reference; a record of tenant "A" in unit "B" shows "A, B".
                if (hndl.getAprtmnt() != null && hndl.getAprtmnt() != _curApartments)
                    who += ", " + hndl.getAprtmnt().getName();
                ((TextView) view.findViewById(R.id.report_date_tv)).setText(Utils.dateToShow(hndl.getDate().toString()));
                ((TextView) view.findViewById(R.id.report_subject_tv)).setText(who + "\n" + hndl.getSubject());
                TextView price_tv = view.findViewById(R.id.report_price_tv);
                price_tv.setText(hndl.getPriceTxt());
                price_tv.setTextColor(hndl.isIncome() ? Utils.getBlueColor() : Utils.getRedColor());
                // Listeners are set on every bind because views are recycled, so each one acts on
                // the record of the row now shown.
                view.setOnClickListener(v -> hndl.showUpdateDiablog(() -> refresh1("showUpdateDiablog")));
                view.setOnLongClickListener(v -> {
                    Utils.vib();
                    // The record is deleted only after confirmation, and refresh1 then rebuilds
                    // the rows and totals without it.
                    Utils.AreYouShure(() -> {
                        hndl.delete();
                        refresh1("delete");
                    });
                    return true;
                });
                return view;
            }
        });
        refresh1("onCreateView");
        return rootView;
    }

    @Override
    public void refresh1(String msg) {
        _log("refresh1 " + msg);
        // The list view exists only after onCreateView, and the apartments only after
        // setCurApartments; either may come first.
        if (_report_lv == null || _curApartments == null) return;
        if (_repotrsHndl == null) _repotrsHndl = _curApartments.getRepotrsHndl(_curApartments);
        else if (_repotrsHndl.isUpdated()) _repotrsHndl.refresh();

        Pair range = _curApartments.get_show_reports_months();
        // The end of the range is exclusive, because it is stored as the start of the month after
        // the last one chosen.
        long m0 = (long) range.first, m1 = (long) range.second;
        String search = GetLastSearch();
        double income = 0, expenses = 0;
        Pair month = null;
        _rows.clear();
        for (int i = 0; i < _repotrsHndl.getCount(); i++) {
            DB.Apartments.RepotrsHndl.RepotrHndl hndl = _repotrsHndl.getRepotrHndl(i);
            long ms = hndl.getDate().getTimeInMillis();
            // Only records with m0 <= ms < m1 are kept: with a range from January 1 to March 1,
            // January and February are shown.
            if (m0 > 0 && (ms < m0 || ms >= m1)) continue;
            // Only the record text is lowercased here; the search string is compared as
            // GetLastSearch returns it.
            if (!search.isEmpty() && !hndl.getTextFiltered().toLowerCase().contains(search)) continue;
            // month starts as null, so the first kept record always gets a header; a filtered-out
            // record never adds one.
            if (!hndl.getDate().getMonthAndYearKey().equals(month)) {
                month = hndl.getDate().getMonthAndYearKey();
                _rows.add(Utils.alertDateSepFormat.format(ms));
            }
            // A month without records has only a zero placeholder, which shows as the header alone.
            if (hndl.getPriceVal() == 0) continue;
            _rows.add(hndl);
            // The sign of the price is dropped and isIncome chooses the total: +1000 income and
            // −300 expense give 1000, 300 and a total of 700.
            if (hndl.isIncome()) income += Math.abs(hndl.getPriceVal());
            else expenses += Math.abs(hndl.getPriceVal());
        }
        // The totals count only the records that passed both filters.
        _report_sum_tv.setText(S.g(R.string.revenue) + ": " + Utils.getCurrency(income) + "\n"
                + S.g(R.string.expenses) + ": " + Utils.getCurrency(expenses) + "\n"
                + S.g(R.string.total) + "=" + Utils.getCurrency(income - expenses));
        ((BaseAdapter) _report_lv.getAdapter()).notifyDataSetChanged();
    }
}
