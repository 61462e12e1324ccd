/*
 * Shows an apartment's electricity or water meter readings in one of two modes. When the fragment
 * is built for a Sep apartment, it opens in summary mode (sepCounterShown): one row per entry of
 * _all_list, filled by the inner SepCounterFrag1 adapter. Tapping a row switches _curApartments to
 * that entry and shows its full reading history through getCounterInfoAdapter, and back restores
 * the summary. Readings are entered through showUpdateCurCounterDialog. After each save,
 * onConterUpdated works out a new value for the unit flagged as auto counter and asks before
 * writing it. The counter type is read from the radio group in _view, so almost every method needs
 * onCreateView to have run first.
 */
package com.talmezo.renta;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the apartment being displayed, the apartment it was constructed for, and the flattened
 * group list. The group list is fixed at construction.
 */
public abstract class CounterFrag extends SecondaryFragment {
    /**
     * Every trace from this class goes through Utils.logv under the tag "CounterFrag".
     */
    private static void _log(String msg){
        Utils.logv("CounterFrag", msg);
    }
    /**
     * True while the summary of the whole group is displayed rather than one apartment's history.
     * It is set from the apartment type in the constructor, cleared when a summary row is tapped,
     * and set again by onBackPressed.
     */
    public boolean sepCounterShown=true;
    /**
     * Static, so it is shared by every instance. While false, refresh1 and updateCounters attach
     * no adapter to the list. Only the first press of button 0 sets it to true, and nothing in
     * this class sets it back to false.
     */
    static boolean _en = false;

    /**
     * Only button 0 has an image; every other button gets 0. The icon stays the refresh icon until _en
     * is set.
     */
    @Override public int getGenEditImg(int index){
        switch (index)
        {
            case 0: return _en? R.drawable.edit:R.drawable.refresh_icon;
        }
        return 0;
    }

    /**
     * Picks button 0's action from the current state. Before _en is set it is a full refresh. In
     * single-apartment mode it opens the update dialog. In summary mode it opens a chooser of
     * group members. A null return means the button has no action.
     */
    @Override public Runnable getGenEditClick(int index){
        _log("getGenEditClick");
        if (index!=0)
            return null;
        // The first press sets _en before the refresh runs, so the redrawn fragment gets adapters
        // and getGenEditImg switches to the edit icon.
        if (!_en) return new Runnable() {
                @Override public void run() {
                    _en=true;
                    Utils.ShowProgress(2, ()->{
                        MainActivity.getInst().full_refresh("en");
                    });
                }
            };
        if (!sepCounterShown) return new Runnable() {
                @Override public void run() {
                    showUpdateCurCounterDialog1("edit_iv");
                }
            };
        // The chooser hands clicks to the summary adapter, so it is offered only once
        // updateCounters has attached that adapter, which happens only in summary mode with _en
        // set.
        if (_all_list==null || _all_list.length==0 || _view==null)
            return null;
        final ListView listView = (ListView)_view.findViewById(R.id.counters_info_lv);
        if (!(listView.getAdapter() instanceof SepCounterFrag1.SepCounterBaseAdapter))
            return null;
        // every unit needs a name to be offered as an option
        for (int _i = 0;_i < _all_list.length;_i++)if (_all_list[_i].getName()==null || _all_list[_i].getName().length()==0)
            return null;
        return new Runnable() {
                @Override public void run() {
                    // The title uses the counter type selected at click time, not at the time the
                    // Runnable was built.
                    final String cnt_title=S.g(R.string.update_counter_0, MainActivity.getCounterTxt(getCounterType(), false));
                    final SingleChoiceDialog opts_sel_dialog =
                       new SingleChoiceDialog(new Analytics.CatStr("update_counter"), cnt_title);
                    for (int i=0; i< _all_list.length; i++){
                        // Option i and summary row i both refer to the same _all_list entry while
                        // _curApartments is the Sep apartment, because both start with that
                        // apartment and then follow getApartments(false).
                        final int finalI = i;
                        opts_sel_dialog.addOpt(i==0,
                                        opts_sel_dialog.new Opt(_all_list[i].getName()) {
                                            @Override void onClick() {
                                                // The adapter is fetched again at click time because
                                                // refresh1 or updateCounters may have replaced it
                                                // since the Runnable was built.
                                                SepCounterFrag1.SepCounterBaseAdapter adapter =
                                                        (SepCounterFrag1.SepCounterBaseAdapter)
                                                                (listView.getAdapter());
                                                if (adapter != null)
                                                    adapter.showUnitCounterDialog(finalI);
                                            }
                                        })
                                       .setLvl(-i);
                    }
                   opts_sel_dialog.show();

                }
            };
    }
    /**
     * Holds the Sep apartment at index 0, followed by its child apartments in getApartments(false)
     * order. It is null when the original apartment is neither Sep nor Unit.
     */
    final DB.Apartments _all_list[];
    /**
     * Builds the flattened group list. For example, a Sep apartment with children A and B gives
     * [Sep, A, B], and a Sep apartment with no children gives a one-element array.
     */
    DB.Apartments[] getAllAprtmntList(DB.Apartments sep){
        _log("getAllAprtmntList");
        DB.Apartments[] children = sep.getApartments(false);
        DB.Apartments[] res = new DB.Apartments[children.length+1];
        res[0]=sep;
        for (int i = 0;i < children.length;i++)
            res[i+1]=children[i];
        return res;
    }
    /**
     * For a Unit, the list is built from its parent prnt, so every member of one group gets the
     * same list.
     */
    DB.Apartments[] getAllAprtmntList(){
        if (_curApartmentsOrig.getApartmentType()== DB.Apartments.ApartmentType.Sep)
            return getAllAprtmntList(_curApartmentsOrig);
        else if (_curApartmentsOrig.getApartmentType()== DB.Apartments.ApartmentType.Unit)
            return getAllAprtmntList(_curApartmentsOrig.prnt);
        else return null;
    }
    /**
     * _curApartmentsOrig must be assigned before getAllAprtmntList runs, because that method reads
     * it. Only a Sep apartment starts in summary mode.
     */
    public CounterFrag(DB.Apartments cur_apartment, boolean unused)  {
    sepCounterShown=cur_apartment.getApartmentType()== DB.Apartments.ApartmentType.Sep;
        _curApartments = cur_apartment;
    _curApartmentsOrig =_curApartments;
    _all_list = getAllAprtmntList();
    }
    /**
     * Logs the status returned by the worker. An empty string means the confirmation dialog was
     * shown; any other text names the check that stopped the calculation.
     */
    public String onConterUpdated(DB.Apartments.CountersInfo updatedCountersInfo, String updated_date){
        _log("onConterUpdated");
        String res = _onConterUpdated(updatedCountersInfo, updated_date);
        _log("onConterUpdated "+res);
        return res;
    }
    /**
     * Sets the auto unit's reading for updated_date to its earlier reading plus the main meter's
     * change, minus the changes of every other member, measured from a base date up to
     * updated_date. It returns early with a status text whenever data for that calculation is
     * missing.
     */
    public String _onConterUpdated(DB.Apartments.CountersInfo updatedCountersInfo, String updated_date){
        // Saving the auto unit's own reading never triggers a recalculation.
        if (updatedCountersInfo.isAutoCnt())
            return "updatedCountersInfo.isAutoCnt()";
        if (_all_list == null)
            return "_all_list==null";
        DB.Apartments sepApartments = null;
        if (_curApartmentsOrig.getApartmentType() == DB.Apartments.ApartmentType.Unit)
            sepApartments = _curApartmentsOrig.prnt;
        else if (_curApartmentsOrig.getApartmentType() == DB.Apartments.ApartmentType.Sep)
            sepApartments = _curApartmentsOrig;
        if (sepApartments == null)return "sepApartments == null";
        // refresh1 refuses to flag a second auto unit in the same group, so at most one is looked
        // up here.
        DB.Apartments autoCntUnit  = sepApartments.getAutoCntUnit(getCounterType());
        if (autoCntUnit==null)
            return "autoCntUnit==null";

        List<String> cntUpdatedDates1 = autoCntUnit.getCntUpdatedDates1(getCounterType());
        cntUpdatedDates1.remove(updated_date);
        DB.Apartments.CountersInfo auto_cnt_cnts = autoCntUnit.getCountsInfo(getCounterType());
        // Finds the base date by walking the auto unit's other dates, stopping at the first date
        // whose value differs from the one before it. For values 5, 5, 7 on d1, d2, d3 the base is
        // d2. With no other dates the base stays null.
        String before_updated_date=null;
        for (String dt:cntUpdatedDates1){
            if (before_updated_date==null)before_updated_date=dt;
            DB.CounterInfo d1 = auto_cnt_cnts.get(before_updated_date);
            DB.CounterInfo d2 = auto_cnt_cnts.get(dt);
            if (d1.getIntVal()!=d2.getIntVal())break;
            before_updated_date=dt;
        }
        // Index 0 is the Sep apartment's main meter, so its change is added, and each other
        // member's change is subtracted. Example: main 100→160 (+60), unit A 40→70 (+30), auto
        // unit skipped, which gives 30.
        double auto_cnt_cnt_val_par_dif = 0.0;
        for (int i=0;i<_all_list.length;i++){
            if (_all_list[i]==autoCntUnit)continue;
            // A dummy entry for any member aborts the whole calculation.
            if (_all_list[i].isDumyCountEntry(getCounterType()))
                return "getDumyCountEntry";
            DB.Apartments.CountersInfo countersInfo1 = _all_list[i].getCountsInfo(getCounterType());
            if (countersInfo1==null)
                return "countersInfo==null";
            // Every member other than the auto unit needs a reading dated exactly updated_date.
            // Otherwise the returned text names the index, name and date that were missing.
            DB.CounterInfo counterInfo1 = countersInfo1.get(updated_date);
            if (counterInfo1==null)
                return "counterInfo1==null"+i+","+_all_list[i].getName()+","+updated_date;
            DB.Apartments.CountersInfo countersInfo0 = _all_list[i].getCountsInfo(getCounterType());
                if (countersInfo0==null)
                    return "countersInfo0==null";
                DB.CounterInfo counterInfo0;

                // With no base date, each member's full reading on updated_date counts as its
                // change.
                if (before_updated_date !=null)
                    counterInfo0 = countersInfo0.get(before_updated_date);
                else counterInfo0=null;
            double dif = counterInfo1.getIntVal() - (counterInfo0==null?0.0: counterInfo0.getIntVal());
            if (i==0)
                auto_cnt_cnt_val_par_dif += dif;
            else auto_cnt_cnt_val_par_dif -= dif;
        }
        DB.CounterInfo cur_auto_cnt_info;
        // If the auto unit's current reading is itself dated updated_date, the previous reading is
        // used as the base. This stops the same date's difference from being added twice on a
        // second save.
        if (autoCntUnit.getCountsInfo(getCounterType()).getCurCounterInfo().getDate().equals(updated_date))
            cur_auto_cnt_info = autoCntUnit.getCountsInfo(getCounterType()).getPrevCounterInfo();
        else cur_auto_cnt_info = autoCntUnit.getCountsInfo(getCounterType()).getCurCounterInfo();
        double auto_cnt_cnt_val_pre= cur_auto_cnt_info!=null?cur_auto_cnt_info.getIntVal():0.0;
        // This is the "from" value shown to the user: the auto unit's existing reading on that
        // date, or otherwise its current reading.
        DB.CounterInfo auto_cnt_current_upd_dia = autoCntUnit.getCountsInfo(getCounterType()).find(updated_date);
        double auto_cnt_cnt_val_current;
        if (auto_cnt_current_upd_dia!=null)auto_cnt_cnt_val_current = auto_cnt_current_upd_dia.getIntVal();
        else auto_cnt_cnt_val_current = autoCntUnit.getCountsInfo(getCounterType()).getCurCounterInfo().getIntVal();
        // Example: base reading 20 and a difference of 30 give a proposed value of 50. The
        // difference is passed through Utils.double2XX before it is added.
        double auto_cnt_cnt_val0 = auto_cnt_cnt_val_pre + Utils.double2XX(auto_cnt_cnt_val_par_dif);
        // A negative result is raised to zero only when there was no base date.
        if ( auto_cnt_cnt_val0 < 0.0 && before_updated_date ==null)
            auto_cnt_cnt_val0=0.0;
        // Shows "old -> new" when the two values differ, and only the new value when they are the
        // same.
        String auto_de1 = auto_cnt_cnt_val_current !=auto_cnt_cnt_val0?(auto_cnt_cnt_val_current +" -> "+auto_cnt_cnt_val0): (""+auto_cnt_cnt_val0);
        String msg = autoCntUnit.getName()+(Utils.getCurDateStr().equals(updated_date)?"":(" "+updated_date))+":\n"+ S.g(R.string.auto_update_from_0_to_0, MainActivity.getCounterTxt(getCounterType(),true), auto_de1);
        // A proposed value below the existing one adds the illegal_auto_cnt warning, and the
        // positive button then reads its_ok instead of ok.
        if (auto_cnt_cnt_val_current >auto_cnt_cnt_val0)
            msg = msg+"\n"+S.g(R.string.illegal_auto_cnt, "");

        final DB.Apartments.CountersInfo cntInfo = autoCntUnit.getCountsInfo(getCounterType());
        final double finalAuto_cnt_cnt_val = auto_cnt_cnt_val0;
        AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("auto_update"), msg);
        builder.setPositiveButton(auto_cnt_cnt_val_current >auto_cnt_cnt_val0?R.string.its_ok:R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirmation, the written entry's bill flag is copied from the edited
                // counter's testIsBill for the same date, and the summary list is redrawn.
                boolean is_paid = updatedCountersInfo.testIsBill(updated_date);
                cntInfo.update(updated_date, ""+finalAuto_cnt_cnt_val, is_paid, false);
                sepCounterFrag.updateCounters();
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)                         {
                            }
                });
        builder.create().show();
        return "";
    }
    /**
     * Returning non means no counter type is forced. An override that returns e or w makes
     * refresh1 select that radio button and open the update dialog.
     */
    public DB.CounterType getRefreshCounterType(){return DB.CounterType.non;}
    @Override
    public boolean enabled(){
        // The tab is disabled while the app is in edit mode or when meters are hidden for the
        // current apartment.
        return !MainActivity._edit_mode && !_curApartments.isMetersHide();
        }
    /**
     * Legend for the row markers, shown below the list in parentheses. getView calls add to it as
     * rows are drawn.
     */
    String _row_info_tv="";
    /**
     * An id of 0 clears the legend. Any other id appends pref plus the string once, skipping it if
     * already present. Example: "*" with main_cnt, then "**" with is_auto_cnt, gives "(*X , **Y)",
     * where X and Y are those strings.
     */
    void update_row_info_tv(int id, String pref){
        if (id==0){
            // Returning early when the legend is already empty avoids touching the TextView when
            // nothing would change.
            if (_row_info_tv.isEmpty())return;
            _row_info_tv = "";
        }else{
            String msg = pref+S.g(id);
            if (_row_info_tv.contains(msg))return;
            if (_row_info_tv.length()>0)_row_info_tv += " , ";
            _row_info_tv += msg;
        }
        TextView row_info_tv = (TextView) (_view.findViewById(R.id.row_info_tv));
        if (_row_info_tv!=null && _row_info_tv.trim().length()>0)
            row_info_tv.setText("("+_row_info_tv+")");
        else
         row_info_tv.setText("");
    }
    @Override
    public void refresh1(String by){
        _log("refresh1 "+by);

        if (_view==null)return;

        // The legend is cleared first so that rows drawn afterwards rebuild it from scratch.
        update_row_info_tv(0,"");

        CheckBox counter_opt_cb = (CheckBox) _view.findViewById(R.id.counter_opt_cb);
        CheckBox show_diff_cnt = (CheckBox) (_view.findViewById(R.id.show_diff_cnt));
        // The diff checkbox is visible only in single-apartment mode. Clicking it re-runs refresh1
        // so every row is recomputed in the new display mode.
        show_diff_cnt.setVisibility(sepCounterShown?View.INVISIBLE:View.VISIBLE);
        show_diff_cnt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                refresh1("show_diff_cnt_cb");
            }
        });
        // The auto-counter checkbox applies only to Unit apartments.
        if (_curApartments.getApartmentType()== DB.Apartments.ApartmentType.Unit) {
            counter_opt_cb.setVisibility(View.VISIBLE);
            counter_opt_cb.setText(R.string.is_auto_cnt);
            counter_opt_cb.setOnCheckedChangeListener(null);
            counter_opt_cb.setChecked(_curApartments.isAutoCnt(getCounterType()));
            final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the option on is refused when the parent already has an auto unit
                    // for this counter type. Unchecking the box from that dialog fires this
                    // listener again through the else branch, which writes false for this unit.
                    if (isChecked) {
                        if (_curApartments.prnt != null) {
                            final DB.Apartments unit = _curApartments.prnt.getAutoCntUnit(getCounterType());
                            if (unit != null) {
                                AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("just_one_auto_unit_msg"), S.g(R.string.just_one_auto_unit_msg, unit.getName()));
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        counter_opt_cb.setChecked(false);
                                    }
                                });
                                builder.show();
                                return;
                            }
                        }

                        // The flag is written only on OK. Cancel unchecks the box, which again
                        // ends in the else branch.
                        final AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("auto_cnt_msg"), R.string.auto_cnt_msg);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                _curApartments.setAutoCnt(getCounterType(), true);
                            }
                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        counter_opt_cb.setChecked(false);
                                    }
                                });
                        builder.show();
                    } else {
                        _curApartments.setAutoCnt(getCounterType(), false);
                    }
                }
            };

            // attach the listener only after setChecked() above has settled
            MainActivity.getInst().handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    counter_opt_cb.setOnCheckedChangeListener(listener);
                }
            }, 500);



        }
        else
        {
            counter_opt_cb.setVisibility(View.INVISIBLE);
        }
        updateTitle();

		TextView apartment_name = (TextView) (_view.findViewById(R.id.apartment_name0));
        // In summary mode the list is filled by updateCounters, so the history-list code below is
        // skipped.
        if (this.sepCounterShown) {
            apartment_name.setText(R.string.unit);
            sepCounterFrag.updateCounters();
            MainActivity.getInst()._invalidateOptionsMenu("");
            return;
        }
        apartment_name.setText(R.string.pays);

        _log("refresh1");
        final boolean[] runUpdate = {false};
        DB.CounterType refresh_counter_type = getRefreshCounterType();
        if (refresh_counter_type != DB.CounterType.non) {
            // Checking the radio button can fire the group listener attached in onCreateView,
            // which calls refresh1 again.
            RadioButton button = (RadioButton) _view.findViewById(refresh_counter_type == DB.CounterType.e ?
                    R.id.elect_radioButton : R.id.water_radioButton);
            if(button != null)button.setChecked(true);
            runUpdate[0] = true;
        }

        // The readings are fetched after the radio button may have changed, so they match the
        // selected counter type.
        DB.Apartments.CountersInfo countersInfo = getCountsInfo();
        _show_counter_list_view = (ListView) (_view.findViewById(R.id.counters_info_lv));
        // Without _en the list keeps whatever adapter it had before.
        if (_show_counter_list_view!=null && _en)
            _show_counter_list_view.setAdapter(getCounterInfoAdapter(countersInfo));

        // A forced counter type also opens the update dialog for the current reading.
        if (runUpdate[0]) showUpdateCurCounterDialog(countersInfo, false, -1, false,"show_update_dialog"+by);
        MainActivity.getInst()._invalidateOptionsMenu("");
    }

    /**
     * Removes the auto-counter checkbox listener so that the next refresh1's setChecked does not
     * trigger its dialogs.
     */
    private void initCounterOptCb() {
        ((CheckBox) _view.findViewById(R.id.counter_opt_cb)).setOnCheckedChangeListener(null);
    }
    /**
     * Gives -1 for any type other than e or w.
     */
    private static int getCountersTxtId(DB.CounterType counterType){
        switch (counterType){
            case e:return R.string.elect_cnts;
            case w:return R.string.water_cnts;
        }
        return -1;
    }
    /**
     * For Sep apartments the title shows the counter group, followed by the apartment name in
     * summary mode or by "main" otherwise. For units it shows the counter text, plus the unit name
     * only when the unit was opened from the summary. The last-update line turns yellow when
     * needUpdate is true.
     */
    private void updateTitle() {
        _log("updateTitle");
        int color = Utils.GetGreenColor();
        DB.Apartments.CountersInfo countersInfo = getCountsInfo();
        TextView last_update_tv = (TextView) _view.findViewById(R.id.last_update_tv);
        String msg = _curApartments.getApartmentType()==DB.Apartments.ApartmentType.Sep?S.g(getCountersTxtId(getCounterType())):
                MainActivity.getCounterTxt(countersInfo.counterType, true);
        if (_curApartments.getApartmentType()==DB.Apartments.ApartmentType.Sep)
            msg+="("+(sepCounterShown?_curApartments.getName():S.g(R.string.main))+")";
        else if (_curApartments!= _curApartmentsOrig)
            msg+="("+_curApartments.getName()+")";
        // The last-update line appears only in single-apartment mode and only when the current
        // reading is above zero.
        if (countersInfo!=null && countersInfo.getCurCounterInfo()!=null && !sepCounterShown && countersInfo.getCurCounterInfo().getIntVal()>0.0){
            msg+= "\n"+S.g(R.string.last_updated)+":"+ new Utils.MyDate(countersInfo.getCurCounterInfo().getDate()).getDateFromNow("");
            if (countersInfo.needUpdate())
                color=Utils.getYellowColor();
        }

        last_update_tv.setTextColor(color);
        last_update_tv.setText(msg);

    }


    private DB.Apartments.CountersInfo getCountsInfo() {
        _log("getCountsInfo");
        return _curApartments.getCountsInfo(getCounterType());
    }

    /**
     * Any selection other than the electricity button, including no selection at all, counts as
     * water.
     */
    private DB.CounterType getCounterType() {
        _log("getCounterType");
        RadioGroup counter_rb = (RadioGroup) _view.findViewById(R.id.select_counter_rb);
        return counter_rb.getCheckedRadioButtonId() == R.id.elect_radioButton ?
                DB.CounterType.e :  DB.CounterType.w;
    }

    ListView _show_counter_list_view;

    /**
     * Lists one apartment's readings in the order CountersInfo.get(position) returns them.
     */
    BaseAdapter getCounterInfoAdapter(final DB.Apartments.CountersInfo countersInfo){
        _log("getCounterInfoAdapter");
        return new BaseAdapter() {
                @Override
                public int getCount() {
                    // A null CountersInfo gives an empty list rather than a failure.
                    return countersInfo!=null?countersInfo.size():0;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public Object getItem(int position) {
                    _log("getItem3");
                    return  countersInfo.get(position);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (Utils.EnLog())_log("ShowCounterLogFrag position="+position+" convertView="+countersInfo.size());

                    View rowView;

                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(R.layout.counter_val_info, null);
                    }else{
                        rowView=convertView;
                    }
                    Utils.showUseLongClick(rowView);
                    // A long press opens the dialog for this row's entry. Because its position is
                    // 0 or above, the delete button is shown.
                    rowView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View v) {
                            CounterFrag.this.showUpdateCurCounterDialog(countersInfo,false,
                                    position,false,"_show_counter_list_view click");
                            return true;
                        }
                    });

                    TextView apartment_counter_info1 = (TextView) (rowView.findViewById(R.id.apartment_counter_info1));
                    TextView counter_val1 = (TextView) (rowView.findViewById(R.id.counter_val1));
                    TextView counter_date1 = (TextView) (rowView.findViewById(R.id.counter_date1));
                    String date0 = countersInfo.get(position).getDate();
                    DB.Tenant tenant = _curApartments.getTenantByDate(date0, true);
                    String val_str = countersInfo.get(position).getVal();

                    // In diff mode the value column shows consumption up to the next differing
                    // reading instead of the raw reading.
                    if (isDiffMode()){

                        double curIntVal = countersInfo.get(position).getIntVal();
                        // stays at the marker value when no later entry differs
                        double nextIntVal=Integer.MIN_VALUE;
                        for (int i=position; i < countersInfo.size() - 1; i++)
                        {
                            if (countersInfo.get(i + 1).getIntVal()!=curIntVal) {
                                nextIntVal = countersInfo.get(i + 1).getIntVal();
                                break;
                            }
                        }
                        // The first row has no previous entry, so 0 is used and the "==" case
                        // cannot match unless its value is 0.
                        double prevIntVal=0;
                        if (position>0)
                            prevIntVal = countersInfo.get(position -1).getIntVal();

                        Utils.DiffCount val_diff = new Utils.DiffCount(nextIntVal,curIntVal);

                        // "==" means the same value as the previous entry; for values 100, 100 the
                        // second row shows "==". "-0-" means no later entry differs. "-!-" means a
                        // negative fix_diff. Otherwise fix_diff itself is shown.
                        val_str=curIntVal==prevIntVal?"==":val_diff.fix_diff>=0?(nextIntVal==Integer.MIN_VALUE?"-0-":(""+val_diff.fix_diff)):"-!-";
                    }
                    counter_val1.setText(val_str);
                    // In old mode, the tenant name is shown only on bill rows whose tenant has
                    // details. In the new mode it is shown for any such tenant, and bill rows with
                    // a positive value also get a "*" prefix and a legend entry.
                    if (_old_mode)
                        apartment_counter_info1.setText(countersInfo.get(position).getBill() && tenant!=null && tenant.haveDitalis() ? tenant.getNameStr() : S.g(R.string.measur));
                    else
                    {
                        String name1 = tenant!=null && tenant.haveDitalis() ? tenant.getNameStr() : S.g(R.string.measur);
                        if (countersInfo.get(position).getBill() && countersInfo.get(position).getIntVal() > 0.0){
                            update_row_info_tv(R.string.payed1, "*");
                            name1 = "*"+name1;
                        }
                        apartment_counter_info1.setText(name1);
                    }
                    Utils.dateToShow(counter_date1, countersInfo.get(position).getDate());


                    return rowView;
                }
            };
    }
    /**
     * Reads the checkbox every time it is called, so the mode always follows the current UI state.
     */
    boolean isDiffMode(){
        return ((CheckBox) (_view.findViewById(R.id.show_diff_cnt))).isChecked();
    }
    @Override
    public List getMenuItems(){
        _log("getMenuItems");
        List res = new LinkedList();
        if (sepCounterShown || _view==null)return res;
        res.add(R.id.action_hide_meters);res.add(R.id.action_update_counter);res.add(R.id.action_change_counter);res.add(R.id.action_del_all);
        return res;
    }
    /**
     * Edits the current reading. The change variant below differs only in passing isNewCounter as
     * true.
     */
    void showUpdateCurCounterDialog1(String pref){
        _log("showUpdateCurCounterDialog1");
        showUpdateCurCounterDialog(getCountsInfo(), false, -1, false,"update_btn click"+pref);
    }
    void showChangeCurCounterDialog1(String pref){
        _log("showUpdateCurCounterDialog1");
        showUpdateCurCounterDialog(getCountsInfo(), true, -1, false,"update_btn click"+pref);
    }

    @Override
    public String getMenuTitle(Integer itemId, String title0){
        _log("getMenuTitle");
        if (sepCounterShown || _view==null)
            return null;
         if (itemId.equals(R.id.action_update_counter) || itemId.equals(R.id.action_change_counter)){
            return String.format(title0, MainActivity.getCounterTxt(getCounterType(), false));
        }
        return null;
    }
    @Override
    public boolean onOptionsItem(final MenuItem item) {
        // Summary mode handles no menu items.
        if (sepCounterShown)
            return false;
        _log("onOptionsItem");
        switch (item.getItemId()) {
            case R.id.action_change_counter:
            {
                showChangeCurCounterDialog1("action_change");
                return true;
            }
            case R.id.action_update_counter: {
                showUpdateCurCounterDialog1("action_update");
                return true;
            }
            case R.id.action_del_all: {
                // Deletes every reading of the selected type for the current apartment after
                // confirmation, then redraws.
                final AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("are_you_sure_delete_all_cnt"), S.g(R.string.are_you_sure_delete_all_cnt, MainActivity.getCounterTxt(getCounterType(), true), _curApartments.getName()));

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        _curApartments.getCountsInfo(getCounterType()).delAll(getCounterType());
                        refresh1("action_del_all");
                    }
                })
                        .setNegativeButton(R.string.cancel, null);
                builder.show();
                return true;
            }
            case R.id.action_show_meters:
            // Show and hide both toggle through chnMetersHide, and its callback moves the pager to
            // page 0.
            case R.id.action_hide_meters:{
                if (_curApartments!=null)
                    _curApartments.chnMetersHide(new Utils.Event() {
                        @Override public void exec() {
                            MainActivity.getInst().setPagerCurrentItem("action_hide_meters", 0);
                        }
                    });
                return true;
            }
            default:
                return false;
        }
    }
    View _view;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        _log("onCreateView");
        // Order matters: inflate, clear the checkbox listener, attach the radio listener, and only
        // then run the first refresh1.
        _view = inflater.inflate(
                R.layout.cur_apartments_counters_vals, container, false);
        initCounterOptCb();
        RadioGroup counter_rb =  ((RadioGroup) _view.findViewById(R.id.select_counter_rb));
        counter_rb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refresh1("select_counter_rb onCreateView");
                MainActivity.getInst()._invalidateOptionsMenu("select_counter_rb");
            }

        });
        refresh1("onCreateView");
        return _view;
    }

/**
 * A position of 0 or above edits that entry and offers delete; -1 edits the current reading and
 * hides delete. isNewCounter selects the change-counter title and is passed on to update.
 */
public	void showUpdateCurCounterDialog(final DB.Apartments.CountersInfo countersInfo, final boolean isNewCounter, final int position, final boolean  forceUpdate, String by) {

    _log("showUpdateCurCounterDialog "+by);
    Utils.vib();

        LayoutInflater inflater = LayoutInflater.from(MainActivity.getInst());
        final View alert_dialog = inflater.inflate(R.layout.dialog_update_cur_counter, null);

        // The default date is the entry's own date, else the date last confirmed in this fragment,
        // else today.
        String date=
                position>=0?(countersInfo.get(position).getDate()):
                        (_lastDialogDate!=null?_lastDialogDate:
                        (Utils.getCurDateStr()));
        final TextView cur_counter_date = (TextView) alert_dialog.findViewById(R.id.cur_counter_date);
        // The date picker keeps the chosen date in the TextView's tag, which is read back when OK
        // is pressed.
        Utils.StartDatePicker.bind(cur_counter_date, date, S.g(R.string.date_update), true, null, -1);

        final EditText cur_counter_val = (EditText) alert_dialog.findViewById(R.id.cur_counter_val);
        Button ok = (Button) alert_dialog.findViewById(R.id.update_cur_counter_ok);
        Button cancel = (Button) alert_dialog.findViewById(R.id.update_cur_counter_cancel);
        Button del = (Button) alert_dialog.findViewById(R.id.update_cur_counter_del);
        LinearLayout ll = (LinearLayout) alert_dialog.findViewById(R.id.update_cur_counter_ll);
        if (position<0) {
            del.setVisibility(View.GONE);
            ll.setWeightSum(2);
        }

        // With position -1, the current reading must exist, because its value is read right away.
        DB.CounterInfo cnt_info = position>=0?countersInfo.get(position):countersInfo.getCurCounterInfo();
        String val = cnt_info.getVal();
        cur_counter_val.setText(val);
        // Places the cursor after the existing value.
        cur_counter_val.setSelection(val.length());
        int cnt_title_id=
                isNewCounter?R.string.change_counter_0:R.string.update_counter_0;
        String cnt_title=S.g(cnt_title_id, MainActivity.getCounterTxt(countersInfo.counterType, false));
        // In Sep views the title is prefixed with the name of the apartment that owns these
        // readings, since it may be a child unit.
        if ( _curApartments.getApartmentType() == DB.Apartments.ApartmentType.Sep)
            cnt_title=countersInfo.getApartments().getName()+" \n"+cnt_title;
		
        if (countersInfo.isAutoCnt())
            cnt_title+="\n("+ S.g(R.string.should_update_auto_not_manual)+")";
		
		// When changing a counter, the title warns if the last bill is 14 or more days old. The
		// "??-??-??" date is excluded from that check.
		if (isNewCounter) {
            DB.CounterInfo lastBill = countersInfo.getLastBill();
            if (lastBill!=null){
                String billDate = lastBill.getDate();

                if (billDate!=null && !billDate.equals("??-??-??")) {
                    long daysAgoAbs = Utils.MyDate.daysAgoAbs(billDate);
                    if (daysAgoAbs >= 14)
                        cnt_title += "\n" + S.g(R.string.last_counter_payment_before_new,
                                MainActivity.getCounterTxt(countersInfo.getCounterType(), false), billDate);
                }
            }
        }
        AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("update_counter"), cnt_title);
        builder.setView(alert_dialog);

        final AlertDialog dialog = builder.create();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
    // Remembers the confirmed date so the next dialog opened without a position starts on it.
    _lastDialogDate= cur_counter_date.getTag().toString();
                // After saving, this event refreshes the active fragment, redraws the summary,
                // recalculates the auto unit for the saved date, and goes back when
                // _saveAndChangePage is 0 or more.
                Utils.Event on_conter_updated=new Utils.Event() {
                    @Override
                    public void exec() {
                        MainActivity.getInst().refreshActiveFragment("showUpdateCurCounterDialog");
                        sepCounterFrag.updateCounters();
    CounterFrag.this.onConterUpdated(countersInfo, cur_counter_date.getTag().toString());
                        if (MainActivity._saveAndChangePage>=0)
                            MainActivity.getInst().onBackPressed();
                    }
                };
                // The bill flag for the saved date comes from the same CountersInfo.
                boolean isBill=countersInfo.testIsBill(cur_counter_date.getTag().toString());
                countersInfo.update(cur_counter_date.getTag().toString(), cur_counter_val.getText().toString(), isBill, on_conter_updated, isNewCounter);
                dialog.dismiss();

                on_conter_updated.exec();
            }
        });
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Delete passes a null value for the chosen date, and the dialog closes only when
                // update returns true.
                if (countersInfo.update(cur_counter_date.getTag().toString(), null, isNewCounter, isNewCounter))
                    dialog.dismiss();
    MainActivity.getInst().refreshActiveFragment("showUpdateCurCounterDialog");

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Cancel also goes back when _saveAndChangePage is 0 or more, matching the OK
                // path.
                if (MainActivity._saveAndChangePage>=0)
                    MainActivity.getInst().onBackPressed();
            }
        });
        // Opens the dialog with the soft keyboard already visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
    /**
     * Helper for summary mode, created together with the fragment. It reads this fragment's fields
     * directly.
     */
    SepCounterFrag1 sepCounterFrag = new SepCounterFrag1();
    @Override
    public boolean onBackPressed() {
        _log("onBackPressed");
        super.onBackPressed();
        if (!_swap_aprtmnt)return false;
            _swap_aprtmnt = false;
        _curApartments = _curApartmentsOrig;
        sepCounterShown=true;
        initCounterOptCb();
        refresh1("onBackPressed");
        return true;
    }

    /**
     * Set when a summary row is tapped, so back knows to return to the summary.
     */
    private boolean _swap_aprtmnt=false;
    boolean _old_mode=false;
    @Override
    public int getTabTxtId() {return R.string.counters;}

    /**
     * The apartment currently displayed. It differs from _curApartmentsOrig only after a summary
     * row is tapped.
     */
    private DB.Apartments _curApartments;
    private final DB.Apartments _curApartmentsOrig;
    /**
     * Last date confirmed in the update dialog. It is reused as the default date for dialogs
     * opened without a position.
     */
    String _lastDialogDate=null;
    class SepCounterFrag1 {
        /**
         * Position 0 is the current apartment, and position n is its (n-1)th child. This matches
         * _all_list when the current apartment is the Sep apartment.
         */
        private DB.Apartments.CountersInfo getCountsInfo(int position) {
            DB.CounterType counterType = getCounterType();
            if (Utils.EnLog())_log("getCurApartments()=" + _curApartments + " position=" + position);
            DB.Apartments apartments = position==0?CounterFrag.this._curApartments : CounterFrag.this._curApartments.getApartments(false)[position - 1];
            return apartments.getCountsInfo(counterType);
        }


        private DB.CounterType getCounterType() {
            RadioGroup counter_rb = (RadioGroup) CounterFrag.this._view.findViewById(R.id.select_counter_rb);
            return counter_rb.getCheckedRadioButtonId() == R.id.elect_radioButton ?
                    DB.CounterType.e :  DB.CounterType.w;
        }
        /**
         * Uses the first entry of a member's readings as the value shown in its row, or null when
         * that member has no readings object.
         */
        private DB.CounterInfo getCounterInfo(int position) {
            DB.Apartments.CountersInfo countersInfo = getCountsInfo(position);
            return countersInfo!= null?countersInfo.get(0):null;
        }



        /**
         * Does nothing outside summary mode, and attaches nothing before _en is set.
         */
        public void updateCounters() {
            if (!sepCounterShown)return;

            ListView view = ((ListView)_view.findViewById(R.id.counters_info_lv));
            if (_en)
            view.setAdapter(new SepCounterBaseAdapter());
        }
        class SepCounterBaseAdapter extends BaseAdapter{
            @Override
            public int getCount() {
                return _all_list!=null?_all_list.length:0;
            }

            @Override
            public Object getItem(int position) {
                _log("getItem4");
                return null;
            }

            /**
             * Opens the dialog with position -1, so it edits that member's current reading without
             * the delete button.
             */
            boolean showUnitCounterDialog(final int position){
                DB.Apartments.CountersInfo countersInfo = getCountsInfo(position);
                {
                    showUpdateCurCounterDialog(countersInfo, false, -1, true, "setOnItemLongClickListener");
                    return false;
                }

            }
            @Override
            public long getItemId(int position) {
                return position;
            }


            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                _log("getView-- "+position);
                if (convertView==null){
                   LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.counter_val_info, null);
                }
                TextView apartment_counter_info1 = (TextView) (convertView.findViewById(R.id.apartment_counter_info1));
                TextView counter_val1 = (TextView) (convertView.findViewById(R.id.counter_val1));
                TextView counter_date1 = (TextView) (convertView.findViewById(R.id.counter_date1));
                DB.CounterInfo counterInfo = getCounterInfo(position);
                String pref="";

                // The main meter is marked "*" and auto units "**", each adding its meaning to the
                // legend.
                if (position==0){
                   pref+="*";
                    update_row_info_tv(R.string.main_cnt,pref);
                }else{
                    if (_all_list[position].isAutoCnt( getCounterType())){
                        pref+="**";
                        update_row_info_tv(R.string.is_auto_cnt,pref);
                    }
                }

                Utils.setUnderline(apartment_counter_info1, pref + _all_list[position].getName(), true);
                if (counterInfo!=null)
                    Utils.dateToShow(counter_date1, counterInfo.getDate());
                else counter_date1.setText("");

                        if (counterInfo!=null)
                            counter_val1.setText(counterInfo.getVal());
                        else counter_val1.setText("");
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        showUnitCounterDialog(position);
                        return true;
                    }
                });
                // A tap opens the member's history. _curApartments changes only when the row has a
                // reading, but summary mode is left in both cases.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.vib();
                        _swap_aprtmnt = true;
                        if (counterInfo!=null)
                            _curApartments = counterInfo.getApartments();
                        sepCounterShown=false;
                        refresh1("setOnClickListener");
                    }
                });
                // Dates that need no update are shown in green; others take the value's color.
                if (counterInfo!=null && !Utils.counterNeedUpdate(counterInfo.getDate()))
                    counter_date1.setTextColor(Utils.GetGreenColor());
                else counter_date1.setTextColor(counter_val1.getTextColors());
                return convertView;
            }
        }
    }
}
