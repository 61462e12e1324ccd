/*
 * Pager adapter whose pages are the fragments of the current main fragment. update swaps in a main
 * fragment, takes its tab list and notifies the pager. Because getItemPosition always answers
 * POSITION_NONE, every notify makes the pager drop and re-request all pages. getItem returns the
 * existing fragment for a position after storing its index, layout and frame in that fragment's
 * arguments.
 */
package com.talmezo.renta;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class MyPagerAdapter extends SmartFragmentStatePagerAdapter {
    SecondaryFragment[] _myFragments = null;
    private MainFragment _mainFragment = null;


    public MyPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    MainFragment getMainFragment() {
        return _mainFragment;
    }
    void update(MainFragment mainFragment) {
        _mainFragment = mainFragment;
        _myFragments = mainFragment.getAllFragments("MyPagerAdapter");
        notifyDataSetChanged();
    }

    SecondaryFragment[] getFragmants() {
        return _myFragments;
    }

    /**
     * Returns null before update has run or for an index past the end.
     */
    SecondaryFragment getFragmant(int ind) {
        if (_myFragments == null || ind >= _myFragments.length)
            return null;
        return _myFragments[ind];
    }

    @Override
    public int getCount() {
        return  _myFragments != null ? _myFragments.length : 0;
    }

    private static void _log(String s) {
        Utils.logv("MyPagerAdapter", "" + s);
    }

    /**
     * Creates no fragment: it overwrites the arguments of the stored one and returns it, so update
     * must have run and ind must be below the array length.
     */
    public final Fragment newInstance(int ind, int fragment_layout, int frame_id) {
        Bundle args = new Bundle();
        args.putInt("ind", ind);
        args.putInt("fragment_layout", fragment_layout);
        args.putInt("frame_id", frame_id);
        _myFragments[ind].setArguments(args);
        return _myFragments[ind];
    }

    private Fragment getFragment(int ind, int layout, int frame) {
        return newInstance(ind, layout, frame);
    }
    /**
     * Positions 0 to 8 each map to their own layout and frame ids; any other position returns
     * null, so tabs beyond the ninth get no page.
     */
    @Override
    public Fragment getItem(int position) {
        _log("SlidePagerAdapter getItem " + position);
        switch(position) {
            case 0: return getFragment(0, R.layout.fragment0_layout, R.id.frame0);
            case 1: return getFragment(1, R.layout.fragment1_layout, R.id.frame1);
            case 2: return getFragment(2, R.layout.fragment2_layout, R.id.frame2);
            case 3: return getFragment(3, R.layout.fragment3_layout, R.id.frame3);
            case 4: return getFragment(4, R.layout.fragment4_layout, R.id.frame4);
            case 5: return getFragment(5, R.layout.fragment5_layout, R.id.frame5);
            case 6: return getFragment(6, R.layout.fragment6_layout, R.id.frame6);
            case 7: return getFragment(7, R.layout.fragment7_layout, R.id.frame7);
            case 8: return getFragment(8, R.layout.fragment8_layout, R.id.frame8);
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return _myFragments[position].getPageTitle();
    }

    /**
     * Reporting every page as gone forces a full rebuild after update replaces the fragment list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
