/*
 * Base for the top-level fragments. Each instance captures the activity's current apartments and a
 * numbered id when constructed, logs its lifecycle with both, and inflates a given layout that
 * subclasses fill in through initView. It also assembles, once per instance, the tab list of
 * itself followed by its enabled secondary fragments. onCreateView marks its handle's index as the
 * activity's current fragment and invalidates the options menu before and after building the view.
 */
package com.talmezo.renta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

abstract class MainFragment extends SecondaryFragment {
    final int layout;
    final MainActivity.FragmentHndl fragmentHndl;
    /**
     * Taken at construction, so it keeps the apartments that were current then even if the
     * activity later switches.
     */
    final DB.Apartments _curApartments = MainActivity.getInst().getCurApartmentsG();
    /**
     * Increments the activity-wide counter so each instance gets a distinct number in the
     * lifecycle logs.
     */
    final int _ref_cnt = ++ MainActivity.getInst()._fragment_ref_cnt;

    DB.Apartments getCurApartments() {
        return _curApartments;
    }

    /**
     * Cache for getAllFragments; null until the first call.
     */
    List _secondaryFragmentsTmp = null;

    MainFragment(int layout, MainActivity.FragmentHndl fragmentHndl) {
        super();
        this.layout = layout;
        this.fragmentHndl = fragmentHndl;
    }

    private static void _log(String s) {
        Utils.logv("MainFragment", "" + s);
    }
    void logLifeCycle(String label) {
        String path = getCurApartments() != null ? getCurApartments().getAbsPath() : "null";
        if (Utils.EnLog())
            _log("Fragment " + fragmentHndl._name + " lifecycle " + label + " (" + _ref_cnt + ")" + path);
    }

    /**
     * Subclasses override this to supply tabs; the default null makes this fragment the only one.
     */
    SecondaryFragment[] getSecondaryFragments() {
        return null;
    }

    public SecondaryFragment[] getAllFragments(String label) {
        _log("getAllFragments " + label);
        // Built only once per instance, so later calls return the same members even if enabled()
        // changes. For example, secondaries [A, B] with B disabled give [this, A], and
        // lastAllFragmentsSize becomes 2.
        if (_secondaryFragmentsTmp == null) {
            _secondaryFragmentsTmp = new ArrayList();
            SecondaryFragment[] secondaryFragments = getSecondaryFragments();

            _secondaryFragmentsTmp.add(this);

            if (secondaryFragments != null)
                for (SecondaryFragment secondaryFragment : secondaryFragments) {
                    if (Utils.EnLog())
                        _log("SecondaryFragmentEn " + secondaryFragment.getTabTxt() + "->"
                            + secondaryFragment.enabled() + " ## " + secondaryFragment);
                    if (secondaryFragment.enabled())
                        _secondaryFragmentsTmp.add(secondaryFragment);
                }

            MainActivity.getInst().lastAllFragmentsSize = _secondaryFragmentsTmp.size();
        }

        // A new array is made on every call, so callers cannot change the cache through it.
        SecondaryFragment[] fragments = (SecondaryFragment[])_secondaryFragmentsTmp.toArray(new SecondaryFragment[_secondaryFragmentsTmp.size()]);

        if (Utils.EnLog())
            _log("lastAllFragmentsSize " + MainActivity.getInst().lastAllFragmentsSize + " <> " + fragments.length);

        return fragments;
    }

    @Override
    public void onResume() {
        super.onResume();
        logLifeCycle("onResume");
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        logLifeCycle("onCreate");
    }

    @Override
    public void onPause() {
        super.onPause();
        logLifeCycle("onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logLifeCycle("onDestroyView");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        logLifeCycle("onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        _log("onCreateView __curFragmentInd=" + MainActivity.GetCurFragmentInd());

        MainActivity.getInst().updateTitle();
        logLifeCycle("onCreateView");

        if (getCurApartments() != null)
            getCurApartments().getAbsPath();
        // Marks this fragment as current before the menu is invalidated with the current handle's
        // name.
        MainActivity.SetCurFragmentInd("onCreateView", fragmentHndl._ind);

        _log("onCreateView a __curFragmentInd=" + MainActivity.GetCurFragmentInd());

        MainActivity.getInst()._invalidateOptionsMenu(
                "setCurFragment " + MainActivity.getInst().getCurFragmentHndl().getName());

        View view = inflater.inflate(layout, container, false);
        if (view != null) {
            if (Utils.EnLog())
                _log("initView " + fragmentHndl._name);
            initView(view);
        }
        // The menu is invalidated again once initView has set up the view.
        MainActivity.getInst()._invalidateOptionsMenu("onCreateView");


        return view;
    }
    abstract void initView(View view);
}
