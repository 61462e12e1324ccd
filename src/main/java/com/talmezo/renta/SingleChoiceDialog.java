/*
 * Builds an AlertDialog whose list shows options that callers register with addOpt before calling
 * show. Callers may also set public fields such as dialogview, onNeutral or preCreateHndl before
 * show. show sorts the options and wires the list taps and the buttons. Each option run goes
 * through exec, which sends analytics, calls onClick and then passes true to every onPostOk event.
 * Cancel paths call onCancel, then pass false to onCancelEvent.
 */
package com.talmezo.renta;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Option list dialog. Options are ordered by level, highest first; options of equal level keep the
 * order they were added in. A plain option runs as soon as it is tapped. A radio option (setRadioMode,
 * setSelectRadioMode, a selected or default option, or an option whose text may be edited) is only
 * selected by a tap, and OK runs the selected one. onPostOk runs after any option ran.
 */
class SingleChoiceDialog {
    /**
     * Receives the builder after all buttons are set and before create, so it can change or
     * replace them.
     */
    interface PreCreateHndl {
        void onPreCreate(AlertDialog.Builder builder);
    }

    /**
     * Inner class, so setTxtLvl can read the dialog's _textsLvl; create options with dialog.new
     * Opt.
     */
    abstract class Opt {
        final String name;
        double lvl = 0;
        /**
         * Used only as the "OptCat" analytics value.
         */
        String cat;
        boolean radio = false;

        Opt(int resId) { this(S.g(resId)); }
        Opt(String text) { name = text; }

        abstract void onClick();
        /**
         * show calls this once for every option and passes true only to the default. A radio tap
         * passes false to the option deselected and true to the new one.
         */
        void onSelectChanged(boolean selected) {}

        String getOptName() { return name; }
        Opt setLvl(double lvl) { this.lvl = lvl; return this; }
        Opt setCat(String cat) { this.cat = cat; return this; }
        Opt setRadioMode() { radio = true; return this; }

        /**
         * The level is taken from the position of resId in the array given to setTextsLvl: the first
         * entry ranks highest. An id not in the array keeps its level.
         */
        Opt setTxtLvl(int resId) {
            // setTextsLvl must be called first, or the level stays unchanged. With the array {a,
            // b, c}, b at i = 1 gets level 3 − 1 = 2, a gets 3 and c gets 1. If an id appears
            // twice, its last position wins.
            if (_textsLvl != null)
                for (int i = 0; i < _textsLvl.length; i++)
                    if (_textsLvl[i] == resId) lvl = _textsLvl.length - i;
            return this;
        }
    }

    final Analytics.CatStr          _cat;
    String                          title;
    final String                    _popupTitle;
    /**
     * Inserted at index 0 of the layout, above the option list.
     */
    View                            dialogview = null;
    /**
     * Merged into the analytics event of every option run.
     */
    Map<String, String>             analyticsVars = new HashMap<>();
    AlertDialog                     _alertDialog = null;
    boolean                         addNegativeButton = false;
    int                             string_cancel = R.string.cancel;
    /**
     * Sets only cancel on touch outside; back still cancels through the cancel listener.
     */
    boolean                         cancelable = false;
    boolean                         vib = false;
    Utils.BEvent                    onCancelEvent = null;
    Opt                             onNeutral = null;
    PreCreateHndl                   preCreateHndl = null;
    /**
     * Runs even when OK is pressed with nothing selected.
     */
    List<Utils.BEvent>              onPostOk = new ArrayList<>();

    private final List<Opt>         _opts = new ArrayList<>();
    private Opt                     _selected = null;
    private int[]                   _textsLvl = null;
    /**
     * Makes every option a radio option and adds a cancel button.
     */
    private boolean                 _radioMode = false;
    /**
     * Shows OK even when no option is a radio option, and enables it before anything is selected.
     */
    private boolean                 _enOkBtn = false;

    SingleChoiceDialog(Analytics.CatStr cat, String title) { this(cat, title, null); }
    SingleChoiceDialog(Analytics.CatStr cat, int titleId) { this(cat, S.g(titleId), null); }
    SingleChoiceDialog(Analytics.CatStr cat, String title, String popupTitle) {
        _cat = cat;
        this.title = title;
        _popupTitle = popupTitle;
    }

    Opt addOpt(Opt opt) { _opts.add(opt); return opt; }

    /** Adds the option before the options already added. */
    Opt addOpt1(Opt opt) { _opts.add(0, opt); return opt; }

    Opt addOpt(boolean selected, Opt opt) {
        // Making an option the default also makes it a radio option.
        if (selected) setDefault(opt);
        return addOpt(opt);
    }

    /** enEdit: the option is selectable, and onSelectChanged(true) tells it that it was selected. */
    Opt addOpt(boolean selected, boolean enEdit, Opt opt) {
        if (enEdit) opt.setRadioMode();
        return addOpt(selected, opt);
    }

    void setDefault(Opt opt) { _selected = opt.setRadioMode(); }
    void setTextsLvl(int[] resIds) { _textsLvl = resIds; }
    void setSelectRadioMode() { _radioMode = true; }
    void setEnOkBtn() { _enOkBtn = true; }
    void setTitle(String title) { this.title = title; }
    /**
     * Removes the options and the selection only; every other setting stays.
     */
    void clear() { _opts.clear(); _selected = null; }

    void setOkEnabled(boolean enabled) {
        // Before show there is no dialog, so the call does nothing.
        Button ok = _alertDialog != null ? _alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) : null;
        if (ok != null) ok.setEnabled(enabled);
    }

    public void onCancel() {}

    private boolean isRadio(Opt opt) { return _radioMode || opt.radio; }

    private void cancel() {
        // The negative button and a cancel of the dialog both call this method.
        onCancel();
        if (onCancelEvent != null) onCancelEvent.exec(false);
    }

    private void exec(Opt opt) {
        if (vib) Utils.vib();
        // opt is null when OK is pressed without a selection, which is possible with setEnOkBtn;
        // only onPostOk runs then.
        if (opt != null) {
            Analytics.send(Analytics.Category.SingleChoiceDialog, new Analytics.Params().set(analyticsVars)
                    .set("Cat", _cat.str).set("Opt", opt.name).set("OptCat", opt.cat));
            opt.onClick();
        }
        for (Utils.BEvent e : onPostOk) e.exec(true);
    }

    void show() {
        // The arguments are swapped to sort by level from highest to lowest. A higher level can
        // move an option added with addOpt1 below others.
        Collections.sort(_opts, (o0, o1) -> Double.compare(o1.lvl, o0.lvl));
        boolean hasOk = _enOkBtn;
        // OK appears if any option is a radio option.
        for (Opt opt : _opts) hasOk |= isRadio(opt);

        AlertDialog.Builder builder = Utils.getCustomDialog(_cat, title);
        ViewGroup view = (ViewGroup) LayoutInflater.from(Utils.getContext()).inflate(R.layout.single_choice_dialog, null);
        if (dialogview != null) view.addView(dialogview, 0);
        final ListView lv = view.findViewById(R.id.single_choice_lv);
        // The list gets a fixed height once the option count exceeds the configured maximum.
        if (_opts.size() > Config.SINGLE_OPT_LIST_MAX_ELEMENTS)
            lv.getLayoutParams().height = Config.SINGLE_OPT_LIST_HEIGHT;
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return _opts.size(); }
            @Override public Object getItem(int i) { return _opts.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public int getViewTypeCount() { return 2; }
            // Radio options use the single-choice layout, so a recycled view keeps its checkbox
            // style.
            @Override public int getItemViewType(int i) { return isRadio(_opts.get(i)) ? 1 : 0; }
            @Override public View getView(int i, View v, ViewGroup parent) {
                if (v == null)
                    v = LayoutInflater.from(parent.getContext()).inflate(getItemViewType(i) == 1 ?
                            android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1, parent, false);
                ((TextView) v).setText(_opts.get(i).name);
                return v;
            }
        });
        // Uses the index after sorting, so the checkmark is on the default option.
        if (_selected != null) lv.setItemChecked(_opts.indexOf(_selected), true);
        lv.setOnItemClickListener((parent, v, position, id) -> {
            Opt opt = _opts.get(position);
            if (isRadio(opt)) {
                // The option that was selected before is told it lost the selection, and OK is
                // enabled.
                if (_selected != null && _selected != opt) _selected.onSelectChanged(false);
                _selected = opt;
                opt.onSelectChanged(true);
                setOkEnabled(true);
            } else {
                // A plain option closes the dialog before it runs.
                _alertDialog.dismiss();
                exec(opt);
            }
        });
        builder.setView(view);
        if (_popupTitle != null) builder.setMessage(_popupTitle);
        if (hasOk) builder.setPositiveButton(R.string.ok, (d, w) -> exec(_selected));
        if (addNegativeButton || _radioMode) builder.setNegativeButton(string_cancel, (d, w) -> cancel());
        if (onNeutral != null) builder.setNeutralButton(onNeutral.name, (d, w) -> exec(onNeutral));
        // A negative button only dismisses the dialog and does not trigger this listener, so
        // cancel runs once for each path.
        builder.setOnCancelListener(d -> cancel());
        if (preCreateHndl != null) preCreateHndl.onPreCreate(builder);

        _alertDialog = builder.create();
        _alertDialog.setCanceledOnTouchOutside(cancelable);
        _alertDialog.show();
        // Must come after show, because getButton finds OK only once the dialog is created.
        setOkEnabled(_selected != null || _enOkBtn);
        for (Opt opt : _opts) opt.onSelectChanged(opt == _selected);
    }
}
