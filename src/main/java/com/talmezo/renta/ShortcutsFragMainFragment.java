/*
 * Shows the user's chosen app shortcuts in a grid backed by DB.Apartments.ShortcutsCntHndl.
 * Tapping a cell launches the app, a long press removes it, and the edit action opens a
 * multi-choice dialog over all apps, loaded through runUiAfterThread. Every change is written to
 * the handler and followed by refresh1, which rebuilds the checkbox and grid adapter from stored
 * state. refresh1 does nothing until initView has stored the root view.
 */
package com.talmezo.renta;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortcutsFragMainFragment extends MainFragment {
	private static void _log(String msg) {
		Utils.logv("ShortcutsFragMainFragment", "" + msg);
	}

	final MainActivity mainActivity = MainActivity.getInst();
	View _rootView;

	public ShortcutsFragMainFragment() {
		super(R.layout.activity_shortcut, MainActivity.getInst()._shortcuts_frag);
	}

	@Override void initView(View rootView) {
		_rootView = rootView;
		refresh1("initView");
	}

	@Override
	public Runnable getGenEditClick(int index) {
		switch (index) {
			case 0: return new Runnable() {
				@Override public void run() {
					showSelectAppsShortcuts();
				}};
		}
		return null;
	}

	private void showSelectAppsShortcuts() {
		final DB.Apartments.ShortcutsCntHndl shortcutsCntHndl = DB.getMainApartmentsTree().getShortcutsCntHndl();
		// A one-element array lets the loading runnable store the app list for the UI runnable to
		// read, since anonymous classes can only capture effectively final locals.
		final List<Pair<String, CharSequence>>[] appDataHndlAll = new List[]{null};
		MainActivity.getInst().runUiAfterThread(new Runnable() {@Override public void run() {
			showSelectAppsShortcuts(appDataHndlAll[0], shortcutsCntHndl);
		}}, new Utils.ProgressRunnable() {@Override public void run(Utils.SEvent out) {
			appDataHndlAll[0] = shortcutsCntHndl.getAppDataHndlAll(mainActivity, true);
		}});
	}

	private void showSelectAppsShortcuts(
			final List<Pair<String, CharSequence>> appDataHndlAll,
			final DB.Apartments.ShortcutsCntHndl shortcutsCntHndl) {
		// The dialog's label and check arrays are parallel to appDataHndlAll. The map holds the
		// working selection, seeded from the stored state.
		final CharSequence[] appDataHndlToShowAll = new CharSequence[appDataHndlAll.size()];
		final boolean[] checkedItems = new boolean[appDataHndlAll.size()];
		final Map<Pair<String, CharSequence>, Boolean> shortcutAppInfoSelected = new HashMap<>();
		for (int i = 0; i < appDataHndlAll.size(); ++i) {
			boolean selected = shortcutsCntHndl.selected(appDataHndlAll.get(i).first);
			appDataHndlToShowAll[i] = appDataHndlAll.get(i).second;
			checkedItems[i] = selected;
			shortcutAppInfoSelected.put(appDataHndlAll.get(i), selected);
		}
		AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("showSelectAppsShortcuts"), S.g(R.string.shortcut));
		builder.setMultiChoiceItems(appDataHndlToShowAll, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
				// Toggles change only the working map, so Cancel discards them.
				shortcutAppInfoSelected.put(appDataHndlAll.get(indexSelected), isChecked);
			}
		}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// OK writes every entry, changed or not, then redraws the grid from the stored
				// state.
				for (Pair<String, CharSequence> key : shortcutAppInfoSelected.keySet())
					shortcutsCntHndl.update(key, shortcutAppInfoSelected.get(key));
				refresh1("select shortcut");
			}
		}).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.set_default, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
			onDefault("onClick");
		}});
		builder.create().show();
	}

	@Override
	public List getMenuItems() {
		List ans = new ArrayList<Integer>();
		// The set-default item is offered only when the app was not started through a shortcut.
		if(!MainActivity._is_start_by_shortcut)
			ans.add(R.id.action_set_default);
		return ans;
	}

	@Override public boolean onOptionsItem(MenuItem item) {
		_log("onOptionsItem");
		if(item.getItemId() == R.id.action_set_default) {
			onDefault("onOptionsItem");
			return true;
		}
		return false;
	}

	public void onDefault(String reason) {
		DB.getMainApartmentsTree().getShortcutsCntHndl().setDefault("onDefault:" + reason);
		refresh1("set_default");
	}

	@Override
	public void refresh1(String reason){
		if(_rootView == null){
			_log("_rootView==null");
			return;
		}
		// The shortcut list is reread on every refresh, so removals and dialog changes show
		// immediately.
		final DB.Apartments.ShortcutsCntHndl shortcutsCntHndl = DB.getMainApartmentsTree().getShortcutsCntHndl();
		final List<DB.Apartments.AppDataHndl> appsDataHndl = shortcutsCntHndl.getAppDataHndlUser(mainActivity);

		CheckBox en_notif_shortcut_cb = (CheckBox) _rootView.findViewById(R.id.en_notif_shortcut_cb);
		en_notif_shortcut_cb.setChecked(SP.en_notif_shortcut.get());
		en_notif_shortcut_cb.setOnClickListener(new View.OnClickListener() {
			// The click flips the stored preference and notifies the activity. It then re-reads
			// the preference, so the box shows the stored value rather than the raw tap state.
			@Override public void onClick(View v) { SP.en_notif_shortcut.not(); mainActivity.onNotifShortcutClick(); en_notif_shortcut_cb.setChecked(SP.en_notif_shortcut.get()); }
		});

		GridView shortcutsGv = (GridView) _rootView.findViewById(R.id.shortcuts_gv);
		shortcutsGv.setAdapter(new BaseAdapter() {
			@Override public int			getCount()					{ return appsDataHndl.size(); }
			@Override public Object			getItem(int i)				{ return appsDataHndl.get(i); }
			@Override public long			getItemId(int i)			{ return i; }

			@Override
			public View getView(int index, View view, ViewGroup viewGroup) {

				final DB.Apartments.AppDataHndl appDataHndl = (DB.Apartments.AppDataHndl) getItem(index);

				// Listeners are attached only when a row view is first inflated. Because they read
				// placeHolde.appDataHndl at click time, a recycled view acts on whichever item
				// update bound to it last.
				if(view == null) {
					final PlaceHolder placeHolde = new PlaceHolder();
					LayoutInflater inflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.row_shortcut_info, null);

					view.setTag(placeHolde);
					placeHolde.linearLayout = (LinearLayout) view.findViewById(R.id.shortcut_ll);
					placeHolde.imageView = (ImageView) view.findViewById(R.id.shortcut_img);
					placeHolde.textView = (TextView) view.findViewById(R.id.shortcut_txt);

					placeHolde.linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							Utils.vib();

							AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("delshotrcut"),
									S.g(R.string.del_0, placeHolde.appDataHndl.getLbl()));
							builder.setNegativeButton(R.string.cancel, null);
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Removes by process name, then rebuilds the grid.
									shortcutsCntHndl.rmv(placeHolde.appDataHndl.getProcess());
									refresh1("rmv");
								}
							});
							builder.show();

							return true;
						}
					});

					placeHolde.linearLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Utils.vib();

							_log("launch:" + placeHolde.appDataHndl.getProcess());

							// The condition passed to chkPro is true while the total click count
							// is below Config.LIMIT_SHORTCUT_CLICK_FREE or the purchase handler is
							// not ready. The launch itself runs inside the Event passed with it.
							Utils.chkPro("testShortCutClick", S.g(R.string.shortcut), shortcutsCntHndl.totoalClicks() < Config.LIMIT_SHORTCUT_CLICK_FREE || !PurchaseHndl.inst().isReady(), new Utils.Event() {
								@Override
								public void exec() {
									Analytics.send(
											Analytics.Category.Shortcuts,
											new Analytics.Params()
													.set("lbl", placeHolde.appDataHndl.getLbl())
													.set("proc", placeHolde.appDataHndl.getProcess())
									);
									// A missing launch intent shows the not-found dialog instead
									// of starting an activity.
									if(placeHolde != null && placeHolde.appDataHndl != null && placeHolde.appDataHndl.getLaunchIntent() != null) {
										startActivity(placeHolde.appDataHndl.getLaunchIntent());
										// onLaunch and the close-if-started-from-shortcut check
										// run 300 ms after the activity is started.
										mainActivity.handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												placeHolde.appDataHndl.onLaunch();
												MainActivity.getInst().closeIfStartOnShortcut();
											}
										}, 300);
									} else
										Utils.getCustomDialog(new Analytics.CatStr("appNotFound"), S.g(R.string.contact_not_found, placeHolde.appDataHndl.getLbl()))
												.setPositiveButton(R.string.ok, null).show();
								}
							}, null);
						}
					});
				}

				PlaceHolder placeHolder = (PlaceHolder) view.getTag();
				// Rebinds the holder on every call, for new and recycled views alike, so the
				// label, icon and listeners match the item at this index.
				placeHolder.update(appDataHndl);
				return view;
			}

			class PlaceHolder {
				LinearLayout linearLayout;
				ImageView imageView;
				TextView textView;
				DB.Apartments.AppDataHndl appDataHndl;

				public void update(DB.Apartments.AppDataHndl appDataHndl) {
					this.appDataHndl = appDataHndl;
					textView.setText(appDataHndl.getLbl());
					try {
						imageView.setImageDrawable(appDataHndl.getDrawable());
					} catch (PackageManager.NameNotFoundException e) {
						_log(e.toString());
						imageView.setImageDrawable(null);
					}
				}
			}
		});
	}

	@Override
	public int getTabTxtId(){ return R.string.shortcut; }
}
