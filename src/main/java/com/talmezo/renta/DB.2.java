package com.talmezo.renta;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public abstract class DB {
   public static class Setting {
        @Keep
        public boolean enable;
        @Keep
        public String name;


        /**
         * The short serialized names are the keys in stored files. Renaming them would make
         * existing data fail to load into these fields.
         */
        @SerializedName("rmf")
        @Keep
        long show_reports_month0 = 0;
        @SerializedName("rml")
        @Keep
        long show_reports_month1 = 0;

        @SerializedName("stpt")
        @Keep
        String sms_txt_ptrn;



        @Override
        public String toString() {
            return "(" + enable + "," + name + ")";
        }
    }


    public static void backupByEmail() throws UnsupportedEncodingException {
        File f;
        f = getTempCurDbFile("backupByEmail");

        if (f == null)
            return;

        FileInfo fi = new DB.FileInfo(getStartFilePath());

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, S.g(R.string.bacup_email_title, R.string.app_name) + fi.getBackupTitle());
        emailIntent.putExtra(Intent.EXTRA_TEXT, S.g(R.string.backup_email_budy));

        MainActivity.getInst().startActivityForResult(
                Intent.createChooser(emailIntent, S.g(R.string.select_email_app)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                , 200);
    }


    public static File getTempCurDbFile(String caller_str) {

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        _log("getTempCurDbFile " + caller_str);

        String fnm = getStartFilePath();
        if (fnm == null)
            return null;

        _log("getTempCurDbFile 1 ");

        File in_f = new File(fnm);

        // This check only logs. The failure itself is caught further down.
        if (!in_f.exists() || !in_f.canRead()) {
            _log("getTempCurDbFile 2 ");
        }

        File res_f = null;

        FileReader fr = null;
        try {
            File tmp_f = File.createTempFile("renta", ".renta.avi", downloadsDir);

            // Opening and closing a reader throws before the copy starts when the source cannot be
            // read. The catch then returns null, and the empty temp file created just before is
            // left in Downloads.
            fr = new FileReader(in_f);   //fails early when the source cannot be opened
            fr.close();

            Utils.copy(in_f, tmp_f);

            res_f = tmp_f;
        } catch (Exception e) {
            _log("getTempCurDbFile 3 ");
            e.printStackTrace();
        }


        _log("getTempCurDbFile 4 ");

        return res_f;
    }

    /**
     * A tree that has not been loaded counts as demo when check_hsared_root is set. This applies
     * only when a start file path exists.
     */
    public static boolean isDemoLoaded(boolean check_hsared_root) {
        if (is_demo)
            return true;

        if (getStartFilePath() == null)
            return false;

        if (check_hsared_root && (_mainApartmentsTree == null || _mainApartmentsTree.is_demo))
            return true;

        return false;
    }


    public static void moveDbFolderToDel() {
        moveDbFolderToDel(false);
        moveDbFolderToDel(true);
    }

    /**
     * The true flag selects getRentaDir and the false flag selects getSdcarddir. The existing
     * folder is renamed with a millisecond suffix and an empty folder is made in its place, so no
     * data is deleted.
     */
    public static void moveDbFolderToDel(boolean sdcard) {

        File f;                           //old location
        if (sdcard)
            f = getRentaDir();
        else
            f = getSdcarddir();

        if (f == null)
            return;

        File f_to = new File(f.getAbsolutePath() + "_" + Utils.getCurTimeMs());

        if (f.isDirectory()) {
            f.renameTo(f_to);                  //New location
            f.mkdir();
        }
    }

    public static void sdcardDelFile(File f) {
        if (f == null) return;

        sdcardDelFile(f.getAbsolutePath());
    }

    /**
     * Only the bare file name is kept, so a file is always deleted inside the sd card folder,
     * whatever directory the given path names.
     */
    public static void sdcardDelFile(String fnm) {
        try {
            File f = new File(getSdcarddir(),
                    FilenameUtils.getName(fnm));

            if (f.isFile()) {
                _log("delete4" + f.getAbsolutePath());
                f.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null return means a contact was found and contact_id[0] was set. A non-null string is a
     * message to show, and "" means there is no name or no detail. getContactNumber is called
     * before the null check on name.
     */
    public static String  getContactIdByName(Tenant.Ditail ditail, long contact_id[], String name){



        String phg = Utils.getContactNumber(name);

        if (name == null)
            return "";
        if (ditail == null)
            return "";

        String not_found_title;

        not_found_title = ditail.getNotFoundTitle();

        // With no phone number, a permission hint is added only when contact permission is
        // missing.
        if (phg == null) {
            if (MainActivity.haveContactPermision())
                return not_found_title;

            return not_found_title + "\n" + S.g(R.string.cannot_run_without_permissions);
        }


        Cursor cursor = MainActivity.getInst().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + "=?",
                new String[]{name}, null);

        if (cursor==null)
            return not_found_title;   //not found

        // Only the first contact with exactly this display name is used.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return not_found_title;   //not found
        }

        long contactId = cursor.getLong(0);
        cursor.close();

        contact_id[0] = contactId;
        return null;
    }


    /**
     * The first call stores today in the tree. A stored value that cannot be parsed is replaced
     * with today, and today is returned for that call.
     */
    public static Utils.MyDate get_first_start_try_pro() {
        Utils.MyDate today = new Utils.MyDate();

        if (_mainApartmentsTree == null)
            return today;

        String today_str = "" + today;
        try {
            if (_mainApartmentsTree.first_start_try_pro == null || _mainApartmentsTree.first_start_try_pro.isEmpty())
                _mainApartmentsTree.first_start_try_pro = today_str;

            return new Utils.MyDate(_mainApartmentsTree.first_start_try_pro);
        } catch (Exception e) {
            _mainApartmentsTree.first_start_try_pro = today_str;
        }

        return today;
    }


    static  Map getFilesName2Path(File sd_card_dir){
        _log("getFilesName2Path");

        Map<String, File> filesname2path = new Hashtable();

        if (sd_card_dir == null)
            return filesname2path;
        File files[] = sd_card_dir.listFiles();

        if (files==null)
            return filesname2path;



        for (File f : files) {
            // The extension test is case-sensitive, so a file ending in ".RENTA" is skipped.
            String ext = FilenameUtils.getExtension(f.getAbsolutePath());
            if (!ext.equals("renta"))
                continue;

            // Keys are lower-cased names, so matching between the two folders ignores case. The
            // value keeps the real File, so the name is written with its original case.
            String file_name = FilenameUtils.getName(f.getAbsolutePath().toLowerCase());


            filesname2path.put(file_name, f);
        }

        return filesname2path;
    }





    static boolean _syncSdcardFoldersFirst=true;
      public static boolean syncSdcardFolders(boolean force) {

        if (!isUseExtStorage()){
            _syncSdcardFoldersFirst=true;
            return false;
        }

        // Only the first call after external storage is enabled does any copying. Turning external
        // storage off resets the flag, so the next time it is enabled the folders are synced
        // again. The force argument is not read.
        if (!_syncSdcardFoldersFirst) return false;

        _syncSdcardFoldersFirst = false;


        try {

            File sd_card_dir = getSdcarddir();
            File local_dir = getLocalDir();

            Map<String, File> filesname2path_sdcard = getFilesName2Path(sd_card_dir);
            Map<String, File> files_name2path = getFilesName2Path(local_dir);



            // Each direction copies only names missing on the other side. A file present in both
            // folders is never overwritten, whichever copy is newer.
            Set files_local_need_to_copy = new HashSet(filesname2path_sdcard.keySet());
            files_local_need_to_copy.removeAll(files_name2path.keySet());

            for (Object file_name_need_to_add_obj : files_local_need_to_copy) {
                String file_name = (String) file_name_need_to_add_obj;

                File src_file_path = filesname2path_sdcard.get(file_name);
                File dst_file_path = new File(local_dir, FilenameUtils.getName(src_file_path.getAbsolutePath()));

                FileUtils.copyFile(src_file_path, dst_file_path);
            }
            {
                Set files_sd_card_need_to_copy = new HashSet(files_name2path.keySet());
                files_sd_card_need_to_copy.removeAll(filesname2path_sdcard.keySet());

                for (Object file_name_need_to_add_obj : files_sd_card_need_to_copy) {
                    String file_name = (String) file_name_need_to_add_obj;

                    File src_file_path = files_name2path.get(file_name);
                    File dst_file_path = new File(sd_card_dir, FilenameUtils.getName(src_file_path.getAbsolutePath()));

                    FileUtils.copyFile(src_file_path, dst_file_path);
                }
            }

            // The result is true only when files were brought into the local folder. Files copied
            // out to the sd card do not count.
            return files_local_need_to_copy.size() > 0;

        }catch (Exception e){
            _log(e.toString());

            e.printStackTrace();
        }

        return false;
    }

    static void showDelLogDialog(final Apartments curApra, Runnable onRenewDone) {

        SingleChoiceDialog datesel = new SingleChoiceDialog(new Analytics.CatStr("showDelLogDialog") , R.string.delete_report_from);

        datesel.addOpt(true, datesel.new Opt(R.string.tenants) {
            @Override
            void onClick() {
                showDelLogDialogTenants(curApra, onRenewDone);
            }
        });

        datesel.addOpt(datesel.new Opt(R.string.month0) {

            @Override
            void onClick() {

                new Utils.MonthYearDatePicker(R.string.month0, null, null, null) {
                    @Override
                    void onSelectDate(final Utils.MyDate date) {
                        deleteLogs(onRenewDone, null, null, curApra, false, date, null);
                    }
                }.show();
            }

        });

        datesel.addOpt(datesel.new Opt(R.string.month1) {
            @Override
            void onClick() {
                new Utils.MonthYearDatePicker(R.string.month1, null, null, null) {
                    @Override
                    void onSelectDate(final Utils.MyDate date) {
                        deleteLogs(onRenewDone, null, null, curApra, false, null, date);
                    }
                }.show();
            }
        });

        datesel.addOpt(datesel.new Opt(R.string.all) {
            @Override
            void onClick() {
                deleteLogs(onRenewDone, null, null, curApra, true, null, null);
            }
        });


        datesel.show();

    }

    static void showDelLogDialogTenants(final Apartments apra, Runnable onRenewDone) {
        List tenant_infos = apra.getAllsTenantNames();

        AlertDialog.Builder alertDialogBuilder = Utils.getCustomDialog(new Analytics.CatStr("showDelLogDialog"), S.g(R.string.remove_tenant_history));

        final CharSequence[] items = new CharSequence[tenant_infos.size()];
        for (int i = 0; i < tenant_infos.size(); i++)
            items[i] = (CharSequence) ((Pair) tenant_infos.get(i)).second;

        final Set selected_items = new HashSet();

        alertDialogBuilder.setMultiChoiceItems(items, null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        if (isChecked) {
                            selected_items.add((String) items[indexSelected]);
                        } else if (selected_items.contains(items[indexSelected])) {
                            selected_items.remove((String) items[indexSelected]);
                        }
                    }
                });

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK with nothing ticked does nothing. "All" ignores the ticks because the
                        // all flag matches every entry.
                        if (selected_items.size() == 0)
                            return;

                        deleteLogs(onRenewDone, null, selected_items, apra, false, null, null);
                    }
                }
        );

        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setNeutralButton(R.string.all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteLogs(onRenewDone, null, selected_items, apra, true, null, null);
                    }
                }
        );

        alertDialogBuilder.show();
    }

    /**
     * Nothing is deleted until the user confirms. onRenewDone runs only after a confirmed delete.
     */
    static void deleteLogs(final Runnable onRenewDone, final Set tenants_obj, final Set tenants_name, final Apartments curApra, final boolean all, final Utils.MyDate date, final Utils.MyDate date1) {
        Utils.Event delete_event = new Utils.Event() {
            @Override
            public void exec() {
                deleteLogs1(tenants_obj, tenants_name, curApra, all, date, date1);
                if (onRenewDone != null)
                    onRenewDone.run();
            }
        };
        Utils.AreYouShure(delete_event);
    }

    /**
     * Child units are handled first, with the same filters. A log entry loses only the report and
     * comment of a matching tenant. A map left empty is set to null so that it is not kept as an
     * empty object.
     */
    static void deleteLogs1(Set tenants_obj, Set tenants_name, Apartments curApra, boolean all, Utils.MyDate date, Utils.MyDate date1) {
        if (curApra.apartments != null)
            for (Apartments page_inf : curApra.apartments)
                deleteLogs1(tenants_obj, tenants_name, page_inf, all, date, date1);


        if (curApra.tenants != null && curApra.log != null) {
            for (Tenant tnt : curApra.tenants) {
                String tenants_str = tnt.getNameStr();

                for (LogEntry log : curApra.log) {

                    Utils.MyDate log_date = new Utils.MyDate(log.get_Date());
                    // The conditions are OR-ed. The month0 date removes entries after it and the
                    // month1 date removes entries before it. A tenant name in the set removes all
                    // of that tenant's entries.
                    boolean bdel =
                            (tenants_str != null && tenants_name != null && tenants_name.contains(tenants_str)) ||
                                    all ||
                                    (date != null && date.getTimeInMillis() < log_date.getTimeInMillis()) ||
                                    (date1 != null && date1.getTimeInMillis() > log_date.getTimeInMillis()) ||
                                    (tenants_obj != null && tenants_obj.contains(tnt));


                    if (bdel) {
                        if (log.tenentId2Report != null) {
                            log.tenentId2Report.remove(tnt.id);
                            if (log.tenentId2Report.size() == 0)
                                log.tenentId2Report = null;
                        }

                        if (log.tenentId2Comment != null) {
                            log.tenentId2Comment.remove(tnt.id);
                            if (log.tenentId2Comment.size() == 0)
                                log.tenentId2Comment = null;
                        }
                    }


                }
            }
        }

        // Tenants themselves are removed only when they are passed as objects. A set of names only
        // clears their history.
        if (curApra.tenants != null && tenants_obj != null) {
            for (Object tnt_obj : tenants_obj)
                curApra.tenants.remove((Tenant) tnt_obj);
        }

    }



    /**
     * The one-element array is both the holder of the worker thread and the monitor that guards
     * it. The same object is used for wait and notify.
     */
    private static final Thread saveInstanceStateThread[] = new Thread[]{null};

    /**
     * The first call starts one worker that saves, then waits. Each later call only wakes that
     * worker. A call that arrives while a save is running finds no thread waiting, so its notify
     * has no effect until the worker waits again.
     */
    public static void saveInstanceStateOnPause() {
        synchronized (saveInstanceStateThread) {
            if (saveInstanceStateThread[0] == null) {
                saveInstanceStateThread[0] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The outer loop keeps the worker alive after any exception. It pauses one
                        // second before looping again, so that a repeated failure does not spin.
                        while (true) {
                            try {
                                while (true) {
                                    // No save is made while the history fragment is shown. The
                                    // worker still goes back to waiting.
                                    if (!MainActivity.getInst().getCurFragmentHndl().IsHistFrag())
                                        _log("_saveInstanceStateOnPause x=" + _saveInstanceStateOnPause());
                                    else
                                        _log("_saveInstanceStateOnPause hist");


                                    synchronized (saveInstanceStateThread) {
                                        try {
                                            saveInstanceStateThread.wait(); //stop operation till next event
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.sleep("Exception", 1000);
                            }
                        }
                    }
                });
                saveInstanceStateThread[0].start();
            } else
                saveInstanceStateThread.notify();
        }

    }

    @Keep
    enum CounterType {non, e, w}


      static boolean _saveInstanceStateOnPause() {
        try {
            _log("_saveInstanceStateOnPause 0");
            if (!Config.SAVE_INSTANCE_STATE_ON_PAUSE)
                return false;


            if (Utils.isOpenedReadOnly()) {
                return false;
            }


            _log("saveInstanceStateOnPause 1");

            if (!isChanged())
                return false;


            // The file name is read before and after saveChanges because saving may switch
            // _loading_db_file_name to a new file. A change in name is what marks the previous
            // file as a candidate for deletion.
            String prev_file = _loading_db_file_name;

            _log("saveInstanceStateOnPause 2 " + saveChanges("1", ""));

            String new_file = _loading_db_file_name;

            if (prev_file != null && new_file != null && !new_file.equals(prev_file)) {
                DB.FileInfo fi_prev = new DB.FileInfo(prev_file);
                DB.FileInfo fi_new = new DB.FileInfo(new_file);

                long fileDiffCreatTime = Math.abs(fi_prev.time - fi_new.time);

                // Only a save that switched to a different file within 3 minutes of the previous
                // one counts as a replacement. The time gap comes from each name's FileInfo.time,
                // not from the file system.
                if (fileDiffCreatTime < 3 * 60 * 1000) { //3 minutes
                    _log("delete5" + prev_file);


                    String comment = new DB.FileInfo(prev_file).comment;
                    // A previous file that carries a comment is never deleted, even when it was
                    // replaced within the window.
                    if (comment == null || comment.isEmpty()) {
                        _log("delete50 prev_file=" + prev_file);
                        _log("delete50 new_file=" + new_file);

                        _log("delete50 fileDiffCreatTime=" + fileDiffCreatTime);

                        File d = new File(prev_file);
                        _log("delete50 d1.exists0=" + d.exists());

                        d.delete();

                        _log("delete50 d1.exists1=" + d.exists());
                    }
                }
            }

            return true;

        } catch (Exception e) {
            _log(Utils.Exp2Str(11152, e));
            Analytics.send(Analytics.Category.Warn, "saveInstanceStateOnPause" + e);
        }

        return false;
    }


    public static class Apartments {

        @Keep
        Map<String, AlertInfo> A;

        transient Map _countersInfo;

        class AppData {
            @Keep
            final String  lbl;
            AppData(String lbl){this.lbl=lbl;}

            public void inc() {
                SP.short_cut_clicks.next();
            }

            @Override
            public String toString() {
                return "AppData{" +
                        ", lbl='" + lbl + '\'' +
                        '}';
            }
        }

        @SerializedName("ac")
        @Keep
        public Map<CounterType, Boolean> auto_cnt;

        @Keep
        public List<LogEntry> log;
        public transient int max_id = 0;
        @Keep
        public List<Tenant> tenants;
        @Keep
        public List<Apartments> apartments = null;
        @SerializedName("uol2r_2")
        @Keep
        boolean _updatedOnceFromLogs2Record = false;

        @SerializedName("su")
        @Keep
        boolean  sort_up =false;

        @Keep
        public boolean is_demo = false;
        @SerializedName("cvf")
        @Keep
        public long change_ver_first = 0;
        @Keep
        public String ver;
        @SerializedName("apps")
        @Keep
        public Map<String, AppData> shortcutsCnt = null;

        @SerializedName("fstp")
        @Keep
        public String first_start_try_pro;
        @SerializedName("hm")
        @Keep
        public boolean hide_meters;

        @Keep
        public Tenant nextTenants = null;
        public transient boolean nextTenantsActive = false;
        transient Tenant _cur_tenant = null;
        transient boolean updateGlobalCounterDialogBusy = false;
        transient Map _date2Tenant = null;
        /**
         * prnt is left out of the saved form because the child-to-parent link would make the
         * serialized tree recursive. A null value marks the head of the tree.
         */
        transient Apartments prnt;          //Pointer to parent, must not be written to file because of recursion
        boolean _nextPaymentRed = false;

        @Keep
        public final Setting setting = new Setting();



        /**
         * A range is kept only when both months are set and the first is earlier than the second.
         * Any other pair is reset to 0,0 in the stored setting itself, not only in the returned
         * value.
         */
        Pair get_show_reports_months(){
            if (setting.show_reports_month0>0  && setting.show_reports_month1>0&&
                    setting.show_reports_month0 < setting.show_reports_month1)
                ;
            else {
                setting.show_reports_month1 = 0;
                setting.show_reports_month0 = 0;
            }


            return new Pair(setting.show_reports_month0, setting.show_reports_month1);
        }


        public String getCurTenentNameOrNull(){
            Tenant tenant_info = getCurTenantInfo();
            if (tenant_info == null)
                return null;

            String tenent_name = tenant_info.getNameStr();
            // A name of a single character is treated as no name.
            if (tenent_name!=null && (tenent_name.length() > 1))
                return tenent_name;

            return null;
        }
        public void setAutoCnt(CounterType ct, boolean val){
            if (auto_cnt ==null)
                auto_cnt = new HashMap<CounterType, Boolean>();
            auto_cnt.put(ct,val);
        }

        public boolean isAutoCnt(CounterType ct){
            if (auto_cnt ==null)
                return false;


            if (!auto_cnt.containsKey(ct))
                return false;


            // A key that maps to a null Boolean would throw here on unboxing.
            return auto_cnt.get(ct);
        }

        String getCurTenantContactID(int tofnm_ind, long contact_id[]) {
            if (getCurTenantInfo()==null ||
                getCurTenantInfo().getNamesStr()==null)
                return "";

            String name=null;

             if (!getCurTenantInfo().getNamesStr().isEmpty())
                name=       getCurTenantInfo().getNameStr(tofnm_ind, true);

            return DB.getContactIdByName(getCurTenantInfo().getDitale(), contact_id, name);
        }


        /**
         * The first direct child flagged for this counter type is returned. Deeper units are not
         * searched.
         */
        public Apartments getAutoCntUnit(CounterType ct) {
            if (apartments!=null) {
                for (int i = 0; i < apartments.size(); i++) {
                    if (apartments.get(i).isAutoCnt(ct))
                        return apartments.get(i);
                }
            }

            return null;
        }

        @Override
        public String toString() {
            return getName();
        }

        public boolean isDumyCountEntry(CounterType ct) {
            return getDumyCountEntry(ct) != null;
        }

        /**
         * A dummy entry is the single log entry whose value for this counter is "00000". Two or
         * more such entries give null.
         */
        public LogEntry getDumyCountEntry(CounterType ct) {
            if (log==null)
                return null;

            LogEntry ret= null;
            for( LogEntry l : log){
                if (l!=null && l.counterType2Val!=null && l.counterType2Val.containsKey(ct) && l.counterType2Val.get(ct).equals("00000"))
                    if (ret==null)
                        ret=l;
                    else
                        return null;
            }

            return ret;
        }

        /**
         * With a dummy entry present the list is empty. Otherwise the dates are sorted newest
         * first by parsed milliseconds.
         */
        public List getCntUpdatedDates1(CounterType ct) {
            List ret = new ArrayList();

            if (isDumyCountEntry(ct))
                return ret;

            if (log!=null)
                for(int i=0;i<log.size();i++)
                    if (log.get(i).counterType2Val!=null && log.get(i).counterType2Val.containsKey(ct))
                        ret.add(log.get(i).date);

            Collections.sort(ret, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return Long.valueOf(Utils.strDateToMsec(o2)).compareTo(
                            Utils.strDateToMsec(o1));
                }
            });

            return ret;
        }

        public boolean getPaymentTabBadgerEn() {
            return nextPaymentRed();
        }

        public int getAlertTabBadgerCnt() {
            int cnt = 0;
            List h = getAlertsHndl();
            if (h==null)
                return cnt;

            for(Object ai : h){
                AlertHndl hndl = (AlertHndl) ai;
                if (hndl.showBadgerCntBefor())
                    cnt++;
            }

            return cnt;
        }

        public boolean needToolTip() {
            return (tenants==null || tenants.size()==0) && (apartments==null|| apartments.size()==0);
        }

        public boolean isHead() {
            return prnt==null;
        }

        public int getManAlertCnt() {
            List hndls = getAlertsHndl();
            if (hndls==null)
                return 0;

        int alert_cnt=0;
           for(Object hndl_obj : hndls){
               AlertHndl hndl = (AlertHndl) hndl_obj;
               if (!hndl.isAuto())
                   alert_cnt++;
           }

           return alert_cnt;
        }

        public boolean isMetersHide() {
            return hide_meters;
        }
    }


    private static Apartments _mainApartmentsTree = null;

    public static String _loading_db_file_name = null;

    public static boolean is_demo = false;
}
