/*
 * Shows one apartment tree's alerts as a list in a tab, with a date header before each run of
 * alerts that share a date. A checkbox narrows the list to payment alerts. setCurApartments must
 * be called before the view is built, because refresh1 reads that tree without a null check.
 * refresh1 rebuilds both lists and installs a new adapter that picks between them on every call,
 * so the checkbox only has to notify the adapter. Every change made from an alert dialog ends in
 * refresh1, and the tab title appends the badge count.
 */
package com.talmezo.renta;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AlertsFrag extends SecondaryFragment {
    private static void _log(String s) {
        Utils.logv("AlertsFrag", s);
    }

    public AlertsFrag() {
        // View types are 0 for alert rows and 1 for date headers, which gives the adapter a type
        // count of 2.
        VIEW_TYPE_ALERT_HNDL = 0;
        VIEW_TYPE_DATE_SEP = VIEW_TYPE_ALERT_HNDL + 1;
        VIEW_TYPE_COUNT = VIEW_TYPE_DATE_SEP + 1;
    }

    AlertsFrag setCurApartments(DB.Apartments cur_apartments) {
        this._curApartments = cur_apartments;
        return this;
    }

    @Override
    public CharSequence getPageTitle() {
        String beginS = getTabTxt();
        // When no apartments are set, the count is 0 and the plain tab text is returned.
        int cntToShow = _curApartments != null ? _curApartments.getAlertTabBadgerCnt() : 0;
        if (cntToShow > 0) {
            // %X prints the color as hex and substring(2) drops its first two digits, so
            // "FF123456" becomes "123456" for the font tag.
            String color1 = String.format("%X", Utils.getYellowColor()).substring(2);
            return Html.fromHtml(String.format("%s<font color=\"#%s\">(%s)</font>", beginS, color1, cntToShow));
        } else
            return (beginS);
    }

    private DB.Apartments _curApartments;
    private ListView _listView1;
    private View _view;
    final private int VIEW_TYPE_ALERT_HNDL;
    final private int VIEW_TYPE_DATE_SEP;
    final private int VIEW_TYPE_COUNT;
    CheckBox _show_only_payment_alert_cb;

    @Override
    public boolean enabled() {
        return !MainActivity._edit_mode;
    }

    @Override
    public List getMenuItems() {
        _log("getMenuItems");
        List l = new LinkedList();
        l.add(R.id.action_add_new);
        l.add(R.id.action_set_default);
        return (l);
    }

    @Override
    public boolean onOptionsItem(MenuItem item) {
        if (item.getItemId() == R.id.action_set_default) {
            // The reset happens only when OK is pressed. This branch does not return, so the
            // method still returns false for it.
            AlertDialog.Builder dlg = Utils.getCustomDialog(new Analytics.CatStr("reset_alerts_to_default"), R.string.reset_alerts_to_default);
            dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _curApartments.restorAutoAlerts();
                    refresh1("restorAutoAlerts");
                }
            });
            dlg.setNegativeButton(R.string.cancel, null);
            dlg.show();
        }
        if (item.getItemId() == R.id.action_add_new) {
            onActionAdd();
            return (true);
        }
        return (false);
    }

    /**
     * Inserts each alert's non-empty date string before the first alert of each run with that
     * date, so dates A, A, B give [A, h1, h2, B, h3]. An alert with no date breaks the run, so A,
     * none, A gives [A, h1, h2, A, h3]. The result mixes String and AlertHndl entries, and null
     * input gives null.
     */
    List addSepDateToAlertList(List<DB.Apartments.AlertHndl> alertHndlList) {
        if (alertHndlList == null)
            return (null);
        List retList = new ArrayList();
        String prev_date_formated = "";
        for (DB.Apartments.AlertHndl aHndl : alertHndlList) {
            String date_formated = aHndl.getDateSep();
            if (date_formated != null && !date_formated.isEmpty() && !date_formated.equals(prev_date_formated))
                retList.add(date_formated);
            retList.add(aHndl);
            prev_date_formated = date_formated;
        }
        return (retList);
    }

    @Override
    public void refresh1(String from) {
        // There is nothing to fill before onCreateView has run.
        if (_view == null)
            return;
        boolean empty = GetLastSearch().isEmpty();
        if (_listView1 != null)
            _listView1.setDividerHeight(empty ? 20 : 0);
        List<DB.Apartments.AlertHndl> alertHndlList = _curApartments.getAlertsHndl();
        // Only a root tree, one with no prnt, is filtered to payment alerts; a child tree uses the
        // full list for both.
        List<DB.Apartments.AlertHndl> alertHndlPaymentList = _curApartments.prnt == null ? _curApartments.getPaymentAlertsHndl(alertHndlList) : alertHndlList;
        final List alertsAllO = addSepDateToAlertList(alertHndlList);
        final List alertsPaymentO = addSepDateToAlertList(alertHndlPaymentList);
        // The checkbox is shown only when filtering removes at least one alert. With a null list
        // it is hidden and size() is never reached.
        _show_only_payment_alert_cb.setVisibility(alertHndlList == null || alertHndlList.size() == alertHndlPaymentList.size() ? View.INVISIBLE : View.VISIBLE);
        if (_listView1 != null)

            _listView1.setAdapter(new BaseAdapter() {
                // Reads the checkbox on every call, so toggling it and notifying the adapter
                // switches lists without building a new adapter.
                List getAlerts() {
                    return (_show_only_payment_alert_cb.isChecked()
                            ? alertsPaymentO :
                            alertsAllO);
                }

                @Override
                public int getCount() {
                    return getAlerts() != null ? getAlerts().size() : 0;
                }

                @Override
                public int getItemViewType(int position) {
                    Object dt = getItem(position);
                    // Any entry that is not an AlertHndl, meaning the date strings, is drawn as a
                    // header.
                    return (!(dt instanceof DB.Apartments.AlertHndl) ? VIEW_TYPE_DATE_SEP : VIEW_TYPE_ALERT_HNDL);
                }

                @Override
                public int getViewTypeCount() {
                    return VIEW_TYPE_COUNT;
                }

                @Override
                public Object getItem(int position) {
                    return getAlerts().get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // convertView is not reused, so every call inflates a fresh row.
                    if (getItemViewType(position) == VIEW_TYPE_ALERT_HNDL)
                        return (getViewAlertHndl(position, convertView, parent));
                    else
                        return (getViewDateSep(position, convertView, parent));
                }

                public View getViewDateSep(int position, View convertView, ViewGroup parent) {
                    String date_sep_str = (String) getAlerts().get(position);
                    LayoutInflater vi = (LayoutInflater) MainActivity.getInst().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View v = vi.inflate(R.layout.row_alert_info_data_sep, null);
                    ((TextView) v.findViewById(R.id.date_sep)).setText(date_sep_str);
                    // Headers are set to GONE whenever a search string is present.
                    v.setVisibility(GetLastSearch().isEmpty() ? View.VISIBLE : View.GONE);
                    return v;
                }

                public View getViewAlertHndl(int position, View convertView, ViewGroup parent) {
                    final DB.Apartments.AlertHndl alertHndl = (DB.Apartments.AlertHndl) getAlerts().get(position);
                    LayoutInflater vi = (LayoutInflater) MainActivity.getInst().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View v = vi.inflate(R.layout.row_alert_info, null);
                    LinearLayout alert_info_layout = (LinearLayout) v.findViewById(R.id.alert_info_layout);
                    Utils.chkReversLayout1(alert_info_layout);


                    long time = alertHndl.getAlertTime();
                    TextView date_tv = (TextView) v.findViewById(R.id.date_tv);
                    TextView message_tv = (TextView) v.findViewById(R.id.message_tv);
                    ImageView alert_ico = (ImageView) v.findViewById(R.id.alert_ico);
                    if (alertHndl.isPayment())
                        alert_ico.setImageResource(R.drawable.dollar2);
                    date_tv.setText(alertHndl.getDateTvTxt());

                    String message = alertHndl.getTblMsgd(), message_1;
                    if (message == null)
                        message_1 = "?";
                    else {
                        // A multi-line message shows only its first line followed by "...", and a
                        // missing message shows "?".
                        String msg[] = message.split("\n");
                        message_1 = message;
                        if (msg.length != 1)
                            message_1 = msg[0] + "...";
                    }
                    message_tv.setText(message_1);
                    // red when due within a day and a half
                    message_tv.setTextColor(time > 0 && time - Utils.getCurTimeMs() < 1.296E08 ? Utils.getRedColor() : Utils.GetGreenColor());

                    final Pair goToPageInd = alertHndl.getGoToPageInd();
                    alert_info_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.vib();
                            // Manual alerts open their edit dialog. Auto alerts navigate instead,
                            // to the page index in goToPageInd, or to page 0 when the alert's
                            // apartment has a parent.
                            if (!alertHndl.isAuto()) {
                                alertHndl.showDialog(false, new Utils.BEvent() {
                                    @Override
                                    public void exec(boolean b1) {
                                        refresh1("alertHndl");
                                    }
                                });
                            } else {
                                if (goToPageInd != null) {
                                    MainActivity.getInst().goToAprtPage(_curApartments, alertHndl.getApartments(), (Integer) goToPageInd.first);
                                } else if (alertHndl.getApartments() != null && alertHndl.getApartments().prnt != null)
                                    MainActivity.getInst().goToAprtPage(_curApartments, alertHndl.getApartments(), 0);
                            }
                        }
                    });
                    final Utils.Event onLongClick = new Utils.Event() {
                        @Override
                        public void exec() {
                            Utils.vib();
                            // The scroll position is captured before the dialog opens so it can be
                            // restored after refresh1 replaces the adapter.
                            final int first_visible_position = _listView1.getFirstVisiblePosition();
                            alertHndl.showDialog(Config.GO_TO_PAGE_ON_AUTO_ALERT, new Utils.BEvent() {
                                @Override
                                public void exec(boolean b1) {
                                    refresh1("alerts");
                                    if (first_visible_position >= 0)
                                        _listView1.setSelection(first_visible_position);
                                }
                            });
                        }
                    };

                    alert_info_layout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            onLongClick.exec();
                            return (true);
                        }
                    });

                    // When going to pages is off, this replaces the click listener set above, so a
                    // tap acts like a long press.
                    if (!Config.GO_TO_PAGE_ON_AUTO_ALERT)
                        alert_info_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onLongClick.exec();
                            }
                        });
                    UpdateOnSearch(alert_info_layout);
                    return v;
                }
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _log("AlertsFrag onCreateView ");

        // _view must be assigned before refresh1 runs, because refresh1 returns early while it is
        // null.
        _view = inflater.inflate(R.layout.alerts_layout, container, false);

        _listView1 = (ListView) _view.findViewById(R.id.listView1);
        _listView1.setDivider(getResources().getDrawable(R.color.transperent_color));
        _listView1.setDividerHeight(20);

        // The checkbox is looked up before refresh1 because refresh1 sets its visibility and the
        // adapter reads its state.
        _show_only_payment_alert_cb = (CheckBox) _view.findViewById(R.id.show_only_payment_alert_cb);
        _show_only_payment_alert_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((BaseAdapter) _listView1.getAdapter()).notifyDataSetChanged();
                Analytics.send(Analytics.Category.GenParam, "only_payment=" + isChecked);
            }
        });

        refresh1("AlertsFrag");
        return _view;
    }

    private void onActionAdd() {
        Utils.showAddNewAlertDialog(_curApartments, new Utils.SEvent() {
            @Override
            public void exec(String from) {
                refresh1(from);
            }
        });
    }

    @Override
    public boolean IsSupportSearch() {
        return (true);
    }

    @Override
    public Runnable getGenEditClick(int index) {
        // Only index 0 has an action, which adds an alert; any other index gives null.
        switch (index) {
            case 0:
                return (new Runnable() {
                    @Override
                    public void run() {
                        onActionAdd();
                    }
                });
        }
        return null;
    }

    @Override
    public int getTabTxtId() {
        return R.string.alerts;
    }
}
