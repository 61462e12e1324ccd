/*
 * Fragment handle that supplies a new settings main fragment each time one is requested.
 */
package com.talmezo.renta;

public class NewSettingFrag extends MainActivity.FragmentHndl {
    final MainActivity mainActivity;

    public NewSettingFrag(MainActivity mainActivity) {
        // FragmentHndl is an inner class of MainActivity, so its constructor needs the enclosing
        // instance.
        mainActivity.super("NewSettingFrag");
        this.mainActivity = mainActivity;
    }

    private static void _log(String s) {
        Utils.logv("NewSettingFrag", "" + s);
    }

    @Override
    MainFragment getNewFragment() {
        _log("getNewFragment");
        return new NewSettingFragMainFragment();
    }
}
