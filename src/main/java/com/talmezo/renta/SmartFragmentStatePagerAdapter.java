/*
 * Abstract FragmentStatePagerAdapter subclass that only passes the FragmentManager to its
 * superclass.
 */
package com.talmezo.renta;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Base of MyPagerAdapter.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    public SmartFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
