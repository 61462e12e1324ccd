/*
 * Gathers the static helpers that the rest of the app calls for apartments, tenants and bills.
 * They cover date and currency formatting with caches, contact lookup tables filled on a
 * background thread, alarm and status-bar notification scheduling, dialogs that report to
 * Analytics, premium-feature gating, exception reporting, and file, zip and language helpers. Most
 * helpers take their Context from MainActivity.getInst(), or from getContext with its fallback to
 * Alarm.context, and read settings from SP. Dates pass between methods as "d-M-yy" strings, with
 * "??-??-??" as the empty date, and become display text only in dateToShow and the pickers. Static
 * maps memoize parsed and formatted values, and showAlert and Exp2Str share the recent-exception
 * list and log buffer that go into one app-ending report.
 */
package com.talmezo.renta;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.roomorama.caldroid.CalendarHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.io.IOUtils;

/**
 * Because the class is abstract it cannot be instantiated directly, and every member is static or
 * a nested type, so it works as a namespace that other classes reach through Utils.
 */
public   abstract class Utils {
    /**
     * Callback that receives a string; zip uses it to report progress as "i/n", and the alert
     * dialogs use it to signal completion with a tag such as "onDone-new".
     */
    interface SEvent {
        void exec(final String dbg);
    }
    /**
     * Callback that receives a boolean result; showSaveChangesDialog passes true after a
     * successful save and false when the user picks No.
     */
    interface BEvent {
        void exec(boolean ok);
    }
    interface IEvent {
        void exec(int val);
    }
    /**
     * Called by StartDatePicker.bind once with the initial date and again with each date picked,
     * always in the stored "d-M-yy" form or "??-??-??".
     */
    interface OnTextChangeLnsr {
        void onChange(String str);
    }
    /**
     * Option set for chkPro, built by chaining the setters. info is the id passed to isSubscribed,
     * and title is both the prompt text and the key into shownChkProTitle_cnt and
     * shownChkProTitle_last.
     */
    public static class ChkProOps {
        final String info;
        String title=null;
        /**
         * When true, _chkPro skips the upgrade dialog and runs onOk at once; callers use it for
         * "still within the free quota" conditions.
         */
        boolean or_cond = false;
        Event  onOk=null, onCancel=null;
        boolean tryBtn = false;
        /**
         * 0 disables the cap; a positive value suppresses the dialog once the try button for this
         * title has been pressed that many times.
         */
        int shownPerDay=0;
        ChkProOps(String _info){  info = _info;}

        ChkProOps setTitle(String  _title) { title=_title; return this;}
        /**
         * Only a true argument is stored, so a later false never clears an earlier true.
         */
        ChkProOps setOr_cond(boolean  _or_cond) {if (_or_cond) or_cond=_or_cond; return this;}
        ChkProOps setOnOk(Event _onOk) { onOk=_onOk; return this;}
        ChkProOps setOnCancel(Event _onCancel) { onCancel=_onCancel; return this;}
        ChkProOps setTryBtn(boolean  _tryBtn) { tryBtn=_tryBtn; return this;}
        ChkProOps setShownPerDay(int  _shownPerDay) { shownPerDay=_shownPerDay; return this;}
    }

    /**
     * Formatters with fixed patterns. dateFormat1's "d-M-yy" is the stored date format that
     * parseDateBase, msecToDateStr and MyDate use, so changing it would break reading existing
     * date strings. Each formatter captures the default locale when this class loads.
     */
    static final PerThreadFormatter alertDateSepFormat = new PerThreadFormatter("MMM yyyy");
    static final PerThreadFormatter dateFormat1 = new PerThreadFormatter("d-M-yy");
    private static final PerThreadFormatter timeFormat = new PerThreadFormatter("HH:mm");
    static final PerThreadFormatter _fullTimeFormat = new PerThreadFormatter("d-M-yy HH:mm");
    static final PerThreadFormatter dateFormat3 = new PerThreadFormatter("yyyyMMdd_HHmm");
    /**
     * Used only by StartTimePicker.onTimeSet to print a count of milliseconds since midnight as
     * "HH:mm" without a time-zone shift.
     */
    private static final PerThreadFormatter timeFormatUtc = getTimeFormatUtc();
    /**
     * Set by getCustomDialog to "category_title" of the most recently opened dialog and attached
     * to crash reports.
     */
    public static String last_dialog = "-";
    /**
     * Every thread started through SaveThread is appended here; access is synchronized on the list
     * itself.
     */
    static List _threadsList = new ArrayList();

    /**
     * Asks the PackageManager for ACTION_MAIN activities restricted to pkg and returns whether any
     * exist. ActivityNotFoundException yields false; any other exception, for example when no
     * MainActivity instance exists yet, is logged and default_val is returned.
     */
    public static boolean havePackage(String pkg, boolean default_val) {
        boolean res=false;
        try {
            Intent mIntent = new Intent(Intent.ACTION_MAIN);
            mIntent.setPackage(pkg);

            PackageManager packageManager = MainActivity.getInst().getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(mIntent, 0);
            res   = activities.size() > 0;
        } catch (ActivityNotFoundException ignored) {
            res   = false;
        }catch (Exception ex){
            Utils._log(Utils.Exp2Str(-1182, ex));
            res = default_val;
        }
        return res;
    }


    /**
     * Prefers the consumer package and then the business package; returns null when neither is
     * installed, and sendWhatsApp then builds its intent without a package restriction.
     */
    public static String getWhatsappPackegStr(){
        String ret=null;
        try{
            if (Utils.havePackage("com.whatsapp", false)) ret="com.whatsapp";
            else if (Utils.havePackage("com.whatsapp.w4b", false)) ret="com.whatsapp.w4b";
        }catch (Exception ex){
            Utils._log(ex.toString());
        }
        return ret;
    }

    /**
     * Makes a short click call performLongClick, so both gestures reach the view's long-click
     * listener.
     */
    public static void copyClick2Long(View view){
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                view.performLongClick();
            }
        });
    }
    /**
     * True when the locale's date pattern does not have an M before a d, i.e. it is day-first or
     * has no such order; "dd/MM/yyyy" gives true, "M/d/yy" gives false.
     */
    public static boolean isNormDateFormat() {
        return !getLocalizedPattern().matches("^.*M.*d.*$");
    }

    /**
     * On any exception this reports through showAlert and falls back to the stored "d-M-yy"
     * pattern.
     */
    public static String getLocalizedPattern()  {
        try {
            // Keeps the date part of the default pattern by cutting at the first whitespace (and a
            // comma before it), which drops the time part.
            return new SimpleDateFormat().toLocalizedPattern().replaceAll(",?\\s.*$", "");
        }catch (Exception ex){
            showAlert(1236L, ex);
            return "d-M-yy";
        }
    }

    /**
     * Picks the pattern in this order: the user's saved pattern, then "d-M-yy" when Config enables
     * it and the locale is day-first, then the locale's own pattern.
     */
    public static String get_cur_localized_date_pattern() {
        SP.SPStr __localized_date_pattern = SP._localized_date_pattern;
        if (!__localized_date_pattern.isEmpty()) return __localized_date_pattern.get();
        else if (Config.START_SHOW_DMY_FORMAT_IF_NORMAL && isNormDateFormat()) return "d-M-yy";
        else return getLocalizedPattern();
    }

    /**
     * Memo for dateToShow, keyed by the date plus the saved display pattern, so changing that
     * preference produces new keys rather than stale results.
     */
    final static Map __dateToShow = new HashMap<>();
    public static String dateToShow(final String date){
        String key = date + SP._localized_date_pattern.get();
        if (!__dateToShow.containsKey(key)) {
            __dateToShow.put(key, _dateToShow(date));
        }
        return (String) __dateToShow.get(key);
    }

    public static String dateToShow(){
        return dateToShow(getCurDateStr());
    }

    /**
     * Converts a stored "d-M-yy" date to the display pattern. null and "??-??-??" come back
     * unchanged, as does any date when the pattern is the stored one. For example "5-3-24" with
     * "dd/MM/yyyy" becomes "05/03/2024". The exit counter records which step was reached and goes
     * into the alert on failure.
     */
    public static String _dateToShow(final String date){
        int exit=1;
        try {
            if (date != null && !date.equals("??-??-??")) {
                exit = 2;
                final String pattern = get_cur_localized_date_pattern();
                exit = 3;
                if (pattern.equals("d-M-yy")) return date;
                else{
                    exit=5;
                    MyDate myDate = new MyDate(date);
                    exit=6;
                    PerThreadFormatter frmt= new PerThreadFormatter( pattern);

                    exit=7;
                    return frmt.format(myDate.getTimeInMillis());
                }
            }
        }catch (Exception ex){
            showAlert(1233L, ex, exit);
            _log(ex.toString());
        }
        return date;
    }


    /**
     * Formats a timestamp with the display pattern and appends " HH:mm" when en_time is set; a new
     * formatter is built on each call.
     */
    public static String  dateToShow(long date_ts, boolean en_time){
        String parten = get_cur_localized_date_pattern() + (en_time ? " HH:mm": "");
        PerThreadFormatter simpleDateFormat = new PerThreadFormatter(parten);
        return simpleDateFormat.format(date_ts);
    }

    /**
     * The tag keeps the stored form so that code reading the tag, such as StartDatePicker.bind,
     * gets a parseable date rather than display text.
     */
    public static void dateToShow(TextView view, final String date) {
        view.setText(dateToShow(date));
        view.setTag(date);
    }


    /**
     * Returns the normalized number that loadContactsNumber recorded for this raw number, or the
     * input unchanged when none is known; it locks _contactsNumber like every other access to the
     * contact maps.
     */
    public static String phone2norm(final String phone){
        synchronized (_contactsNumber) {
            if (_contactsPhone2Norm.containsKey(phone)) return (String) _contactsPhone2Norm.get(phone);
        }
        return phone;
    }

    /**
     * Launcher activity list, queried once on first use and reused afterwards.
     */
    static List _all_proc_resolve_infos=null;
    public static List getAllProcResolveInfos(){
        if (_all_proc_resolve_infos==null) _all_proc_resolve_infos= _getAllProcResolveInfos();
        return _all_proc_resolve_infos;
    }
    private static List _getAllProcResolveInfos(){
        Utils.cngProgress("_getAllProcResolveInfos 0.1");
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List res = MainActivity.getInst().getPackageManager().queryIntentActivities(mainIntent, 0);
        Utils.cngProgress("_getAllProcResolveInfos 0.2");
        return res;
    }
    /**
     * Forwards a progress text to MainActivity when an instance exists and drops it otherwise.
     */
    static void cngProgress(final String dbg){
        if (MainActivity.getInst()!=null) MainActivity.getInst().cngProgress(dbg);
    }
    /**
     * Unlike IsFileExists and isExists, this returns false for a directory.
     */
    public static boolean isFileExists(String file_name) {
        File f=new File(file_name);
        return f.exists() && !f.isDirectory();
    }
    /**
     * Nothing is shown when details is null.
     */
    public static void showActionDetails(String details, String catstr){
        if (details!=null){
            getCustomDialog(new Analytics.CatStr(catstr), S.g(R.string.details)+"\n"+details).
                    setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Any parse failure, including null or text such as "12a", yields the default of 0.
     */
    public static int parseIntNoExp(String str){
        return parseIntNoExp(str, 0);
    }
    public static int parseIntNoExp(String str, int def_val){
        try{
            return Integer.parseInt(str);
        }catch (Exception ex){}
        return def_val;
    }
    public static double parseDoubleNoExp(String str){
        return parseDoubleNoExp(str, 0);
    }
    /**
     * Double.valueOf accepts a dot as decimal separator and exponent forms such as "1e3"; anything
     * it rejects, including null, returns def_val.
     */
    public static double parseDoubleNoExp(String str, double def_val){
        try{
            return Double.valueOf(str);
        }catch (Exception ex){}
        return def_val;
    }
    public static long parseLongNoExp(String str){
        try{
            return Long.parseLong(str);
        }catch (Exception ex){}
        return 0;
    }
    /**
     * -1 means not yet computed. The getter sets it to 0 before the DB call, so a failing call
     * leaves 0 and is not retried.
     */
    static long _diffInstallDays=-1;
    static long getDiffInstallDays(){
        try{
            if (_diffInstallDays<0) {
                _diffInstallDays=0;
                _diffInstallDays=DB.get_first_start_try_pro().daysAgoAbs();
            }
        }catch (Exception ex){

        }
        return _diffInstallDays;
    }


    /**
     * Allows the action while the apartment count, plus one when an apartment is about to be
     * added, is at most 3.
     */
    public static boolean testMaxProAprtment(DB.Apartments tab, boolean plus1){
        int tot_aprt = DB.totoalAprtmentsCnt()+(plus1 ? 1 : 0);
        if (tot_aprt>3) return false;
        return true;
    }

    /**
     * Grows by one for each full week since first start: 1 on days 0 to 6, 2 on days 7 to 13, 3 on
     * day 14.
     */
    public static int tryPro4MaxAprtShownPerDay(){
        return (int)(getDiffInstallDays()/7+1);
    }

    /**
     * True while the days since first start are below Config.MAX_DAYS_TRY_MAX_APRTMNT.
     */
    public static boolean tryPro4MaxAprt(){
        return getDiffInstallDays()<Config.MAX_DAYS_TRY_MAX_APRTMNT;
    }

    public static boolean is_exit=false;
    /**
     * Logs the code, raises is_exit and terminates the process through System.exit with excp as
     * status.
     */
    public static void exit(int excp){
        Utils._log("exit "+excp);
        is_exit=true;
        System.exit(excp);
        if (MainActivity.getInst()!=null) {
            MainActivity.getInst().finish();
        }
    }


    /**
     * Rounds to the nearest whole minute with halves going up: 89_999 gives 60_000 and 90_000
     * gives 120_000.
     */
    public static long roundMsecToMinuts(long msec){
        return ((msec+30_000)/(60_000))*60_000;
    }

    /**
     * The color getters resolve resources through getContext(), so they depend on MainActivity or
     * the alarm receiver having provided a context.
     */
    public static int getBlueColor(){
        return ContextCompat.getColor(Utils.getContext(), R.color.main_blue);
    }
    public static int getRedColor(){
        return ContextCompat.getColor(Utils.getContext(), R.color.main_red);
    }
    public static int getYellowColor(){
        return ContextCompat.getColor(Utils.getContext(), R.color.main_yellow);
    }
    public static int GetGreenColor(){
        return ContextCompat.getColor(Utils.getContext(), android.R.color.holo_green_dark);
    }
    public static int GetBlackColor(){ return ContextCompat.getColor(Utils.getContext(), R.color.black);}

    /**
     * Commas become dots before parsing, so "3,5" gives 3.5; "1,234.5" becomes "1.234.5" and
     * Double.parseDouble throws NumberFormatException.
     */
    public static double parseDouble(String num_s) {
        return Double.parseDouble(num_s.replaceAll(",", "."));
    }

    /**
     * The message serves both as the Analytics category and as the dialog title.
     */
    public static void ShowMsgOkDialog(String msg) {
        AlertDialog.Builder dialog = getCustomDialog(new Analytics.CatStr(msg), msg);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.create().show();
    }

    /**
     * The index is appended to the "wait" text only when debug logging is enabled.
     */
    public static void showProgress(int ind, final boolean show) {
        StringBuilder msg = new StringBuilder(S.g(R.string.wait__));
        if (SP.en_use_debug_logcat.get()) msg.append(ind);
        showProgress(show, msg.toString());
    }

    /**
     * One shared dialog; showing again while it is visible only changes its message, and hiding
     * dismisses it and clears the field. These calls create and show views, so they belong on the
     * UI thread.
     */
    static private ProgressDialog progressDialog;
    public static void showProgress(final boolean show, final String msg) {
                if (show) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(msg);
                    }else{
                        progressDialog = new ProgressDialog(MainActivity.getInst());
                        progressDialog.setMessage(msg);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
    }

    /**
     * Shows the spinner, then posts event to the main handler so the spinner is displayed before
     * event runs. The hide is posted for 200 ms later on the same looper, so if event runs longer
     * on that thread, the hide waits until it finishes.
     */
    public static void ShowProgress(final int ind, final Event event) {
        showProgress(ind, true);
        MainActivity.getInst().handler.post(new Runnable() {  public void run()
        {
            event.exec();
        }});

        MainActivity.getInst().handler.postDelayed(new Runnable() { public void run()
        {
            showProgress(ind, false);
        }}, 200);
    }

    /**
     * Depth-first delete: files and subfolders first, then the folder itself, because File.delete
     * only succeeds on an empty folder. A missing or null folder is ignored.
     */
    public static void deleteFolder(final File folder) {
        if (folder==null || !folder.exists()) return;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    f.delete();
                    Utils._log("delete7"+f.getAbsolutePath());
                }
            }
        }
        folder.delete();
    }
    /**
     * A file is deleted directly; anything else, including a path that does not exist, goes to
     * deleteFolder, which ignores missing paths.
     */
    public static void  del(final File fname){
        if (fname.isFile()) fname.delete();
        else deleteFolder(fname);
        Utils._log("delete8"+fname.getAbsolutePath());
    }


    /**
     * No-argument callback used by dialogs and by chkPro for OK and cancel actions.
     */
    interface Event {
         void exec() ;
    }

    public static void AreYouShure(final Event event) {
        AreYouShure(event, null);
    }
    public static void AreYouShure(final Event event, final Event on_no) {
        YesNoQoustion(event, on_no, R.string.are_you_sure);
    }
    public static void YesNoQoustion(final Event event, final Event on_no, int msg_id){
        YesNoQoustion(event, on_no, S.g(msg_id));
    }
    /**
     * Vibrates, then shows an OK/Cancel dialog. OK runs event, which must not be null, and Cancel
     * runs on_no only when one was given. Every question uses the Analytics category
     * "showDelLogDialog".
     */
    public static void YesNoQoustion(final Event event, final Event on_no, final String msg){
        vib();
        AlertDialog.Builder dialog = getCustomDialog(new Analytics.CatStr("showDelLogDialog"), msg);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                event.exec();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                if (on_no!=null) on_no.exec();
            }
        });
        dialog.show();
    }

    public static boolean IsFileExists(final String apath) {
        return new File(apath).exists();
    }

    public static String getParentPath(String fname) {
        return   new File(fname).getParent();
    }
    public static boolean isExists(String fname) {
        return new File(fname).exists();
    }

    /**
     * Returns true as soon as a regular file is found at any depth; a tree made only of empty
     * folders, or a non-directory argument, gives false.
     */
    public static boolean hasAnyFile(File fname){
        if (!fname.isDirectory()) return false;
        File[] files = fname.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) return true;
                if (f.isDirectory() && hasAnyFile(f)) return true;
            }
        }
        return false;
    }

    /**
     * Counts all descendants, not f itself, as Pair(dirs, files): a folder holding one subfolder
     * with two files gives (1, 2). A non-directory gives (0, 0).
     */
    public static Pair GetFolderfilecount(File f){
        int dir_cnt = 0, file_cnt = 0;
        if (f.isDirectory() && f.listFiles() != null) {
            for (File subf : f.listFiles()) {
                if (subf.isDirectory()) {
                    Pair cnts= GetFolderfilecount(subf);
                    dir_cnt += ((Integer)cnts.first);
                    file_cnt += ((Integer)cnts.second);
                    dir_cnt++;
                }else file_cnt++;
            }
        }
        return new Pair(dir_cnt, file_cnt);
    }

    /**
     * Whole-word, case-insensitive replace. Matches are marked with a sentinel, the text is split
     * on it and joined with the replacement. The padding spaces keep split from dropping a
     * trailing empty part when a match ends the text. Example: ("Rent rent", "rent", "X") becomes
     * " AaAaAaAaAa AaAaAaAaAa ", which splits into three spaces and joins to "X X". toReplace is
     * used as a regex, and input already containing the sentinel is returned as is.
     */
    public static String replaceIgnoreCase(String input, String toReplace, String replacement) {
        try {
            String re = "(?i)" + "\\b"+toReplace+"\\b";
            if (input.contains("AaAaAaAaAa")) return input;
            input = " " + input + " ";
            return String.join(replacement, input.replaceAll(re, "AaAaAaAaAa").split("AaAaAaAaAa")).trim();
        } catch (Exception e) {
        e.printStackTrace();
    }
        return input;
    }

    /**
     * Builds a new formatter on each call, so it follows the current display-pattern preference.
     */
    public static PerThreadFormatter getFullTimeFormat(){
        return new PerThreadFormatter(get_cur_localized_date_pattern() + " HH:mm");
    }

    /**
     * Parses only the stored "d-M-yy" form and throws ParseException for anything else.
     */
    public static Date parseDateBase(final String dateStr) throws ParseException {
        return dateFormat1.parse(dateStr);
    }

    public static String textIfDbg(String txt){
        return "";
    }

    public static void updateAnim0(final View v){  updateAnim(0, v);  }
    public static void updateAnim1(final View v){
        updateAnim(R.anim.fade_in, v);
    }

    /**
     * aid 0 clears any running animation and a positive id loads and starts that animation.
     * Nothing happens when v is null or animations are disabled by isAnimEnabled, and load
     * failures are only logged.
     */
    public static void updateAnim(final int aid, final View v) {
        if (v!=null && Utils.isAnimEnabled()) try{
            if (aid>0) {
                v.startAnimation(AnimationUtils.loadAnimation(MainActivity.getInst(), aid));
            } else {
                v.clearAnimation();
            }
        }catch(Exception ex){Utils._log(Utils.Exp2Str(1065, ex));}
    }
    /**
     * Tooltips follow the animation setting first and then the count limits in isToolTipEnabled0.
     */
    public static boolean isToolTipEnabled() {
        if (!SP.setting_allow_anim.get()) return false;
        return isToolTipEnabled0();
    }
    /**
     * Both the tooltip counter and the number of database files are compared with the same
     * Config.EN_TOOLTIP_MAX_FILE limit.
     */
    public static boolean isToolTipEnabled0() {
        if (SP.limit_tool_tip_cnt.get() > Config.EN_TOOLTIP_MAX_FILE) return false;
        return (SP.num_of_db_files.get() < Config.EN_TOOLTIP_MAX_FILE);
    }
    /**
     * Animations are on only while the number of database files stays below
     * Config.EN_ANIM_MAX_FILE.
     */
    public static boolean isAnimEnabled() {
        return SP.num_of_db_files.get() < Config.EN_ANIM_MAX_FILE ;
    }

    /**
     * The single-space default becomes "." inside sendWhatsApp, because blank text is replaced
     * there.
     */
    public static boolean sendWhatsApp(final DB.Tenant.Ditail ponum) {
        return sendWhatsApp(ponum, " ");
    }

    public static boolean sendWhatsApp(final DB.Tenant.Ditail ponum, String msg){
        return sendWhatsApp(ponum.getNormPhone(), msg);
    }
    /**
     * Blank text becomes ".", and a null number returns false. A leading "+" is stripped, and the
     * remaining digits plus the service suffix form the "jid" extra that picks the chat. Returns
     * true once startActivity returned; any exception is logged, shown in a short toast and gives
     * false.
     */
    public static boolean sendWhatsApp(String ponum, String msg) {
        if (msg==null || msg.trim().length()==0) msg=".";
        if (ponum==null) return false;
        ponum=ponum.replaceAll("^\\+", "");
        boolean res=false;
        try {
            String packegeStr = Utils.getWhatsappPackegStr();
            Intent sendIntent = new Intent(Intent.ACTION_MAIN);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            sendIntent.putExtra("jid", ponum + "@s.whatsapp.net");
            sendIntent.setPackage(packegeStr);
            MainActivity.getInst().startActivity(sendIntent);
            res = true;
        } catch (Exception ex) {
            Utils._log(Utils.Exp2Str(-1182, ex));
            Toast.makeText(MainActivity.getInst(), "Error/n" + ex.toString(), Toast.LENGTH_SHORT).show();
        }
        return res;
    }

    /**
     * start_by_selected_file set to "-" marks a restart into the demo data.
     */
    public static boolean isRestartForDemo(){
        return (start_by_selected_file!=null && start_by_selected_file.equals("-"));
    }

    /**
     * Replaces localized labels such as rent, water and total with emoji and returns null when
     * none of them occurs in txt. When one does, the currency symbol is removed and each comma
     * becomes a line break, which gives one item per line.
     */
    public static String textToImoji(final String txt) {
        Map dic=new HashMap();
        dic.put(R.string.elect, "\uD83D\uDD0C");
        dic.put(R.string.water, "\uD83D\uDEBF");
        dic.put(R.string.total, "\uD83D\uDCB0\uD83D\uDCB0\uD83D\uDCB0");
        dic.put(R.string.debt, "\uD83D\uDCB8");
        dic.put(R.string.rent, "\uD83C\uDFE0");
        dic.put(R.string.balance, "-");

        String res=txt;
        for (Iterator it = dic.keySet().iterator(); it.hasNext(); ) {
            Integer key = (Integer)it. next();
            res=res.replace(S.g(key), (String)dic.get(key));
        }
        if (txt.equals(res)) return null;
        res = (SP.currencySymb.isEmpty() ? res : res.replace(SP.currencySymb.get(), "")).replace(",", "\n").trim();
        return res;
    }

    /**
     * Returns "error" instead of throwing when the secure setting cannot be read.
     */
    public static String getAndroidId(){
        try{
            return Settings.Secure.getString(Utils.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }catch(Exception ex){
            Utils._log(Utils.Exp2Str(1066, ex));
        }
        return "error";
    }

    /**
     * Pairs of display name and language code. "zh-TW" is the only code with a country part, and
     * _set_lang splits it into language and country.
     */
    public static Pair[] getRentaLanguages() {  return new Pair[]{
            new Pair("English", "en"),
            new Pair("עברית", "iw"),
            new Pair("Español", "es"),
            new Pair("Français", "fr"),
            new Pair("Русский","ru"),
            new Pair("عربيه","ar"),
            new Pair("简体中文", "zh"),
            new Pair("繁體中文", "zh-TW"),
    };}


    /**
     * The UTC zone is set on the formatter instance of the thread that builds this static, because
     * PerThreadFormatter keeps one instance per thread.
     */
    private static PerThreadFormatter getTimeFormatUtc() {
        PerThreadFormatter t_sdf = new PerThreadFormatter("HH:mm");
        t_sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return t_sdf;
    }

    interface GetStr{
        String get();
    }
    /**
     * Path of the file the app was opened with. Any non-empty value makes isOpenedReadOnly true,
     * and "-" is the demo-restart marker.
     */
    static String start_by_selected_file=null;

    /**
     * Drops null text and does nothing while logging is disabled.
     */
    private static void _log(String str){
        if (str==null) return;
        if (!EnLog()) return ;
        logv("Utils", str);
    }


    /**
     * Starts as true, so logging is on until SetEnLog reads the debug-logcat preference.
     */
    private static boolean _en_log=true;
    public static void SetEnLog(){
        _en_log = SP.en_use_debug_logcat.get();
    }
    public static boolean EnLog(){
        return _en_log;
    }

    /**
     * Every entry goes to LogBufer for crash reports, which keeps only main-thread entries. Logcat
     * and SimpleLogger are written only when logging is on. The tag is padded with underscores and
     * cut to 25 characters, so "dbg_renta_Utils" becomes a fixed-width tag.
     */
    public static void logv(String cls, String str){
        try {
            LogBufer.add(cls, ""+str);
            if (EnLog()) {
                Log.e(("dbg_renta_" + cls + "______________________").substring(0, 25), str);
                SimpleLogger.Log(cls, str);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Read-only when the demo database is open or the app was started with a file.
     */
    public static boolean isOpenedReadOnly() {
        return (DB.is_demo ||(start_by_selected_file!=null && !start_by_selected_file.isEmpty()));
    }

    /**
     * Falls back from the activity to the alarm receiver's context and returns null when neither
     * exists; callers that dereference the result then fail.
     */
    static Context getContext() {
        if (MainActivity.getInst()!=null) return MainActivity.getInst();
        if (Alarm.context!=null) return Alarm.context;
        _log("getContext==null");
        return null;
    }

    /**
     * Applies the saved SP.lang preference and does nothing when it is unset; the lang argument
     * only appears in the log. Failures are logged.
     */
    public static void setLang1(String lang){
        try {
            Context context = getContext();
            Utils._log("setLang: a "+ lang);
            SP.SPStr cur_lang = SP.lang;
            if (cur_lang.isEmpty()) return;

            _set_lang(context, cur_lang.get(), lang);
        }catch (Exception ex){
            Utils._log(Exp2Str(1067, ex));
        }
    }
    /**
     * "zh-TW" becomes Locale("zh", "TW") and a plain code such as "iw" becomes Locale("iw"). The
     * locale is set as the JVM default and pushed into the resource configuration, so later string
     * lookups use it.
     */
    private static void _set_lang(Context context, String cur_lang, String lang){
        Utils._log("setLang: b "+ lang+" " + cur_lang);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale=new Locale(cur_lang);
        if (cur_lang.contains("-")) {
            String[] sp=cur_lang.split("-");
            locale = new Locale(sp[0], sp[1]);
        }
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * A false condition goes through showAlert with origin "D", which ends the app when its dialog
     * is confirmed.
     */
    static void Assert(boolean cond, int excp, String info){
        if (!cond) showAlert(new AlertParm("D").setExcpId(excp).setMsg(info));
    }


    /**
     * Gets a usable file path from a launch intent. Content URIs are copied into a temp file in
     * the cache folder, prefixed with the provider's display name, or with the current time when
     * there is none. Other schemes return the URI path as is. Returns null when the intent, data,
     * cursor or stream is missing or the copy fails.
     */
    static String chkStartFile(Intent intent){
        Utils._log("chkStartFile");
        if (intent == null) return null;

        Uri uri = intent.getData();
        if (uri == null) return null;

        String scheme = uri.getScheme();
        String ret = uri.getPath();

        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
             String fileName = null;
             InputStream iStream;
             try {
                 Cursor cursor = MainActivity.getInst().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                 if (null == cursor)  return null;

                 cursor.moveToFirst();
                 int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                 if (column_index >= 0) fileName = cursor.getString(column_index);
                 cursor.close();


                 // Get input stream and the destination stream
                 iStream = MainActivity.getInst().getContentResolver().openInputStream(uri);
                 if (iStream == null) return null;
             }catch (FileNotFoundException e){
                 _log(Exp2Str(1189, e));
                 return null;
             }
             try {
                 // the provider's display name may contain path parts; keep only the last one
                 String prefix = (fileName != null ? new File(fileName).getName() : ""+getCurTimeMs());
                 File fname = File.createTempFile(prefix, "", MainActivity.getInst().getCacheDir());
                 // copy closes iStream itself, so only a failure before it, such as in
                 // createTempFile, leaves the stream for the catch block to close.
                 Utils.copy(iStream, fname);

                 return fname.getAbsolutePath();
             }catch (IOException e) {
                 _log(Exp2Str(1188, e));
                 try { iStream.close(); } catch (IOException e1) {}
                 return null;
             }
        }

        return ret;
    }

    /**
     * An interruption is logged and the method returns early; dbg_text is not used.
     */
    static void sleep(final String dbg_text, int times) {
        try {
             Thread.sleep(times);
         } catch (InterruptedException e) {
             _log(Exp2Str(1190, e));
            e.printStackTrace();
        }
    }


    /**
     * Drops the sign and any ".0" before adding the symbol: -12.0 gives "12" and -3.5 gives "3.5",
     * each with the currency symbol.
     */
    public static String getCurrencyAbs(final double a){
        return getCurrency(double2Str(Math.abs(a)));
    }

    /**
     * Whole amounts print without decimals and others with two decimals through String.format,
     * then the sign is put before the whole string. For example -12.5 gives "-" plus
     * getCurrency("12.50").
     */
    public static String getCurrency(final double a){
        String sign = (a < 0) ? "-" :"";
        double a1=Math.abs(a);
        if (a==Math.ceil(a)) {
            return sign+getCurrency("" + (int) a1);
        }else{
            return sign+getCurrency(String.format("%.2f", a1));
        }
    }

    public static String getCurrency(final Object o){
        return _getCurrency(o);
    }

    /**
     * Returns null for null, and the text unchanged when no symbol is set, for "" or "0", or when
     * the text has a character outside the digits and the range '+' to '.' (which covers + , - and
     * .). Placement comes from the CurrencysInfo table when the symbol is listed there, with no
     * space. Otherwise a one-character symbol goes in front, or behind for a right-to-left
     * character, and a longer one follows after a space, e.g. "12 kr".
     */
    private static String _getCurrency(final Object o){
        if (o==null) return null;
        String o_str = o.toString();
        SP.SPStr currencySymb = SP.currencySymb;
        if (currencySymb.isEmpty()) return o_str;
        if (o_str.isEmpty() || o_str.equals("0")) return o_str;
        if (o_str.matches("^.*[^0-9+-\\.].*$")) return o_str;
        String space = (currencySymb.get().length()>1 ? " " :"");
        Map currencyCode2AtStart=CurrencysInfo.getCurrencyCode2AtStart();
        if (currencyCode2AtStart.containsKey(currencySymb.get())){
            if ((Boolean)currencyCode2AtStart.get(currencySymb.get()))
                return currencySymb.get()+o;
            else return o+currencySymb.get();
        }else if (currencySymb.get().length()==1){
            if (!Utils.isRTL(currencySymb.get())){
                return currencySymb.get()+space+o;
            }else{
                return o+space+currencySymb.get();
            }
        }else return o+space+currencySymb.get();
    }

    /**
     * Returns "?" when the package info is not found.
     */
    public static String getVersion() {
        try {
            Utils._log("getVersion");
            Context context = Utils.getContext();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Utils._log(Utils.Exp2Str(1191, e));
            e.printStackTrace();
            return "?";
        }
    }

    /**
     * With is_diffs the value is cut to an int and then down to a multiple of ten toward zero:
     * 47.9 gives 40 and -47 gives -40. Without it the value is returned unchanged.
     */
    public static double round(final double val, boolean is_diffs){
        return (is_diffs ? round((int)val, is_diffs) : val);
    }
    public static int round(final int val, boolean is_diffs){
        return (is_diffs ? (val/10)*10 : val);
    }

    /**
     * A null event clears both listeners. Otherwise a long click runs the event and a short click
     * shows the "use long click" hint, which showUseLongClick adds only when no click listener is
     * set.
     */
    public static void setOnClickListener(TextView tv, final Event finalOnValClick) {
        Utils._log("setOnClickListener");
        if (finalOnValClick==null){
            tv.setOnClickListener(null);
            tv.setOnLongClickListener(null);
        }else{
            Utils.showUseLongClick(tv);
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    finalOnValClick.exec();
                    return true;
                }
            });
        }
    }

    /**
     * The checked month button becomes bold italic and the rest normal; the loop starts at 1
     * because mntids[0] is a filler entry.
     */
    public static void setMntRbTypeface(RadioGroup rg) {
        Utils._log("setMntRbTypeface");
        int radioButtonID = Utils.mntIDToInd(rg);
        for (int i=1;i<Utils.mntids.length;i++){
                ((RadioButton)rg.findViewById(Utils.mntids[i])).setTypeface(null, (radioButtonID==i ? Typeface.BOLD_ITALIC : Typeface.NORMAL));
        }
    }

    /**
     * A click listener the view already has is kept; only a view without one gets the hint
     * listener, which vibrates and may show the toast.
     */
    public static void showUseLongClick(View view) {
        try{
            Utils._log("showUseLongClick");
            if (view==null) return;
            if (view.hasOnClickListeners()) return;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        Utils._log("showUseLongClick onClick");
                        Utils.vib();
                        testUseLongClickMsg(SP.use_long_click_cnt, 50);
                    }catch(Exception ex) {
                        Utils._log(Utils.Exp2Str(1193, ex));
                        ex.printStackTrace();
                    }
                }
            });
        }catch(Exception ex) {
            Utils._log(Utils.Exp2Str(1195, ex));
            ex.printStackTrace();
        }
    }

    /**
     * Shows the hint and advances the counter while the counter is below max_cnt, so at most
     * max_cnt toasts appear in total.
     */
    public static void testUseLongClickMsg(SP.SPLong cnt, long max_cnt) {
        if (cnt.get()<max_cnt){
            cnt.next();
            Toast.makeText(MainActivity.getInst(), R.string.use_long_click_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Text with any whitespace is wrapped in double quotes, e.g. "a b" becomes "\"a b\""; other
     * text is returned unchanged.
     */
    public static Object addQuotIfSpace(String str) {
        if (str.matches("^.*\\s.*$")) return "\""+str+"\"";
        else return str;
    }

    /**
     * Contact lookup tables: name to raw number, raw number to name, name to normalized number,
     * and raw to normalized number. Every access locks _contactsNumber, including those to the
     * other three maps.
     */
    private final static Map _contactsNumber = new HashMap();
    private final static Map _num2contact = new HashMap();
    private final static Map _contactsNumberNorm = new HashMap();
    private final static Map _contactsPhone2Norm = new HashMap();
    /**
     * Memo for strDateToMsec, keyed by date string, public and shared by all callers.
     */
    public final static Map _strDateToMsec = new HashMap();
    private final static Map _msecToDateStrTbl = new HashMap();

    /**
     * Updates only the raw name and number maps; the normalized maps are left as they are.
     */
    public static void addContact(String name, String phoneFixed) {
        synchronized (_contactsNumber) {
            _contactsNumber.put(name, phoneFixed);
            _num2contact.put(phoneFixed, name);
        }
    }


    /**
     * False for a null tenant, a null details list, or any detail without a number; an empty list
     * gives true.
     */
    public static boolean allContactsFound(DB.Tenant tenant) {
        if (tenant==null) return false;
        if (tenant.getDitales()==null) return false;
        for (DB.Tenant.Ditail  d: (List<DB.Tenant.Ditail>) tenant.getDitales()) {
            if (d.getNumber()==null) return false;
        }
        return true;
    }

    /**
     * Radio button ids for months 1 to 12; index 0 is a filler so array indices equal month
     * numbers.
     */
    static final int[] mntids = new int[]{0, R.id.mnt1_rb, R.id.mnt2_rb, R.id.mnt3_rb, R.id.mnt4_rb, R.id.mnt5_rb, R.id.mnt6_rb, R.id.mnt7_rb, R.id.mnt8_rb, R.id.mnt9_rb, R.id.mnt10_rb, R.id.mnt11_rb, R.id.mnt12_rb};


    /**
     * Converts through the Caldroid date-time type and back to milliseconds in the default time
     * zone.
     */
    public static long getFixedDate(long msec){
        return CalendarHelper.convertDateToDateTime(new Date(msec)).getMilliseconds(TimeZone.getDefault());
    }
    public static long getFixedDate(){ return getFixedDate(Utils.getCurTimeMs()); }
    /**
     * Reads the whole file into memory through IOUtils.
     */
    public static byte[] getFileCont(String fname) throws IOException {
        InputStream is = new FileInputStream(fname);
        byte[] res= IOUtils.toByteArray(is);
        is.close();
        return res;
    }

    /**
     * Deletes through the DB helper, then renames a ".renta" file to ".del" and starts a backup
     * sync. A name without that suffix maps to itself and the rename does not change it.
     */
    public static void delLocalRentaDbFile(File f){
        DB.sdcardDelFile(f);
        File new_f=new File(f.getAbsolutePath().replaceAll("\\.renta$", ".del"));
        f.renameTo(new_f);
        BackupHndl.startSyncBack("delLocalRentaDbFile");
    }
    /**
     * The first exception that showAlert(long, Exception, Object) received; later ones are only
     * printed.
     */
    private static Exception firstExc = null;
    private static Exception getFirstExc(){
        return firstExc;
    }
    /**
     * Re-reports the first recorded exception, so it expects an earlier call to have set firstExc.
     */
    public static void showAlert(long excpId){
        firstExc.printStackTrace();
        showAlert(excpId, getFirstExc());
    }
    public static void showAlert(long excpId, Exception ex){
        showAlert(excpId, ex, null);
    }
    /**
     * Freezes LogBufer so the buffer keeps the entries leading up to this failure. It then builds
     * an "B" report with the lifecycle and last dialog, the message "stat,exception text" and the
     * log snapshot.
     */
    public static void showAlert(long excpId, Exception ex, Object stat){
        LogBufer.Hold();
        ex.printStackTrace();
        if (firstExc==null) firstExc=ex;
        else firstExc.printStackTrace();

        Utils._log(Utils.Exp2Str(excpId, ex));
        showAlert(new AlertParm("B").setLastLifeCycle("B_"+MainActivity._last_life_cycles).setLast_dialog(last_dialog).setExcpId(excpId).
                setMsg(stat+","+Utils.Exp2Str(excpId, ex)).setLogBuf(LogBufer.ToStr()).setExcpStr(ex));
    }
    /**
     * Set by the first showAlert(AlertParm) call, so later alerts are only logged.
     */
    private static boolean _show_alert_first=false;
    /**
     * Fluent holder of crash-report fields; from marks the origin, "B" for exception reports and
     * "D" for failed Assert calls.
     */
    public static class AlertParm {
        final String from;
        String lastLifeCycle=null, last_dialog=null;
        long excpId=0;
        String msg=null;
        String logBuf=null;
        Object excpStr=null;

        public AlertParm(final String _from) { from = _from; }
        AlertParm setLastLifeCycle(final String lastLifeCycle){       this.lastLifeCycle=lastLifeCycle; return this;             }
        AlertParm setLast_dialog(final String last_dialog){       this.last_dialog=last_dialog; return this;             }
        AlertParm setExcpId(final long excpId){       this.excpId=excpId;             return this;       }
        AlertParm setMsg(final String msg){       this.msg=msg;             return this;       }
        AlertParm setLogBuf(final String logBuf){       this.logBuf=logBuf;             return this;       }
        AlertParm setExcpStr(final Object excpStr){       this.excpStr=excpStr;             return this;       }
    }


    /**
     * Logs up to 50 characters of the log snapshot and returns when an alert was already shown.
     * Otherwise it sends the full report to Analytics and shows a dialog on the UI thread whose OK
     * button exits through MainActivity._exit. Failures here are only logged.
     */
    public static void showAlert(final AlertParm alertParm) {
        try {
            if (alertParm.logBuf!=null) _log("showAlertFrom"+alertParm.from+","+alertParm.logBuf.substring(0, Math.min(50, alertParm.logBuf.length())));
            _log("showAlert LogBuf="+alertParm.logBuf);
            if (_show_alert_first) return;
            _show_alert_first = true;
            Analytics.send(Analytics.Category.Alert, new Analytics.Params(2000)
                    .set("Msg", alertParm.msg)
                    .set("LastLifeCycle", alertParm.lastLifeCycle)
                    .set("last_dialog", last_dialog)
                    .set("From", alertParm.from)
                    .set("LogBuf", alertParm.logBuf)
                    .set("ExcpId", alertParm.excpId)
                    .set("ExcpStr", ""+alertParm.excpStr)
                    .set("LastExpIds", getLastExpIdsStr())
                    );
            MainActivity.getInst().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dialog = getCustomDialog(new Analytics.CatStr("showAlert"), alertParm.msg);
                    dialog
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.getInst()._exit("showAlert");
                                }
                            });
                    dialog.create().show();
                }
            });
        }catch (Exception ex2){
            Utils._log(Utils.Exp2Str(1069, ex2));
        }
    }

    /**
     * Today's stored date string, computed once, so later calls keep returning the same day even
     * after midnight.
     */
    static private String _curDateStr=null;

    public static String getCurDateStr(){
        if (_curDateStr==null) _curDateStr=msecToDateStr(getCurTimeMs());
        return _curDateStr;
    }
    static Date getCurDate() {        return new Date(getCurTimeMs());    }

    public static long getCurTimeMs(){ return getCurTimeMs(false);}


    /**
     * Reads the time from Calendar; the sdcard flag does not change the result.
     */
    private static long getCurTimeMs(boolean sdcard){
        Calendar cal = Calendar.getInstance();
        return cal.getTime().getTime();
    }

    static private long _last_vib=0;
    private static String getCurTimeStr() {
        return timeFormat.format(getCurDate());
    }

    /**
     * Runs on a thread started through SaveThread and vibrates for 50 ms. Calls within 500 ms of
     * the last vibration are skipped, and the timestamp is updated only when a vibration happens.
     */
    public static void vib() {
        _log("__vib0");
        SaveThread("vib", new Thread() {
            public void run() {
                _log("__vib1");

                if ((getCurTimeMs()-_last_vib)<500) return ;
                _log("vib 1");
                _last_vib = getCurTimeMs();
                Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(50);
            }});
    }


    /**
     * MyDate months are 1-based and DatePicker months 0-based, hence the -1. The update is skipped
     * when the picker already shows that day.
     */
    private static void updateDatePicker(DatePicker picker, MyDate nd) {
        _log("updateDatePicker");
        if (picker.getYear()  == nd.getYear()  &&
                picker.getMonth() == (nd.getMonth()-1) &&
                picker.getDayOfMonth() == nd.getDay()) return;
        picker.updateDate(nd.getYear(), nd.getMonth()-1, nd.getDay());
    }


    /**
     * After 50 ms the view is hidden and shown again to force a redraw. The Handler binds to the
     * calling thread's looper, so this must be called on a looper thread such as the UI thread.
     */
    public static void myViewRefresh(final View viewById) {
        if (viewById==null) return;
        android.os.Handler handler = new android.os.Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                viewById.setVisibility(View.INVISIBLE);
                viewById.setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    /**
     * setUnderline overwrites the tag with the display text, so the tag is set to the stored date
     * again afterwards. Readers of the tag depend on getting the parseable form.
     */
    public static void setUnderDate(TextView tv, final String date, final boolean editable) {
            tv.setTag(date);
            setUnderline(tv,  dateToShow(date), editable);
            tv.setTag(date);
    }

    /**
     * Sets both the text and the tag to txt.
     */
    public static void setUnderline(TextView tv, final String txt, final boolean underline) {
            tv.setText(txt);
            tv.setTag(txt);
    }

    /**
     * Falls back to the raw number when the contact has no normalized one, and returns null for an
     * unknown name.
     */
    static String getContactNormNumber(String name){
        String res=null;
        synchronized (_contactsNumber) { if (_contactsNumberNorm.containsKey(name)) res=(String)_contactsNumberNorm.get(name); }
        if (res==null) res=getContactNumber(name);
        return res;
    }
    static String getContactNumber(String name){
        String res=null;
        synchronized (_contactsNumber) { if (_contactsNumber.containsKey(name)) res=(String)_contactsNumber.get(name); }
        return res;
    }
    /**
     * Starts a background thread that fills the contact maps. The outer lock covers only starting
     * the thread. With TRY_START_WITHOUT_PERMISIONS set, the thread checks the contacts permission
     * once a second and loads as soon as it is granted; otherwise it loads at once.
     */
    static void loadContactsNumber() {
        Utils._log("loadContactsNumber");
        synchronized (_contactsNumber) {
            SaveThread("loadContactsNumber", new Thread() {
                public void run() {
                    try{
                        // wait until the contacts permission is granted
                        if (Config.TRY_START_WITHOUT_PERMISIONS) while (true) {
                            try {
                                if (MainActivity.haveContactPermision()) {_run();return;}
                            }catch (Exception ex){
                                Utils._log(Utils.Exp2Str(1231, ex));
                            }
                            Utils.sleep("_contactsNumber", 1000);
                        }
                        _run();
                    }catch(Exception ex){Utils._log(Utils.Exp2Str(1071, ex));}
                }

                // Holds the map lock for the whole query, so lookups block until the maps are
                // filled. A name with several numbers keeps the last row read. The normalized maps
                // are filled only where the provider supplies a normalized number.
                public void _run() {
                    synchronized (_contactsNumber) {
                        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                        String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,  ContactsContract.CommonDataKinds.Phone.NUMBER,  ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER};
                        Cursor people = Utils.getContext().getContentResolver().query(uri, projection, null, null, null);

                        int indexName = -1, indexNumber = -1, indexNormNumber = -1;

                        if (people != null) {
                            indexName = people.getColumnIndex(projection[0]);
                            indexNumber = people.getColumnIndex(projection[1]);
                            indexNormNumber = people.getColumnIndex(projection[2]);

                        }else return ;


                        try { if (!people.moveToFirst()) return;

                        do {
                            String ds = people.getString(indexName);
                            String ph = people.getString(indexNumber);
                            String p_n=null;
                            if (indexNormNumber>=0) p_n = people.getString(indexNormNumber);


                            _contactsNumber.put(ds, ph);

                            _num2contact.put(ph, ds);

                            if (p_n!=null){
                                _contactsNumberNorm.put(ds, p_n);
                                _contactsPhone2Norm.put(ph, p_n);
                            }
                        } while (people.moveToNext());
                        } finally { people.close(); }
                    }
                }
            });
        }
    }

    /**
     * A null list becomes opt itself; otherwise a comma is added: (null, "a") gives "a" and ("a",
     * "b") gives "a,b".
     */
    public static String addSepStr(final String all, final String opt){
        return addSepStr(all, opt, ",");
    }
    private static String addSepStr(final String all, final String opt, final String sep){
        return ((all==null) ? opt : (all+sep+opt));
    }

    /**
     * Expects TenantBillsListAdapter.BillInfo elements and joins their names. With with_period
     * each gets "(period)" when MyDate.getPerionDateTxt returns one. An empty collection gives
     * null.
     */
    public static String join(Collection  strs, String sep, boolean with_period) {
        String res=null;
        for (Object obj : strs) {
            String str=((TenantBillsListAdapter.BillInfo)obj).getVar();
            if (with_period){
                String str_period = MyDate.getPerionDateTxt(((TenantBillsListAdapter.BillInfo) obj).getPrev(), ((TenantBillsListAdapter.BillInfo) obj).getNext(), ((TenantBillsListAdapter.BillInfo) obj).getFreq());
                if (str_period!=null) str=str+"("+str_period+")";
            }
            if (res==null) {
                res=str;
            }else{
                res=res+sep+str;
            }
        }
        return res;
    }

    public static String join(Collection strs, String sep) {
        return join(strs, sep, false);
    }

    public static void copy(File src, File dst) throws IOException {
        copy(new FileInputStream(src), dst);
    }

    /**
     * Closes both streams, also on an exception.
     */
    private static void copy(InputStream in, File dst) throws IOException {
        // Copies in 1 KB chunks until read returns 0 or less.
        try (in; OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Prefixes each element before joining: (["a", "b"], "-", ",") gives "-a,-b". An empty list
     * gives null.
     */
    public static String joinStr(List lst, String prefix, String sep){
        String res=null;
        for (Iterator it = lst.iterator(); it.hasNext(); ) {
            String str=prefix+(String)it.next();
            if (res==null){
                res=str;
            }else{
                res=res+sep+str;
            }
        }
        return res;
    }

    /**
     * Difference between two meter readings that allows for a counter rolling over. fix_diff is
     * the difference to use, and is_wrap tells whether a rollover was assumed.
     */
    public static class DiffCount{
        final double simp_diff;
        final boolean is_wrap;
        final double fix_diff;

        public DiffCount(final double _prev, final double _cur){
            simp_diff=_cur - _prev;
            // a counter that rolled over past its maximum shows a negative difference
            if (Config.EN_COUNT_WRAP_AROUND && simp_diff<0 && _prev>5000 && getFirstDig(_prev)>=7){
                double f_diff;
                int mul=10;
                int i=0;
                while(true){
                    if ((f_diff=mul+simp_diff)>0){
                        if (f_diff>_prev/3) break;
                        is_wrap=true;
                        fix_diff=f_diff;
                        return ;
                    }else if ((mul=mul*10)<=0) break;
                    i++;
                    if (i>=10) break;
                }
            }
            is_wrap=false;
            fix_diff=simp_diff;
        }
        /**
         * Divides by ten until below ten, giving the leading value with its fraction: 9990 gives
         * 9.99 and 7000 gives 7.0.
         */
        double getFirstDig(double count) {
            for(; count>=10 ; count/=10);
            return count;
        }
    }

    /**
     * daysAgo is negative for past dates, so this is true when dateStr lies more than 14 days in
     * the past; 20 days ago gives -(-20) = 20 > 14.
     */
    public static boolean counterNeedUpdate(String dateStr) {
        return -(new MyDate(dateStr)).daysAgo()>14;
    }

    private static void print_set_timer(String dbg, Intent intent, long msec){
        if (Utils.EnLog())
            _log(dbg+intent.getAction()+" set_timer->"+msecToFullDateStr(msec)+" ts="+msec);
    }


    /**
     * Shows a long toast "??-??code,dbg" when scheduling failed: -1 for no apartment, -2 for no
     * daily alert time, -3 when the next daily alert cannot be computed.
     */
    static void startAlarm(String dbg, Context context, DB.Apartments tab, boolean show_toast){
        int err=__startAlarm(dbg, context, tab, show_toast);
        if (err!=0) {
            Toast toast = Toast.makeText(context, "??-??"+err+","+dbg, Toast.LENGTH_LONG);
            if (toast==null){
                _log("toast == null");
                return ;
            }
            View toastView = toast.getView();
            if (toastView!=null) {
                final TextView toastTV = (TextView) toastView.findViewById(android.R.id.message);
                if (toastTV!=null) toastTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
            toast.show();
        }
    }
    /**
     * Updates the launcher badge, then finds the earliest alert among the apartment's alerts.
     * Entries with time 0 or less are skipped, and past ones count as due at the next daily alert.
     * It schedules the daily alarm (request code 3) and that earliest alert (code 7), and
     * optionally shows the next-alert toast. Example: alerts yesterday and tomorrow 10:00 with
     * daily time 09:00 give the next 09:00.
     */
    static int __startAlarm(String dbg, Context context, DB.Apartments tab, boolean show_toast){
        int err=0;
        _log("startAlarm "+dbg);
        if (tab==null) return -1;

        updateShortcutbadgerCnt(context, tab);
        if (SP.dailyAlert.isEmpty()){
            err=-2;

        }else{
            Date nextAlert=Utils.getNextAlert();
            long min_alertTime=-1;
            String min_alertTime_date=null;
            if (nextAlert==null){
                err=-3;
            }else{
                for (DB.Apartments.AlertHndl ahndl : (List<DB.Apartments.AlertHndl>) tab.getAlertsHndl()){
                    long alertTime = ahndl.getAlertTime();
                    if (alertTime<=0) continue;
                    if (alertTime<getCurTimeMs()) alertTime=nextAlert.getTime();
                    if (min_alertTime==-1 || min_alertTime>alertTime) min_alertTime=alertTime;
                    min_alertTime_date=(new Date(min_alertTime)).toString();
                }
                _log("min_alertTime_date="+min_alertTime_date);

                setNextDAylyAlertService(dbg, context);
                setNextAlertService(dbg, context, min_alertTime,  "RENTA_ACTION_ALARM_DAYLY2", 7);
                _log("updateToast "+min_alertTime+","+show_toast);
                if (show_toast){
                    updateToast(context, min_alertTime);
                }
            }
        }
        return err;
    }

    /**
     * Schedules the daily alarm with request code 3 only when a daily alert time is set.
     */
    public static void setNextDAylyAlertService(String dbg, Context context){
        if (!SP.dailyAlert.isEmpty()){
            Date d=Utils.getNextAlert();
            setNextAlertService("MainActivity", context, d, "RENTA_ACTION_ALARM_DAYLY", 3);
        }
    }

    /**
     * A non-positive time, such as -1 when no alert was found, schedules nothing.
     */
    private static void setNextAlertService(String dbg, Context context, long alertTime,  String ACTION, int requestCode) {
        _log("setNextAlertService  "+alertTime+" "+dbg+" "+ ACTION);
        if (alertTime>0){
            setNextAlertService(dbg, context, new Date(alertTime), ACTION, requestCode);
        }
    }

    /**
     * Schedules two alarms: one at date, and one 12 hours later with action
     * "ACTION_ALARM_TOMORROW" and request code 30 + requestCode (33 for the daily alarm, 37 for
     * the earliest alert). The caller's Date is moved 12 hours forward in place.
     */
    public static void setNextAlertService(String dbg, Context context, Date date, String ACTION, int requestCode){
        _log("_setNextAlertService  "+date+" "+dbg);
        _setNextAlertService(dbg, context, date, ACTION, requestCode);
        long ms = date.getTime();
        ms += AlarmManager.INTERVAL_HALF_DAY;
        date.setTime(ms);
        _setNextAlertService(dbg, context, date, "ACTION_ALARM_TOMORROW", 30 + requestCode);
    }
    /**
     * FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so each code
     * holds one alarm. setAlarmClock receives the same intent as the alarm info's show intent and
     * as the operation.
     */
    public static void _setNextAlertService(String dbg, Context context, Date date, String ACTION, int requestCode){
        _log("_setNextAlertService  "+date+" "+dbg);
        if (date==null) return ;
        Intent i = new Intent(context, Alarm.class);
        i.setAction(ACTION);
        i.putExtra("dbg", "requestCode"+requestCode);
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, i,  PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_CANCEL_CURRENT);
        if (Utils.EnLog()) print_set_timer("B "+dbg+" ", i, date.getTime());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(date.getTime(), sender), sender);
        if (Utils.EnLog()) _log("### nextAlert="+ Utils.getFullTimeFormat().format(date));
    }

    /**
     * Negative counts are clamped to 0 before being applied to the launcher badge.
     */
    public static void updateShortcutbadgerCnt(Context context, DB.Apartments tab){
        int shortcutbadger_cnt=tab.getAlertTabBadgerCnt();

        _log("ShortcutBadger onDestroy shortcutbadger_cnt="+shortcutbadger_cnt);
        ShortcutBadger.applyCount(context, (shortcutbadger_cnt >= 0 ? shortcutbadger_cnt : 0));
    }


    /**
     * The next-alert toast is shown only on the main thread, when the app was not started by a
     * shortcut or an alarm, and while the preference is on. A pending "changes saved" note is put
     * in front of the text.
     */
    private static void updateToast(Context context, long min_alertTime){
        _log("min_alertTime_="+min_alertTime);
        if (min_alertTime>0){
            _log("min_alertTime_ A");
            String next_message =S.g(R.string.next_alert)+"\n"+getFullTimeFormat().format(new Date(min_alertTime));
            _log("min_alertTime_ next_message1="+next_message);

            if (FileRWApi.changes_saved) next_message= S.g(R.string.changes_saved)+"\n"+next_message;
            _log("min_alertTime_ B");
            if (isMainThread() && !MainActivity.StartByShortcut() && !Alarm.StartedByAlarm()){
                _log("min_alertTime_ C");
                if (SP.show_next_alert_toast.get()) {
                    Toast toast = Toast.makeText(context, (next_message), Toast.LENGTH_LONG);
                    if (toast.getView()!=null) {
                        final TextView toastTV = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (toastTV!=null) toastTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                    toast.show();

                }
                _log("min_alertTime_ C");
            }
        }
    }

    private static boolean isMainThread() {
        try {
            return (Looper.myLooper() == Looper.getMainLooper());
        }catch(Exception e){}
        return false;
    }


    /**
     * The time is parsed on 1 January 1970 in the default zone; timeToDate returns null on a parse
     * failure.
     */
    static long timeToMs(String timeStr){
        Date d=timeToDate(timeStr);
        return d.getTime();
    }
    private static Date timeToDate(String timeStr){
        try {
            return timeFormat.parse(timeStr);
        }catch (ParseException exp){
            _log(Exp2Str(1205, exp));
            exp.printStackTrace();
        }
        return null;
    }

    private static Date getDaylyAlertDate(){
        SP.SPStr dailyAlert = SP.dailyAlert;
        if (!dailyAlert.isEmpty()) return timeToDate(dailyAlert.get());
        return null;
    }

    /**
     * Milliseconds of the daily alert time within its UTC day, or -1 when unset. The parse is in
     * local time, so "09:00" at UTC+2 is 07:00 UTC and gives 25_200_000.
     */
    static long getDaylyAlertMs(){
        SP.SPStr dailyAlert = SP.dailyAlert;
        if (!dailyAlert.isEmpty()) return timeToDate(dailyAlert.get()).getTime()%86400000L;
        return -1;
    }


    /**
     * Today at the daily alert time, moved forward one day if that moment has passed, with the
     * milliseconds cut to whole seconds. At 10:00 with "09:00" set the result is tomorrow 09:00.
     * Returns null when unset or unparseable.
     */
    public static Date getNextAlert(){
        try {
            _log("getNextAlert");
            SP.SPStr dailyAlert = SP.dailyAlert;
            if (!dailyAlert.isEmpty()) {
                Date d = timeFormat.parse(dailyAlert.get());
                Date d_now=Utils.getCurDate();
                d_now.setHours(d.getHours());
                d_now.setMinutes(d.getMinutes());
                d_now.setSeconds(d.getSeconds());
                if (d_now.getTime()<getCurTimeMs()) d_now.setTime(d_now.getTime()+86400000L);
                d_now.setTime(d_now.getTime()/1000*1000);
                return d_now;
            }
        }catch (ParseException exp){
            _log(Exp2Str(1206, exp));
            exp.printStackTrace();
        }
        return null;
    }

    public static long getAlertTime(MyDate logDate){
        return getAlertTime(logDate.getTimeInMillis());
    }
    /**
     * Keeps the day of logDate and puts in the daily alert time; without a daily alert, logDate is
     * returned with its own time.
     */
    public static long getAlertTime(long logDate){
        Date d = getDaylyAlertDate();

        Calendar gregorianCalendar = Calendar.getInstance();
        gregorianCalendar.setTimeInMillis(logDate);
        if (d!=null){
            gregorianCalendar.set(Calendar.HOUR_OF_DAY,	     d.getHours());
            gregorianCalendar.set(Calendar.MINUTE, d.getMinutes());
            gregorianCalendar.set(Calendar.SECOND,  d.getSeconds());
        }
        return gregorianCalendar.getTimeInMillis();
    }

    /**
     * The input is repeated three times between fixed markers before hashing, so the result
     * differs from a plain MD5 of str.
     */
    public static String md5(String str) {
        return _md5("000" + str + "123" + str + "456" + str);
    }

    /**
     * Each byte is written with Integer.toHexString and no padding, so 0x0a gives "a" and the
     * result can be shorter than 32 characters. Returns "" when MD5 is unavailable.
     */
    private static String _md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) hexString.append(Integer.toHexString(b & 0xff));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            _log(Exp2Str(1208, e));
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Cuts a non-negative timestamp down to the start of its UTC day.
     */
    static long fixMsec2Days(long msec){        return msec/86400000L*86400000L;    }
    static String msecToStrDiff(long msec,  boolean en_date){
        return msecToStrDiff(msec, en_date, false).info;
    }
    /**
     * Result of msecToStrDiff: info is the text, diff_days is the whole day count with the
     * direction's sign, and in_day is the weekday name when one was added.
     */
    static class MsecToStrDiff{
        final String info;
        final long diff_days;
        final String in_day;
        MsecToStrDiff(String _info, long _diff_days, long diff_msec, String _in_day){
            info=_info; diff_days = _diff_days * (diff_msec<0 ? -1 : 1);
            in_day=_in_day;
        }
    }
    /**
     * diff_days holds the distance between the UTC day starts in milliseconds. A different day
     * picks "days"; otherwise whole hours are rounded, and under half an hour minutes are rounded,
     * with a minimum of 1. At 90 minutes ahead (5_400_000 + 1_800_000) / 3_600_000 gives "in 2
     * hours", and at 20 minutes the hours come out as 0 and the minutes as 20. With en_date the
     * display date comes first, with the relative text and, with en_names, a weekday in
     * parentheses.
     */
    static MsecToStrDiff msecToStrDiff(long msec, boolean en_date, boolean en_names){
        String dstr = Utils.dateToShow(Utils.msecToDateStr(msec));
        long diff_ms=msec-getCurTimeMs();
        long diff_days =fixMsec2Days(msec)-fixMsec2Days(getCurTimeMs());
        diff_days = Math.abs(diff_days);
        long diff_ms_abs = Math.abs(diff_ms);
        long val=0;
        String time_name=null;
        if ((val=(diff_days/86400000L))>0){
            time_name = S.g(R.string.days);
        }else if ((val=((diff_ms_abs+60*60*1000/2)/(60*60*1000)))>0){
            time_name = S.g(R.string.hours);
        }else if ((val=((diff_ms_abs+60*1000/2)/(60*1000)))>=0){
            if (val==0) val=1;
            time_name = S.g(R.string.minutes);
        }
        if (time_name==null) {
            return new MsecToStrDiff(S.g(R.string.now), diff_days/86400000L, diff_ms, null);
        }else{
            String s_beg= S.g((diff_ms>0) ? R.string.in_0_0_time : R.string._0_0_ago, val, time_name);
            String in_day_info=null;
            if (en_date){
                String in_day=null;
                if (en_names && diff_days/86400000L>0) {
                    MyDate d=new MyDate(msec);
                    long td=d.daysAgo();
                    // The weekday name is added only when daysAgo reports 1 to 7 days.
                    if (td>=1 && td<=7){
                        in_day = d.getDayOfTheWeekStr(true);
                        in_day_info=in_day;
                        in_day="," + in_day;
                    }else in_day = "";
                }else in_day = "";
                return new MsecToStrDiff(String.format("%s(%s%s)", dstr, s_beg, in_day), diff_days/86400000L, diff_ms, in_day_info);
            }
            return new MsecToStrDiff(s_beg, diff_days/86400000L, diff_ms, in_day_info);
        }
    }


    /**
     * Memoized per string; 0 for null, "??-??-??" or text that does not parse.
     */
    static long strDateToMsec(final String strDate){
        if (!_strDateToMsec.containsKey(strDate)){
            _strDateToMsec.put(strDate, _strDateToMsec(strDate));
        }
        return (long)_strDateToMsec.get(strDate);
    }

    static long _strDateToMsec(final String strDate){
        try {
            if (strDate!=null && !strDate.equals("??-??-??")) {
                Date d=parseDateBase(strDate);
                return d.getTime();
            }
        }catch (Exception exp){
            _log(Exp2Str(1209, exp));
            exp.printStackTrace();
        }
        return 0;
    }

    /**
     * Does nothing for a null tenant.
     */
    public static void show_make_conntact(DB.Tenant next_tenant) {
        if (next_tenant!=null)
        show_make_conntact(next_tenant.getNameStr(), next_tenant.getNormPhone(), null);
    }

    /**
     * The dialog is shown only once MainActivity confirms contact permission, and the permission
     * prompt reuses the dialog title.
     */
    public static  void show_make_conntact(final String name, final String number, final BEvent onCancelEvent) {
        MainActivity.getInst().runifHaveContactPermissions(new Runnable() {
                                                               @Override
                                                               public void run() {
                                                                   _show_make_conntact(name, number, onCancelEvent);
                                                               }
                                                           }, S.g(R.string.make_conntact_with, name));

    }
    /**
     * Offers messaging, calling and SMS, with messaging preselected. Messaging and calling go
     * through chkPro first; SMS opens directly.
     */
    public static  void _show_make_conntact(final String name, final String number, final BEvent onCancelEvent) {

            Utils.vib();
            String title = S.g(R.string.make_conntact_with, name);
            SingleChoiceDialog builder = new SingleChoiceDialog(new Analytics.CatStr("make_conntact"), title);
            builder.onCancelEvent=onCancelEvent;
            builder.vib=true;
            builder.addOpt(true,
                    builder.new Opt(R.string.WhatsApp) {
                        void onClick() {
                           Utils.chkPro("make_conntact_with", S.g(R.string.WhatsApp, "..."), false, new Event() {
                                @Override
                                public void exec() {
                                    Utils.sendWhatsApp(number, "");
                                }
                            }, null);
                        }
                    });
            builder.addOpt(builder.new Opt(R.string.call) {
                void onClick() {
                    Utils.chkPro("make_conntact_with", S.g(R.string.call_to_0, "..."), false, new Event() {
                        @Override
                        public void exec() {
                            MainActivity.getInst().callTo(number);
                        }
                    }, null);
                }
            });
            builder.addOpt(builder.new Opt(R.string.SMS) {
                void onClick() {
                    MainActivity.getInst().openSmsMsgTo(number, "");
                }
            });
            builder.show();
    }

    /**
     * Values up to one day are treated as unset and printed as "??..(ms)" rather than as a 1970
     * date.
     */
    static String msecToFullDateStr(long msec){
        if (msec<=86400000L) return "??..("+msec+")";
        return getFullTimeFormat().format(new Date(msec));
    }

    /**
     * Memoized per millisecond value; values up to one day give "??-??-??".
     */
    static String msecToDateStr(long msec){
        if (!_msecToDateStrTbl.containsKey(msec)){
            _msecToDateStrTbl.put(msec, _msecToDateStr(msec));
        }
        return (String)_msecToDateStrTbl.get(msec);
    }

    private static String _msecToDateStr(long msec){
        if (msec<=86400000L) return "??-??-??";
        return dateFormat1.format(new Date(msec));
    }

    static AlertDialog.Builder getCustomDialog(Analytics.CatStr cat, int title_id){
        return getCustomDialog(cat, S.g(title_id));
    }

    static AlertDialog.Builder getCustomDialog(Analytics.CatStr cat, String title){
        return getCustomDialog(cat, title, false);
    }

    /**
     * Reports the opening to Analytics and records last_dialog. Titles longer than 300 characters
     * are cut and end with "\n...". The returned builder wraps every button listener so each click
     * is logged and reported after the original listener ran. Dismissing the dialog saves the
     * database state.
     */
    static AlertDialog.Builder getCustomDialog(final Analytics.CatStr cat, String title, boolean is_rtl){
        Analytics.send(Analytics.Category.Dialog + "_" + cat.str, title);
        last_dialog = cat.str + "_" + title;
        if (title.length()>300) title = title.substring(0, 300) + "\n...";
        final String finalTitle = title;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()) {
            private DialogInterface.OnClickListener getClickListener(int text_id, DialogInterface.OnClickListener listener){
                return getClickListener(S.g(text_id), listener);
            }

            // logs and reports every button click before calling the original listener
            private DialogInterface.OnClickListener getClickListener(final CharSequence text, final DialogInterface.OnClickListener listener){
                return new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils._log("DialogClick_btn_"+String.valueOf(text)+"_cat_"+cat.str+"_titl_"+finalTitle);
                        if (listener!=null) listener.onClick(dialog, which);
                        Analytics.send(Analytics.Category.DialogClick, new Analytics.Params().set("Title", finalTitle).set("Button", text));
                    }
                };
            }

            @Override
            public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
                return super.setPositiveButton(textId, getClickListener(textId, listener));
            }

            @Override
            public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
                return super.setPositiveButton(text, getClickListener(text, listener));
            }

            @Override
            public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
                return super.setNegativeButton(textId, getClickListener(textId, listener));
            }

            @Override
            public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
                return super.setNegativeButton(text, getClickListener(text, listener));
            }

            @Override
            public AlertDialog.Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
                return super.setNeutralButton(textId, getClickListener(textId, listener));
            }

            @Override
            public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
                return super.setNeutralButton(text, getClickListener(text, listener));
            }
        };
        // A custom title view replaces the standard title so long or right-to-left text can be
        // styled.
        builder.setCustomTitle(getCustomTitle(title, is_rtl));
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DB.saveInstanceStateOnPause();
            }
        });
        return builder;
    }

    /**
     * The white, centered text gets padding and a drawable background that replaces the gray color
     * set before it.
     */
    private static TextView getCustomTitle(String title, boolean is_rtl){
        _log("getCustomTitle "+title);
        TextView tv = new TextView(getContext());
        tv.setText(title);
        tv.setBackgroundColor(Color.DKGRAY);
        tv.setPadding(15, 15, 15, 15);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(22);
        tv.setBackground(getContext().getDrawable(R.drawable.actionbar_background_color));
        if (is_rtl) setRTL(tv);
        return tv;
    }

    /**
     * null or "??-??-??" gives null instead of a date.
     */
    public static MyDate getDynNextPay(String date, DB.BillStat stat){
        return (date!=null && !date.equals("??-??-??")) ? getDynNextPay(new MyDate(date), stat) : null;
    }

    /**
     * For po the passed date is moved one month forward in place; for pr a new MyDate for today is
     * returned. Other states and null inputs return date unchanged.
     */
    public static MyDate getDynNextPay(MyDate date, DB.BillStat stat){
        if (date!=null && stat!=null) switch (stat){
            case po:
                date.addMonths(1);
                break;
            case pr:
                date = new MyDate();
                break;
            default:
                break;
        }
        return date;
    }

    /**
     * Derives the currency from the SIM country code, used as both language and country. An empty
     * code makes Currency.getInstance throw, and the default locale's currency is used instead.
     * null when both fail.
     */
    public static Currency getLocalCurrency(){
        try{
            String countryIso = ((TelephonyManager) MainActivity.getInst().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            return Currency.getInstance(new Locale(countryIso, countryIso));
        }catch (Exception ex){
            _log(Exp2Str(-1072, ex));
            try{
                return Currency.getInstance(Locale.getDefault());
            }catch (Exception ex1){
                _log(Exp2Str(1073, ex1));
                return null;
            }
        }
    }

    /**
     * Lists one option per distinct currency description and preselects the SIM's currency. A
     * currency with one symbol stores it at once; one with several opens a second list of symbols.
     * "Without" clears the symbol, and each path calls onUpdate after storing.
     */
    public static void showCurrencyDialog(final Event onUpdate){
        _log("showCurrencyDialog");
        final SingleChoiceDialog dialog = new SingleChoiceDialog(new Analytics.CatStr("chose_currency"), S.g(R.string.chose_currency_title));
        Set shown = new HashSet();
        Currency localCurrency = getLocalCurrency();
        String localCode = (localCurrency!=null ? localCurrency.getCurrencyCode() : null);
        for (String code : (Vector<String>) CurrencysInfo.getCurrencysCode()){
            try{
                final CurrencysInfo.CurrencyInfo info = (CurrencysInfo.CurrencyInfo) CurrencysInfo.getCurrencysInfo().get(code);
                String info_str = info.toString();
                if (shown.contains(info_str)) continue;
                shown.add(info_str);
                dialog.addOpt(localCode!=null && localCode.equals(code), dialog.new Opt(info_str) {
                    void onClick() {
                        List opts = info.getOpts();
                        String title = S.g(R.string.chose_currency_title);
                        // The currency's display name becomes the title when it is not itself one
                        // of the symbols.
                        if (!opts.contains(info.getDisplayName())) title = info.getDisplayName();
                        if (opts.size()==1){
                            SP.currencySymb.set((String) opts.iterator().next());
                            onUpdate.exec();
                        }else{
                            SingleChoiceDialog symbDialog = new SingleChoiceDialog(new Analytics.CatStr("chose_currency"), title);
                            boolean first = true;
                            for (final String symb : (List<String>) opts){
                                symbDialog.addOpt(first, symbDialog.new Opt(symb) {
                                    void onClick() {
                                        SP.currencySymb.set(symb);
                                        onUpdate.exec();
                                    }
                                });
                                first = false;
                            }
                            symbDialog.show();
                        }
                    }
                });
            }catch (Exception ex){
                _log(Exp2Str(1210, ex));
                ex.printStackTrace();
            }
        }
        dialog.onNeutral = dialog.new Opt(R.string.without) {
            void onClick() {
                SP.currencySymb.set("");
                onUpdate.exec();
            }
        };
        dialog.show();
    }

    /**
     * Config.FORCE_PRO, copied into force_pro, overrides the purchase state; Non asks
     * PurchaseHndl.
     */
    static boolean isSubscribed(final String strId){
        switch(force_pro){
            default:
            case Non:
                return PurchaseHndl.inst().isSubscribed(strId);
            case True:
                return true;
            case False:
                return false;
        }
    }
     static void chkPro(final String strId, int prompt_id, Event onOk){
        chkPro(strId,  prompt_id, false, onOk, null);
    }
     static void chkPro(final String strId, int prompt_id, boolean or_cond, Event onOk, Event onCancel){
        chkPro(strId,  S.g(prompt_id), or_cond, onOk, onCancel);
    }

    static void testLimitSms(String src, Event event) {
        testLimitSms(src, event, null);
    }
    /**
     * Sends are free while SP.sendBillLimit is at least 0, and each allowed send lowers it by one.
     * From 1 the counter goes to 0 and then to -1, and the third attempt shows the upgrade dialog
     * unless subscribed or shown recently. Contact permission is requested first.
     */
    static void testLimitSms(String src, final Event onOk, final Event onCancel){
            MainActivity.getInst().runifHaveContactPermissions(new Runnable() {
                @Override
                public void run() {
                    Utils.chkPro("testLimitSms", S.g(R.string.send_sms_limit_title, 15), SP.sendBillLimit.get() >= 0, new Event() {
                        @Override
                        public void exec() {
                            SP.SPLong sendBillLimitLocal = SP.sendBillLimit;
                            sendBillLimitLocal.set(sendBillLimitLocal.get() - 1);
                            onOk.exec();
                        }
                    }, onCancel);
                }
            }, src);
    }

    static void chkPro(final String strId, String prompt, boolean or_cond, Event onOk, Event onCancel){
        chkPro(new ChkProOps(strId).setTitle(prompt).setOr_cond(or_cond).setOnOk(onOk).setOnCancel(onCancel));
    }

    /**
     * Per title: how many times the try button was pressed, and when it was last pressed.
     */
    final static Map shownChkProTitle_cnt=new HashMap();
    final static Map shownChkProTitle_last=new HashMap();

    private static void setShownChkProTitle_cnt(final ChkProOps ops){
        if (!shownChkProTitle_cnt.containsKey(ops.title)) shownChkProTitle_cnt.put(ops.title, 0);
        shownChkProTitle_cnt.put(ops.title,(Integer)shownChkProTitle_cnt.get(ops.title)+1);
        shownChkProTitle_last.put(ops.title, getCurTimeMs());
    }
    /**
     * Runs the check at once when the purchase handler is ready. Otherwise a spinner is shown
     * while a background thread polls up to 100 times at 10 ms, about one second, and then the
     * check runs through a Handler of the calling thread whether or not the handler became ready.
     */
    static void chkPro(final ChkProOps ops){
        if (PurchaseHndl.inst().isReady()) _chkPro(ops);
        else{
            final ProgressDialog progressDialog =ProgressDialog.show(MainActivity.getInst(), S.g(R.string.wait__),  S.g(R.string.wait__), true);
            progressDialog.show();
            final Handler handler=new Handler();
            SaveThread("chkPro", new Thread() {
                public void run() {
                    for (int i=0 ; i<100 ; i++) {
                        Utils.sleep("chkPro", 10);
                        if (PurchaseHndl.inst().isReady()) break;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hide();
                            _chkPro(ops);
                        }
                    });
                }});
        }
    }
    /**
     * The dialog appears only when the user is not subscribed, or_cond is false, the per-title try
     * cap is not reached and no try press happened within Config.MIN_TIME_SHOWN_TRY_PRO_DIALOG;
     * otherwise onOk runs directly. Cancel runs onCancel, the optional try button records a try
     * and runs onOk, and upgrade starts the yearly purchase.
     */
    static void _chkPro(final ChkProOps ops){
         _log("chkPro");
         Analytics.send(Analytics.Category.ChkPro, ops.title);
        boolean shown_too_much = false;
        if (ops.shownPerDay>0 && shownChkProTitle_cnt.containsKey(ops.title)) if ((int)shownChkProTitle_cnt.get(ops.title)>= ops.shownPerDay){
            shown_too_much=true;
        }
        boolean shown_recently=false;
        if (shownChkProTitle_last.containsKey(ops.title)) {
           long diff_time = getCurTimeMs()-(long)(shownChkProTitle_last.get(ops.title));
           if (diff_time<Config.MIN_TIME_SHOWN_TRY_PRO_DIALOG) shown_recently=true;
        }
        if (!isSubscribed(ops.info) && !ops.or_cond && !shown_too_much && !shown_recently) {
            Analytics.send(Analytics.Category.ProDialog, ops.info+"");
            String msg_info=(Config.SHOW_IS_PRO_INFO ? PurchaseHndl.inst().getDbgInfo() : "");

            AlertDialog.Builder dialog = getCustomDialog(new Analytics.CatStr("not_pro_title"), S.g(R.string.not_pro_title, ops.title)+msg_info);
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (ops.onCancel!=null) ops.onCancel.exec();
                }
            });
            if (ops.tryBtn) dialog.setNeutralButton(R.string.pro_try, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setShownChkProTitle_cnt(ops);
                    if (ops.onOk!=null) ops.onOk.exec();
                }
            });
            dialog.setPositiveButton(R.string.premium_upgrade0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    PurchaseHndl.inst().onBuyYearlyClicked();
                    // The activity is finished after starting the purchase only when an onCancel
                    // callback exists.
                    if (ops.onCancel !=null)   MainActivity.getInst().finish();
                }
            });
            dialog.create().show();
        }else {
            if (ops.onOk!=null) ops.onOk.exec();
        }
    }

    enum ForceBool {Non, True, False};
    public static ForceBool force_pro=Config.FORCE_PRO;

    /**
     * Index of the checked month button, 1 to 12, or -1 when none is checked, since
     * getCheckedRadioButtonId then returns -1 and mntids[0] is 0.
     */
    static int mntIDToInd(RadioGroup rg){
        final int radioButtonID = rg.getCheckedRadioButtonId();
        for (int ind=0;ind<mntids.length;ind++){
             if (mntids[ind]==radioButtonID) return ind;
        }
        return -1;
    }

    /**
     * Indices outside 1 to 12 fall back to the first month's button.
     */
    static int indToMntID(final int ind){
        if (ind>=1 && ind< mntids.length) return mntids[ind];
        return R.id.mnt1_rb;
    }

     /**
      * Opens the URI with ACTION_VIEW and asks for fullscreen; a missing handler is logged.
      */
     private static void watchYoutubeVideo(Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra("force_fullscreen",true);
        try{
            MainActivity.getInst().startActivity(intent);
        }catch (Exception ex){
            Utils._log(Utils.Exp2Str(1211, ex));
            ex.printStackTrace();
        }
    }
     private static void watchYoutubeVideo(final String vid) {
        watchYoutubeVideo(
                Uri.parse("https://www.youtube.com/embed/"+vid+"?ps=play&amp;vq=large&amp;rel=0&amp;autohide=1&amp;showinfo=0&amp;autoplay=1&amp;authuser=0")
        );
    }

    /**
     * True only when the saved language is "iw"; unset or failing reads give false.
     */
    static boolean is_hebrow(){
        try{
            SP.SPStr lang = SP.lang;
            if (lang.isEmpty()) return false;
            return  lang.get().equals("iw");
        }catch (Exception ex){
            ex.printStackTrace();
            return   false;
        }
    }
    public static void show_movie(){
        try {
            watchYoutubeVideo(is_hebrow() ? "KS7eu4PLUXQ" : "1GMAb8vTcEo");
        }catch (Exception ex){ Utils._log(Utils.Exp2Str(1074, ex));}
    }


    /**
     * Up to five recent exception ids, without duplicates and with the newest last, sent with
     * every report.
     */
    final static List _lastExpId = new ArrayList();
    public static String Exp2Str(long excpId, Exception exp) { return Exp2Str(excpId, exp, null);}

    /**
     * Formats the ids as "<a,b,>", with a comma after each id.
     */
    public static String getLastExpIdsStr(){
        String str="";
        for (Iterator it = _lastExpId.iterator(); it.hasNext(); ) str=str+(Long)it.next()+",";
        return "<"+str+">";
    }
    /**
     * Moves excpId to the end of the recent-id list and keeps the last five: [1,2,3] with 2
     * becomes [1,3,2]. Positive ids send the stack trace to Analytics once per distinct trace;
     * others are only returned. The result is "warning: (id)" plus the exception text and trace.
     */
    public static String Exp2Str(long excpId, Exception exp, Object stat) {
        Utils._log("Exp2Str excpId"+excpId);
        // Boxing to Long makes this remove(Object) instead of remove(int index).
        _lastExpId.remove(new Long(excpId));
        _lastExpId.add(excpId);
        while(_lastExpId.size()>5) _lastExpId.remove(0);
        StringWriter errors = new StringWriter();
        PrintWriter stkTrace = new PrintWriter(errors);
        exp.printStackTrace(stkTrace);
        stkTrace.flush();
        String stackTrace = "" + errors.toString();
        if (excpId>0){
            if (stackTrace.isEmpty())  stackTrace = "-"+exp;
            Analytics.sendOnce(Analytics.Category.ExceptionLog, stackTrace,
                    new Analytics.Params().set("Key", stackTrace).set("Stat", stat).set("ExcpId", excpId).set("LastLog", LogBufer.last_str).set("lastExpIds", getLastExpIdsStr()));
        }

        return "warning: ("+excpId+")"+exp.toString()+"\n"+stackTrace;
    }

    /**
     * OK saves with the typed comment and calls after_ok(true) only when DB.saveChanges returns
     * non-null. No, shown only with include_no, calls after_ok(false), and Cancel just closes.
     */
    public static void showSaveChangesDialog(final String dbg, final  BEvent after_ok, final boolean include_no) {
        _log("showSaveChangesDialog "+dbg);
        AlertDialog.Builder dialog = getCustomDialog(new Analytics.CatStr("save_changes_dialog"), R.string.save_changes_dialog2);
        LayoutInflater inflater = LayoutInflater.from(MainActivity.getInst());
        View dialogView = inflater.inflate(R.layout.dialog_comment, null);

        final EditText comment_et = (EditText) dialogView.findViewById(R.id.exit_comment_et);
        dialog.setView(dialogView);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The Runnable is called directly, so the save runs synchronously inside the click
                // handler.
                new Runnable() {
                    @Override public void run() {
                        {
                            if (test_force_pro_in_debug(comment_et.getText().toString())){
                                Toast.makeText(MainActivity.getInst(), "force_pro="+force_pro, Toast.LENGTH_LONG).show();
                                return ;
                            }
                            if (DB.saveChanges("1", comment_et.getText().toString())!=null) if (after_ok!=null) after_ok.exec(true);
                        }
                    }}.run();
            }
        });
        if (include_no) dialog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (after_ok!=null) after_ok.exec(false);
            }
        });
        dialog.setNeutralButton(R.string.cancel, null);
        dialog.setCancelable(true);
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }
    /**
     * Date-and-time dialog that edits one shared _date through a date picker and a time picker,
     * showing one at a time. onOk receives that same Date object, and onCancel receives a short
     * reason text.
     */
    public static abstract class StartDateTimePicker{
        final String _title;
        boolean _date_mode=true;

        boolean onCancelOnBack=false;
        int cancel_text=0;
        final boolean _no_past;

        abstract void onOk(final Date nd);

        /**
         * Starts at the current time; the constructors then replace it with the initial date and
         * time.
         */
        final  Date _date=getCurDate();
        boolean _in_refresh=false;

        abstract void onCancel(String info);
        /**
         * Missing dates and "??-??-??" use today, and a missing time uses the daily alert time;
         * parse failures are logged and leave the current time.
         */
        public StartDateTimePicker(final String initial_date, final String initial_time, String title, boolean no_past){
            _title = title;
            _no_past = no_past;
            try {
                updateDate((initial_date!=null && !initial_date.equals("??-??-??")) ? initial_date :  Utils.getCurDateStr(), (initial_time!=null ? initial_time :  SP.dailyAlert.get()));
            }catch (Exception ex){
                Utils._log(Utils.Exp2Str(1200, ex));
                ex.printStackTrace();
            }
        }
        /**
         * Splits the timestamp into the stored date and "HH:mm" parts and goes through the string
         * constructor.
         */
        public StartDateTimePicker(long initial_date_ts,  String title, boolean no_past){
            this(Utils.dateFormat1.format(new Date(initial_date_ts)), Utils.timeFormat.format(new Date(initial_date_ts)), title, no_past);
        }
        /**
         * Ignores empty input and the "date" and "time" placeholders. Otherwise it parses "d-M-yy
         * HH:mm" into _date and returns true only when the value changed, compared through
         * Date.toString at second precision.
         */
        private boolean updateDate(final String newDateStr, final String newTimeStr){
            try {
                if (newDateStr!=null && !newDateStr.isEmpty() && !newDateStr.equals("date") && newTimeStr!=null && !newTimeStr.isEmpty() && !newTimeStr.equals("time")) {
                    String old_date = _date.toString();
                    _date.setTime(Utils._fullTimeFormat.parse(newDateStr + " " + newTimeStr).getTime());
                    return !_date.toString().equals(old_date);
                }
            }catch (Exception ex){
                Utils._log(Utils.Exp2Str(1201, ex));
                ex.printStackTrace();
            }
            return false;
        }

        private void updateDate(long update_date_ts){
            Date old_date = new Date(_date.getTime());
            _date.setTime(update_date_ts);
            if (old_date.getTime()!=_date.getTime()) {
                Utils._log("change_time:"+old_date+"->"+_date);
            }
        }
        public void onClose(){
        }
        public void show() {
            final AlertDialog.Builder dialog_builder = Utils.getCustomDialog(new Analytics.CatStr("StartDateTimePicker"), _title);
            LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialoglayout = inflater.inflate(R.layout.dialog_date_time_picker, null);

            dialog_builder.setView(dialoglayout);
            // A one-element array lets the key listener, attached before create(), reach the
            // dialog created afterwards.
            final Dialog[] dialog2 = new Dialog[1];
            dialog_builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back cancels and dismisses; returning false keeps the default key handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        onCancel( "onbackkey"+event);
                        dismissDialog(dialog2[0]);
                    }
                    return false;
                }
            });

            dialog2[0] = dialog_builder.create();
            final Dialog dialog = dialog2[0];
            final TextView date_tv = (TextView) dialoglayout.findViewById(R.id.date_tv);
            final TextView time_tv = (TextView) dialoglayout.findViewById(R.id.time_tv);
            final TimePicker myTimePicker = (TimePicker) dialoglayout.findViewById(R.id.timePicker);
            final DatePicker myDatePicker = (DatePicker) dialoglayout.findViewById(R.id.datePicker);

            Button cancel_btn = (Button) dialoglayout.findViewById(R.id.cancel_btn);
            Button ok_btn = (Button) dialoglayout.findViewById(R.id.ok_btn);
            Button now_btn = (Button) dialoglayout.findViewById(R.id.now_btn);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOk(_date);
                    dismissDialog(dialog);
                }
            });

            if (cancel_text!=0) cancel_btn.setText(cancel_text);
            cancel_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onCancel( "obcnclbtn");
                    dismissDialog(dialog);
                }
            });
            now_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateDate(getCurTimeMs());
                    refresh(dialoglayout);
                }
            });

            myTimePicker.setIs24HourView(true);

            MyDate df = (_date != null ? new MyDate(_date) : new MyDate());
            // The picker's 0-based month goes into MyDate(int, int, int), whose toString gives the
            // stored date. It is combined with the shown time, and the dialog is refreshed only
            // when the result changed.
            myDatePicker.init(df._cal.get(Calendar.YEAR), df._cal.get(Calendar.MONTH), df._cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    MyDate picked = new MyDate(myDatePicker.getYear(), myDatePicker.getMonth(), myDatePicker.getDayOfMonth());
                    if (updateDate(picked.toString(), time_tv.getText().toString())) refresh(dialoglayout);
                }
            });
            // The minimum lies 10 seconds in the past so today stays selectable; failures are
            // ignored.
            if (_no_past) try{
                myDatePicker.setMinDate(Calendar.getInstance().getTimeInMillis() - 10000);
            }catch (Exception ex){    ex.toString(); }

            myTimePicker.setCurrentHour(_date.getHours());
            myTimePicker.setCurrentMinute(_date.getMinutes());
            myTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hr, int min) {
                    // refresh sets the picker's hour and minute, which fires this listener, so the
                    // flag stops that feedback loop.
                    if (_in_refresh) return;
                    long old_time=_date.getTime();
                    updateDate(hr, min);
                    if (_date.getTime()!=old_time) refresh(dialoglayout);
                }
            });
            time_tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utils.vib();
                    _date_mode=false;
                    refresh(dialoglayout);
                }
            });
            date_tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utils.vib();
                    _date_mode=true;
                    refresh(dialoglayout);
                }
            });
            refresh(dialoglayout);
            dialog.show();
            Utils.myViewRefresh(dialoglayout);
        }
        /**
         * _dismissOnce makes dismiss and onClose run a single time even when back and a button
         * both fire.
         */
        private void dismissDialog(Dialog dialog){
            if (!_dismissOnce) return;
            _dismissOnce=false;
            dialog.dismiss();
            onClose();
        }
        /**
         * Replaces hour and minute and keeps the day and seconds of _date.
         */
        private void updateDate(int hr, int min){
            Date d = new Date(_date.getTime());
            d.setHours(hr);
            d.setMinutes(min);
            updateDate(d.getTime());
        }
        boolean _dismissOnce=true;
        /**
         * Updates both labels from _date and shows only the picker for the current mode, guarded
         * by _in_refresh so the time listener ignores these changes.
         */
        private void refresh(View view){
            Utils._log("refresh");
            _in_refresh=true;

            final TimePicker myTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
            final DatePicker myDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
            TextView date_tv = (TextView) view.findViewById(R.id.date_tv);
            TextView time_tv = (TextView) view.findViewById(R.id.time_tv);

            String date_show=Utils.dateFormat1.format(_date);
            Utils.setUnderDate(date_tv, date_show, true);
            Utils.setUnderline(time_tv, Utils.timeFormat.format(_date), true);

            if (_date_mode) {
                myDatePicker.setVisibility(View.VISIBLE);
                myTimePicker.setVisibility(View.GONE);
                updateDatePicker(myDatePicker, new MyDate(_date));
            }else{
                myDatePicker.setVisibility(View.GONE);
                myTimePicker.setVisibility(View.VISIBLE);
                myTimePicker.setCurrentHour(_date.getHours());
                myTimePicker.setCurrentMinute(_date.getMinutes());
            }
            _in_refresh=false;
        }
    }

    /**
     * Time-only dialog with optional Now and Clear buttons; subclasses get the result through
     * onTimeSet.
     */
    public static abstract class StartTimePicker {
        final String _title;
        String _time;
        boolean no_clear=false;
        boolean no_now=false;
        /**
         * A non-negative value is a timestamp whose time of day is the earliest allowed; -1
         * disables the limit.
         */
        long limit_min_time=-1;
        abstract void onTimeSet(final TimePicker timePicker, String newTimeStr);


        /**
         * Missing values and "??-??-??" start at the current "HH:mm".
         */
        public StartTimePicker(final String initial_time, String title){
            _time = ((initial_time!=null && !initial_time.isEmpty() && !initial_time.equals("??-??-??")) ? initial_time : Utils.getCurTimeStr());
            _title = title;
        }


        public StartTimePicker(String title){
            this(null, title);
        }


        /**
         * Turns hour and minute into milliseconds since midnight and prints them in UTC, so no
         * zone offset is added: 9:05 gives 32_700_000, which prints as "09:05".
         */
        void onTimeSet(final TimePicker timePicker) {
            int ms = ((timePicker.getCurrentHour().intValue()*60)+timePicker.getCurrentMinute().intValue()) * 60 * 1000;

            onTimeSet(timePicker, Utils.timeFormatUtc.format(ms));
        }

        public void show() {
            Utils._log("show");
            AlertDialog.Builder dialog_builder = Utils.getCustomDialog(new Analytics.CatStr("StartTimePicker"), _title);
            LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialoglayout = inflater.inflate(R.layout.dialog_time_picker, null);
            dialog_builder.setView(dialoglayout);

            final Dialog dialog2 = dialog_builder.create();

            LinearLayout buttons_ll = (LinearLayout) dialoglayout.findViewById(R.id.buttons_ll);
            Button cancel_btn = (Button) dialoglayout.findViewById(R.id.cancel_btn);
            Button ok_btn = (Button) dialoglayout.findViewById(R.id.ok_btn);
            Button now_btn = (Button) dialoglayout.findViewById(R.id.now_btn);
            Button clr_btn = (Button) dialoglayout.findViewById(R.id.clr_btn);

            final TimePicker myTimePicker = (TimePicker) dialoglayout.findViewById(R.id.timePicker);

            updateTimePicker(myTimePicker);

            // The picked time is placed on the limit's own day and snapped back to the limit's
            // hour and minute when earlier.
            if (limit_min_time>=0) myTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hr, int min) {
                    try{
                        Date min_time=new Date(limit_min_time);
                        Date new_time=new Date(limit_min_time);
                        new_time.setHours(hr);
                        new_time.setMinutes(min);
                        if (new_time.getTime()<min_time.getTime()){
                            myTimePicker.setCurrentHour(min_time.getHours());
                            myTimePicker.setCurrentMinute(min_time.getMinutes());
                        }
                    }catch (Exception ex){
                        Utils._log(Utils.Exp2Str(1202, ex));
                        ex.printStackTrace();
                    }
                }
            });

            cancel_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onCancel();
                    dialog2.dismiss();
                }
            });

            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog2.dismiss();
                    onTimeSet(myTimePicker);
                }
            });
            if (!no_now) { now_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { _time=Utils.getCurTimeStr();updateTimePicker(myTimePicker);}
            });} else now_btn.setVisibility(View.GONE);

            // Clear reports a null TimePicker and "", so onTimeSet implementations must handle a
            // null picker.
            if (!no_clear) { clr_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {dialog2.dismiss();
                    onTimeSet(null, "");
                }
            });} else clr_btn.setVisibility(View.GONE);

            // One weight is removed for each hidden button so the remaining buttons fill the row.
            buttons_ll.setWeightSum(buttons_ll.getWeightSum() - (no_clear ? 1 : 0) - (no_now ? 1 : 0));

            dialog2.show();
            Utils.myViewRefresh(dialoglayout);
        }

        /**
         * Forces 24-hour mode and loads _time; an unparseable value is logged and leaves the
         * picker as it was.
         */
        private void updateTimePicker(TimePicker myTimePicker){
            myTimePicker.setIs24HourView(true);
            try {
                Date d = Utils.timeFormat.parse(_time);
                myTimePicker.setCurrentHour(d.getHours());
                myTimePicker.setCurrentMinute(d.getMinutes());
            }catch (ParseException ex){
                Utils._log(Utils.Exp2Str(1204, ex));
                ex.printStackTrace();
            }
        }

        void onCancel(){

        }
    }

    /**
     * The follow-up runs only when MainActivity reports the SMS screen as opened.
     */
    static void sendSMS(String name, String txt, Runnable newRunnable){
        if (MainActivity.getInst().openSmsMsgTo(name, txt) && newRunnable!=null){
            newRunnable.run();
        }
    }
    /**
     * New alerts are free while the main apartment has fewer than 5 manual alerts; beyond that
     * chkPro decides.
     */
    public static void showAddNewAlertDialog(final DB.Apartments curApartments, final SEvent onDone) {
        Utils.chkPro("alert", S.g(R.string.alerts_max_free, 5), MainActivity.__curApartmentsMain.getManAlertCnt() < 5, new Event() {
            @Override
            public void exec() {
                Utils.showAddNewAlertDialog_new_mode(curApartments, onDone);
            }
        }, null);
    }
    /**
     * Adds an alert for the current tenant, or tenant 0 for an empty apartment, at the current
     * time, and opens its editor. When the editor closes without a comment the alert info is
     * removed, and onDone then always receives "onDone-new".
     */
    public static void showAddNewAlertDialog_new_mode(final DB.Apartments curApartments, final SEvent onDone) {
        Date date = Utils.getCurDate();
        if (curApartments==null) return;
        final DB.Apartments.AlertHndl alertHndl=curApartments.getAlertHndl(curApartments.addAlert(curApartments.isEmpty() ? 0 :
                curApartments.getCurTenantId(), date, "", null));
        if (alertHndl==null) return ;
        alertHndl.setIsNewAlert();
        alertHndl.showDialog(true, new BEvent(){
            @Override
            public void exec(boolean ok) {
                String comment =alertHndl.getComment(false);
                if (comment==null || comment.trim().isEmpty()){
                    alertHndl.rmvAlertInfo();
                }
                onDone.exec("onDone-new");
            }
        });
    }

    /**
     * An optional leading + or *, then 4 to 17 digits or dashes: "+123-4567" passes and "12 34"
     * fails.
     */
    static boolean isValidNumber(String str) {
        return (str!=null && str.matches("^[+*]?[0-9-]{4,17}$") );
    }

    /**
     * OK is enabled for a valid number or for the exact name of a loaded contact.
     */
    static void updateValidAddPhone(Button okButton, EditText add_phone_number_et) {
        String num=add_phone_number_et.getText().toString().trim();
        boolean enable = isValidNumber(num);
        if (getContactNumber(num)!=null) enable=true;
        okButton.setEnabled(enable);

    }
    /**
     * Names for the autocomplete list, built the first time the phone dialog opens while this is
     * null.
     */
    static String[] _contactsNames = null;
    public static void showAlertAddPhoneNumber(final DB.Apartments.AlertHndl alertHndl, final  BEvent onDone) {
        showAlertAddPhoneNumber(alertHndl, onDone, "");
    }
    /**
     * Suggestions appear after two typed characters. The OK button exists only after show(), so it
     * is read into a one-element array afterwards for the text watcher and the first validation.
     */
    public static void showAlertAddPhoneNumber(final DB.Apartments.AlertHndl alertHndl, final  BEvent onDone, String init_val) {
        final Button[] ok_btn=new Button[1];

        AlertDialog.Builder dialog = getCustomDialog(new Analytics.CatStr("add_phone_numer"), R.string.add_phone_numer);
        LayoutInflater inflater = LayoutInflater.from(MainActivity.getInst());
        View dialogView = inflater.inflate(R.layout.dialog_alert_add_phone, null);

        final AutoCompleteTextView add_phone_number_et = (AutoCompleteTextView) dialogView.findViewById(R.id.add_phone_number_et);
        if (_contactsNames==null) _contactsNames = (String[]) _contactsNumber.keySet().toArray(new String[_contactsNumber.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                        (MainActivity.getInst(),android.R.layout.simple_dropdown_item_1line, _contactsNames);
        add_phone_number_et.setText(init_val);
        add_phone_number_et.setThreshold(2);
        add_phone_number_et.setAdapter(adapter);

        add_phone_number_et.addTextChangedListener(new MyTextWatcher(){
            @Override
            public void afterTextChanged(Editable arg0) {
                updateValidAddPhone(ok_btn[0], add_phone_number_et);
            }
        });

        dialog.setView(dialogView);
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onDone.exec(false);
            }
        });

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A contact name resolves to its number. Otherwise a valid number that belongs to
                // a contact is resolved to that name, and any other text is used as both name and
                // number.
                String name=add_phone_number_et.getText().toString();
                String num = getContactNumber(name);
                if (num==null){
                    // the text may be a number of a known contact
                    synchronized (_contactsNumber) { if (_num2contact.containsKey(name) && isValidNumber(name)){
                        num=name;
                        name=(String)_num2contact.get(num);
                    }else{
                        num=name;
                    } }
                }
                if (alertHndl!=null) alertHndl.addContact(name, num);
                if (onDone!=null) onDone.exec(false);
            }
        });
        // Find closes this dialog and reopens it filled with the contact picked from the address
        // book.
        dialog.setNeutralButton(R.string.find, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                MainActivity.getInst().getTenatntFromContact(false, new MainActivity.OnActivityResult() {
                    @Override
                    public void onResult(Object obj) {
                        showAlertAddPhoneNumber(alertHndl, onDone, obj.toString());
                    }
                });
            }
        });
        dialog.setCancelable(false);

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();

        ok_btn[0]=alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        updateValidAddPhone(ok_btn[0], add_phone_number_et);
    }

    /**
     * Passes a null message, so a notification appears only through the shortcut path; failures
     * are logged.
     */
    public static void showNotifInStatusbar( final String dbg){
        _log("showNotifInStatusbar_"+dbg);
        try {
            if (Utils.getContext()==null) return ;
            showNotifInStatusbar(new int[]{0}, null, Utils.getContext());
        } catch(Exception ex){
            _log(Exp2Str(1065, ex));
        }
    }

    static long _last_notif_with_sound=0;

    /**
     * Allows one sound per 10 seconds: a request 3 seconds after the last played one gives false
     * without moving the timestamp, so the window counts from the last sound played.
     */
    static boolean play_notif_with_sound() {
        long ts = getCurTimeMs();
        long dt = ts-_last_notif_with_sound;
        boolean play;
        if (_last_notif_with_sound>0 && dt<=10000) play=false;
        else {
            _last_notif_with_sound=ts;
            play=true;
        }
        _log("play_notif_with_sound="+_last_notif_with_sound+",ts="+ts+"res="+play+",dt="+dt);
        return play;
    }

    static String _last_showNotifInStatusbar_str="";
    /**
     * Skips a repeat of the same message within the same "HH:mm" minute. stat[0] records progress
     * codes 11 to 14 for the caller. A tap opens MainActivity and a dismiss broadcasts to Alarm.
     * The fixed id 1 makes each notification replace the previous one.
     */
    public static void showNotifInStatusbar(final int[] stat, String msg, final Context context) {
        _log("showNotifInStatusbar A");

        String msg_ = getCurTimeStr()+"##"+msg;
        boolean repeat_msg= msg_.equals(_last_showNotifInStatusbar_str);
        _log("showNotifInStatusbar "+msg_+","+repeat_msg);
        if (repeat_msg) {
            _log("showNotifInStatusbar B");
            return ;
        }
        _last_showNotifInStatusbar_str=msg_;
        boolean is_renta=true;
        String title="RENTA";
        // With the shortcut option on, a null message becomes an empty shortcut notification; with
        // it off, msg stays null and nothing is posted.
        if (SP.en_notif_shortcut.get() && msg==null)      {
            is_renta=false;
            msg ="";
            title=S.g(R.string.shortcut);
        }
        _log("showNotifInStatusbar C");
        _log("showNotifInStatusbar C msg="+msg);
        if (msg!=null){
            _log("showNotifInStatusbar D");
            stat[0] = 11;
            NotificationCompat.Builder notification_bulder = new NotificationCompat.Builder(context, "renta")
                    .setSmallIcon(is_renta ? R.drawable.ic_home : R.drawable.app_shortcut)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setShowWhen(is_renta);
            stat[0] = 12;

            int defaults = 0;
            if (is_renta){
                    _log("showNotifInStatusbar E");
                if (play_notif_with_sound()) defaults = NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE;
            }
            notification_bulder.setDefaults(defaults);

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("ALARM_NOTIF_TYPE", "ALARM_NOTIF_TYPE_CONTENT");
            intent.putExtra("ALARM_NOTIF_SHORTCUT", !is_renta);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_MUTABLE);
            notification_bulder.setContentIntent(pendingIntent);
            stat[0] = 13;

            Intent deleteIntent = new Intent(context, Alarm.class);
            deleteIntent.setAction("ALARM_NOTIF_TYPE_DELETE");
            deleteIntent.putExtra("ALARM_NOTIF_TYPE", "ALARM_NOTIF_TYPE_DELETE");
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 1, deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_MUTABLE);
            notification_bulder.setDeleteIntent(deletePendingIntent);


            stat[0]=14;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            _log("showNotifInStatusbar F");
            if (Build.VERSION.SDK_INT >= 26) {
                _log("showNotifInStatusbar G");
                String channel_name = context.getString(R.string.alerts);
                // The channel id is the localized "alerts" text; it is created on first use with
                // high importance and vibration.
                if (notificationManager.getNotificationChannel(channel_name)==null){
                    _log("showNotifInStatusbar H");
                    NotificationChannel channel = new NotificationChannel(channel_name, title, NotificationManager.IMPORTANCE_HIGH);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{ 100, 200 });
                    notificationManager.createNotificationChannel(channel);
                }
                notification_bulder.setChannelId(channel_name);
            }
            _log("showNotifInStatusbar I");
            notificationManager.notify(1, notification_bulder.build());
        }
    }

    /**
     * True for calculator, camera, calendar or messaging packages, or a name equal to "WhatsApp".
     */
    public static boolean isAppShortcutShownByDefault(String pkg, String name) {
        boolean id_shown = pkg.contains("calculator") | pkg.contains("app.camera") | pkg.contains("calendar");
        id_shown = id_shown | pkg.contains("com.whatsapp") | name.equals("WhatsApp");
        return id_shown;
    }

    /**
     * Drops the cached bitmap stored under the detail's original name.
     */
    public static void invalidContactPhoto(DB.Tenant.Ditail ditail) {
        String orig = ditail.getOrig();
        _name2Bitmap.remove(orig);
    }

    final static HashMap _name2Bitmap = new HashMap();
    /**
     * Three message resources return fixed texts in each language. For others, each supported
     * language's string is looked up through getStringByLocalBefore17, which changes the default
     * locale, and the old default is restored afterwards. A Set removes duplicates, so the order
     * of the result is not defined.
     */
    public static String[] getStringAllLang(int resnum) {
        if (resnum == R.string.pay_by_check_opt){
            return new String[]{
                    "%s chèques ont été versé.\n(%s for %s)",
                    "%s 已付款 （%s的%s）",
                    "تم إيداع شيك %s. \n (%s لـ %s)",
                    "%s check was deposited.\n(%s for %s)",
                    "צק %s הופקד\n(%s עבור %s)",
                    "чек %s вложен \n (%s для %s)",
                    "El cheque %s fue depositado. ( %s para %s)",
            };
        }else
        if (resnum == R.string.payed_0_on_0){
                return new String[]{
                        "Pagado %s por %s",         /*spa*/
                        "دفع %s ل %s",           /*arb*/
                        "支付%s %s",  //CHINA
                        "payé %s pour %s", //french
                        "оплачено %s за %s", //rus
                        "Paid %s for %s",       //Eng
                        "שולם %s על %s",         /*Hebro*/
                };
        }else
        if (resnum == R.string.deposit_check_of_0){
            return new String[]{
                    "Depositando %s cheque. (%s ..%s)",  /*spa*/
                    "Depositing %s's check.\n(%s..%s)",   //Eng
                    "הפקדת צק של %s. \n (%s..%s)",         /*Hebro*/
                    "Verser le chèque de %s.\n(%s..%s)", //french
                    "存入%s的支票。\n（%s..%s）",  //CHINA
                    "إيداع شيك %s. \n (%s..%s)",           /*arb*/
                    "вложение чекана сумму %s. \n (%s..%s)", //rus
            };
        }

        Locale oldloc= Locale.getDefault();
        Set ret = new HashSet();
        for (Pair l: Utils.getRentaLanguages()) {
            String l_str=(String)l.second;
            String str=getStringByLocalBefore17(getContext(), resnum, l_str);
            if (str!=null && str.length()>0) ret.add(str);
        }
        Locale.setDefault(oldloc);
        return (String[])(ret.toArray(new String[ret.size()]));
    }

    private static boolean test_force_pro_in_debug(String txt){
        return false;
    }

    /**
     * Runs only when the payment sound preference is on, 200 ms later on the calling thread's
     * looper.
     */
    public static void playCashRegisterSoundEffect(final String dbg) {
        if (!SP.en_payment_sound_effect.get()) return;
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                _playCashRegisterSoundEffect(dbg);
            }
        }, 200);
    }
    /**
     * Starts the clip 1 second in and releases the player when playback completes; any failure is
     * ignored.
     */
    public static void _playCashRegisterSoundEffect(String dbg) {
        _log("playCashRegisterSoundEffect:"+dbg);
        if (!Config.EN_PLAY_EFFECT) return ;
        try{
            MediaPlayer mp = MediaPlayer.create(MainActivity.getInst().getApplicationContext(), R.raw.cashregister);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.seekTo(1000);
            mp.start();
        }catch (Exception ex){
        }
    }

    /**
     * Builds a Resources object from a copy of the current configuration with the target locale
     * and reads the string from it. It also sets the JVM default locale, which the caller has to
     * restore. Returns null on failure.
     */
    private static String getStringByLocalBefore17(Context context, int resId, String language) {
        try {
            Resources currentResources = context.getResources();
            AssetManager assets = currentResources.getAssets();
            DisplayMetrics metrics = currentResources.getDisplayMetrics();
            Configuration config = new Configuration(currentResources.getConfiguration());
            Locale locale = new Locale(language);

            Locale.setDefault(locale);
            config.locale = locale;
            Resources defaultRes = new Resources(assets, metrics, config);
            String string = defaultRes.getString(resId);
            new Resources(assets, metrics, currentResources.getConfiguration());

            return string;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drops a trailing ".0" from Double.toString: 12.0 gives "12", 12.5 stays "12.5".
     */
    static String double2Str(double diff) {        return (""+diff).replaceAll("\\.0+$", "");    }

    /**
     * Built on first call. Every language's version of the three messages becomes a regex mapped
     * to its updater, where %s captures a run of non-space characters and whitespace matches any
     * amount. "Paid %s for %s" becomes ".*Paid\s*(\S+)\s*for\s*(\S+).*". A literal "(" turns into
     * an escaped parenthesis that also opens a capture group, which shifts the group numbers that
     * follow.
     */
    public static Map getLogStr2LogRecordUpdate() {
        if (_logStr2LogRecordUpdate==null) {
            _logStr2LogRecordUpdate = new HashMap();
            Map tmp=new HashMap(){{
                put(R.string.deposit_check_of_0, new LogRecordUpdate(){
                    @Override
                    public String update(DB.LogEntry logEntry, Integer i, Matcher m) {
                        m.group(1);
                        m.group(2);
                        return "?";
                    }});
                put(R.string.pay_by_check_opt, new LogRecordUpdate(){
                    @Override
                    public String update(DB.LogEntry logEntry, Integer i, Matcher m) {
                        m.group(3);
                        return logEntry.updateReport(i, DB.RecordType.pay_by_check_opt, m.group(1), m.group(2));
                    }});
                put(R.string.payed_0_on_0, new LogRecordUpdate(){
                    @Override
                    public String update(DB.LogEntry logEntry, Integer i, Matcher m) {
                        return logEntry.updateReport(i, DB.RecordType.payed_0_on_0, m.group(1), m.group(2));
                    }});
            }};

            for (Object k_obj: tmp.keySet()) {
                Integer k=(Integer)k_obj;
                for (String str : getStringAllLang(k)) {
                    try {
                        // turn the localized format into a regex that captures each %s
                        str = str.replaceAll("\\(", "\\\\((").replaceAll("\\)", ")\\\\)")
                                .replaceAll("%s", "(\\\\S+)")
                                .replaceAll("\\s+", "\\\\s*");
                        _logStr2LogRecordUpdate.put(Pattern.compile(".*"+str+".*"), (LogRecordUpdate) tmp.get(k));
                    } catch (Exception ex) {     ex.printStackTrace();    }
                }
            }
        }
        return _logStr2LogRecordUpdate;
    }

    static Map _month2name=new HashMap();

    /**
     * On first call fills month names 1 to 12 by formatting "MMM" month by month. The start is 100
     * hours after the epoch so it is early January in any time zone. Other numbers give "?".
     */
    public static String month2Name(final int mont) {
        if (_month2name.size()==0){
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(0);
            c.add(Calendar.HOUR, 100);
            PerThreadFormatter sdf = new PerThreadFormatter("MMM");  //extract month name
            for (int i=1;i<=12 ; i++){
                _month2name.put(i, sdf.format(c.getTime()));
                c.add(Calendar.MONTH, 1);
            }
        }
        if (!_month2name.containsKey(mont)) return "?";
        return (String)_month2name.get(mont);
    }

    /**
     * Collects names containing ".txt" or ".renta" anywhere, sorts each list by path in descending
     * order, and returns up to maxRenta database files followed by up to maxTxt text files.
     */
    public static List listOfFilesInDbFolder(final int maxRenta, int maxTxt){
        Utils._log("listOfFilesInDbFolder");
        logger.getRentaLogsDir();
        File file = logger.getRentaLogsDir();
        List txtFiles = new ArrayList();
        List rentaFiles = new ArrayList();
        if (file!=null && file.listFiles()!=null){
            for (final File fileEntry : file.listFiles()) {
                if (fileEntry.getName().contains(".txt")) {
                    txtFiles.add(fileEntry.getAbsolutePath());
                }
                if (fileEntry.getName().contains(".renta")) {
                    rentaFiles.add(fileEntry.getAbsolutePath());
                }
            }
        }
        Collections.sort(rentaFiles, Collections.reverseOrder());
        Collections.sort(txtFiles, Collections.reverseOrder());
        List resFiles = new ArrayList();
        for (int i=0 ; i<rentaFiles.size() && i<maxRenta ; i++) resFiles.add(rentaFiles.get(i));
        for (int i=0 ; i<txtFiles.size() && i<maxTxt ; i++) resFiles.add(txtFiles.get(i));
        return resFiles;
    }

    /**
     * Closes the logger first so its file is complete, then writes each file into a temp archive
     * in the logs folder with an ".mp3" suffix, naming each entry by its last path segment.
     * Progress goes out as "i/n". Returns null for a null or empty list or on any error.
     */
    public static File zip(List files, SEvent doProgress){
        if (files==null) return null;
        SimpleLogger.Close();
        ZipOutputStream out = null;
        try {
            File zipFile = File.createTempFile("renta", ".mp3", logger.getRentaLogsDir().getAbsoluteFile());
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile.getAbsoluteFile())));
            byte[] data = new byte[6144];
            if (files.size()==0) return null;
            for (int i=0 ; i<files.size() ; i++){
                String fname = (String) files.get(i);
                _log("add to zip "+fname);
                if (doProgress!=null) doProgress.exec(i+"/"+files.size());
                BufferedInputStream origin = new BufferedInputStream(new FileInputStream(fname), 6144);
                try {
                    out.putNextEntry(new ZipEntry(fname.substring(fname.lastIndexOf("/")+1)));
                    int count;
                    while ((count = origin.read(data, 0, 6144)) != -1) {
                        out.write(data, 0, count);
                        _log("add to zip "+fname+" ...");
                    }
                } finally {
                    origin.close();
                }
            }
            return zipFile;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (out!=null) try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Zips the logs on a background thread with progress, then opens an email chooser on the UI
     * thread. The zip is attached, or the current database temp file when there is no zip. The
     * body carries a storage-permission mark, the caller tag and the device id.
     */
    public static void onContactUs(final String from){
        final File[] zipFile = {null};
        MainActivity.getInst().runUiAfterThread(new Runnable() {
            @Override
            public void run() {
                File file = zipFile[0];
                // " :: " marks that external storage permission is granted and " !! " that it is
                // not.
                String perm_mark = (MainActivity.haveExtStoragePermision() ? " :: " : " !! ");
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:support@mail.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, S.g(R.string.renta_suport_subject_email_budy));
                intent.putExtra(Intent.EXTRA_TEXT, perm_mark+S.g(R.string.contact_us_email_budy)+from+"\n\n"+Utils.getAndroidId());
                if (file!=null && file.isFile()){
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+file.getAbsolutePath()));
                }else{
                    File dbFile = DB.getTempCurDbFile("onContactUs");
                    if (dbFile!=null) intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+dbFile.getAbsolutePath()));
                }
                MainActivity.getInst().startActivityForResult(Intent.createChooser(intent, S.g(R.string.select_email_app)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 200);
            }
        }, new ProgressRunnable() {
            @Override
            public void run(SEvent doProgress) {
                List files = Utils.listOfFilesInDbFolder(2000, 2000);
                zipFile[0] = Utils.zip(files, doProgress);
            }
        });
    }

    /**
     * Records the thread under the list lock before starting it and returns it started.
     */
    static Thread SaveThread(String dbg, Thread thread){
        _log("SaveThread 0 "+dbg);
        synchronized (_threadsList){
            _threadsList.add(thread);
        }
        thread.start();
        _log("SaveThread 1 "+dbg);
        return thread;
    }

    public interface ProgressRunnable{
        void run(SEvent doProgress);
    }

    /**
     * Returns true for a click that comes within limit_ms of the previous one. Every click updates
     * last_click, so with 300 ms, clicks at 0, 200 and 450 ms give false, true and true.
     */
    public static class DoubleClickPreventer{
        final long limit_ms;
        long last_click=0;
        public DoubleClickPreventer(int wait_ms){
            limit_ms=wait_ms;
        }
        public boolean onClick(){
            long now = Utils.getCurTimeMs();
            boolean ignore_event=(last_click>0 && now-last_click<limit_ms);
            _log("DoubleClickPreventer "+ignore_event+","+(now-last_click));
            last_click = now;
            return ignore_event;
        }
    }

    public static abstract class StartDatePicker {
        final String _date;
        final String _title;
        abstract void onDateSet(String date);
        final boolean _use_clr;
        long minDate=-1;
        /**
         * Shows the date and reports it once. A click opens a picker seeded from the tag, which
         * holds the stored date, and writes the choice back through setUnderDate and the listener.
         * smin sets the earliest selectable date when positive.
         */
        public static void bind(final TextView tv, String date, final String title, final boolean use_clr, final OnTextChangeLnsr onTextChangeLnsr, final long smin) {
            Utils._log("bind");
            Utils.setUnderDate(tv, date, true);
            if (onTextChangeLnsr!=null) onTextChangeLnsr.onChange(date);
            tv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    Utils.vib();
                    StartDatePicker startDatePicker = new StartDatePicker(tv.getTag().toString(), title, use_clr) {
                        void onDateSet(String str) {
                            Utils.setUnderDate(tv, str, true);
                            if (onTextChangeLnsr != null) onTextChangeLnsr.onChange(str);
                        }
                    };
                    startDatePicker.minDate = smin;
                    startDatePicker.show();
                }
            });
        }

        /**
         * Same as bind but returns a long-click listener for the caller to attach, and sets no
         * minimum date.
         */
        public static View.OnLongClickListener lbind(final TextView tv, String date, final String title, final boolean use_clr, final OnTextChangeLnsr onTextChangeLnsr) {
            Utils._log("lbind");
            Utils.setUnderDate(tv, date, true);
            return  new View.OnLongClickListener() { public boolean onLongClick(View v) {
                    Utils.vib();
                    StartDatePicker startDatePicker = new StartDatePicker(tv.getTag().toString(), title, use_clr) {
                        void onDateSet(String str) {
                            Utils.setUnderDate(tv, str, true);
                            if (onTextChangeLnsr != null) onTextChangeLnsr.onChange(str);
                        }
                    };
                    startDatePicker.show();
                    return true;
                }
            };
        }

        /**
         * Empty input and "??-??-??" start at today.
         */
        public StartDatePicker(String date, String title, boolean use_clr){
            _use_clr = use_clr;
            _date = (date!=null && !date.trim().isEmpty() && !date.equals("??-??-??") ? date : Utils.getCurDateStr());
            _title = title;
        }

        public void show(){
            Utils._log("show");
            AlertDialog.Builder dialog_builder = Utils.getCustomDialog(new Analytics.CatStr("StartDateTimePicker"), _title);
            LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialoglayout = inflater.inflate(R.layout.dialog_date_picker, null);
            dialog_builder.setView(dialoglayout);
            final Dialog dialog2 = dialog_builder.create();

            LinearLayout buttons_ll = (LinearLayout) dialoglayout.findViewById(R.id.buttons_ll);
            Button cancel_btn = (Button) dialoglayout.findViewById(R.id.cancel_btn);
            Button ok_btn = (Button) dialoglayout.findViewById(R.id.ok_btn);
            Button now_btn = (Button) dialoglayout.findViewById(R.id.today_btn);
            Button clr_btn = (Button) dialoglayout.findViewById(R.id.clr_btn);
            if (!_use_clr) {
                clr_btn.setVisibility(View.GONE);
                buttons_ll.setWeightSum(buttons_ll.getWeightSum() - 1);
            }
            final DatePicker myDatePicker = (DatePicker) dialoglayout.findViewById(R.id.datePicker);

            MyDate df = (_date != null && !_date.equals("??-??-??") ? new MyDate(_date) : new MyDate());
            myDatePicker.init(df._cal.get(Calendar.YEAR), df._cal.get(Calendar.MONTH), df._cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    new MyDate(myDatePicker.getYear(), myDatePicker.getMonth(), myDatePicker.getDayOfMonth());
                }
            });
            if (minDate>0) myDatePicker.setMinDate(minDate);

            cancel_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog2.dismiss();
                }
            });
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog2.dismiss();
                    // DatePicker months are 0-based, which MyDate(int, int, int) passes straight
                    // to Calendar; toString then gives the stored "d-M-yy" date.
                    MyDate dat = new MyDate(myDatePicker.getYear(), myDatePicker.getMonth(), myDatePicker.getDayOfMonth());
                    onDateSet(dat.toString());
                }
            });
            now_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    MyDate dat = new MyDate(Utils.getCurTimeMs());
                    updateDatePicker(myDatePicker, dat);
                }
            });
            clr_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog2.dismiss();
                    // Clear reports the empty date "??-??-??".
                    onDateSet("??-??-??");
                }
            });
            updateDatePicker(myDatePicker, df);
            dialog2.show();
            Utils.myViewRefresh(dialoglayout);
        }
    }

    /**
     * Single-choice list of months from minDate to maxDate. By default it spans the epoch to
     * today, and the month of selectedDate is preselected.
     */
    public static abstract class MonthYearDatePicker{
        final MyDate minDate;
        final MyDate maxDate;
        final MyDate selectedDate;
        final int title;

        abstract void onSelectDate(MyDate df);
        MonthYearDatePicker(int _title, MyDate _minDate, MyDate _maxDate, MyDate _selectedDate){
            title = _title;
            minDate=(_minDate!=null ? _minDate : new MyDate(0L));
            maxDate=(_maxDate!=null ? _maxDate : new MyDate());
            selectedDate=(_selectedDate!=null ? _selectedDate : new MyDate());
        }

        public void show(){
            SingleChoiceDialog dialog = new SingleChoiceDialog(new Analytics.CatStr("select n-months"), title);
            dialog.onCancelEvent = new BEvent() {
                @Override
                public void exec(boolean ok) {
                    onCancel();
                }
            };
            final MyDate df=new MyDate(minDate);
            df.setDayOfMonth(1);
            // Steps through the first day of each month: min 15-11-23 and max 10-2-24 give Nov,
            // Dec, Jan and Feb, since 1-2-24 is still before the max.
            while (df.getTimeInMillis()<=maxDate.getTimeInMillis()){
                String dstr=Utils.alertDateSepFormat.format(df.getTimeInMillis());
                dialog.addOpt(df.diffMonth(selectedDate)==0, dialog.new Opt(dstr) {
                    // Copies df because df keeps moving forward in the loop.
                    MyDate select_date =new MyDate(df);
                    @Override
                    void onClick() {
                        onSelectDate(select_date);
                    }
                }).setLvl(df.getTimeInMillis());
                df.addMonths(1);
            }
            build(dialog);
            dialog.show();
        }

        void onCancel() {        }

        void build(SingleChoiceDialog dialog){

        }
    }

    /**
     * Right gravity is set on any of the three view types; other objects are ignored.
     */
    public static void autoGravityRTL(final Object builder) {
        if ((builder instanceof LinearLayout)) { ((LinearLayout)builder).setGravity(Gravity.RIGHT); }
        if ((builder instanceof RelativeLayout)) { ((RelativeLayout)builder).setGravity(Gravity.RIGHT); }
        if ((builder instanceof TextView)) { ((TextView)builder).setGravity(Gravity.RIGHT); }
    }

    /**
     * In a right-to-left locale the children are reversed by removing each from the end and
     * appending it: A,B,C becomes A,B,C, then A,C,B, then C,B,A.
     */
    public static void chkReversLayout1(LinearLayout mainLayout) {
        if (!Utils.isRTL()) return ;
        if (mainLayout==null) return ;
        for(int i = mainLayout.getChildCount() - 1; i >= 0; i--) {
            View child = mainLayout.getChildAt(i);
            mainLayout.removeViewAt(i);
            mainLayout.addView(child);
        }
    }

    public static int getGravity() {
        return (Utils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
    }
    public static void setRTL(TextView tv) {
        tv.setGravity(Utils.getGravity());
    }

    static boolean rtl=false;
    /**
     * Judges direction by the first character of the default locale's display name.
     */
    public static boolean isRTL() {
        return isRTL(Locale.getDefault().getDisplayName());
    }
    private static boolean isRTL(String text){
        if (text==null || text.isEmpty()) return  false;
        byte direction = Character.getDirectionality(text.charAt(0));
        return (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
    }

    /**
     * Calendar wrapper with the stored date string. _DayInMonthInInit remembers the starting day
     * so addMonths can return to the 29th to 31st. Static maps cache parsing, formatting and
     * differences.
     */
    static class MyDate {
        final String _dateStr;
        final Calendar _cal;

        final transient static Map _diffTimeTbl = new HashMap();
        static long _curTimeInMillis=-1;

        /**
         * Today at midnight, from the cached date string. curTimeMsec is computed once, so every
         * later instance uses that same day.
         */
        public MyDate(){
            _dateStr = Utils.getCurDateStr();
            _cal = java.util.Calendar.getInstance();
            if (curTimeMsec<=0){
                Date d = parse(_dateStr);
                curTimeMsec=d.getTime();
            }
             _cal.setTimeInMillis(curTimeMsec);
            setDayInMonthInInit();
        }

        public long diffMonth(MyDate dstr2){
            return diffMonth(this, dstr2);
        }
        public long diffYearMonth(MyDate dstr2){
            return diffYearMonth(this, dstr2);
        }
        /**
         * The pair holds two long timestamps; the result is their absolute month distance.
         */
        public static int diffMonth(Pair dstr_id){
            return (int)(diffMonth(new MyDate((long)dstr_id.first), new MyDate((long)dstr_id.second)));
        }

        long daysAgoAbs(){
            return Math.abs(daysAgo());
        }

        /**
         * False for the empty date; otherwise true while the date is less than 3 days ahead, using
         * daysAgo's truncated day count.
         */
        public boolean canPay(){
            if (isNull()) return false;
            return daysAgo()<3;
        }

        public static long daysAgoAbs(String dstr){
            return Math.abs(daysAgo(dstr));
        }

        public static long daysAgo(String dstr){
            return (new MyDate(dstr)).daysAgo();
        }

        public MyDate(String str_date) {
            this(parse(str_date));
        }
        public MyDate(long ts) {
            this(new Date(ts));
        }
        /**
         * Caches the stored string per timestamp so repeated dates skip formatting.
         */
        public MyDate(Date date){
            _cal=java.util.Calendar.getInstance();
            _cal.setTime(date);
            setDayInMonthInInit();
            long ts = date.getTime();
            if (dateFormat1_cach.containsKey(ts)){
                _dateStr=(String)(dateFormat1_cach.get(ts));
            }else{
                dateFormat1_cach.put(ts, _dateStr=Utils.dateFormat1.format(date));
            }
        }
        /**
         * m is a 0-based Calendar month, and the time of day stays at now because Calendar.set
         * keeps the other fields. _dateStr gets Calendar's debug text, so toString formats from
         * _cal instead.
         */
        public MyDate(int y, int m, int d) {
            _cal=Calendar.getInstance();
            _cal.set(y, m, d);
            _dateStr = _cal.toString();
            setDayInMonthInInit();
        }
        public MyDate(MyDate old_date) {
            this(old_date.getTimeInMillis());
        }

        /**
         * Signed month count that ignores days: March 2024 against November 2023 gives 12 + (3 -
         * 11) = 4.
         */
        static long diffYearMonth(MyDate d1, MyDate d2){
            return (d1.getYear()-d2.getYear())*12+(d1.getMonth()-d2.getMonth());
        }

        int _DayInMonthInInit=-1;
        void setDayInMonthInInit(){ _DayInMonthInInit = getDayOfMonth(); }
        void setDayInMonthInInit(MyDate date){ _DayInMonthInInit = date.getDayOfMonth(); }
        /**
         * Absolute month count. Copies set to day 1 are stepped month by month until they meet, so
         * 15 Nov against 3 Feb gives 3.
         */
        static long diffMonth(MyDate d1, MyDate d2){
            d1=new MyDate(d1);
            d2=new MyDate(d2);
            d1.setDayOfMonth(1);
            d2.setDayOfMonth(1);
            if (d1.getTimeInMillis()>d2.getTimeInMillis()){
                MyDate temp=d1;
                d1=d2; d2=temp;
            }
            int i=0;
            while (true){
                if (d1.getTimeInMillis()<d2.getTimeInMillis()){
                    d1.addMonths(1);
                    i++;
                }else break;
            }
            return i;
        }
        /**
         * Memoized millisecond difference between two stored dates, keyed by "first%second".
         */
        static long diff(String dstr1, String dstr2){
            String key = dstr1+"%"+dstr2;
            if (!_diffTimeTbl.containsKey(key)){
                _diffTimeTbl.put(key, _diff(dstr1,  dstr2));
            }
            return (long) _diffTimeTbl.get(key);
        }
        static long _diff(String dstr1, String dstr2){
            MyDate df1 = new MyDate(dstr1);
            MyDate df2 = new MyDate(dstr2);
            return df1.getTimeInMillis()-df2.getTimeInMillis();
        }
        static long diffDaysAbs(String dstr1, String dstr2){
            return Math.abs(diffDays( dstr1,  dstr2));
        }
        /**
         * Difference of the two truncated daysAgo values.
         */
        static long diffDays(String dstr1, String dstr2){
            MyDate df1 = new MyDate(dstr1);
            MyDate df2 = new MyDate(dstr2);
            return df1.daysAgo()-df2.daysAgo();
        }


        public long montyhAgo(){
            return diffMonth(new MyDate(),this);
        }

        final transient static Map _str2Date = new HashMap();
        final static Map dateFormat1_cach = new HashMap();
        static long curTimeMsec = -1;
        /**
         * Whole days from today's midnight, positive for future and negative for past dates,
         * truncated toward zero; the empty date gives Long.MAX_VALUE.
         */
        public long daysAgo(){
            if (isNull()) return Long.MAX_VALUE;
            return ((getTimeInMillis()-getCurTimeInMillis())/(86400000L));
        }
        /**
         * Computed once per process, so later calls keep the first day's midnight.
         */
        private static long getCurTimeInMillis(){
            if (_curTimeInMillis<=0) _curTimeInMillis= new MyDate().getTimeInMillis();
            return _curTimeInMillis;
        }
        /**
         * Memoized under a lock; null for null, "??-??-??" and, through _parse, for text that
         * fails to parse.
         */
        static Date parse(String dstr){
            try {
                if (dstr==null || dstr.equals("??-??-??")) return null;
                synchronized (_str2Date){
                    if (!_str2Date.containsKey(dstr)){
                        _str2Date.put(dstr, _parse(dstr));
                    }
                    return (Date)_str2Date.get(dstr);
                }
            }catch (Exception ex){
                Utils._log(Utils.Exp2Str(1234, ex));
            }
            return null;
        }
        /**
         * A parse failure goes to showAlert, which sends a report and shows the dialog that ends
         * the app.
         */
        static  Date _parse(String dstr){
            synchronized (Utils.dateFormat1){
                try {
                    return Utils.parseDateBase(dstr);
                }catch(Exception ex){
                    Utils.showAlert(1070, ex);
                }
            }
            return null;
        }

        /**
         * Calendar clamps 31 Jan + 1 month to 29 Feb (2024). When both the current day and the
         * starting day are 28 or more, the day is set back to min(month length, starting day), so
         * a further month lands on 31 Mar rather than 29 Mar.
         */
        MyDate addMonths(int mnts){
            _cal.add(Calendar.MONTH, mnts);
            int dom = getDayOfMonth();
            // keep an end-of-month day when moving to a month with another length
            if (dom >=28 && _DayInMonthInInit >=28){
                int max = _cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (max>=28){
                    int new_day_of_month = Math.min(max, _DayInMonthInInit);
                    if (new_day_of_month>=28)
                        _cal.set(Calendar.DAY_OF_MONTH, new_day_of_month);
                }
            }
            return this;
        }

        /**
         * Adds 24 hours per day, so across a daylight-saving change the clock time moves by an
         * hour.
         */
        void addDays(int days){
            _add(Calendar.HOUR, days*24);
        }
        void addDays(long days){
            _add(Calendar.HOUR, (int)(days*24));
        }

        void addYears(int yrs){
            _add(Calendar.YEAR, yrs);
        }

        void _add(int typ, int val){
            _cal.add(typ, val);
        }
        public long getTimeInMillis() {    return _cal.getTimeInMillis();    }

        /**
         * Removes the day field and separators from the display pattern: "dd/MM/yyyy" gives
         * "MM/yyyy" and "M/d/yy" gives "M/yy"; "M-yy" is used when that fails.
         */
        public String getMonthNStr() {
            String frmt="M-yy";
            try {
                frmt = Utils.get_cur_localized_date_pattern().replaceAll("(\\W*)d+\\W*", "$1");
                frmt = frmt.replaceAll("\\W+$", "");
                frmt = frmt.replaceAll("^\\W+", "");
            }catch (Exception ex){
                Utils._log(Utils.Exp2Str(1230, ex));
            }
            return (new PerThreadFormatter(frmt)).format(_cal.getTime());
        }

        public static String getMonthNStr(String str) {
            return (new MyDate(str)).getMonthNStr();
        }

        /**
         * Display date plus suffix, followed by "(in N days)", "(N days ago)" or "(today)"; the
         * empty date is returned as is.
         */
        public String getDateFromNow(String suffix){
            if (isNull()) return _dateStr;
            long days_dates = daysAgo();

            return String.format("%s (%s)", Utils.dateToShow(this.toString())+suffix, daysToInDaysStr(days_dates));
        }
        public String getDateFromNow(){
            return getDateFromNow("");
        }
        public static String daysToInDaysStr(long days_dates){
            long abs_days = Math.abs(days_dates);
            return (days_dates>0 ? S.g(R.string.in_0_days, abs_days) : (days_dates<0 ? S.g(R.string.before_0_days, abs_days) : S.g(R.string.today)));
        }

        private boolean isNull() {  return (_dateStr!=null && _dateStr.equals("??-??-??"));}
        public int getYear()       { return _cal.get(Calendar.YEAR);}
        public int getMonth()         { return _cal.get(Calendar.MONTH)+1;}
        public int getDay()         { return _cal.get(Calendar.DAY_OF_MONTH);}
        final transient static Map _ms2str = new HashMap();
        /**
         * Memoized per millisecond value and "??-??-??" for the empty date.
         */
        @Override public String toString() {
            if (isNull()) return "??-??-??";
            Long ms = _cal.getTimeInMillis();
            if (!_ms2str.containsKey(ms)){
                _ms2str.put(ms, Utils.dateFormat1.format(_cal.getTime()));
            }
            return ((String)_ms2str.get(ms));
        }

        /**
         * The short form formats "EEEE " alone, and trim removes the trailing space.
         */
        public String getDayOfTheWeekStr(boolean short_format) {
            final Date d = _cal.getTime();
            return (new PerThreadFormatter("EEEE "+(short_format ? "" : Utils.get_cur_localized_date_pattern())).format(d.getTime())).trim();
        }

        public int getDayOfMonth() {
            return _cal.get(Calendar.DAY_OF_MONTH);
        }

        public MyDate setDayOfMonth(int d) {
            _cal.set(Calendar.DAY_OF_MONTH, d);
            return this;
        }

        public Pair getMonthAndYearKey() {
            return new Pair(getYear(), getMonth());
        }
        /**
         * Fills a missing end from freq: a start in January with freq 3 covers January to March,
         * and a missing start is counted back the same way. null when both are missing.
         */
        public static String getPerionDateTxt(MyDate prev_empty, MyDate next_empty, int freq) {
            if (prev_empty!=null && next_empty!=null) return getPerionDateTxt(prev_empty, next_empty);
            if (prev_empty==null && next_empty==null) return null;
            if (prev_empty!=null) return getPerionDateTxt(prev_empty, new MyDate(prev_empty).addMonths(freq-1));
            if (next_empty!=null) return getPerionDateTxt(new MyDate(next_empty).addMonths(-(freq-1)), next_empty);
            return null;
        }

        /**
         * Same month gives "MMM yyyy", the same year gives "Jan-Mar  2024", and different years
         * give "Nov-2023..Feb-2024".
         */
        public static String getPerionDateTxt(MyDate prev, MyDate next) {
            if (prev==null || next==null) return null;
            int next_mnt=next.getMonth();
            int prev_mnt=prev.getMonth();
            if (MyDate.diffYearMonth(next,prev)==0){
                return Utils.alertDateSepFormat.format(next.getTimeInMillis());
            }if (next.getYear()==prev.getYear()) {
                return String.format("%s-%s  %d", Utils.month2Name(prev_mnt), Utils.month2Name(next_mnt), next.getYear());
            }else {
                String str1_nyear = Utils.alertDateSepFormat.format(next.getTimeInMillis());
                str1_nyear=str1_nyear.replaceAll("\\s+", "-");
                String str2_pyear = Utils.alertDateSepFormat.format(prev.getTimeInMillis());
                str2_pyear=str2_pyear.replaceAll("\\s+", "-");
                return String.format("%s..%s", str2_pyear,  str1_nyear);
            }
        }
    }
    // SimpleDateFormat is not thread safe, so every thread gets its own instance
    static class PerThreadFormatter {
        final String _frmt;
        /**
         * Captured at construction, so formatters built before a language change keep the old
         * locale.
         */
        final Locale _locale;
        public PerThreadFormatter(String frmt){
            _frmt=frmt;
            _locale=Locale.getDefault();
        }

        /**
         * Each thread lazily gets its own SimpleDateFormat on first use.
         */
        private final ThreadLocal dateFormatHolder = new ThreadLocal() {
                @Override protected SimpleDateFormat initialValue() {
                    if (_locale==null) return new SimpleDateFormat(_frmt);
                    else return new SimpleDateFormat(_frmt, _locale);
                }
            };
        public Date parse(String str) throws ParseException {
            return ((SimpleDateFormat) dateFormatHolder.get()).parse(str);
        }
        public String format(Date d) {
            return ((SimpleDateFormat) dateFormatHolder.get()).format(d);
        }
        public String format(long ts) {
            return ((SimpleDateFormat) dateFormatHolder.get()).format(ts);
        }
        /**
         * Affects only the calling thread's instance; other threads start with the default zone.
         */
        public void setTimeZone(TimeZone tz) {
            ((SimpleDateFormat) dateFormatHolder.get()).setTimeZone(tz);
        }
    }
    /**
     * Fixed-size ring of recent log entries attached to crash reports.
     */
    abstract static class LogBufer {
        static Pair[] _buf = new Pair[Config.LOG_BUFFER_SIZE];
        static int _cur_ind = 0;
        static Pair _last_entry=null;
        public static String last_str="";

        /**
         * Nothing is recorded while held. last_str is updated from any thread, but only
         * main-thread entries enter the ring, and an entry equal to the previous one in tag and
         * text is skipped.
         */
        public static void add(String mtag, String cont){
            try {
                if (_hold) return ;
                last_str=mtag+","+cont;
                if (Config.LOG_BUFFER_SIZE<=0) return;
                if (!Utils.isMainThread()) return;

                Pair entry = new Pair(mtag, cont);

                if (_last_entry!=null && _last_entry.equals(entry)) return ;

                _last_entry=entry;
                _buf[_cur_ind%_buf.length] = entry;
                _cur_ind+=1;
            }catch (Exception ex){
                Utils._log(Utils.Exp2Str(1184, ex));
                ex.printStackTrace();
            }
        }

        /**
         * Newest first, each text cut to 150 characters and ended with ";". With size 3 and
         * _cur_ind 5 the slots read are 1, 0 and 2.
         */
        public static String ToStr() {
            try {
                StringBuilder str=new StringBuilder();
                for (int i = 0; i< _buf.length; i++){
                    int ind = (_buf.length +_cur_ind -1-i)%_buf.length;
                    Pair entry = _buf[ind];
                    if (entry!=null) {
                        str.append(((String)entry.second).substring(0,Math.min(150, ((String)entry.second).length())));
                        str.append(";");
                    }
                }
                return "<"+str+">";
            }catch (Exception ex){
                Utils._log(Utils.Exp2Str(1186, ex));
                return ex.toString();
            }
        }
        static boolean _hold=false;
        /**
         * Freezes the buffer for the rest of the process; nothing here clears the flag.
         */
        public static void Hold() {
            _hold=true;
        }
    }
    /**
     * Null-tolerant equality: two nulls are equal and a null never equals a non-null.
     */
    public static boolean equals(Object o1, Object o2){
        if (o1==null){
            return (o2==null);
        }else  return o1.equals(o2);
    }
    public static String upercase0(int str_id) {
        return upercase0( S.g(str_id));
    }
    /**
     * Lowercases everything, then capitalizes a leading ASCII letter: "HELLO world" gives "Hello
     * world".
     */
    public static String upercase0(String str){
        if (str==null) return null;
        str=str.toLowerCase();
        char a0 = str.charAt(0);
        if ((a0>='a' && a0<='z')) return (""+Character.toUpperCase(a0)+str.substring(1));
        else return str;
    }
    /**
     * Empty before and on-change handlers, so subclasses only implement afterTextChanged.
     */
    abstract static class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }

    }

    /**
     * A null stream gives an empty array, and an IOException is rethrown as RuntimeException.
     */
    public static byte[] readBytesFromUri(Uri uri) {
        Context context = MainActivity.getInst();
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Text after the last dot: "a.tar.gz" gives "gz", and "file." or no dot gives "".
     */
    public static String getFileExtension(String fname){
        if (fname == null || fname.isEmpty()) return "";
        int k = fname.lastIndexOf('.');
        if (k == -1 || k == fname.length()-1) return "";
        return fname.substring(k+1);
    }
    public static List listFiles(String aroot_path, boolean recursive) {
        return listFiles(new File(aroot_path), recursive);
    }
    /**
     * Pre-order listing: each entry is followed by its descendants when recursive.
     */
    public static List listFiles(File f, boolean recursive){
        List res=new ArrayList();
        File[] files = f.listFiles();
        if (files!=null) for (File f1: files) {
            res.add(f1);
            if (f1.isDirectory() && recursive) res.addAll(listFiles(f1, recursive));
        }
        return res;
    }
    public static String getFileNameWithoutExtension(File fname){
        return getFileNameWithoutExtension(fname.getAbsolutePath());
    }

    /**
     * Drops the text from the last dot of the base name: "a.tar.gz" gives "a.tar" and ".hidden"
     * gives "".
     */
    public static String getFileNameWithoutExtension(String fname){
        String name = new File(fname).getName();
        int k = name.lastIndexOf('.');
        if (k != -1) {
            name= name.substring(0, k);
        }
        return name;
    }

    /**
     * Creates missing parent folders and returns true once the bytes are written; errors print and
     * give false.
     */
    public static boolean SaveFileContent(String fname, byte[] cont){
        try {
            File file = new File(fname);
            file.getParentFile().mkdirs();

            OutputStream os = new FileOutputStream(fname);
            os.write(cont);
            os.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    static File _rentaBaseExtDir = null;
    /**
     * The path is resolved once and the folders are created on every call.
     */
    public static File getRentaBaseExtDir() {
        if (_rentaBaseExtDir == null) {
            _rentaBaseExtDir = _getRentaBaseExtDir();
        }
        _rentaBaseExtDir.mkdirs();
        return _rentaBaseExtDir;
    }

    /**
     * Looks for the Documents folder in the storage root and a "Renta" folder inside it. The
     * Documents path plus "Renta" is used whether or not that folder exists, and without a root
     * Documents folder the public Documents folder is used.
     */
    public static File _getRentaBaseExtDir() {
        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard != null)
            if (sdcard.listFiles() != null) for (File sdcard1 : sdcard.listFiles()) {
                String dir_name = sdcard1.getName();
                if (dir_name.equals(Environment.DIRECTORY_DOCUMENTS)) {
                    File document_dir = sdcard1;
                    if (document_dir.listFiles() != null)
                        for (File document_dir1 : document_dir.listFiles()) {
                            String rentaDirName = document_dir1.getName();
                            if (rentaDirName.equals("Renta")) {
                                return document_dir1;
                            }
                        }
                    return new File(document_dir, "Renta");
                }
            }
        File document_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        return new File(document_dir, "Renta");
    }

    /**
     * Truncates toward zero to two decimals: 3.499 gives 3.49 and -1.239 gives -1.23.
     */
    static double double2XX(final double val) {        return (double)((long)(val*100))/100;
    }
    public static void shakBtnOnClick(ImageView img) {
    }

    /**
     * Rewrites a log entry whose text matched one of the patterns from getLogStr2LogRecordUpdate,
     * using the regex groups.
     */
    abstract static class LogRecordUpdate {
        public abstract String update(DB.LogEntry logEntry, Integer resId, Matcher m);
    }

    static Map _logStr2LogRecordUpdate=null;

    interface BoolEventApi{
        boolean get();
        void not(final Runnable not_value, final Runnable value);
    }
}
