/*
 * Tab handle, built for a given MainActivity, that creates a new ShortcutsFragMainFragment on each
 * getNewFragment call.
 */
package com.talmezo.renta;

public class ShortcutsFrag extends MainActivity.FragmentHndl {
	final MainActivity mainActivity;

	public ShortcutsFrag(MainActivity mainActivity) {
		mainActivity.super("ShortcutsFrag");
		this.mainActivity = mainActivity;
	}

	@Override
	MainFragment getNewFragment(){return new ShortcutsFragMainFragment();}
}
