/*
 * Runs the settings tab: each refresh1 call builds one SettingInfo per settings row and hands it
 * to updateSettingPrm. updateSettingPrm finds the row under the root container, mirrors its layout
 * for right-to-left languages, and wires taps on the row and its checkbox to SettingInfo.onClick.
 * It then hides rows marked disabled and fills in the info text and checkbox state. A tap flips a
 * boolean through a BoolEventApi and/or runs a Utils.Event, then vibrates and calls refresh1
 * again, so every row is redrawn from current values. initView must store the root container
 * before refresh1 can touch any view.
 */
package com.talmezo.renta;

import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewSettingFragMainFragment extends MainFragment {
    /**
     * The empty-string concatenation turns a null message into the text "null" instead of passing
     * null on.
     */
    private static void _log(String s) {
        Utils.logv("NewSettingFragMainFragment", "" + s);
    }

    /**
     * One preventer is shared by every SettingInfo, so a tap on one row also counts against a
     * quick tap on a different row.
     */
    Utils.DoubleClickPreventer dclick = new Utils.DoubleClickPreventer(500);

    /**
     * Set in initView and null before it; while it is null, updateSettingPrm logs and returns, so
     * refresh1 changes nothing.
     */
    View _activity_setting_ll;

    /**
     * Read once when the fragment is built; some code below uses this field and some calls
     * MainActivity.getInst() again.
     */
    final MainActivity mainActivity1 = MainActivity.getInst();

    public NewSettingFragMainFragment() {
        super(R.layout.activity_settings, MainActivity.getInst()._new_setting_frag);
    }

    @Override
    public Runnable getGenEditClick(int index) {
        // The edit action exists only when the config flag is on, index is 0, and the user has
        // enabled the edit button.
        if (!Config.EN_SETTING_GEN_EDIT) return null;
        // Only index 0 is handled; every other index falls through to the final null.
        switch (index) {
            case 0:
                if (!SP.show_gen_edit_btn.get())
                    return null;
                // The edit action only shows a short toast; it changes no state.
                return () -> {
                    Toast.makeText(mainActivity1, R.string.edit_btn, Toast.LENGTH_SHORT).show();
                };
        }
        return null;
    }


    @Override
    public List getMenuItems() {
        // Holds the single menu id this tab adds; onOptionsItem handles the same id.
        List ls = new ArrayList();
        ls.add(R.id.action_set_default);
        return ls;
    }

    @Override
    public boolean onOptionsItem(MenuItem item) {
        _log("onOptionsItem");
        // Returns true only for the set-default item, marking it consumed; any other id returns
        // false.
        switch (item.getItemId()) {

            case R.id.action_set_default:
                // The reset runs only from the dialog's callback, and defaults are written before
                // the restart so the restarted app reads them.
                mainActivity1.showDialogSaveBeforeRestart(new Utils.Event() {
                    @Override
                    public void exec() {
                        SP.onActionSetDefault();
                        mainActivity1.restartApplication("action_set_default", null, true, false);
                    }
                });
                return true;
        }
        return false;
    }

    @Override
    void initView(View v) {
        // Must be stored before refresh1, which reads it through updateSettingPrm.
        _activity_setting_ll = v.findViewById(R.id.activity_setting_ll);
        refresh1("initView");
    }

    @Override
    public void refresh1(String msg) {
        // Each call creates new SettingInfo objects and listeners, so every row's click handlers
        // are replaced with fresh ones on each refresh.
        super.refresh1(msg);

        updateSettingPrm(new SettingInfo(R.id.setting_set_lang_ll)
                .setInfo(mainActivity1.getCurLang(true))
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onSetLangClick();
                    }
                }));

        updateSettingPrm(new SettingInfo(R.id.setting_set_currency_ll)
                .setInfo(mainActivity1.getCurCurrency())
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onSetCurrencyClick();
                    }
                }));

        updateSettingPrm(new SettingInfo(R.id.setting_set_date_frmt_ll)
                .setInfo(mainActivity1.getCurDateFrmt())
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onSetDateFrmtClick();
                    }
                }));

        updateSettingPrm(new SettingInfo(R.id.setting_set_dayly_alert_ll)
                .setInfo(mainActivity1.getCurDaylyAlert())
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onSetDaylyAlertClick();
                    }
                }));

        updateSettingPrm(new SettingInfo(R.id.setting_set_pwd_ll)
                .setInfo(mainActivity1.getCurPsw())
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onSetPswClick();
                    }
                }));
        // setEn(false) makes updateSettingPrm hide the row with GONE, so this row shows only while
        // not subscribed.
        updateSettingPrm(new SettingInfo(R.id.setting_set_premium_upgrade_ll)
                .setEn(!Utils.isSubscribed("btn"))
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onPremiumUpgradeClick();
                    }
                }));
        updateSettingPrm(new SettingInfo(R.id.setting_set_new_db_ll)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onCreateNewDbClick();
                    }
                }));
        updateSettingPrm(new SettingInfo(R.id.setting_set_backup_recovery_ll)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onBackupRecoveryClick();
                    }
                }));
        updateSettingPrm(new SettingInfo(R.id.setting_set_show_demo_ll)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onShowDemoClick();
                    }
                }));
        updateSettingPrm(new SettingInfo(R.id.setting_set_show_demo_movie_ll)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onShowDemoMovieClick();
                    }
                }));

        // Shown only when the stored count is above 15: with 15 the row is hidden, with 16 it is
        // visible.
        updateSettingPrm(new SettingInfo(R.id.setting_set_goto_google_play_ll)
                .setEn(SP.num_of_db_files.get() > 15)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onGotoGooglePlay();
                    }
                }));
        updateSettingPrm(new SettingInfo(R.id.setting_set_share_ll)
                .setEn(true)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onShareClick();
                    }
                }));
        // The int overload stores a string resource id, which updateSettingPrm shows through
        // setText(int).
        updateSettingPrm(new SettingInfo(R.id.setting_set_contact_us_ll)
                .setInfo(R.string.contact_us_email_budy)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        Utils.onContactUs(",.,,");
                    }
                }));

        // Formats a fixed millisecond instant as month.day.hour.minute in the device's default
        // zone, so the text is the same on every refresh.
        String buildTime = new SimpleDateFormat("MM.dd.HH.mm").format(new Date(1746865731810L));
        updateSettingPrm(new SettingInfo(R.id.setting_info_ll)
                .setInfo(mainActivity1.getCurVersion() + "\n" + buildTime));

        // For checkbox rows, the CB1 text shows when checked and the CB0 text when unchecked; with
        // auto_save_on_exit true the info reads R.string.auto.
        updateSettingPrm(new SettingInfo(R.id.setting_auto_save_on_exit_rl)
                .setOnCB1(R.string.auto)
                .setOnCB0(R.string.manual)
                .setSP(SP.auto_save_on_exit));

        // get reads the storage state from DB, not from a preference. The toggle runs inside the
        // Runnable passed to runIfHaveSoragePermition10, and that Runnable calls refresh1 itself.
        // If it runs after the tap, the new state still appears even though onClick's own refresh
        // came first.
        updateSettingPrm(new SettingInfo(R.id.setting_use_ext_storage_location_rl)
                .setOnCB1(R.string.sd_card)
                .setOnCB0(R.string.intrenal_storage)
                .setBoolHndlApi(new Utils.BoolEventApi() {
                    @Override
                    public void not(Runnable onstart, Runnable onstop) {
                        MainActivity.getInst().runIfHaveSoragePermition10(new Runnable() {
                            @Override
                            public void run() {
                                SP.use_ext_storage.not();
                                if (DB.syncSdcardFolders(false))
                                    MainActivity.getInst().restartApplication("switchLocalExtStorage", null, true, false);
                                refresh1("runIfHaveSoragePermition2");
                            }
                        });
                    }

                    @Override
                    public boolean get() {
                        return DB.isUseExtStorage();
                    }
                }));

        // When both are set, onClick first flips the preference through setSP's wrapper and then
        // runs this listener, so the listener sees the new value.
        updateSettingPrm(new SettingInfo(R.id.setting_gen_edit_btn_rl)
                .setSP(SP.show_gen_edit_btn)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onEnGenEditBtnClick();
                    }
                }));

        updateSettingPrm(new SettingInfo(R.id.setting_allow_anim_lr)
                .setSP(SP.setting_allow_anim)
                .setEn(Utils.isToolTipEnabled0())
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onAllowAnimClick();
                    }
                }));
        updateSettingPrm(new SettingInfo(R.id.setting_en_debt_alert_rl)
                .setSP(SP.en_debt_alert));
        updateSettingPrm(new SettingInfo(R.id.setting_en_end_of_contract_alert_rl)
                .setSP(SP.end_of_contract_alert));
        updateSettingPrm(new SettingInfo(R.id.setting_show_next_alert_toast_rl)
                .setSP(SP.show_next_alert_toast));
        updateSettingPrm(new SettingInfo(R.id.setting_en_lease_renewal_alert_rl)
                .setSP(SP.lease_renewal_alert));
        updateSettingPrm(new SettingInfo(R.id.setting_en_payment_sound_effect_rl)
                .setSP(SP.en_payment_sound_effect)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        mainActivity1.onPaymentSoundEffectClick();
                    }
                }));

        updateSettingPrm(new SettingInfo(R.id.setting_sync_with_google_drive_rl)
                .setSP(SP.sync_docs_with_google_drive)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        // Looks up this row's info TextView so sync progress messages can be
                        // written into the row itself.
                        on_setting_sync_with_google_drive((TextView) _activity_setting_ll.findViewById(R.id.setting_sync_with_google_drive_rl).findViewById(R.id.setting_info_tv), true);
                    }
                }));

        updateSettingPrm(new SettingInfo(R.id.setting_auto_create_docs_folders_rl)
                .setSP(SP.auto_create_docs_folders)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        AddNewDocFileHndl.SetFullTree();
                    }
                }));

        // The preference is flipped before this runs. Clearing the log folder and restarting makes
        // the app start again under the new logging choice.
        updateSettingPrm(new SettingInfo(R.id.setting_use_debug_logcat_rl)
                .setSP(SP.en_use_debug_logcat)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        _log("cleanLogcatFolder");
                        logger.cleanLogcatFolder();
                        mainActivity1.restartApplication("en_use_debug_logcat", null, true, false);
                    }
                }));
        updateSettingPrm(new SettingInfo(R.id.setting_en_notif_shortcut_ll)
                .setSP(SP.en_notif_shortcut)
                .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        // The permission request comes first, then the shortcut handler, within
                        // the same tap.
                        MainActivity.getInst().runifHaveNotifPermissions();
                        mainActivity1.onNotifShortcutClick();
                    }
                }));
        updateSettingPrm(new SettingInfo(R.id.setting_en_notif_alert_ll)
                .setSP(SP.en_notif_aler)
        .setOnClick(new Utils.Event() {
                    @Override
                    public void exec() {
                        MainActivity.getInst().runifHaveNotifPermissions();
                    }
                }));
    }

    /**
     * Starts a BackupHndl sync, passing imnew through. The callback may run off the UI thread, so
     * all view work is posted with runOnUiThread. A null message means done: progress is hidden
     * and the activity is fully refreshed. A message starting with '.' is shown as progress text,
     * and every message is shown that way when debug logging is on. Otherwise a generic progress
     * display is shown; an empty message takes this last branch because its length is 0.
     */
    public static void on_setting_sync_with_google_drive(TextView setting_set_info, boolean imnew) {
        Utils.showProgress(4, true);
        // Clears stale text from an earlier run before the new sync reports anything.
        if (setting_set_info != null) setting_set_info.setText("");
        if (!BackupHndl.SyncDocDrive2Folder(imnew, false, new Utils.SEvent() {
            @Override
            public void exec(String msg) {
                _log("SyncDocDrive2Folder " + msg);
                MainActivity.getInst().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In debug mode every non-null message is also written into the row's info
                        // text.
                        if (SP.en_use_debug_logcat.get() && msg != null) {
                            if (setting_set_info != null) setting_set_info.setText(msg);
                        }
                        if (msg == null) {
                            Utils.showProgress(5, false);
                            MainActivity.getInst().full_refresh("onrefresh");
                        } else if (SP.en_use_debug_logcat.get() || msg.length() > 0 && msg.charAt(0) == '.')
                            Utils.showProgress(true, msg);
                        else
                            Utils.showProgress(60, true);
                    }
                });
            }
        })) {
            // When the sync call returns false, the row text is cleared (unless debug is on) and
            // progress is hidden, since no callback may follow.
            if (!SP.en_use_debug_logcat.get() && setting_set_info != null) setting_set_info.setText("");
            Utils.showProgress(7, false);
        }

    }

    /**
     * Builder for one settings row. Each setter stores one field and returns this so calls chain.
     * A zero id or null text means updateSettingPrm leaves that text unchanged.
     */
    class SettingInfo {

        /**
         * Resource ids of the info text for the checked (cb1) and unchecked (cb0) states; 0 means
         * none.
         */
        int cb1 = 0;
        int cb0 = 0;
        int info_id = 0;
        String info = null;
        /**
         * View id of the row, looked up under the root container.
         */
        final int ll;
        /**
         * Plain action run on tap; null for rows that only toggle.
         */
        Utils.Event onClickListener = null;
        /**
         * Null for rows without a checkbox value. setBoolHndlApi and setSP both write it, so the
         * last call wins.
         */
        private Utils.BoolEventApi boolEventApi = null;

        SettingInfo(int mll) {
            ll = mll;
        }

        SettingInfo setOnClick(Utils.Event event) {
            onClickListener = event;
            return this;
        }

        /**
         * The order is: drop quick repeat taps, flip the boolean, run the action, then vibrate and
         * refresh. A row with neither a BoolEventApi nor a listener gets no vibration and no
         * refresh.
         */
        void onClick(Runnable onstart, Runnable onstop) {
            // A dropped second tap still refreshes, so the row loses the wait text and the box its flip.
            if (dclick.onClick()) { refresh1(""); return; }
            // Tracks whether the tap changed anything; it starts true only when there is a boolean
            // to flip.
            boolean not = boolEventApi != null;
            if (not) {
                boolEventApi.not(onstart, onstop);
            }
            if (onClickListener != null) {
                onClickListener.exec();
                // An action counts as a change even without a boolean, so action-only rows also
                // vibrate and refresh.
                not = true;
            }
            if (not) {
                Utils.vib();
                refresh1("");
            }
        }

        SettingInfo setOnCB0(int txtId) {

            cb0 = txtId;
            return this;
        }

        SettingInfo setOnCB1(int txtId) {
            cb1 = txtId;
            return this;
        }

        SettingInfo setInfo(String string) {
            info = string;
            return this;
        }

        SettingInfo setInfo(int i) {
            info_id = i;
            return this;
        }

        public SettingInfo setBoolHndlApi(Utils.BoolEventApi boolHndlApi) {
            boolEventApi = boolHndlApi;
            return this;
        }

        /**
         * Wraps a preference as a BoolEventApi, replacing any earlier one. onstart and onstop are
         * never called here, so the checkbox is not disabled during the flip.
         */
        public SettingInfo setSP(final SP.SPBool sp) {
            boolEventApi = new Utils.BoolEventApi() {
                @Override
                public void not(Runnable onstart, Runnable onstop) {
                    sp.not();
                }

                @Override
                public boolean get() {
                    return sp.get();
                }
            };
            return this;
        }


        /**
         * Defaults to visible; only an explicit setEn(false) hides the row.
         */
        private boolean en = true;

        public SettingInfo setEn(boolean b) {
            en = b;
            return this;
        }
    }

    private void updateSettingPrm(SettingInfo settingInfo) {
        //for each line(ll) update param
        if (_activity_setting_ll == null) {
            _log("_activity_setting_ll==null");
            return;
        }
        // The row id must exist under the root container; its result is used without a null check.
        View ll = _activity_setting_ll.findViewById(settingInfo.ll);
        final CheckBox setting_cb = (CheckBox) ll.findViewById(R.id.setting_cb);
        final TextView setting_set_info = (TextView) ll.findViewById(R.id.setting_info_tv);
        // In right-to-left mode, the row, its parent and every direct child of a LinearLayout row
        // are mirrored.
        if (Utils.isRTL()) {
            Utils.autoGravityRTL(ll);
            Utils.autoGravityRTL((View) ll.getParent());

            if (ll instanceof LinearLayout) {
                LinearLayout ll0 = (LinearLayout) ll;
                for (int i = 0; i < ll0.getChildCount(); i++) {
                    View v = ll0.getChildAt(i);
                    Utils.autoGravityRTL(v);
                }
            }

            // Checkbox rows are expected to nest the checkbox in a LinearLayout inside a
            // RelativeLayout. The other LinearLayouts there are pinned right and the checkbox
            // column left. Each refresh re-adds the same rules to the same params object.
            if (setting_cb != null) {
                LinearLayout ll3 = (LinearLayout) setting_cb.getParent();
                RelativeLayout rl = (RelativeLayout) ll3.getParent();
                for (int i = 0; i < rl.getChildCount(); i++) {
                    View v = rl.getChildAt(i);
                    if (v instanceof LinearLayout && v != ll3) {
                        LinearLayout ll2 = (LinearLayout) v;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                ll2.getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_RIGHT);
                        ll2.setGravity(Gravity.RIGHT);
                    }
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll3.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }

        // One handler serves both the row and its checkbox. It shows the wait text first, so that
        // text stays until a refresh rewrites it. The two Runnables let a BoolEventApi disable the
        // checkbox while it works, then re-enable it and refresh.
        final Runnable onclick = new Runnable() {
            @Override
            public void run() {
                if (setting_set_info != null) setting_set_info.setText(R.string.wait__);
                settingInfo.onClick(new Runnable() {
                    @Override
                    public void run() {
                        setting_cb.setEnabled(false);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        setting_cb.setEnabled(true);
                        refresh1("settingInfo.onstop");
                    }
                });
            }
        };
        // A CheckBox flips its own check mark before this listener runs; the refresh after the tap
        // sets it back from the real value.
        if (setting_cb != null)
            setting_cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onclick.run();
                }
            });
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onclick.run();
            }
        });

        // Listeners are attached before this check, so hidden rows still keep click handlers.
        if (!settingInfo.en) {
            ll.setVisibility(View.GONE);
            return;
        }
        ll.setVisibility(View.VISIBLE);

        // The texts are applied in order: info string, then info resource, then checkbox text. A
        // later one wins, so a checked row with cb1 shows cb1 even when info is set.
        if (settingInfo.info != null && setting_set_info != null)
            setting_set_info.setText(settingInfo.info);

        if (settingInfo.info_id != 0 && setting_set_info != null) setting_set_info.setText(settingInfo.info_id);

        if (setting_cb != null) {
            // Checkbox rows need a BoolEventApi; the check mark always comes from its get().
            setting_cb.setChecked(settingInfo.boolEventApi.get());
            if (setting_cb.isChecked()) {
                if (settingInfo.cb1 != 0 && setting_set_info != null)
                    setting_set_info.setText(settingInfo.cb1);
            } else {
                if (settingInfo.cb0 != 0 && setting_set_info != null)
                    setting_set_info.setText(settingInfo.cb0);
            }
        }
    }

    @Override
    public int getTabTxtId() {
        // String resource used as this tab's title.
        return R.string.setting;
    }

}
