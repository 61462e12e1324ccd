/*
 * Shows the child apartments of the current apartment as a list, and lets the user edit, reorder,
 * hide, delete, add and sort them. A cached list of rows is built from the current apartment and
 * read by a BaseAdapter that has three row kinds: a top row showing the empty-apartment count, a
 * normal row and an edit row. Whenever data changes, an action clears the cache and asks the
 * activity to refresh, and the next adapter read rebuilds the cache. The static edit-mode flag and
 * the static empty-only filter flag decide the rows, the menu and the generic edit buttons. Back
 * presses leave edit mode first, then leave the empty-only filter.
 */
package com.talmezo.renta;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.talmezo.renta.MainActivity._edit_mode;
import static com.talmezo.renta.Utils.*;

public class ShowApartmentsFragMainFragment extends MainFragment {

    /**
     * Alerts tab whose no-arg constructor copies the current apartment from the last constructed
     * list fragment, so an instance of that fragment must exist first; it is disabled while edit
     * mode is on.
     */
    public static class AlertsFragX extends AlertsFrag {
        public AlertsFragX() {
            super();
            setCurApartments(showApartmentsFragMainFragment.getCurApartments());
        }

        @Override
        public boolean enabled() {
            return !_edit_mode;
        }
    }

    /**
     * Counter tab built from the current apartment of the last constructed list fragment; it is
     * only added for apartments that have a parent.
     */
    public static class CounterFrag1 extends CounterFrag {
        public CounterFrag1() {
            super(showApartmentsFragMainFragment.getCurApartments(), false);
        }
    }

    /**
     * These values are what getItemViewType returns; VIEW_TYPE_COUNT must stay above the largest
     * of them so the ListView keeps a separate recycle pool for each row kind.
     */
    private final int VIEW_TYPE_APARTMENT = 0;
    private final int VIEW_TYPE_APARTMENT_INFO = 1;
    private final int VIEW_TYPE_APARTMENT_EDIT = 2;
    private final int VIEW_TYPE_COUNT = 3;
    /**
     * Stays null until initView runs; refresh1 does nothing before then.
     */
    private ListView _apartmentsView;
    private LinearLayout _apartmentsViewll;
    private LinearLayout _apartmentsViewll1;
    /**
     * Cache of the apartments to list, read through _getShowApartments; every action that changes
     * apartments or edit mode sets it to null so the next read rebuilds it.
     */
    private List<DB.Apartments> _showApartments = null;
    /**
     * Taken from the activity when the fragment is constructed and only used for logging in
     * refresh1.
     */
    private final MainActivity.FragmentHndl _fragmentHndl = MainActivity.getInst()._show_apartments_frag;
    /**
     * Holds the most recently constructed instance so the no-arg constructors of the nested tab
     * classes can reach its current apartment.
     */
    private static ShowApartmentsFragMainFragment showApartmentsFragMainFragment;
    /**
     * Read by the constructor; onBackPressed sets it to false around its refresh so no instance
     * built during that refresh turns edit mode back on.
     */
    private static boolean _auto_set_edit1 = true;
    /**
     * Static, so the empty-only filter survives new fragment instances; tapping the info row turns
     * it on and a back press at the top level turns it off.
     */
    static boolean _show_empty_apartment_mode = false;

    @Override
    public boolean onBackPressed() {
        // In edit mode, back leaves edit mode, unless the current apartment starts in edit; then
        // edit mode stays on and the press is not consumed.
        if (_edit_mode) {
            _auto_set_edit1 = false;
            if(!getCurApartments().isStartEdit())
                MainActivity.getInst().setEditMode("onBackPressed0", false);
            // Clears the cache because edit mode decides whether disabled apartments are listed.
            _showApartments = null;
            MainActivity.getInst().full_refresh2("onBackPressed");
            _auto_set_edit1 = true;
            return !getCurApartments().isStartEdit();
        }
        // Outside edit mode, a back press on the top level (no parent) while the empty-only filter
        // is on clears the filter and is consumed; in every other case it is passed on.
        if (_curApartments.prnt == null && _show_empty_apartment_mode) {
            _show_empty_apartment_mode = false;
            MainActivity.getInst().full_refresh("onBackPressed");
            return true;
        }
        return false;
    }

    /**
     * Turns on edit mode, drops the cache so disabled apartments are listed too, and refreshes.
     */
    private void onActionEdit() {
        vib();
        MainActivity.getInst().setEditMode("onActionEdit", true);
        _showApartments = null;
        MainActivity.getInst().full_refresh2("onActionEdit");
    }

    /**
     * If the current apartment starts in edit, edit mode is set from _auto_set_edit1, which is
     * false only while onBackPressed is refreshing.
     */
    public ShowApartmentsFragMainFragment() {
        super(R.layout.main_apartments_info, MainActivity.getInst()._show_apartments_frag);
        if (getCurApartments().isStartEdit())
            MainActivity.getInst().setEditMode("isStartEdit", _auto_set_edit1);
        showApartmentsFragMainFragment = this;
    }

    @Override
    public boolean onOptionsItem(MenuItem menu_item) {
        // Only edit and show/hide meters return true; add, details and billing template fall
        // through to return false after any work they do.
        switch (menu_item.getItemId()) {
            case R.id.action_add_new:
                addNewAppartmnt();
                break;
            case R.id.action_edit:
                onActionEdit();
                return true;
            case R.id.action_change_billing_template:
                break;
            case R.id.action_show_meters:
            case R.id.action_hide_meters:
                // The refresh runs from the callback given to chnMetersHide, not right after the
                // call.
                getCurApartments().chnMetersHide(new Event() {
                    @Override
                    public void exec() {
                        MainActivity.getInst().full_refresh2("action_show_meters");
                    }
                });
                return true;
            case R.id.action_details:
                showActionDetails(getCurApartments().getActionDetailsAprtmnts(ShowApartmentsFragMainFragment.this), "getActionDetailsAprtmnts");
                break;
        }
        return false;
    }

    @Override
    public List<Integer> getMenuItems() {
        // Items are added in a fixed order: undo, details when available, then edit or add,
        // billing template, and one of show or hide meters, chosen by the current meters state.
        List<Integer> res = new ArrayList<>(Collections.singletonList(R.id.action_undo));
        if (EnLog())
            _log("dbg getShowAllOptMenu show_all_opt= setting=" + getCurApartments().setting);
        if (getCurApartments() != null && getCurApartments().getActionDetailsAprtmnts(this) != null)
            res.add(R.id.action_details);
        // Edit and add swap places: outside edit mode the menu offers edit, inside it offers add.
        if (!_edit_mode)
            res.add(R.id.action_edit);
        else
            res.add(R.id.action_add_new);
        res.add(R.id.action_change_billing_template);
        res.add(getCurApartments().isMetersHide() ? R.id.action_show_meters : R.id.action_hide_meters);
        return res;
    }

    @Override
    public int getTabTxtId() {
        // An apartment with a parent lists units; a top-level one lists properties.
        return (getCurApartments() != null && getCurApartments().prnt != null) ? R.string.units : R.string.property;
    }

    @Override
    SecondaryFragment[] getSecondaryFragments() {
        // With a parent, five tabs are built and the counter tab is the fourth; at the top level,
        // four are built and there is no counter tab.
        return getCurApartments() != null && getCurApartments().prnt != null ?
                new SecondaryFragment[]{
                        new ConnectTenants().setCurApartments(getCurApartments()),
                        new AlertsFragX(),
                        new DocumentsMainFragment().setCurApartments(getCurApartments()),
                        new CounterFrag1(),
                        new ReportSecFrag().setCurApartments(getCurApartments()),
                } :
                new SecondaryFragment[]{
                        new ConnectTenants().setCurApartments(getCurApartments()),
                        new AlertsFragX(),
                        new DocumentsMainFragment().setCurApartments(getCurApartments()),
                        new ReportSecFrag().setCurApartments(getCurApartments()),
                };
    }

    /**
     * Returns the cached list as is, unless the empty-only filter is on; then it returns a new
     * list of those entries that are empty. A Sep entry counts as empty when at least one of its
     * enabled units is empty, and any other entry when isEmpty is true.
     */
    private List<DB.Apartments> getShowApartments() {
        List<DB.Apartments> res = _getShowApartments();
        if (!_show_empty_apartment_mode || res == null)
            return res;
        List<DB.Apartments> empty = new ArrayList<>();
        for (DB.Apartments ap : res) {
            if (ap.getApartmentType() == DB.Apartments.ApartmentType.Sep) {
                if (getEmptyApartmentCount(ap) > 0)
                    empty.add(ap);
            } else {
                if (ap.isEmpty())
                    empty.add(ap);
            }
        }
        return empty;
    }
    /**
     * Rebuilds the cache when it is null or empty, so an empty result is rebuilt again on each
     * call; outside edit mode, apartments whose setting is disabled are left out.
     */
    private List<DB.Apartments> _getShowApartments() {
        _log("getShowApartments _showApartments=" + _showApartments);
        if (_showApartments == null || _showApartments.size() == 0) {
            _showApartments = new ArrayList<>();
            // The true argument is passed on to getApartments as is; a null result leaves the
            // cache as an empty list.
            DB.Apartments[] subApartments = getCurApartments().getApartments(true);
            _log("getShowApartments subApartments=subApartments");
            if (subApartments != null)
                for (DB.Apartments ap : subApartments)
                    if (ap.setting.enable || _edit_mode)
                        _showApartments.add(ap);
        }
        return _showApartments;
    }

    private String getLimitAprtmntTitle() {
        // The string resource is formatted with 3 and then the total apartment count is added in
        // parentheses.
        return S.g(R.string.apartments_max_free, 3) + "(" + DB.totoalAprtmentsCnt() + ")";
    }

    /**
     * The adapter keeps no list of its own; each call reads getShowApartments, so it always
     * reflects the current cache and flags.
     */
    private BaseAdapter getApartmentsListViewAdapter(final String info) {
        _log("getApartmentsListViewAdapter info=" + info);
        return new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                return VIEW_TYPE_COUNT;
            }

            @Override
            public int getCount() {
                _log("getApartmentsListViewAdapter getCount");
                // Outside edit mode one extra row is counted for the info row; for example, 3
                // apartments give 4 rows, while edit mode gives 3.
                return _edit_mode ? getShowApartments().size() : getShowApartments().size() + 1;
            }

            @Override
            public int getItemViewType(int position) {
                // Edit mode uses edit rows only; otherwise row 0 is the info row and every other
                // row is a normal row.
                return _edit_mode ? VIEW_TYPE_APARTMENT_EDIT : position == 0 ? VIEW_TYPE_APARTMENT_INFO : VIEW_TYPE_APARTMENT;
            }

            @Override
            public Object getItem(int position) {
                _log("getApartmentsListViewAdapter getItem");
                // Outside edit mode, row 0 is the info row and the rest are shifted by one, as in getView.
                return _edit_mode ? getShowApartments().get(position) : position == 0 ? null : getShowApartments().get(position - 1);
            }

            @Override
            public long getItemId(int position) {
                _log("getApartmentsListViewAdapter getItemId");
                // The position is used as the id, so ids are not tied to apartments.
                return position;
            }

            private DB.Apartments getApartments(int position) {
                // Takes an index into the shown list, so callers must already have removed the
                // info-row offset.
                return getShowApartments().get(position);
            }

            @Override
            public View getView(final int position, final View convertView, ViewGroup parent) {
                _log("getApartmentsListViewAdapter getView " + position);
                // Outside edit mode the position is lowered by one before getViewNorm, so list row
                // 2 shows apartment index 1.
                return _edit_mode ?
                        getViewEdit(position, convertView) :
                        position == 0 ?
                                getViewApartmentInfo(position, convertView) :
                                getViewNorm(position - 1, convertView);
            }

            // Holds the widgets of an edit row and the apartment it is bound to right now; the
            // name watcher reads curApartments at the time of each change.
            class ViewHolderEdit {
                DB.Apartments curApartments;
                EditText apart_new_name;

                ImageView apart_type_iv;
                ImageView up_iv;
                ImageView down_iv;
                ImageView shown_iv;
                ImageView del_iv;

                LinearLayout select_apartment_ll;

                ViewHolderEdit(DB.Apartments curApartments) {
                    this.curApartments = curApartments;
                }
            }

            // Holds the widgets of a normal row; its apartment is final, so getViewNorm reuses a
            // row only for the same apartment.
            class ViewHolderNorm {
                final DB.Apartments curApartments;
                TextView apart_title;
                TextView apart_alert_stat;

                ImageView apart_type_iv;

                LinearLayout select_apartment_ll;

                ViewHolderNorm(DB.Apartments curApartments) {
                    this.curApartments = curApartments;
                }
            }

            // Sep and Unit have their own icons; every other type uses the default apartment icon.
            int getApartTypeIcon(DB.Apartments curApartments) {
                switch (curApartments.getApartmentType()) {
                    case Sep:
                        return R.drawable.apartmenta;
                    case Unit:
                        return R.drawable.apartmentb;
                    default:
                        return R.drawable.apartment;
                }
            }

            // Reuses the recycled row when its tag is an edit holder, inflating and wiring the
            // name field once otherwise; the listeners set below are set again on each call so
            // they act on this call's apartment.
            public View getViewEdit(final int position, View convertView) {
                final DB.Apartments curApartments = getApartments(position);
                ViewHolderEdit viewHolder = null;
                if (convertView != null)
                    viewHolder = (ViewHolderEdit) convertView.getTag();
                _log("getApartmentsListViewAdapter getView " + position + " getViewEdit 0");
                if (viewHolder == null) {
                    _log("getApartmentsListViewAdapter getView " + position + " getViewEdit 1 " + viewHolder);
                    viewHolder = new ViewHolderEdit(curApartments);
                    LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_select_apartmnt_edit, null);
                    viewHolder.apart_new_name = convertView.findViewById(R.id.apart_new_name);
                    viewHolder.select_apartment_ll = convertView.findViewById(R.id.select_apartment_ll);
                    convertView.setTag(viewHolder);
                    final ViewHolderEdit finalViewHolderEdit = viewHolder;

                    viewHolder.apart_new_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            _log("getApartmentsListViewAdapter apart_new_name.setOnClickListener");
                        }
                    });
                    viewHolder.apart_new_name.addTextChangedListener(new MyTextWatcher() {
                        @Override
                        public void afterTextChanged(Editable editable) {
                            _log("getApartmentsListViewAdapter afterTextChanged");
                            // Each text change writes the field straight into the bound
                            // apartment's name, with no separate save step.
                            finalViewHolderEdit.curApartments.setName(finalViewHolderEdit.apart_new_name.getText().toString());
                        }
                    });
                    viewHolder.apart_type_iv = convertView.findViewById(R.id.apart_type_iv);
                    viewHolder.up_iv = convertView.findViewById(R.id.up_iv);
                    viewHolder.down_iv = convertView.findViewById(R.id.down_iv);
                    viewHolder.shown_iv = convertView.findViewById(R.id.shown_iv);
                    viewHolder.del_iv = convertView.findViewById(R.id.del_iv);
                }
                // The holder must be bound to the new apartment before setText, since setText
                // fires the watcher; in the other order, the apartment previously shown in this
                // row would be renamed with this one's name.
                viewHolder.curApartments = curApartments;
                viewHolder.apart_new_name.setText(curApartments.setting.name);

                // INVISIBLE rather than GONE keeps the space, so the arrows line up across rows;
                // the first row cannot move up and the last cannot move down, since getCount
                // equals the list size in edit mode.
                viewHolder.up_iv.setVisibility(position == 0 ? ImageView.INVISIBLE : View.VISIBLE);
                viewHolder.down_iv.setVisibility(position == getCount() - 1 ? ImageView.INVISIBLE : View.VISIBLE);
                viewHolder.shown_iv.setImageResource(!curApartments.setting.enable ?
                        R.drawable.hide :
                        R.drawable.shown);
                viewHolder.shown_iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips visibility, shows a short toast, then clears the cache and
                        // refreshes; the apartment stays listed because edit mode lists disabled
                        // apartments too.
                        curApartments.setting.enable = !curApartments.setting.enable;
                        Toast.makeText(MainActivity.getInst(),
                                curApartments.setting.enable ?
                                        R.string.apprtment_shown : R.string.hide, Toast.LENGTH_SHORT).show();
                        _showApartments = null;
                        MainActivity.getInst().full_refresh("shown_iv");
                    }
                });
                viewHolder.del_iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation with the quoted apartment name; only OK deletes it
                        // from the current apartment, while cancel only refreshes.
                        AlertDialog.Builder builder = getCustomDialog(new Analytics.CatStr("del"),
                                S.g(R.string.del_0, addQuotIfSpace(curApartments.getName())));

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ShowApartmentsFragMainFragment.this._curApartments.del(curApartments);
                                _showApartments = null;
                                MainActivity.getInst().full_refresh("del_iv");
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainActivity.getInst().full_refresh("del_iv");
                            }
                        });
                        builder.show();
                    }
                });
                viewHolder.apart_type_iv.setImageResource(getApartTypeIcon(curApartments));
                viewHolder.up_iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves the apartment within its parent, then drops the cache so the new
                        // order is read back.
                        ShowApartmentsFragMainFragment.this._curApartments.up(curApartments);
                        _showApartments = null;
                        MainActivity.getInst().full_refresh("up_iv");
                    }
                });
                viewHolder.down_iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowApartmentsFragMainFragment.this._curApartments.down(curApartments);
                        _showApartments = null;
                        MainActivity.getInst().full_refresh("down_iv");
                    }
                });
                // Passes the row layout to the search helper, since this fragment reports search
                // support.
                UpdateOnSearch(viewHolder.select_apartment_ll);
                return convertView;
            }

            // Inflates a fresh row on every call and never reuses convertView, so the text and
            // visibility always match the current empty count.
            private View getViewApartmentInfo(int position, View convertView) {
                final String emptyInfo = getEmptyApartmentInfo();
                LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_alert_info_data_sep, null);
                LinearLayout ll = convertView.findViewById(R.id.ll_sep);
                TextView date_sep = convertView.findViewById(R.id.date_sep);
                date_sep.setText(emptyInfo);
                // Tapping turns on the empty-only filter; once it is on, taps do nothing and only
                // a back press clears it.
                date_sep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!_show_empty_apartment_mode) {
                            vib();
                            _show_empty_apartment_mode = true;
                            MainActivity.getInst().full_refresh2("_show_empty_apartment_mode");
                        }
                    }
                });
                // With nothing to show, the row is collapsed to a height of 1 and hidden, so no
                // blank gap stays at the top of the list.
                if (emptyInfo == null || emptyInfo.isEmpty()) {
                    convertView.setLayoutParams(new AbsListView.LayoutParams(0, 1));
                    convertView.setVisibility(View.GONE);
                } else
                    convertView.setVisibility(View.VISIBLE);
                return convertView;
            }

            // Inflates a new row unless the recycled row's holder is bound to this same apartment,
            // so in practice rows are reused only when the same apartment comes back to the same
            // view.
            public View getViewNorm(int position, View convertView) {
                final DB.Apartments curApartments = getApartments(position);

                ViewHolderNorm viewHolder = null;
                if (convertView != null) {
                    viewHolder = (ViewHolderNorm) convertView.getTag();
                }
                if (viewHolder == null || viewHolder.curApartments != curApartments) {
                    viewHolder = new ViewHolderNorm(curApartments);
                    LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_select_apartmnt, null);
                    convertView.setTag(viewHolder);
                    LinearLayout ll = convertView.findViewById(R.id.connect_tenant_ll);
                    // Both row layouts are passed to chkReversLayout1; the holder keeps the second
                    // one, which search uses.
                    chkReversLayout1(ll);
                    ll = convertView.findViewById(R.id.select_apartment_ll);
                    chkReversLayout1(ll);
                    viewHolder.apart_title = convertView.findViewById(R.id.apart_title);
                    viewHolder.apart_alert_stat = convertView.findViewById(R.id.apart_stat);
                    viewHolder.apart_type_iv = convertView.findViewById(R.id.apart_type_iv);
                    viewHolder.select_apartment_ll = ll;
                }

                final String apart_title_txt = curApartments.getTitle();
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            vib();
                            final String info = "home_btn::click(" + apart_title_txt + ")";
                            // The open goes through chkPro; the or-condition is set for Sep
                            // apartments, and on OK a progress step with 13 switches the
                            // activity's current apartment to this one.
                            chkPro(getChkProOps(info, false).setOr_cond(curApartments.getApartmentType() == DB.Apartments.ApartmentType.Sep).setOnOk(new Utils.Event() {
                                @Override
                                public void exec() {
                                    ShowProgress(13, new Event() {
                                        @Override
                                        public void exec() {
                                            MainActivity.getInst().onUpdateCurApartments(curApartments, info);
                                        }
                                    });
                                }
                            }));
                        } catch (Exception e) {
                            // Any exception in the click is passed to showAlert with its own code,
                            // not rethrown.
                            showAlert(1225L, e);
                        }
                    }
                });
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press runs the same path as choosing the edit item from the
                        // activity's options menu.
                        MainActivity.getInst().onOptionsItemSelected(MainActivity.getInst()._id2Menu.get(R.id.action_edit));
                        return true;
                    }
                });
                viewHolder.apart_title.setText(apart_title_txt);
                // updateNextDateTextView fills the status text; when it returns no bar, the
                // animation id 0 is passed to updateAnim.
                DB.StatusBar bar = curApartments.updateNextDateTextView("apart_alert_stat",
                        viewHolder.apart_alert_stat, true);
                viewHolder.apart_type_iv.setImageResource(getApartTypeIcon(curApartments));
                updateAnim(bar != null ? bar.anim_id : 0, viewHolder.apart_type_iv);
                UpdateOnSearch(viewHolder.select_apartment_ll);
                return convertView;
            }
        };
    }

    /**
     * Counts empty apartments under the current apartment; the info row shows this count.
     */
    private int getEmptyApartmentCount() {
        return getEmptyApartmentCount(getCurApartments());
    }

    /**
     * Counts recursively: null or disabled entries give 0, Sep sums its enabled units, and Unit
     * and Norm give 1 when empty. For example, a Sep with three enabled units, two of them empty,
     * plus one disabled empty unit, gives 2.
     */
    private static int getEmptyApartmentCount(DB.Apartments curApartments) {
        if (curApartments == null)
            return 0;
        if (!curApartments.setting.enable)
            return 0;
        switch (curApartments.getApartmentType()) {
            case Sep:
                int cnt = 0;
                List<DB.Apartments> units = curApartments.apartments;
                if (units != null)
                    for (DB.Apartments ap : units)
                        if (ap.setting.enable)
                            cnt += getEmptyApartmentCount(ap);
                return cnt;

            case Unit:
            case Norm:
                return curApartments.isEmpty() ? 1 : 0;
        }
        // Reached only for a type not listed in the switch.
        return 0;
    }

    private String getEmptyApartmentInfo() {
        int cnt = getEmptyApartmentCount();
        // An empty string tells getViewApartmentInfo to collapse the info row.
        if (cnt <= 0)
            return "";
        // Chooses the singular string for one and the plural for more; with the filter on, the
        // text is wrapped in << and >> to show that the filter is active.
        String s = S.g(cnt == 1 ? R.string.apartment_empty_count : R.string.apartments_empty_count, cnt);

        return _show_empty_apartment_mode ? "<<" + s + ">>" : s;
    }

    /**
     * Builds a new adapter on each refresh instead of notifying the old one; the list container is
     * hidden when there is nothing to show.
     */
    public void refresh1(String info2) {
        if (EnLog() && _fragmentHndl != null)
            _log("refresh1::3" + _fragmentHndl.getName());
        if (_apartmentsView == null)
            return;
        BaseAdapter baseAdapter = getApartmentsListViewAdapter(info2);
        if (EnLog())
            _log("dbg baseAdapter.getCount()=" + baseAdapter.getCount());
        _apartmentsView.setAdapter(baseAdapter);
        _apartmentsViewll.setVisibility(getShowApartments().size() > 0 ? View.VISIBLE : View.GONE);
        final int gravity = _edit_mode ? Gravity.TOP : Gravity.CENTER;
        // Config.APARTMENT_GRAVITY_TOP forces top gravity; otherwise edit mode uses top and normal
        // mode centers the list.
        _apartmentsViewll1.setGravity(Config.APARTMENT_GRAVITY_TOP ? Gravity.TOP : gravity);
    }

    /**
     * Binds the list and its two containers, then fills them; refresh1 returns early until this
     * has run.
     */
    void initView(View v) {
        _log("initView()");
        _apartmentsView = v.findViewById(R.id.apartment_info_gv);
        _apartmentsViewll = v.findViewById(R.id.apartment_info_ll);
        _apartmentsViewll1 = v.findViewById(R.id.apartment_info_ll1);
        // The item click listener does nothing; normal rows set their own click and long-click
        // listeners in getViewNorm.
        _apartmentsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView parent, View view, int position, long rowid) {
            }
        });
        refresh1("_apartmentsView");
    }

    @Override
    public int getGenEditAnim(int idx) {
        // The fade-in is used for every index in edit mode and no animation is used otherwise.
        return _edit_mode ? R.anim.fade_in : 0;
    }

    /**
     * The return value is a status code: negative values mean no tooltip was added and positive
     * ones tell which tooltip was added; -40 means the activity has no generic edit buttons yet.
     */
    @Override
    public int updateToolTipView() {
        if (MainActivity.getInst()._gen_edit_iv == null)
            return -40;
        if (getGenEditImg(0) == R.drawable.add && MainActivity.getInst()._gen_edit_iv[0].getVisibility() == View.VISIBLE) {
            // With more than two child apartments no add tooltip is added.
            if (getCurApartments().apartments != null && getCurApartments().apartments.size() > 2) {
                return -21;
            } else if (getGenEditImg(1) == R.drawable.save && MainActivity.getInst()._gen_edit_iv[1].getVisibility() == View.VISIBLE) {
                MainActivity.getInst().addToolTipView(MainActivity.getInst()._gen_edit_iv[1], R.string.add_and_save);
                return 2;

            } else {
                // Only a Sep apartment gets an add tooltip: a head apartment is told to add a new
                // apartment and any other to add units.
                switch (getCurApartments().getApartmentType()) {
                    case Sep:
                        if (getCurApartments().isHead())
                            MainActivity.getInst().addToolTipView(MainActivity.getInst()._gen_edit_iv[0], R.string.add_new_apartment);
                        else
                            MainActivity.getInst().addToolTipView(MainActivity.getInst()._gen_edit_iv[0], R.string.add_units);
                        return 1;

                }
            }
            return -22;
        } else if (_showApartments != null && getGenEditImg(0) == R.drawable.edit && MainActivity.getInst()._gen_edit_iv[0].getVisibility() == View.VISIBLE) {
            // Outside edit mode, the first cached apartment that asks for a tooltip gets one on
            // the list view for 3 seconds, naming that apartment; the search stops there.
            for (int i = 0; i < _showApartments.size(); i++) {
                if (_showApartments.get(i).needToolTip()) {
                    MainActivity.getInst().addToolTipView(_apartmentsView,
                            S.g(R.string.update_apartment) + "\n(" + _showApartments.get(i).getName() + ")", 3 * 1000L);
                    return 3;
                }
            }
        }
        return -24;
    }

    @Override
    public int getGenEditImg(int i) {
        // Only slot 0 has an image, add in edit mode and edit otherwise; -1 marks a slot with no
        // image.
        if (_edit_mode) {
            if (i == 0)
                return R.drawable.add;
        } else {
            if (i == 0)
                return R.drawable.edit;
        }
        return -1;
    }

    @Override
    public Runnable getGenEditClick(int id) {
        // Only slot 0 has an action; any other id gets null.
        switch (id) {
            case 0:
                return _edit_mode ? new Runnable() {
                    @Override
                    public void run() {
                        // With no listed apartments it goes straight to adding one; otherwise it
                        // offers a choice dialog.
                        int cnt = getShowApartments().size();

                        if (cnt == 0) {
                            addNewAppartmnt();
                            return;
                        }
                        SingleChoiceDialog dialog = new SingleChoiceDialog(new Analytics.CatStr(""), R.string.choose__);

                        dialog.addOpt(true, (dialog.new Opt(R.string.add_new_apartment) {
                            @Override
                            void onClick() {
                                addNewAppartmnt();
                            }
                        }));
                        // Sorting is offered only when there are at least two apartments; the
                        // label shows the current sort_up direction.
                        if (cnt > 1)
                            dialog.addOpt((dialog.new Opt(_curApartments.sort_up ? R.string.sort_up_ascending : R.string.sort_down_descending) {
                                @Override
                                void onClick() {
                                    // The sort runs in the progress runnable, then the UI runnable
                                    // clears the cache and refreshes.
                                    MainActivity.getInst().runUiAfterThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _showApartments = null;
                                            // The toast reads sort_up before it is flipped, so it
                                            // names the same direction as the option label the
                                            // user picked; the flip makes the next dialog offer
                                            // the other direction.
                                            Toast.makeText(MainActivity.getInst(),
                                                    _curApartments.sort_up ?
                                                            R.string.sort_up_ascending : R.string.sort_down_descending,
                                                    Toast.LENGTH_LONG).show();
                                            _curApartments.sort_up = !_curApartments.sort_up;
                                            MainActivity.getInst().full_refresh("sort");
                                        }
                                    }, new ProgressRunnable() {
                                        @Override
                                        public void run(SEvent event) {
                                            _curApartments.sort();
                                        }
                                    });
                                }
                            }));
                        if (cnt > 0)
                            dialog.addOpt((dialog.new Opt(R.string.save) {
                                @Override
                                void onClick() {
                                    // Saving is done through onBackPressed, which leaves edit mode
                                    // and refreshes.
                                    onBackPressed();
                                }
                            }));
                        dialog.show();
                    }
                } :
                        new Runnable() {
                            @Override
                            public void run() {
                                onActionEdit();
                            }
                        };

        }
        return null;
    }

    /**
     * Shows a dialog for naming a new child apartment; it opens only after chkPro lets it through,
     * and OK adds the apartment, clears the cache and refreshes.
     */
    void addNewAppartmnt() {
        vib();
        // Unit mode applies when the current apartment already has children and has a parent; then
        // the type selector is hidden and the hint asks for a unit name.
        boolean add_unit_mode = getCurApartments().haveChild() && getCurApartments().prnt != null;

        AlertDialog.Builder builder = getCustomDialog(new Analytics.CatStr("add_unit"), add_unit_mode ? R.string.add_unit : R.string.add_new_apartment);

        View dialogView = ((LayoutInflater) MainActivity.getInst().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_add_new_apartmrnt, null);
        builder.setView(dialogView);
        final RadioGroup select_new_type_rg = dialogView.findViewById(R.id.select_new_type_rg);
        final EditText add_new_aprt_et = dialogView.findViewById(R.id.add_new_aprt_et);
        LinearLayout select_new_aprtmnt = dialogView.findViewById(R.id.select_add_new_aprtmnt);
        if (add_unit_mode) {
            select_new_aprtmnt.setVisibility(View.GONE);
            add_new_aprt_et.setHint(R.string.unit_name);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The Sep flag comes from the checked radio button; in unit mode the selector is
                // hidden, but its checked state is still read.
                getCurApartments().addNew(add_new_aprt_et.getText().toString(),
                        select_new_type_rg.getCheckedRadioButtonId() == R.id.select_new_sep_rb);
                _showApartments = null;
                MainActivity.getInst().full_refresh("add_new_aprt_et");
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        // OK is enabled only for a non-empty name that no child of the current apartment already
        // has; for example, typing an existing name disables it again.
        add_new_aprt_et.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String newName = add_new_aprt_et.getText().toString();
                boolean valid = newName != null && !newName.isEmpty() && getCurApartments().get(newName) == null;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
            }
        });
        chkPro(getChkProOps("add_aprt", true).setOnOk(new Utils.Event() {
            @Override
            public void exec() {
                // OK is disabled after show because the dialog's buttons are read after it is
                // shown, so typing a valid name is required before adding.
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        }));
    }

    /**
     * Builds the chkPro options used both to open an apartment and to add one; the or-condition
     * comes from testMaxProAprtment with the given flag.
     */
    private ChkProOps getChkProOps(String inf, boolean stbr) {
        return new ChkProOps(inf).setTitle(getLimitAprtmntTitle()).
                setOr_cond(testMaxProAprtment(getCurApartments(), stbr)).
                setTryBtn(tryPro4MaxAprt()).setShownPerDay(tryPro4MaxAprtShownPerDay());
    }

    /**
     * Search is always supported, which is why both row kinds are passed to UpdateOnSearch.
     */
    @Override
    public boolean IsSupportSearch() {
        return true;
    }

    /**
     * All log lines of this class go out under the same tag.
     */
    private static void _log(String s) {
        logv("ShowApartmentsFragMainFragment", "" + s);
    }
}
