/*
 * Shows the current apartments' log as rows, one per log entry and tenant, and opens a dialog that
 * adds, edits, re-dates or deletes a tenant's comment on an entry. setCurApartments must run
 * before the view is built, since it decides whether the counters checkbox is shown. The static
 * _en flag gates the list: the first generic-edit click sets it and triggers a full refresh, and
 * only views created while it is set get an adapter. The adapter's getCount rebuilds the shared
 * row list that getView, the click handlers and each row holder read by position; refresh1 re-runs
 * it through notifyDataSetChanged after a dialog saves or deletes.
 */
package com.talmezo.renta;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LogerSecFrag extends SecondaryFragment {
    private ListView _log_list_view;

    private static void _log(String s) {
        Utils.logv("LogerSecFrag", s);
    }

    /**
     * Stores the apartments and turns on the counters checkbox if any log entry has a counter
     * value containing a nonzero digit. For example, "0" or "0.00" leave it off while "10" turns
     * it on. The flag is only ever set here, never cleared, and the inner break plus the check
     * below stop the scan at the first match. Returns this for chaining.
     */
    LogerSecFrag setCurApartments(DB.Apartments apartments) {
        _curApartments = apartments;
        if (_curApartments != null && _curApartments.log != null) {
            for(DB.LogEntry logEntry : _curApartments.log) {
                if (logEntry.counterType2Val != null) {
                    for (String val : logEntry.counterType2Val.values()) {
                        if (val != null && val.matches(".*[123456789].*")) {
                            _en_show_inc_counter = true;
                            break;
                        }
                    }
                }
                if (_en_show_inc_counter)
                    break;
            }
        }
        return this;
    }
    // en:en editing data or refresh
    static boolean _en = false;
    /**
     * Read in onCreateView to show or hide the counters checkbox, so it only takes effect for
     * views built after setCurApartments.
     */
    boolean _en_show_inc_counter = false;

    /**
     * Only index 0 has an action. While _en is false, a click sets the static flag and runs
     * MainActivity's full refresh, tagged "en", behind a progress indicator. Once the flag is set,
     * later clicks open the add-comment dialog instead. Because _en is static, it stays set for
     * every instance.
     */
    @Override
    public Runnable getGenEditClick(int i) {
        switch (i) {
            case 0:
                return new Runnable() {
                    @Override
                    public void run() {
                        if (!_en) {
                            _en = true;
                            Utils.ShowProgress(1, () -> MainActivity.getInst().full_refresh("en"));
                        } else {
                            onActionAddNew();
                        }
                    }
                };
        }
        return null;
    }

    private DB.Apartments _curApartments = null;

    private DB.Apartments getCurApartments() {
        return _curApartments;
    }

    /**
     * Offers add-new and delete; onOptionsItem below handles only add-new, and any other id,
     * including action_del, returns false.
     */
    @Override
    public List getMenuItems() {
        List ret = new ArrayList();
        ret.add(R.id.action_add_new);
        ret.add(R.id.action_del);
        return ret;
    }
    @Override
    public boolean onOptionsItem(MenuItem item) {
        if (item.getItemId() == R.id.action_add_new) {
            onActionAddNew();
            return true;
        }

        return false;
    }

    /**
     * Opens the dialog in add mode for the current tenant on the entry that getLogEntry() returns
     * with no date; it dereferences the apartments, so it needs setCurApartments to have stored a
     * non-null value.
     */
    private void onActionAddNew() {
        showDialogEditLog(getCurApartments().getLogEntry(), getCurApartments().getCurTenantId(), true);
    }
    /**
     * The icon for generic button 0 mirrors getGenEditClick: edit once _en is set, refresh before;
     * other indexes get 0.
     */
    @Override
    public int getGenEditImg(int i) {
        switch(i) {
            case 0:
                return _en ? R.drawable.edit : R.drawable.refresh_icon;
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.cur_apartment_log_frag, container, false);
        _log_list_view = (ListView) rootView.findViewById(R.id.log_list_view);

        // Both checkboxes share one listener that only notifies the adapter, so toggling either
        // re-runs getCount and redraws the rows with the new filters.
        final CheckBox inc_counters_cb = (CheckBox)rootView.findViewById(R.id.inc_counters_cb);
        final CheckBox inc_pyment_cb = (CheckBox)rootView.findViewById(R.id.inc_pyment_cb);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(final View v) {
                refresh1("onClickListener");
            }
        };
        inc_counters_cb.setOnClickListener(onClickListener);
        inc_counters_cb.setVisibility(_en_show_inc_counter ? View.VISIBLE : View.GONE);
        inc_pyment_cb.setOnClickListener(onClickListener);

        // Without _en the list view is left with no adapter, and refresh1 then does nothing.
        if (_en)
            _log_list_view.setAdapter(new BaseAdapter() {
                // Rows as Pair(index into log, tenant id). The list is rebuilt on every getCount
                // call and read by position in getView, the long-click handler and
                // MyViewHolder.update.
                List list = null;
                @Override
                public int getCount() {
                    // Each log entry's tenant ids come from three sources: its comments always,
                    // its payment reports only when the payment checkbox is checked, and, when
                    // counters are shown and present, the tenant living there on the entry's date
                    // (or 0 if none). The HashSet removes duplicates, so a tenant with both a
                    // comment and a report gets one row. Inserting at index 0 reverses the order:
                    // with two entries, the rows of entry 1 come before those of entry 0.
                    list = new ArrayList();
                    if (getCurApartments() != null
                    && getCurApartments().log != null) {
                        int logEntryInd = 0;
                        for (DB.LogEntry logEntry : getCurApartments().log) {
                            Set tenentIds = new HashSet();

                            if (logEntry.tenentId2Comment != null)
                                for (int tenentId : logEntry.tenentId2Comment.keySet())
                                    tenentIds.add(tenentId);
                            if (logEntry.tenentId2Report != null && inc_pyment_cb.isChecked())
                                for (int tenentId : logEntry.tenentId2Report.keySet())
                                    tenentIds.add(tenentId);
                            if (logEntry.counterType2Val != null && logEntry.counterType2Val.size() > 0 && inc_counters_cb.isChecked()) {
                                DB.Tenant tenant = getCurApartments().getTenantByDate(logEntry.date, true);
                                tenentIds.add(tenant != null ? tenant.id : 0);
                            }
                            for (int tenentId : (Set<Integer>)tenentIds)
                                list.add(0, new Pair(logEntryInd, tenentId));
                            logEntryInd++;
                        }
                        return list.size();
                    }
                    return 0;
                }

                @Override
                public Object getItem(int i) {
                    // Rows are looked up through list, not through this method, which always
                    // returns null.
                    if (Utils.EnLog())
                        _log("getItem0");
                    return null;
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(final int position, View view, ViewGroup viewGroup) {
                    // Reuses the holder stored in the tag of a recycled view; otherwise inflates a
                    // new row and attaches a fresh holder.
                    MyViewHolder holder ;
                    if (view != null)
                        holder = (MyViewHolder) view.getTag();
                    else
                        holder = null;
                    if (holder == null) {
                        holder = new MyViewHolder();
                        LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.hist_entry_layout, null);
                        view.setTag(holder);
                    }
                    // The position, view references and listeners are rebound on every call,
                    // because a recycled view may have shown another row.
                    holder.position = position;
                    {
                        MyViewHolder holder1 = holder;
                        holder1.date = (TextView) view.findViewById(R.id.date);
                        holder1.name = (TextView) view.findViewById(R.id.name);
                        holder1.comment = (TextView) view.findViewById(R.id.hist_entry_comment);
                        // A tap redraws only this row from the current list.
                        view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                holder1.update(true);
                            }
                        });
                        // A long press vibrates and opens the edit dialog for this row's entry and
                        // tenant, reading list at press time; returning false leaves the event
                        // unconsumed.
                        view.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                Utils.vib();
                                DB.LogEntry logEntry = getCurApartments().
                                        log.get((int) ((Pair)list.get(position)).first);
                                int user_id = (int) ((Pair)list.get(position)).second;
                                showDialogEditLog(logEntry, user_id, false);
                                return false;
                            }
                        });
                    }
                    holder.update(false);
                    return view;
                }


                class MyViewHolder {
                    TextView date, comment, name; int position;
                    /**
                     * Rebuilds one row's date, tenant name and text from the entry and tenant
                     * stored in list at this holder's position.
                     */
                    void update(boolean from_onClick) {
                        // list may have shrunk since this holder was bound, so positions past its
                        // end are skipped and the old text stays.
                        if (position >= list.size())
                            return;
                        int user_id = (int) ((Pair)list.get(position)).second;
                        DB.LogEntry logEntry = getCurApartments().
                                log.get((int) ((Pair)list.get(position)).first);
                        if (logEntry != null && logEntry.date != null) {
                            DB.Tenant tenant = getCurApartments().getTenantById(user_id);
                            // Tenants that are missing or for which haveDitalis() is false show
                            // the placeholder "-!-".
                            String tenantName = tenant != null && tenant.haveDitalis() ?
                                    tenant.getNameStr() : "-!-";
                            Utils.dateToShow(date, logEntry.date);
                            String s = logEntry.getComment(user_id, inc_pyment_cb.isChecked());
                            String counters = "";

                            // Counters are added in DB.CounterType declaration order. For example,
                            // two counters give "<counters>:A=12,B=7", followed by "(<payed>)"
                            // when getBill is true for any of them. The result goes on a new line
                            // under the comment, or stands alone when the comment is null or
                            // empty.
                            if (logEntry.counterType2Val != null && inc_counters_cb.isChecked()) {
                                boolean payed = false;

                                for (DB.CounterType counterType : DB.CounterType.values())
                                    if (logEntry.counterType2Val.containsKey(counterType)) {
                                        if (logEntry.getBill(counterType))
                                            payed = true;
                                        counters = (counters.isEmpty() ? S.g(R.string.counters) + ":" : counters + ",")
                                                + MainActivity.getCounterTxt(counterType, false) + "=" + logEntry.getCounterVal(counterType);
                                    }
                                if (payed)
                                    counters += "(" + S.g(R.string.payed1) + ")";
                            }
                            counters = counters.trim();
                            if (!counters.isEmpty()) {
                                if (s != null && s.length() > 0)
                                    s = s + "\n" + counters;
                                else
                                    s = counters;
                            }

                            comment.setText(s);
                            name.setText(tenantName);

                        }
                    }
                }
            });
        return rootView;
    }

    /**
     * Edits within the current apartments and refreshes this list with the dialog's message when
     * it finishes.
     */
    private void showDialogEditLog(DB.LogEntry logEntry, int user_id, boolean _add_new) {
        showDialogEditLog(getCurApartments(), logEntry, user_id, _add_new, new OnDone() {
            @Override
            public void run(String msg) {
                refresh1(msg);
            }
        });
    }

    /**
     * Called after the dialog saves ("new_comment") or deletes ("delComment"); cancel does not
     * call it.
     */
    public interface OnDone {
        public void run(String msg);
    };
    /**
     * Builds and shows the comment dialog for one tenant on one log entry. The date field is bound
     * to a date picker, and the picked date is read back from the view's tag. The comment field
     * starts with the tenant's current comment.
     */
    public static void showDialogEditLog(DB.Apartments apartments,
                                   DB.LogEntry logEntry, int user_id, boolean _add_new, OnDone onDone) {

        LayoutInflater factory = LayoutInflater.from(MainActivity.getInst());
        final View textEntryView = factory.inflate(R.layout.dialog_edit_log, null);

        final TextView date_tv = (TextView) textEntryView.findViewById(R.id.date_tv);
        final EditText comment_tv = (EditText) textEntryView.findViewById(R.id.comment_tv);

        Utils.StartDatePicker.bind(date_tv, logEntry.date, S.g(R.string.update_date1), false, null, -1L);
        String cur_comment = logEntry.getComment(user_id, false);
        // The title is the add-record text only in add mode with no existing comment, otherwise
        // the update-log text. A tenant name is appended as "title (name)" when it is non-empty
        // and the apartments are not empty.
        String add_new_str = (_add_new && (cur_comment == null || cur_comment.isEmpty())) ? S.g(R.string.add_record) : S.g(R.string.update_log);
        comment_tv.setText(cur_comment);
        DB.Tenant tenant = apartments.getTenantById(user_id);
        String name = tenant != null ? tenant.getNameStr() : null;
        if (name != null && !name.isEmpty() && !apartments.isEmpty())
            add_new_str = String.format("%s (%s)",add_new_str, name);
        AlertDialog.Builder alert = Utils.getCustomDialog(new Analytics.CatStr("showDialogEditLog"), add_new_str);
        alert.setView(textEntryView);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String date = date_tv.getTag().toString();
                String comment = comment_tv.getText().toString();
                // Saving first removes this tenant's comment from the original entry and then adds
                // the new text to the entry getLogEntry returns for the picked date, which is how
                // the date of a comment can be changed.
                logEntry.delComment(user_id);
                apartments.getLogEntry(date).addComment(comment, user_id);
                dialog.dismiss();
                onDone.run("new_comment");
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // Delete is offered only when editing an existing row, not in add mode.
        if (!_add_new) {
            alert.setNeutralButton(R.string.del, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    logEntry.delComment(user_id);
                    dialog.dismiss();
                    onDone.run("delComment");
                }
            });
        }

        alert.create().show();
    }

    @Override
    public void refresh1(String msg) {
        // Does nothing before the view exists or when no adapter was set because _en was false at
        // view creation.
        if (_log_list_view == null)  return;
        if (_log_list_view.getAdapter() != null)
            ((BaseAdapter) _log_list_view.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public int getTabTxtId() {
        return R.string.log;
    }
}
