/*
 * Keeps app settings in one private SharedPreferences file and exposes them as typed static
 * fields: string, boolean and long variables, each holding its key and default. Each variable adds
 * itself by key to _spVars while the static fields initialise. The static block then installs one
 * change listener that passes changes on known keys to that variable's onChange. SPStr caches its
 * value, whereas SPBool and SPLong read the file on every get. The preferences object is opened
 * lazily from the app context, so its absence surfaces as exceptions that most getters and setters
 * catch and log.
 */
package com.talmezo.renta;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SP {
    /**
     * Declared before the SPBool fields because each SPBool adds itself here in its constructor,
     * in declaration order.
     */
    private static final List spBools = new ArrayList();

    ////////////////////////////////////////////
    public static void onActionSetDefault() {
        // Resets every setting except google_drive_mode. It first reads that mode, then clears the
        // whole file with a synchronous commit. Next it empties each string cache so the following
        // get rereads the file and yields the default. Finally it writes the saved mode back.
        // Booleans and longs need no cache reset because they read the file on every get.
        SPLong vgd = google_drive_mode;
        long gdm = vgd.get();
        SharedPreferences.Editor editor = SP.getSharedPreferences().edit();
        editor.clear();
        editor.commit();
        for (Object v : _spVars.values()) if (v instanceof SPStr) ((SPStr) v)._val = null;
        vgd.set(gdm);
    }

    ////////////////////////////////////////////
    private static SharedPreferences.OnSharedPreferenceChangeListener _onSharedPreferenceChangeListener = null;
    /**
     * Key-to-variable map filled by the SPVar constructor, declared before the setting fields so
     * it exists when they register. A second variable with the same key would replace the first,
     * so change events would reach only the later one.
     */
    private static final HashMap _spVars = new HashMap();

    ////////////////////////////////////////////
    public static final SPBool use_ext_storage = new SPBool("use_ext_storage", true);
    public static final SPBool en_payment_sound_effect = new SPBool("en_payment_sound_effect", true);
    public static final SPBool en_use_debug_logcat = new SPBool("en_use_debug_logcat", false);
    public static final SPBool lease_renewal_alert = new SPBool("lease_renewal_alert", true);
    public static final SPBool end_of_contract_alert = new SPBool("end_of_contract_alert", false);
    public static final SPBool sync_docs_with_google_drive = new SPBool("sync_docs_with_google_drive", true);
    public static final SPBool auto_create_docs_folders = new SPBool("auto_create_docs_folders", true);
    public static final SPBool show_next_alert_toast = new SPBool("show_next_alert_toast", false);
    public static final SPBool en_debt_alert = new SPBool("en_debt_alert", true);
    public static final SPBool en_notif_shortcut = new SPBool("en_notif_shortcut", false);
    /**
     * The stored key is the string argument, not the field name. Renaming a field keeps its stored
     * value, but changing a key makes get fall back to the default.
     */
    public static final SPBool en_notif_aler = new SPBool("en_notif_alert", true);
    /**
     * The int literal -1 widens to long, so this setting starts at -1 instead of 0.
     */
    public static final SPLong  show_payment_mode = new SPLong("show_payment_mode", -1);
    public static final SPLong  short_cut_clicks = new SPLong("short_cut_clicks", 0L);
    public static final SPLong  last_show_help_renta_ts = new SPLong("last_show_help_renta_ts", 0L);
    public static final SPLong  limit_tool_tip_cnt = new SPLong("limit_tool_tip_cnt", 0L);
    public static final SPLong  showCheckTimeStampDialog_shown = new SPLong("showCheckTimeStampDialog_shown", 0L);
    public static final SPLong  use_long_click_cnt = new SPLong("use_long_click_cnt", 0L);
    public static final SPLong  send_analytics_cnt = new SPLong("send_analytics_cnt", 0L);
    public static final SPLong  start_demo_dialog_cnt = new SPLong("start_demo_dialog_cnt", 0L);
    public static final SPLong uncaughtException_cnt = new SPLong("uncaughtException_cnt1", 0L);
    public static final SPStr uncaughtException_str = new SPStr("uncaughtException_str", null);
    public static final SPLong num_of_db_files = new SPLong("num_of_db_files", 0L);
    public static final SPBool  show_last_game_befor_you_go_or_exit = new SPBool("show_last_game_befor_you_go_or_exit", true);
    /**
     * Read by S.g to restore the symbol's case in resource strings. Its null default keeps isEmpty
     * true until a value is set.
     */
    public static final SPStr currencySymb = new SPStr("currencySymb", null);
    public static final SPStr curBuckupFile = new SPStr("curBuckupFile", null);
    public static final SPStr firstInstall = new SPStr("firstInstall", null);
    public static final SPStr firstInstallFromLog = new SPStr("firstInstallFromLog", null);
    public static final SPStr     purchaseTime = new SPStr("purchaseTime", null);
    public static final SPStr _localized_date_pattern = new SPStr("localized_date_pattern", null);
    public static final SPStr lang = new SPStr("languageToLoad", null);
    public static final SPStr pswd = new SPStr("pswd4", null);
    public static final SPLong lastPswdOk = new SPLong("lstpo", 0L);

    public static final SPLong sendBillLimit = new SPLong("sendBillLimit", 15L);
    public static final SPStr dailyAlert = new SPStr("dailyAlert", "12:00:00");
    public static final SPStr prevDaylyAlert = new SPStr("prevDailyAlert", "");

    public static final SPStr     last_db_file_name = new SPStr("last_db_file_name", "");
    public static final SPStr minFileBackuped = new SPStr("minFileBackuped", "");
    public static final SPStr maxFileBackuped = new SPStr("maxFileBackuped", "");
    /**
     * Key string differs from the field name, and the default is -1 rather than 0.
     */
    public static final SPLong  needBackup = new SPLong("needBackup8", -1L);
    public static final SPBool  auto_save_on_exit = new SPBool("auto_save_on_exit", true);
    public static final SPBool  show_gen_edit_btn = new SPBool("show_gen_edit_btn", true);
    public static final SPBool  setting_allow_anim = new SPBool("setting_allow_anim", true);
    public static final SPBool  showCurTimeMs = new SPBool("showCurTimeMs", false);
    public static final SPBool  haveSomthingToBackup = new SPBool("haveSomthingToBackup", false);
    public static final SPLong  runAppCnt = new SPLong("runAppCnt", 0L);
    public static final SPLong google_drive_mode = new SPLong("google_drive_mode", 0L);

    public static final SPStr tested_cur_version = new SPStr("tested_cur_version", "00");
    public static final SPStr play_stor_version = new SPStr("play_stor_version", "00");

    public static final SPLong is_pro_delya_count = new SPLong("ispdc", 0);

    ////////////////////////////////////////////
    private static SharedPreferences _sharedPreferences = null;
    /**
     * Opens the file on the first call that has a context and caches it. Without a context it
     * returns null and caches nothing, so a later call can still succeed. Callers chain edit() or
     * a getter onto the result, so a null here becomes an exception inside their try blocks.
     */
    private static SharedPreferences getSharedPreferences() {
        try {
            if (_sharedPreferences == null) {
                if (getContext() != null) {
                    _sharedPreferences = getContext().getSharedPreferences("sp_file", Context.MODE_PRIVATE);
                }
            }
        } catch (Exception e) {
            _log(Utils.Exp2Str(1051, e));
        }
        return _sharedPreferences;
    }

    ////////////////////////////////////////////
    private static void initOnSharedPreferenceChangeListener() {
        // Runs from the static block after every setting field exists. getSharedPreferences() must
        // return non-null at that point, so a context has to exist when SP is first loaded.
        _log("initOnSharedPreferenceChangeListener");
        _onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            // Exceptions thrown by a variable's own listener are caught and logged here, so they
            // never escape into the preferences callback.
            public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
                try {
                    if (_spVars.containsKey(key)) {
                        _log("onSharedPreferenceChanged 1 key=" + key);
                        SPVar spVar = (SPVar)_spVars.get(key);
                        if (spVar != null) {
                            spVar.onChange();
                        }
                    } else {
                        _log("onSharedPreferenceChanged 0 key=" + key);
                    }
                } catch (Exception e) {
                    _log(Utils.Exp2Str(1052, e));
                }
            }
        };
        // The static field keeps a strong reference to the listener, since SharedPreferences holds
        // registered listeners only weakly.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(_onSharedPreferenceChangeListener);

        // en_log is checked only by SPStr.get, onChange and registerOnChangeListener. For the
        // SPLong send_analytics_cnt this silences only the onChange log, while
        // _localized_date_pattern also stops logging its reads.
        send_analytics_cnt.en_log = false;
        _localized_date_pattern.en_log = false;
        send_analytics_cnt.en_log = false;
        SP._localized_date_pattern.en_log = false;

    }
    static {
        // Runs after all static fields above, so the listener can look up every registered
        // variable.
        initOnSharedPreferenceChangeListener();
    }

    static private void _log(String s) {
        Utils.logv("SP", s);
    }

    /**
     * Commits an editor that holds no edits, because each setter writes through its own editor
     * with apply.
     */
    public static void commit() {
        _log("commit");
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.commit();
    }

    private static Context getContext() {
        return Utils.getContext();
    }

    //=============================================================
    abstract static class SPVar {
        /**
         * Used both as the preference key and as this variable's key in _spVars.
         */
        final String _name;
        boolean en_log = true;
        /**
         * Runs while SP's static fields are initialising: it only clears the listener and places
         * this variable in _spVars under its key.
         */
        public SPVar(String name) {
            _name = name;
            _log("new SPVar name=" + name);
            registerOnChangeListener(null);
            _spVars.put(name, this);
        }

        public abstract boolean isDefault();
        abstract String getStrVal(); // to get Value

        public String getName() {
            return _name;
        }

        /**
         * Holds at most one listener: registering another replaces it, and null removes it.
         */
        OnChangeListener _onChangeListener;
        public void onChange() {
            if (en_log) _log("onChange name=" + _name);
            if (_onChangeListener != null) {
                _onChangeListener.onChanged();
            }
        }

        void registerOnChangeListener(OnChangeListener onChangeListener) {
            if (en_log) _log("registerOnChangeListener _name=" + _name + " listener="+ onChangeListener);
            _onChangeListener = onChangeListener;
        }
    }

    //=============================================================
    static class SPStr extends SPVar {
        /**
         * Null means not loaded, so get reads the file again. A stored null cannot be told apart
         * from an unloaded value, so a null value or null default is reread on every call.
         */
        private String _val = null;
        String _default_val;

        @Override
        public boolean isDefault() {
            // Utils.equals compares the default with the current value, and any exception gives
            // false.
            try {
                return Utils.equals(_default_val, this.get());
            } catch (Exception e) {
                Utils.Exp2Str(1055, e);
            }
            return false;
        }

        public SPStr(String name, String default_val) {
            super(name);
            _default_val = default_val;
        }

        /**
         * Null and whitespace-only strings both count as empty; for example, " " is empty.
         */
        public boolean isEmpty() {
            return (get() == null) || (get().trim().isEmpty());
        }

        @Override
        public String getStrVal() {
            return get();
        }

        public String get() {
            // Returns the cached value when present. Otherwise it reads the key with the default
            // as fallback and caches the result. Any exception, including a missing preferences
            // object, is logged and returns null.
            try {
                if (_val != null) {
                    return _val;
                } else {
                    String ret = getSharedPreferences().getString(_name, _default_val);
                    if (en_log) _log(String.format("get %s=%s", _name, ret));
                    return _val = ret;
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1056, e));
            }
            return null;
        }

        /**
         * The old value is read only for the log. The cache is updated before the asynchronous
         * apply, so a following get returns the new value at once.
         */
        public void set(String val) {
            try {
                String oldVal = get();
                _val = val;
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.putString(_name, val);
                editor.apply();
                _log(String.format("set %s=%s->%s", _name, oldVal, val));
            } catch (Exception e) {
                _log(Utils.Exp2Str(1057, e));
            }
        }

        /**
         * A null default goes through putString with null, which removes the key instead of
         * storing a value.
         */
        public void setDefault() {
            set(_default_val);
        }
    }

    //=============================================================
    static class SPBool extends SPVar {

        final boolean _default_val;
        @Override
        public boolean isDefault() {
            // The current value is read from the file on every call, with no cache.
            return (_default_val == this.get());
        }

        /**
         * The Boolean default is unboxed here, so a null default would throw during SP's static
         * initialisation.
         */
        public SPBool(String name, Boolean default_val) {
            super(name);
            _default_val = default_val.booleanValue();
            spBools.add(this);
        }

        @Override
        public String getStrVal() {
            return "" + get();
        }

        public boolean get() {
            try {
                // Reads the file on every call. On error it returns false whatever the default, so
                // sync_docs_with_google_drive would read false if the preferences were
                // unavailable.
                boolean ret = getSharedPreferences().getBoolean(_name, _default_val);
                _log(String.format("get %s=%s", _name, ret));
                return ret;
            } catch (Exception e) {
                _log(Utils.Exp2Str(1058, e));
            }
            return false;
        }

        public void set(boolean val) {
            try {
                boolean oldVal = get();
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.putBoolean(_name, val);
                editor.apply();
                _log(String.format("set %s=%s->%s", _name, oldVal, val));
            } catch (Exception e) {
                _log(Utils.Exp2Str(1059, e));
            }
        }

        /**
         * Because apply updates the in-memory map at once, a second not() right after the first
         * sees the first toggle.
         */
        public void not() {
            set(!get());
        }
    }

    //=============================================================
    static class SPLong extends SPVar {

        long _default_val;
        /**
         * Same test as isDefault, reached through getDefault.
         */
        boolean isDefalt() {
            return get() == getDefault();
        }

        public SPLong(String name, long default_val) {
            super(name);
            _default_val = default_val;
        }

        public long get() {
            try {
                // Reads the file on every call. On error it falls back to the default, unlike
                // SPBool, which falls back to false.
                long ret = getSharedPreferences().getLong(_name, _default_val);
                _log(String.format("get %s=%s", _name, ret));
                return ret;
            } catch (Exception e) {
                _log(Utils.Exp2Str(1060, e));
            }
            return _default_val;
        }

        long getDefault() {
            return _default_val;
        }

        @Override
        public boolean isDefault() {
            return _default_val == get();
        }

        @Override
        public String getStrVal() {
            return "" + get();
        }


        /**
         * This setter has no try block, so if the preferences object is null the exception reaches
         * the caller.
         */
        public void set(long val) {
            long oldVal = get();
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putLong(_name, val);
            editor.apply();
            _log(String.format("set %s=%s->%s", _name, oldVal, val));
        }

        public void next() {
            // Increments with a read followed by a write, so short_cut_clicks at 4 becomes 5. At
            // Long.MAX_VALUE the addition wraps to Long.MIN_VALUE.
            long val = get() + 1L;
            set(val);
        }

        /**
         * Writes the default into the file rather than removing the key, so afterwards the key
         * exists with the default value.
         */
        public void setDefault() {
            set(_default_val);
        }
    }

    //=============================================================
    public interface OnChangeListener {
        /**
         * Called with no arguments, so the listener must read the variable's new value itself.
         */
        void onChanged();
    }
}
