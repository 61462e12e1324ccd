/*
 * Keeps the rental database in memory as a static tree of Apartments nodes (groups, units and
 * leaves with tenants, dated log entries, meter readings and alerts) and stores each version as a
 * separate JSON file named by its creation time in milliseconds plus an optional URL-safe Base64
 * comment. getMainApartmentsTree picks the newest file through getLastFileDbInfo, getDBFiles and
 * rmOldDBFiles, parses it with Gson, runs init to link parents and tenant ids, and keeps the
 * serialized text as a baseline. isChanged compares a fresh serialization against that baseline,
 * and saveChanges and the autosave worker write new files and refresh it. Tenant, LogEntry,
 * CountersInfo and AlertInfo model payments, debts, readings and reminders, and syncSdcardFolders
 * mirrors the files to external storage when that is enabled.
 */
package com.talmezo.renta;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Editable;
import android.util.Base64;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members and nested types, it is a container for the
 * loaded tree, the file handling around it and the model classes; nothing in it needs an instance.
 */
public abstract class DB {

    // Setting is loaded by GSon so Public
    ///////////////////////////////////////////////////////////////////////
    public static class Setting {
        @Keep
        public boolean enable;
        @Keep
        public String name;
        /**
         * Text pattern for outgoing messages; a null or empty value means the node inherits its
         * parent's pattern through Apartments.getSmsTxtPtrn.
         */
        @SerializedName("stpt")
        @Keep
        String sms_txt_ptrn;
        /**
         * Lower bound of the report month range. The pair is kept only when both bounds are
         * positive and month0 is below month1; get_show_reports_months and
         * set_show_reports_months_no reset both to 0 otherwise, and 0 means no range.
         */
        @SerializedName("rmf")
        @Keep
        long show_reports_month0 = 0L;
        @SerializedName("rml")
        @Keep
        long show_reports_month1 = 0L;

        @NonNull
        @Override
        public String toString() {
            return "(" + enable + "," + name + ")";
        }
    }

    /**
     * Global generation counter for report data: each ReportLog construction and each report row
     * delete increments it, and RepotrsHndl.isUpdated compares its own copy against it to tell
     * when a cached report list is stale.
     */
    static int g_refresh_cnt = 0;
  /**
   * Cache of application icons keyed by process name, filled lazily by AppDataHndl.getDrawable;
   * entries are only added, so an icon stays cached for the life of the process.
   */
  static final Map _process2icon = new HashMap<String, Drawable>();

    /**
     * The single in-memory database root. It is null until getMainApartmentsTree(String, boolean)
     * completes, and setNewDb replaces it; the static helpers that read the tree check it for null
     * first.
     */
    private static Apartments _mainApartmentsTree = null;
    /**
     * Baseline JSON of the tree as of the last load or save. isChanged serializes the current tree
     * and compares it with this text, so any path that writes a database file must refresh it or
     * the next autosave saves again.
     */
    private static String _mainApartmentsJsonTxt = null;
    /**
     * Path of the file that was loaded when it contained no apartments; startedFromEmptyFile
     * reports whether it is set and testDelFileInUndo deletes that file.
     */
    private static String _delFileInUndo = null;
    /**
     * Set when the loaded tree had no apartments, so isChanged keeps reporting no change while the
     * tree stays empty instead of saving an empty copy.
     */
    private static boolean _mainApartmentsJsonStartEmpty = false;
    /**
     * Absolute paths of every enabled node present at load time, filled by updateAllStartupPaths
     * and read by isApartmentNew. It is only added to, so a node removed later still counts as old
     * if the same path is recreated.
     */
    private final static Set _all_startup_paths = new HashSet();

    /**
     * Maps each node name to the order in which AnalyticsInfo.countAprtment visited it, root first
     * and then depth first. Nodes that share a name overwrite one another and keep the later
     * index.
     */
    static Map _aprtmentOrder = new HashMap();

    /**
     * Makes getDBFiles prune old files through rmOldDBFiles only on its first call in the process;
     * later scans, including the delayed one started by getLastFileDbInfo, only count.
     */
    static boolean rmOldDBFiles_first = true;

    /**
     * External mirror directory, resolved once by getSdcarddir and reused afterwards.
     */
    static File _rentaExtDbDir = null;
    /**
     * Absolute path of the file the current tree came from or was last saved to.
     * _saveInstanceStateOnPause compares the value before and after a save to find the file the
     * save superseded.
     */
    public static String _loading_db_file_name = null;
    /**
     * Holds the delayed rescan threads started by getLastFileDbInfo; entries are added and not
     * removed in this code.
     */
    static List s_getLastFileDbInfoThreads = new ArrayList();
    /**
     * Records the msg argument of the most recent saveChanges call.
     */
    static String calledSaveChanges = null;
    public static boolean is_demo = false;

    /**
     * Lets syncSdcardFolders copy files only once per period of external storage use; it goes back
     * to true whenever external storage is found to be off, so turning it on again triggers a new
     * sync.
     */
    static boolean _syncSdcardFoldersFirst = true;

    /**
     * One-slot array that holds the autosave worker thread and also serves as the monitor the
     * worker waits on; saveInstanceStateOnPause notifies it to run another save pass.
     */
    private static final Thread saveInstanceStateThread[] = new Thread[]{null};

    private static void _log(String msg) {
        Utils.logv("DB", msg);
    }

    /**
     * Formats a float without an all-zero fraction: 12.0f becomes "12" and 12.5f stays "12.5". The
     * currency symbol from SP is appended only when asked for and when one is set.
     */
    static String rmvPrice0FromVal(float val, boolean is_show_currency) {
        String res = "" + val;
        res = res.replaceAll("\\.0+$", "");
        if (is_show_currency && !SP.currencySymb.isEmpty())
            res += SP.currencySymb.get();
        return res;
    }

    /**
     * Builds a sort key by lower-casing, trimming and deleting every character matched by \W. In
     * Java that class keeps only ASCII letters, digits and underscore, so " Bob's App " gives
     * "bobsapp" and letters of other scripts are removed. A null argument makes toLowerCase throw;
     * the exception is swallowed and null comes back.
     */
    public static String normalSortStrKey(String str) {
        try {
            return str.toLowerCase().trim().replaceAll("\\W", "");
        } catch (Exception ex) {
        }
        return str;
    }

    /**
     * Picks the balance label for true and the debt label for false; callers pass whether the
     * amount is positive.
     */
    public static String balanceOrDebtTxt(boolean isBalance) {
        return isBalance ? S.g(R.string.balance) : S.g(R.string.debt);
    }

    static Map getAprtmentOrder() {
        return _aprtmentOrder;
    }

    /**
     * Counts the rentable places shown to the user. Disabled or null top-level nodes are skipped;
     * an enabled group (ApartmentType.Sep) contributes its enabled children instead of itself, and
     * any other enabled node counts as one. Example: an enabled plain node, an enabled group with
     * three enabled and one disabled child, and a disabled node give 1 + 3 = 4. Only two levels
     * are inspected.
     */
    public static int totoalAprtmentsCnt() {
        if (_mainApartmentsTree == null)
            return 0;
        List<Apartments> aprtments = _mainApartmentsTree.apartments;
        if (aprtments == null)
            return 0;
        int res = 0;
        for (Apartments aprtment : aprtments) {
            if (aprtment == null)
                continue;
            Setting setting = aprtment.setting;
            if (setting == null || !setting.enable)
                continue;
            // A group with an empty child list adds nothing, because only its children are
            // counted.
            if (aprtment.getApartmentType() == Apartments.ApartmentType.Sep) {
                List<Apartments> apartments2 = aprtment.apartments;
                if (apartments2 == null)
                    continue;
                for (Apartments aprtment2 : apartments2) {
                    if (aprtment2 == null)
                        continue;
                    setting = aprtment2.setting;
                    if (setting == null || !setting.enable)
                        continue;
                    ++res;
                }
            } else
                ++res;
        }
        return res;
    }

    /**
     * Filters the list from getBackupFilesInfo() to base names whose flag matches: true keeps
     * .renta files, false keeps .del files. The newest-first order is kept.
     */
    public static List getBackupFilesInfo(boolean is_renta) {
        List res = new ArrayList();
        for (Pair info : (List<Pair>) getBackupFilesInfo())
            if (((Boolean) info.second).equals(is_renta))
                res.add((String) info.first);
        return res;
    }

    /**
     * Lists the local database directory as Pair(base name, true for .renta or false for .del);
     * files with any other extension are dropped. The list is sorted by base name in descending
     * string order; since names start with a millisecond timestamp, that is newest first as long
     * as all timestamps have the same number of digits.
     */
    public static List getBackupFilesInfo() {
        _log("getBackupFilesInfo");
        File rentaDir = getRentaDir();
        File[] files = rentaDir.listFiles();
        List res = new ArrayList();
        if (files != null) {
            for (File zipFile : files) {
                try {
                    // A file whose FileInfo time (read from its .renta name, so .del files too) is
                    // zero or less is skipped; if FileInfo throws, the file is still listed.
                    if (new FileInfo(zipFile.getPath().replaceAll("\\.del$", ".renta")).time <= 0)
                        continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    _log(Utils.Exp2Str(1076, e));
                }
                String fileName = zipFile.getName().trim();
                // removeExtension drops only the last extension, so the base name keeps the
                // timestamp and the Base64 comment part, e.g. "1234567890123_YQ==" for
                // "1234567890123_YQ==.renta".
                String baseName = FilenameUtils.removeExtension(fileName);
                if (fileName.endsWith(".renta"))
                    res.add(new Pair(baseName, true));
                else if (fileName.endsWith(".del"))
                    res.add(new Pair(baseName, false));
            }
        }
        Collections.sort(res, new Comparator<Pair>() {
            @Override
            public int compare(Pair lhs, Pair rhs) {
                return ((String) rhs.first).compareTo((String) lhs.first);
            }
        });
        return res;
    }

    /**
     * Reads the raw bytes of <name>.renta from the local database directory.
     */
    public static byte[] getFileContByName(String name) throws IOException {
        return Utils.getFileCont(fileNameToPath(name));
    }

    public static String fileNameToPath(String note) {
        return fileNameToPath(note, "renta");
    }

    /**
     * Joins the local directory, the given base name and the extension; the name is used as given,
     * so it must not already carry the extension.
     */
    public static String fileNameToPath(String note, String ext) {
        return getRentaDir() + "/" + note + "." + ext;
    }

    public static boolean haveSomthingToBackup() {
        boolean res = _haveSomthingToBackup();
        _log("haveSomthingToBackup " + res);
        return res;
    }

    /**
     * The SP flag is sticky: once a tree with at least one child node has been seen it is set to
     * true and nothing here sets it back, so later empty trees still report true.
     */
    public static boolean _haveSomthingToBackup() {
        if (!SP.haveSomthingToBackup.get()) {
            if (_mainApartmentsTree != null
                    && _mainApartmentsTree.apartments != null
                    && _mainApartmentsTree.apartments.size() > 0) {
                SP.haveSomthingToBackup.set(true);
            }
        }
        return SP.haveSomthingToBackup.get();
    }

    /**
     * Returns a File in the local directory named only by the current time in milliseconds, with
     * no extension. Callers add a comment and ".renta" through getDBFileName, so the Assert checks
     * the bare name, not the final file.
     */
    private static File getNewDBFile() {
        File localDir = getRentaDir();
        String name = "" + (new Date()).getTime();
        File res = new File(localDir, name);
        Utils.Assert(!res.isFile(), 10001, "getNewDBFile=" + name);
        return res;
    }

    /**
     * Scans the local directory, parses each name with FileInfo, drops .del files and names that
     * do not parse, and returns the rest sorted oldest first, so the newest file is the last
     * element. The first call in the process also prunes old files. The resulting count goes to
     * SP.num_of_db_files, which getLastFileDbInfo reads to decide whether a full scan can be
     * skipped. Returns null when the directory cannot be listed.
     */
    static FileInfo[] getDBFiles(String msg) {
        _log("_getDBFiles start " + msg);

        File dir = getRentaDir();
        // Called for its side effect only: it makes sure the external mirror directory exists
        // before any sync.
        getSdcarddir();
        File[] files = dir.listFiles();
        if (files == null)
            return null;

        List<FileInfo> fles = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            try {
                FileInfo fle = new FileInfo(files[i]);
                // Files ending in ".del" never become load candidates; they stay until the backup
                // worker has removed their Drive copy (BackupHndl.backup2).
                if (fle.name.endsWith(".del")) {
                    continue;
                } else if (fle.isValid) {
                    fles.add(fle);
                }
            } catch (Exception e) {
                e.printStackTrace();
                _log(Utils.Exp2Str(1077, e));
            }
        }
        FileInfo[] db_files = fles.toArray(new FileInfo[fles.size()]);
        // Ascending by the timestamp parsed from the name; comparing boxed Longs avoids the
        // overflow a subtraction cast to int could give.
        Arrays.sort(db_files, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo lhs, FileInfo rhs) {
                Long l1 = lhs.getTime(), l2 = rhs.getTime();
                return l1.compareTo(l2);
            }
        });

        if (rmOldDBFiles_first) {
            db_files = rmOldDBFiles(db_files);
        }
        rmOldDBFiles_first = false;
        // The count stored here is the number of files left after pruning.
        SP.SPLong num_of_db_files = SP.num_of_db_files;
        _log("getDBFiles SP.num_of_db_files befor " + num_of_db_files.get());
        num_of_db_files.set(db_files.length);
        _log("getDBFiles SP.num_of_db_files after " + num_of_db_files.get());
        return db_files;
    }

    /**
     * Database files are listed and written in internal storage; the external directory only
     * mirrors them through syncSdcardFolders.
     */
    private static File getRentaDir() {
        return getLocalDir();
    }

    /**
     * Returns true only when the user preference is on and the storage permission is held. If the
     * preference is on but the permission has been lost, the preference itself is switched off, so
     * restoring the permission later does not re-enable external storage by itself.
     */
    public static boolean isUseExtStorage() {
        boolean use_ext_storage = SP.use_ext_storage.get();
        if (use_ext_storage && !MainActivity.haveExtStoragePermision()) {
            SP.use_ext_storage.set(false);
            use_ext_storage = false;
        }
        return use_ext_storage && MainActivity.haveExtStoragePermision();
    }


    /**
     * Uses "renta1" inside the app's private files directory, creating it with mkdir when missing;
     * mkdir creates one level, which suffices because getFilesDir returns an existing directory.
     */
    public static File getLocalDir() {
        Context ctx = Utils.getContext();
        File dir = new File(ctx.getFilesDir(), "renta1");
        if (!dir.isDirectory()) {
            dir.mkdir();
        }
        return dir;
    }


    /**
     * The path is computed once from Utils.getRentaBaseExtDir; mkdirs runs on every call, so the
     * directory is recreated if it was removed in between.
     */
    public static File getSdcarddir() {
        if (_rentaExtDbDir == null) {
            _rentaExtDbDir = new File(Utils.getRentaBaseExtDir(), "renta1");
        }
        _rentaExtDbDir.mkdirs();
        return _rentaExtDbDir;
    }


    /**
     * A node is new when its absolute path was not recorded at load. Nodes added since load,
     * renamed nodes, and nodes that were disabled at load or sat under a disabled node all count
     * as new.
     */
    public static boolean isApartmentNew(Apartments aprtment) {
        return !DB._all_startup_paths.contains(aprtment.getAbsPath());
    }

    /**
     * Loads the tree if needed and then walks path segments from last to first. getAbsPath writes
     * a node's own name first and its ancestors after it, so walking backwards goes from the root
     * down. Example: unit "U1" in group "B" has path "U1/B"; the walk looks up "B" under the root,
     * then "U1" under B. A "." or empty segment jumps back to the root, and an unknown segment
     * stops at the deepest node found. A null path returns the root; a load failure returns null.
     */
    public static Apartments getMainApartmentsTree(String path) {
        try {
            getMainApartmentsTree("2", false);
        } catch (Exception e) {
            _log(Utils.Exp2Str(1078, e));
            e.printStackTrace();
            return null;
        }
        Apartments res = _mainApartmentsTree;
        if (path != null) {
            String dirs[] = path.split("/");
            for (int i = dirs.length - 1; i >= 0; --i) {
                String dir = dirs[i];
                if (dir.equals(".") || dir.isEmpty())
                    res = _mainApartmentsTree;
                else {
                    Apartments next = res.get(dir);
                    if (next == null)
                        return res;
                    res = next;
                }
            }
        }

        return res;
    }

    /**
     * The path remembered from the last scan or save; the file it names may no longer exist.
     */
    public static String getStartFilePath() {
        return SP.last_db_file_name.get();
    }

    /**
     * With a null argument, reports whether no file path is being tracked (null or empty).
     * Otherwise compares the file's absolute path with the tracked path exactly.
     */
    public static boolean isStartFilePath(FileInfo db_file) {
        if (db_file == null)
            return DB._loading_db_file_name == null || (DB._loading_db_file_name != null && DB._loading_db_file_name.isEmpty());
        return db_file.file.getAbsolutePath().equals(DB._loading_db_file_name);
    }

    /**
     * A failure while shifting demo dates is logged and the unshifted text is returned instead of
     * failing the load.
     */
    private static String changeDemo(String jsonStr) {
        try {
            jsonStr = changeDemoDate(jsonStr);
        } catch (Exception e) {
            _log(Utils.Exp2Str(1080, e));
            e.printStackTrace();
        }
        return jsonStr;
    }

    /**
     * Moves every short date in the demo JSON forward so the sample data looks recent. Pass one
     * collects each distinct token of three dash-separated groups of one or two digits with a
     * non-digit on both sides, skipping the unknown-date marker. Pass two finds, for each JSON
     * object start, the last such date before the next '{', and among those whose text holds a
     * "date" key keeps the latest. Every collected date is then shifted by the day count
     * daysAgoAbs gives for that latest date.
     */
    private static String changeDemoDate(String jsonStr) {
        Map<String, Utils.MyDate> olds = new HashMap<>();

        Pattern p = Pattern.compile("\\D(\\d{1,2}-\\d{1,2}-\\d{1,2})\\D");
        Matcher m = p.matcher(jsonStr);

        while (m.find()) {
            String old = m.group(1);
            if (Utils.equals(old, "??-??-??"))
                continue;
            if (olds.containsKey(old))
                continue;
            olds.put(old, new Utils.MyDate(old));
        }

        // [^{]+ is greedy, so each match ends at the last date before the next opening brace, and
        // group() runs from that '{' to the date.
        Pattern p2nd = Pattern.compile("\\{[^{]+\\D(\\d{1,2}-\\d{1,2}-\\d{1,2})\\D");
        Matcher m2nd = p2nd.matcher(jsonStr);
        Utils.MyDate old_miss_first_date = null;
        while (m2nd.find()) {
            String old = m2nd.group(1);
            if (old.contains("20-4-16")) {
                ;
            }
            if (Utils.equals(old, "??-??-??"))
                continue;
            String aprtment_str_json = m2nd.group();
            Utils.MyDate last_minus_not_check_date = new Utils.MyDate(old);
            if (aprtment_str_json.contains("\"date\"")) {
                if (old_miss_first_date == null || old_miss_first_date.getTimeInMillis() < last_minus_not_check_date.getTimeInMillis())
                    old_miss_first_date = last_minus_not_check_date;
            }
        }

        // If pass two found no object with a "date" key, old_miss_first_date is still null here,
        // the call throws, and changeDemo falls back to the original text.
        long daysAgo = old_miss_first_date.daysAgoAbs();

        Map<String, String> news = new HashMap<>();
        // Each MyDate is shifted in place and only its string form is kept.
        for (String old : olds.keySet()) {
            Utils.MyDate nd = olds.get(old);
            nd.addDays(daysAgo);
            news.put(old, nd.toString());
        }

        for (String old : news.keySet()) {
            if (old.equals("20-4-16")) {
                ;
            }
            String nw = news.get(old);
            // temporary marker so replaced dates are not matched again
            nw = nw.replaceAll("-", "#!#!#!");
            // Old dates are used directly as regex text; they hold only digits and dashes, which
            // match literally. The \D groups keep "1-2-3" from matching inside "11-2-3" and are
            // written back through $1 and $2.
            jsonStr = jsonStr.replaceAll("(\\D)" + old + "(\\D)", "$1" + nw + "$2");
        }
        jsonStr = jsonStr.replaceAll("#!#!#!", "-");
        return jsonStr;

    }

    /**
     * Returns the cached root without loading it; null before the first successful load.
     */
    public static Apartments getMainApartmentsTree() {
        return _mainApartmentsTree;
    }

    /**
     * Loads the tree once, or again when force_reload is set. The source is chosen first: in
     * read-only mode the file in Utils.start_by_selected_file (or none when restarting for the
     * demo), otherwise the newest local file from getLastFileDbInfo. The text comes from that file
     * or, for the demo, the bundled raw resource; with neither, a new empty root group named "."
     * is created. After parsing, init links parents and assigns tenant ids, analytics counters are
     * gathered, startup paths are recorded, and the baseline JSON is taken last.
     */
    public static Apartments getMainApartmentsTree(String where, boolean force_reload) throws IOException, JSONException {
        if (_mainApartmentsTree == null || force_reload) {
            _log("getMainApartmentsTree 0");
            Utils.cngProgress("getMainApartmentsTree 0");
            FileInfo fileDbInfo;
            if (Utils.isOpenedReadOnly()) {
                _log("getMainApartmentsTree 1");
                final boolean restart_for_demo = Utils.isRestartForDemo();
                if (!restart_for_demo)
                    fileDbInfo = new FileInfo(Utils.start_by_selected_file);
                else
                    fileDbInfo = null;
            } else {
                _log("getMainApartmentsTree 2");
                fileDbInfo = getLastFileDbInfo();
            }

            // Recorded before reading so the autosave logic and isStartFilePath know which file
            // this tree belongs to; it becomes null when starting without a file.
            DB._loading_db_file_name = (fileDbInfo != null && fileDbInfo.file != null) ? fileDbInfo.file.getAbsolutePath() : null;
            Utils.cngProgress("getMainApartmentsTree 1");
            _log("getMainApartmentsTree startFile=" + fileDbInfo);

            String apartmentsJsonTxt = null;
            InputStream inputStream = null;
            // A FileInputStream for a real file, or the bundled demo resource when restarting for
            // the demo; with neither, no text is read.
            if (fileDbInfo != null) {
                inputStream = new FileInputStream(fileDbInfo.file);
            } else {
                final boolean restart_for_demo = Utils.isRestartForDemo();
                if (restart_for_demo) {
                    inputStream = Utils.getContext().getResources().openRawResource(R.raw.renta_db);
                }
            }
            Utils.cngProgress("getMainApartmentsTree 1.1");
            if (inputStream != null)
                apartmentsJsonTxt = FileRWApi.getTxtFromStream(inputStream);
            // Demo date shifting applies to whatever text was read while the demo restart is
            // active, including text read from a file.
            if (Utils.isRestartForDemo())
                apartmentsJsonTxt = changeDemo(apartmentsJsonTxt);
            Utils.cngProgress("getMainApartmentsTree 2");
            if (inputStream != null)
                inputStream.close();

            Gson gson = new GsonBuilder().create();
            _log("set tmpApartments");
            Apartments tmpApartments = null;
            // Gson is used whenever there is text or a file; a file that yielded no text hands
            // null to Gson, which returns null and leads to the delete-and-retry branch below.
            if (apartmentsJsonTxt != null || fileDbInfo != null)
                tmpApartments = gson.fromJson(apartmentsJsonTxt, Apartments.class);
            else
                tmpApartments = new Apartments(".", true);
            // A file that does not decode or parses to nothing is deleted and loading starts again, which then picks
            // the next newest file; with no file left it falls back to an empty tree or the demo
            // resource.
            if (tmpApartments == null && fileDbInfo != null) {
                fileDbInfo.del();
                return getMainApartmentsTree("3", force_reload);
            } else {
                // An empty tree is remembered so undo can delete its file through
                // testDelFileInUndo and so isChanged ignores it while it stays empty.
                if (isApprtmentEmpty(tmpApartments)) {
                    DB._delFileInUndo = DB._loading_db_file_name;
                    DB._mainApartmentsJsonStartEmpty = true;
                }
                // init(null) marks this node as the root, creates the per-counter CountersInfo
                // objects that isInit checks, and fixes tenant ids throughout the tree; the tree
                // must not be queried before this.
                tmpApartments.init(null);
                // Analytics counters are computed from the new tree before it replaces the old
                // one.
                AnalyticsInfo.countAlerts(tmpApartments.getAlertsHndl());
                AnalyticsInfo.countAprtment(tmpApartments);
                if (fileDbInfo == null)
                    tmpApartments.is_demo = false;
                // Startup paths are taken before the user can edit anything, so isApartmentNew can
                // later tell added nodes apart.
                DB.updateAllStartupPaths(tmpApartments);
                DB._mainApartmentsJsonTxt = getMainApartmentsJsonTxt();

                // Both calls can change the tree: updateVer stamps the running app version and
                // scan4ReportsInLogs may turn old comments into reports.
                tmpApartments.updateVer();
                tmpApartments.updateOnceFromLogs2Record();

                AnalyticsInfo.send(where);

                DB._mainApartmentsTree = tmpApartments;
                // The baseline is taken after the tree is installed and after the load-time
                // updates above, so those updates do not count as user changes in isChanged.
                // getMainApartmentsJsonTxt also runs onClose, which may add rent-change comments
                // first.
                DB._mainApartmentsJsonTxt = getMainApartmentsJsonTxt();
            }
        }
        return DB._mainApartmentsTree;
    }

    /**
     * Finds the file to load. Fast path: when the last scan counted at least half of the smaller
     * save limit and the remembered file still exists, that file is returned at once and a full
     * scan runs on a background thread after 10 seconds, pruning if no scan has run yet. With
     * limits of 40 and 20, for example, the threshold is 10 files. Otherwise the external mirror
     * is synced once, the directory is scanned, and the newest file is returned and remembered; an
     * empty or unreadable directory gives null.
     */
    public static FileInfo getLastFileDbInfo() {
        _log("getLastFileDbInfo");
        long max_num_of_db_files = Math.min(Config.MAX_SAVE_FILES0, Config.MAX_SAVE_FILES1) / 2;
        SP.SPLong num_of_db_files = SP.num_of_db_files;
        if (num_of_db_files.get() >= max_num_of_db_files) {
            SP.SPStr last_db_file_name = SP.last_db_file_name;
            if (!last_db_file_name.isEmpty() && Utils.isFileExists(last_db_file_name.get())) {
                try {
                    // The delayed scan refreshes SP.num_of_db_files and, when it is the first scan
                    // of the process, prunes old files without delaying startup.
                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                Utils.sleep("getDBFiles", 10000);
                                getDBFiles("thread");
                                _log("thread finished");
                            } catch (Exception e) {
                                Utils.showAlert(13333, e);
                            }
                        }
                    };
                    s_getLastFileDbInfoThreads.add(thread);
                    thread.start();
                    return new FileInfo(last_db_file_name.get());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        syncSdcardFolders(false);
        SP.SPStr last_db_file_name = SP.last_db_file_name;
        FileInfo[] db_files = getDBFiles("!last_db_file_name num_of_db_files=" + num_of_db_files.get() + ",last_db_file_name=" + last_db_file_name.get());
        if (db_files == null || db_files.length == 0)
            return null;
        // getDBFiles sorts oldest first, so the last element is the newest file.
        FileInfo db_file = db_files[db_files.length - 1];
        AnalyticsInfo.countFiles(db_files);
        last_db_file_name.set(db_file.file.getAbsolutePath());
        return db_file;
    }

    /**
     * Decides which files to keep, walking from newest to oldest. Files with a comment and files
     * without one are counted separately against MAX_SAVE_FILES1 and MAX_SAVE_FILES0; any file
     * beyond its limit, and any zero-byte file, becomes a candidate. A non-empty candidate is
     * deleted only when its backup status is Ok or NoPro. Survivors are inserted at the front, so
     * the result stays oldest first. Example: with MAX_SAVE_FILES0 of 3 and five uncommented
     * files, the two oldest are candidates.
     */
    private static FileInfo[] rmOldDBFiles(FileInfo[] db_files2) {
        _log("rmOldDBFiles 0");
        if (db_files2 == null || db_files2.length == 0 || !Config.RM_OLD_FILES)
            return db_files2;
        int num_of_files_cmm = 0;
        int num_of_files_wo_cmm = 0;
        List<FileInfo> res = new ArrayList<>();
        _log("rmOldDBFiles db_files.length=" + db_files2.length);
        for (int i = db_files2.length - 1; i >= 0; --i) {
            FileInfo db_file = db_files2[i];
            if (!db_file.isValid)
                continue;
            boolean rm = false;
            // A zero-byte file still increments its counter below, so it uses up one of the kept
            // slots.
            if (db_file.getSize() == 0)
                rm = true;
            String cmm = db_file.comment;
            if (cmm != null && !cmm.isEmpty()) {
                ++num_of_files_cmm;
                if (num_of_files_cmm > Config.MAX_SAVE_FILES1) {
                    rm = true;
                    _log("rmOldDBFiles rm2");
                }
            } else {
                ++num_of_files_wo_cmm;
                if (num_of_files_wo_cmm > Config.MAX_SAVE_FILES0) {
                    rm = true;
                    _log("rmOldDBFiles rm1");
                }
            }

            // Non-empty files over the limit stay until their backup state allows removal; empty
            // files skip this check.
            if (rm && db_file.getSize() != 0) {
                BackupHndl.FileBackupStat fileBackupStat = BackupHndl.getFileBackupStat(db_file);
                if (!(fileBackupStat == BackupHndl.FileBackupStat.Ok || fileBackupStat == BackupHndl.FileBackupStat.NoPro))
                    rm = false;
            }
            // forceDel removes both the local file and its copy in the external mirror.
            if (rm)
                db_file.forceDel();
            else
                res.add(0, db_file);
        }
        _log("rmOldDBFiles res.size=" + res.size());
        return res.toArray(new FileInfo[res.size()]);
    }


    /**
     * True when the loaded file held no apartments; set by getMainApartmentsTree.
     */
    public static boolean startedFromEmptyFile() {
        return _delFileInUndo != null;
    }

    /**
     * Deletes the empty start file, if one was recorded, through FileInfo.del; a failure is only
     * logged and the recorded path is kept.
     */
    public static void testDelFileInUndo() {
        if (DB._delFileInUndo != null) {
            try {
                new FileInfo(DB._delFileInUndo).del();
            } catch (Exception e) {
                _log(Utils.Exp2Str(1021, e));
            }
        }
    }

    /**
     * Records the absolute path of this node and, recursively, of its children. A disabled node
     * stops the recursion, so nothing below it is recorded either.
     */
    private static void updateAllStartupPaths(Apartments aprtments) {
        if (aprtments == null)
            return;
        Setting setting = aprtments.setting;
        if (setting == null || !setting.enable)
            return;
        DB._all_startup_paths.add(aprtments.getAbsPath());

        List<Apartments> apartments2 = aprtments.apartments;
        if (apartments2 != null) {
            for (Apartments aprtment2 : apartments2)
                updateAllStartupPaths(aprtment2);
        }
    }

    /**
     * Serializes the whole tree. onClose runs first so each tenant can log a rent change into
     * today's log entry, which then becomes part of the text. The Gson output is reparsed with
     * org.json and printed with an indent of 1. With no tree loaded the result is "{}". The call
     * therefore mutates the tree rather than only reading it.
     */
    private static String getMainApartmentsJsonTxt() throws JSONException {
        Gson gson = new GsonBuilder().create();
        if (DB._mainApartmentsTree == null)
            return "{}";
        DB._mainApartmentsTree.onClose();
        _log("getMainApartmentsJsonTxt 4");
        String json = gson.toJson(DB._mainApartmentsTree);
        JSONObject jobject = new JSONObject(json);
        json = jobject.toString(1);
        Utils.setLang1("getMainApartmentsJsonTxt");
        _log("getMainApartmentsJsonTxt 5");
        return json;
    }

    /**
     * Counts as empty when there are no child nodes: a root without a child list is empty even if
     * it has tenants or log entries.
     */
    static boolean isApprtmentEmpty(Apartments _aprtments) {
        return _aprtments == null || _aprtments.apartments == null || _aprtments.apartments.size() == 0;
    }

    public static boolean isChanged() {
        return isChanged(false);
    }

    /**
     * Reports whether the tree differs from the baseline JSON. It returns false when no tree is
     * loaded, before init, for a demo when ignore_demo is set, before a baseline exists, and while
     * a tree that started empty is still empty. Otherwise it serializes the tree, which runs
     * onClose, and compares the text. An exception is shown as an alert and treated as unchanged.
     */
    public static boolean isChanged(boolean ignore_demo) {
        boolean res;
        try {
            if (_mainApartmentsTree == null)
                return false;
            if (!_mainApartmentsTree.isInit()) // before init
                return false;
            if (ignore_demo && isDemoLoaded(isDemoLoaded(true)))
                return false;
            if (_mainApartmentsJsonTxt == null)
                return false;
            String json = getMainApartmentsJsonTxt();
            if (isApprtmentEmpty(_mainApartmentsTree) && DB._mainApartmentsJsonStartEmpty) {
                return false;
            }
            res = !DB._mainApartmentsJsonTxt.equals(json);
        } catch (Exception e) {
            Utils.showAlert(1022, e);
            return false;
		}
        return res;
    }


    /**
     * Appends the comment as URL-safe Base64 after an underscore and then ".renta". Example:
     * comment "a" on ".../1234567890123" gives ".../1234567890123_YQ==.renta", which FileInfo
     * decodes back to "a". A null or empty comment gives ".../1234567890123.renta".
     */
    private static String getDBFileName(String filename, String comment) {
        if (comment != null && !comment.isEmpty()) {
            try {
                // URL_SAFE writes '-' and '_' for '+' and '/', and NO_WRAP adds no line breaks, so the
                // comment stays part of one file name.
                String comment_base64 = Base64.encodeToString(comment.trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP).trim();
                filename += "_" + comment_base64;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                _log(Utils.Exp2Str(1083, e));
            }
        }
        filename += ".renta";
        return filename;
    }

    public static String saveChanges(String msg, String comment) {
        return _saveChanges(msg, comment);
    }

    /**
     * Stores msg in calledSaveChanges, replaces the baseline with the current JSON and writes that
     * text to a new file. Returns the new path, or null after showing an alert when an exception
     * occurs.
     */
    public static String _saveChanges(String msg, String comment) {
        try {
            DB.calledSaveChanges = msg;

            DB._mainApartmentsJsonTxt = getMainApartmentsJsonTxt();
            return saveChangesToNewFile(comment, DB._mainApartmentsJsonTxt);
        } catch (Exception e) {
            Utils.showAlert(1023, e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the text of an older file into a new file carrying a restore comment; as the newest
     * file, it is the one the next load picks.
     */
    public static void saveToNewFile(FileInfo seletedFileToRestor) {
        saveChangesToNewFile(seletedFileToRestor.getRestorComment(), FileRWApi.getTxt(seletedFileToRestor));
    }

    /**
     * Writes content to a new timestamped file and makes it the remembered last file.
     * FileRWApi.toFile runs first; if it throws, nothing else is written. Each attempt gets a
     * fresh timestamp name from getNewDBFile, and success is confirmed by checking that the file
     * exists. Returns the path, or null after every comment length has failed.
     */
    private static String saveChangesToNewFile(String comment, String content) {
        String fileName = null;
        _log("saveChangesToNewFile");
        Analytics.send(Analytics.Category.SaveFile, "comment=" + comment);
        if (comment == null)
            comment = "";

        try {
            FileRWApi.toFile(content);
        } catch (Exception e) {
            Utils.showAlert(1024, e);
            e.printStackTrace();
            return null;
        }
        // shorten the comment until the resulting file name can be written
        for (int i = 0; i <= comment.length(); ++i) {
            try {
                // Example: comment "abc" tries "abc", "ab", "a" and finally "", that is length + 1
                // attempts.
                String tmp_com = comment.substring(0, comment.length() - i);
                File file = getNewDBFile();
                fileName = getDBFileName(file.getPath(), tmp_com);
                boolean res = FileRWApi.saveTxtToFileName(content, fileName);
                if (res && new File(fileName).isFile()) {
                    // In read-only mode the remembered path is reset to its default and
                    // _loading_db_file_name is left alone; otherwise the new file becomes both the
                    // remembered and the current file.
                    if (Utils.isOpenedReadOnly())
                        SP.last_db_file_name.setDefault();
                    else {
                        SP.last_db_file_name.set(fileName);
                        DB._loading_db_file_name = fileName;
                    }
                    return fileName;
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1025, e));
            }
        }
        return null;
    }

    /**
     * Replaces the tree with an empty group that keeps the current root's name and disables
     * autosave. The baseline is not touched, and the current tree must not be null.
     */
    public static void setNewDb() {
        DB._mainApartmentsTree = new Apartments(DB._mainApartmentsTree.getName(), true);
        MainActivity.disableAutoSave();
    }


    /**
     * Copies the current file to a temporary file and opens an email chooser with it attached. The
     * subject is the app title string plus the backup title decoded from the remembered file name,
     * and request code 200 identifies the result in the activity. Nothing happens when the copy
     * fails.
     */
    public static void backupByEmail() throws UnsupportedEncodingException {
        File f = getTempCurDbFile("backupByEmail");

        if (f == null)
            return;

        // The FileInfo is built only for its timestamp and comment; its constructor throws when
        // the comment part of the name is not valid Base64.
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


    /**
     * Copies the remembered database file into a new temporary file in the public Downloads
     * directory with the suffix ".renta.avi". Returns the copy, or null when no file is remembered
     * or when creating, opening or copying fails; failures are only logged.
     */
    public static File getTempCurDbFile(String caller_str) {

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        _log("getTempCurDbFile " + caller_str);

        String fnm = getStartFilePath();
        if (fnm == null)
            return null;

        _log("getTempCurDbFile 1 ");

        File in_f = new File(fnm);

        // An unreadable source is only logged here; the FileReader below then fails and null is
        // returned.
        if (!in_f.exists() || !in_f.canRead()) {
            _log("getTempCurDbFile 2 ");
        }

        File res_f = null;

        FileReader fr = null;
        try {
            File tmp_f = File.createTempFile("renta", ".renta.avi", downloadsDir);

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
     * True when the static demo flag is set. Otherwise false when no start file is remembered;
     * when asked to check the root, also true if no tree is loaded or the root carries its is_demo
     * flag.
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


    /**
     * Moves the external directory aside first and then the local one; after this no database file
     * is found until one is saved.
     */
    public static void moveDbFolderToDel() {
        moveDbFolderToDel(false);
        moveDbFolderToDel(true);
    }

    /**
     * Renames the chosen directory to "<path>_<current millis>" and creates a fresh empty
     * directory in its place, so old files are set aside rather than deleted. If the rename fails
     * the directory keeps its files and mkdir does nothing.
     */
    public static void moveDbFolderToDel(boolean local) {

        File f;                           //old location
        if (local)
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
     * Only the file name is used, so the path of a local file maps to the file with the same name
     * in the external mirror. Missing files are ignored and exceptions are only printed.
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
     * Looks up a contact id by exact display name. Returns null on success, with the id stored in
     * contact_id[0]; otherwise returns a message for the user. A null name or detail gives "".
     * When no phone number is known for the name, the not-found text is returned, extended by a
     * permission note when the contacts permission is missing. Only the first row of the contacts
     * query is used.
     */
    public static String  getContactIdByName(Tenant.Ditail ditail, long contact_id[], String name){



        String phone = Utils.getContactNumber(name);

        if (name == null)
            return "";
        if (ditail == null)
            return "";

        String not_found_title = ditail.getNotFoundTitle();

        if (phone == null) {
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

        // The cursor is closed on both the empty and the found path.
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
     * Returns the date the trial was first started, stored as a string in the tree. The first call
     * stores today's date; a stored value that cannot be parsed is replaced by today. With no tree
     * loaded, today is returned and nothing is stored.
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


    /**
     * Maps lower-cased file names to files for entries with the exact extension "renta"; .del
     * files and other names are left out. Names that differ only in case collapse to one key, and
     * the later listed file wins.
     */
    static  Map getFilesName2Path(File sd_card_dir){
        _log("getFilesName2Path");

        Map<String, File> filesname2path = new Hashtable();

        if (sd_card_dir == null)
            return filesname2path;
        File files[] = sd_card_dir.listFiles();

        if (files==null)
            return filesname2path;



        for (File f : files) {
            String ext = FilenameUtils.getExtension(f.getAbsolutePath());
            if (!ext.equals("renta"))
                continue;

            String file_name = FilenameUtils.getName(f.getAbsolutePath().toLowerCase());


            filesname2path.put(file_name, f);
        }

        return filesname2path;
    }
      /**
       * Copies database files between the local directory and the external mirror so both hold the
       * same names, comparing names case-insensitively. It works only once while external storage
       * stays enabled and returns false without copying when disabled or already done. Returns
       * true only when at least one file was copied into the local directory. Example: local {1,
       * 2} and mirror {2, 3} copy 3 to local and 1 to the mirror and return true. On an exception,
       * copies already made remain and false is returned.
       */
      public static boolean syncSdcardFolders(boolean force) {

        if (!isUseExtStorage()){
            _syncSdcardFoldersFirst=true;
            return false;
        }

        if (!_syncSdcardFoldersFirst) return false;

        _syncSdcardFoldersFirst = false;


        try {

            File sd_card_dir = getSdcarddir();
            File local_dir = getLocalDir();

            Map<String, File> filesname2path_sdcard = getFilesName2Path(sd_card_dir);
            Map<String, File> files_name2path = getFilesName2Path(local_dir);



            Set files_local_need_to_copy = new HashSet(filesname2path_sdcard.keySet());
            files_local_need_to_copy.removeAll(files_name2path.keySet());

            for (Object file_name_need_to_add_obj : files_local_need_to_copy) {
                String file_name = (String) file_name_need_to_add_obj;

                File src_file_path = filesname2path_sdcard.get(file_name);
                // The destination keeps the original spelling of the source name; only the map
                // keys are lower-cased.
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

            return files_local_need_to_copy.size() > 0;

        }catch (Exception e){
            _log(e.toString());

            e.printStackTrace();
        }

        return false;
    }

    /**
     * Offers four ways to delete report and comment history under curApra: by tenant, from a
     * month, up to a month, or all. Each choice goes through deleteLogs, which asks for
     * confirmation, and onRenewDone runs after a deletion.
     */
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
                        // Passing the date as the first bound deletes entries dated after it.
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
                        // Passing the date as the second bound deletes entries dated before it.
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

    /**
     * Lets the user tick tenant names from the whole subtree, ordered by getAllsTenantNames. OK
     * with nothing ticked does nothing; the neutral button deletes everything whatever is ticked.
     * Selection is by name, so tenants sharing a name are all matched.
     */
    static void showDelLogDialogTenants(final Apartments apra, Runnable onRenewDone) {
        List tenant_infos = apra.getAllsTenantNames();

        AlertDialog.Builder alertDialogBuilder = Utils.getCustomDialog(new Analytics.CatStr("showDelLogDialog"), S.g(R.string.remove_tenant_history));

        final CharSequence[] items = new CharSequence[tenant_infos.size()];
        // Only the name part of each (importance, name) pair is shown.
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
     * Wraps the deletion in a confirmation prompt; the deletion and then onRenewDone run only when
     * the user confirms.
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
     * Clears report and comment entries recursively through every child, enabled or not. For each
     * tenant in a node's list and each log entry, the tenant's entries go when its name is in
     * tenants_name, when all is set, when the entry is after date or before date1, or when the
     * tenant object is in tenants_obj. Meter readings are left alone and maps left empty become
     * null. Only ids of tenants in the node's list are cleared; entries under other ids stay.
     */
    static void deleteLogs1(Set tenants_obj, Set tenants_name, Apartments curApra, boolean all, Utils.MyDate date, Utils.MyDate date1) {
        if (curApra.apartments != null)
            for (Apartments page_inf : curApra.apartments)
                deleteLogs1(tenants_obj, tenants_name, page_inf, all, date, date1);


        if (curApra.tenants != null && curApra.log != null) {
            for (Tenant tnt : curApra.tenants) {
                String tenants_str = tnt.getNameStr();

                for (LogEntry log : curApra.log) {

                    // Bounds and entry dates are compared in milliseconds; an entry exactly at a
                    // bound is kept.
                    Utils.MyDate log_date = new Utils.MyDate(log.get_Date());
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

        // Tenant objects passed in tenants_obj are also removed from the node's list, after their
        // history has been cleared.
        if (curApra.tenants != null && tenants_obj != null) {
            for (Object tnt_obj : tenants_obj)
                curApra.tenants.remove((Tenant) tnt_obj);
        }

    }

    /**
     * Starts one background worker on the first call; it saves if needed and then waits on
     * saveInstanceStateThread. Later calls only notify it, so saves run one at a time off the
     * calling thread. Nothing runs while auto-save is disabled.
     */
    public static void saveInstanceStateOnPause() {
        if (MainActivity._auto_save_disabled) return; // undo, a new DB or a restart: nothing more is saved
        synchronized (saveInstanceStateThread) {
            if (saveInstanceStateThread[0] == null) {
                saveInstanceStateThread[0] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                while (true) {
                                    // No save is attempted while the history fragment is showing.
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
                                // After an exception the worker sleeps a second and re-enters the
                                // inner loop, which saves again before waiting.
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

    /**
     * Meter types, with non meaning no meter. The constants are stored by name as JSON map keys
     * (auto_cnt and LogEntry.counterType2Val), so renaming one orphans existing readings.
     */
    @Keep
    enum CounterType {non, e, w}


      /**
       * Autosave step run by the worker. It saves only when enabled in Config, not read-only, and
       * isChanged reports a change. When the save moved the current file to a new path, the
       * previous file is deleted if it was created less than three minutes earlier and has no
       * comment, so quick successive autosaves leave one file. Example: previous at t and new at
       * t+90 s deletes the previous; at t+5 min both stay. Returns true after a save, false
       * otherwise or on error.
       */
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


            String prev_file = _loading_db_file_name;

            _log("saveInstanceStateOnPause 2 " + saveChanges("1", ""));

            String new_file = _loading_db_file_name;

            if (prev_file != null && new_file != null && !new_file.equals(prev_file)) {
                DB.FileInfo fi_prev = new DB.FileInfo(prev_file);
                DB.FileInfo fi_new = new DB.FileInfo(new_file);

                // Creation times come from the timestamps in the file names, not from file system
                // metadata.
                long fileDiffCreatTime = Math.abs(fi_prev.time - fi_new.time);

                if (fileDiffCreatTime < 3 * 60 * 1000) { //3 minutes
                    _log("delete5" + prev_file);


                    String comment = new DB.FileInfo(prev_file).comment;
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


	/**
	 * A node of the database tree and the unit of JSON storage. The root has prnt null; a node
	 * whose apartments list is non-null, even empty, is a group; a leaf holds tenants, a dated log
	 * of comments, reports and meter readings, and alerts in A. Transient fields hold derived
	 * state that init rebuilds after Gson loads the tree.
	 */
	@SuppressWarnings("deprecation")
	public static class Apartments {

        // key is the alert's id as a string
        @Keep
        Map<String, AlertInfo> A;

        /**
         * One CountersInfo per CounterType, created by init and not stored; isInit tests whether
         * it is non-null.
         */
        transient Map _countersInfo;

        /**
         * Stored value for one selected app shortcut; only the label is kept, and inc counts
         * clicks in a single global preference, not per app.
         */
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

        /**
         * Per-meter flag stored as a JSON map with enum names as keys; missing entries read as
         * false in isAutoCnt.
         */
        @SerializedName("ac")
        @Keep
        public Map<CounterType, Boolean> auto_cnt;

        /**
         * Dated entries; getLogEntry keeps the list sorted by date whenever it adds one.
         */
        public @Keep
        @Nullable
        List<LogEntry> log;
        /**
         * Highest tenant id handed out in this node. It is not stored; init rebuilds it and
         * getNewId pre-increments it.
         */
        public transient int max_id = 0;
        public @Keep
        @Nullable
        List<Tenant> tenants;
        public @Keep
        @Nullable
        List<Apartments> apartments = null;  //keep public for file read write
        /**
         * Checked on the root by updateOnceFromLogs2Record; scan4ReportsInLogs sets it on every
         * node it visits, so the scan runs once per stored tree.
         */
        @SerializedName("uol2r_2")
        @Keep
        boolean _updatedOnceFromLogs2Record = false;

        /**
         * false makes sort order the children descending.
         */
        @SerializedName("su")
        @Keep
        boolean  sort_up =false;

        @Keep
        public boolean is_demo = false;
        /**
         * Time in milliseconds at which a newer app version first opened this tree, set by
         * updateVer.
         */
        @SerializedName("cvf")
        @Keep
        public long change_ver_first = 0;
        @Keep
        public String ver;
        /**
         * Selected app shortcuts keyed by process name; null means none chosen yet, and
         * getAppDataHndlUser then fills it with defaults.
         */
        @SerializedName("apps")
        @Keep
        public Map<String, AppData> shortcutsCnt = null;

        @SerializedName("fstp")
        @Keep
        public String first_start_try_pro;
        @SerializedName("hm")
        @Keep
        public boolean hide_meters;

        /**
         * A prepared successor tenant that is not yet in tenants. While nextTenantsActive is true,
         * getCurTenantInfo returns it instead of the list; setEmpty(true) moves it into the list.
         */
        public @Keep @Nullable
        Tenant nextTenants = null;
        public transient boolean nextTenantsActive = false;
        /**
         * A tenant picked by the user with setCurTenant; null means the last tenant in the list is
         * current.
         */
        transient Tenant _cur_tenant = null;
        transient boolean updateGlobalCounterDialogBusy = false;
        transient Map _date2Tenant = null;
        transient Apartments prnt;          //Pointer to parent, must not be written to file because of recursion
        /**
         * Whether the last status shown by updateNextDateTextView was an alert; read through
         * nextPaymentRed.
         */
        transient boolean _nextPaymentRed = false;

        @Keep
        public final Setting setting = new Setting();



        /**
         * Normalizes the stored report month range in place and returns it as Pair(month0,
         * month1). Both values become 0 unless they are positive and month0 < month1; e.g. (5, 3)
         * becomes (0, 0).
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


        /**
         * Returns the current tenant's display name, or null when there is no tenant or the name
         * has fewer than two characters, which also covers the "?" given for a tenant without
         * details.
         */
        public String getCurTenentNameOrNull(){
            Tenant tenant_info = getCurTenantInfo();
            if (tenant_info == null)
                return null;

            String tenent_name = tenant_info.getNameStr();
            if (tenent_name!=null && (tenent_name.length() > 1))
                return tenent_name;

            return null;
        }
        /**
         * Creates the map on first use.
         */
        public void setAutoCnt(CounterType ct, boolean val){
            if (auto_cnt ==null)
                auto_cnt = new HashMap<CounterType, Boolean>();
            auto_cnt.put(ct,val);
        }

        /**
         * False when the map or the entry is missing.
         */
        public boolean isAutoCnt(CounterType ct){
            if (auto_cnt ==null)
                return false;


            if (!auto_cnt.containsKey(ct))
                return false;


            return auto_cnt.get(ct);
        }

        /**
         * Resolves the contact of the current tenant's detail at tofnm_ind; an index past the end
         * uses the first detail, as getNameStr does. Returns "" when there is no tenant, otherwise
         * the result of getContactIdByName: null on success with contact_id[0] set, or a message.
         */
        String getCurTenantContactID(int tofnm_ind, long contact_id[]) {
            if (getCurTenantInfo()==null ||
                getCurTenantInfo().getNamesStr()==null)
                return "";

            String name=null;
            Tenant.Ditail ditail = getCurTenantInfo().getDitale();

             if (!getCurTenantInfo().getNamesStr().isEmpty()) {
                name=       getCurTenantInfo().getNameStr(tofnm_ind, true);
                if (tofnm_ind < getCurTenantInfo().getDitales().size()) // the tapped contact, as getNameStr picks it
                    ditail = (Tenant.Ditail) getCurTenantInfo().getDitales().get(tofnm_ind);
             }

            return DB.getContactIdByName(ditail, contact_id, name);
        }


        /**
         * Returns the first direct child whose auto flag for ct is set, or null.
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
         * Finds the single log entry whose reading for ct is the placeholder "00000" that
         * getCurCounterList writes when a meter has no readings. Returns null when there is none
         * or more than one; a stored "$00000" does not match.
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
         * Returns the dates of all readings of ct, newest first by parsed date. While a
         * placeholder entry exists it returns an empty list, so the placeholder is not offered as
         * a real reading date.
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

        /**
         * Counts alerts of the enabled subtree that have a positive time and are due within the
         * next 24 hours or already overdue. getAlertsHndl also refreshes and purges auto alerts as
         * a side effect.
         */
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

        /**
         * True for a node with neither tenants nor children.
         */
        public boolean needToolTip() {
            return (tenants==null || tenants.size()==0) && (apartments==null|| apartments.size()==0);
        }

        public boolean isHead() {
            return prnt==null;
        }

        /**
         * Counts the alerts the user created, not auto ones, in the enabled subtree.
         */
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
        /**
         * Subscription check; the argument is only the tag passed to Utils.isSubscribed.
         */
        public boolean PRO() { return Utils.isSubscribed("debtInfo"); }

        /**
         * One calendar item: a time in milliseconds, text, an ARGB color and a click action.
         * getCalInfo groups items by getFixedDate, so items on the same fixed day share one
         * bucket.
         */
        class CalInfo {
            final String msg;
            long date;
            final int color;
            final Runnable onClick;

            CalInfo(long date, @NonNull String msg, int color, Runnable onClick) {
                this.msg = msg;
                this.date = date;
                this.color = color;
                this.onClick = onClick;
            }

            @NonNull
            @Override
            public String toString() {
                return msg;
            }

            boolean isToday() {
                return Utils.getFixedDate(date) == Utils.getFixedDate();
            }

            public long getFixedDate() {
                return Utils.getFixedDate(date);
            }
        };

        /**
         * Clears the picked tenant and next-tenant mode when the user leaves this node, so the
         * last tenant is current again.
         */
        void onLeave() {
            _cur_tenant = null;
            nextTenantsActive = false;
        }


        /**
         * Stores the range only when both values are positive and m0 < m1; otherwise both become
         * 0. Example: (3, 7) is kept, while (7, 3) and (0, 7) clear it.
         */
        public void set_show_reports_months_no(long m0,long m1)
        {
            if(m0 > 0 && m1 > 0 && m0 < m1) {
                this.setting.show_reports_month0=m0;
                this.setting.show_reports_month1=m1;
            }
            else
            {
                this.setting.show_reports_month0=0;
                this.setting.show_reports_month1=0;
            }
        }

        /**
         * True for nodes with a grandparent, that is the third level or deeper of the tree.
         */
        @NonNull
        boolean isUnit() {
            return prnt != null && prnt.prnt != null;
        }

        /**
         * A group shows its name; any other node shows "name(last tenant's name)", or the empty
         * label in the parentheses when the node is empty.
         */
        String getTitle() {
            if (haveChild()) return getName();
            return String.format("%s(%s)", getName(), this.isEmpty() ? S.g(R.string.empty)
                    : getCurTenantInfo(true).getNameStr());
        }

        /**
         * Walks up the parent chain to the nearest node with a non-empty pattern; null when none
         * has one.
         */
        public String getSmsTxtPtrn(){
            if(setting.sms_txt_ptrn!=null && !setting.sms_txt_ptrn.isEmpty())
                return setting.sms_txt_ptrn;
            else if(prnt!=null)
                return prnt.getSmsTxtPtrn();
            return null;
        }

        /**
         * Sep is a group (it has a child list), Unit a leaf with a grandparent, and Norm any other
         * leaf; see getApartmentType.
         */
        enum ApartmentType {
            Norm, Sep, Unit
        }

        public void chnMetersHide(@NonNull Utils.Event onChange) {
            MainActivity.getInst().setPagerCurrentItem("chnMetersHide" , S.g(R.string.counters));
            if (hide_meters) {
                hide_meters = false;
                onChange.exec();
                MainActivity.getInst().setPagerCurrentItem("chnMetersHide" , S.g(R.string.counters));
                return;
            }

            AlertDialog.Builder alert = Utils.getCustomDialog(new Analytics.CatStr("update_hide_meters"),
                    R.string.update_hide_meters);
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    MainActivity.getInst().setPagerCurrentItem("chnMetersHide", 0);
                }
            });
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    hide_meters = true;
                    onChange.exec();
                }
            });
            alert.show();
        }

        @NonNull
        static Pair<String, Integer> getApartmentSortKey(@NonNull Apartments s) {
            String name = s.getName();
            String sLetters = name.replaceAll("\\d+", "");
            String sInts = name.replaceAll("\\D+", "");
            int ints0 = 0;
            try {
                ints0 = Integer.parseInt(sInts);
            } catch (Exception e) {
            }
            return new Pair(sLetters, ints0);
        }

        public void sort() {
            if (apartments == null) return;
            Collections.sort(apartments, new Comparator<Apartments>() {
                @Override
                public int compare(@NonNull Apartments s1, @NonNull Apartments s2) {

                    Pair<String, Integer> k1 = getApartmentSortKey(s1);
                    Pair<String, Integer> k2 = getApartmentSortKey(s2);

                    int cmSortStr = k1.first.compareTo(k2.first);
                    int res = cmSortStr != 0 ? cmSortStr : k1.second.compareTo(k2.second);
                    if (!sort_up) res *= -1;
                    return res;

                }
            });
        }

        public String getActionDetailsAprtmnts(@NonNull final MainFragment prntThis) {
            if (apartments == null) return null;
            try {
                if (!MainActivity._edit_mode && apartments.size() < 5)
                    return null;

                String s = prntThis.getTabTxt() + " = ";
                int aprtmnts_enabled_size = 0;
                for (int i = 0; i < apartments.size(); ++i)
                    if (MainActivity._edit_mode || apartments.get(i).setting.enable)
                        ++aprtmnts_enabled_size;
                s += aprtmnts_enabled_size;
                return s;
            } catch (Exception e) {
                _log(Utils.Exp2Str(1091,e));
                e.printStackTrace();
                return null;
            }
        }

        public
        @Nullable
        Tenant getTenantByName(@NonNull String name) {
            if (tenants != null) {
                Tenant t = null;
                for (Tenant tt : tenants)
                    if (tt.getNameStr().equals(name))
                        t = tt;
                return t;
            }
            return null;
        }

        private Pair<Utils.Event/*open log*/, String/*title*/> getGoToPayEvent(final Apartments prnt, final Pair<Integer, String/*title*/> goToPageInd) {
            if(goToPageInd==null) return null;
            return new Pair<>(new Utils.Event() {
                @Override
                public void exec() {
                    MainActivity act = MainActivity.getInst();
                    if(act!=null)
                        act.goToAprtPage(prnt,Apartments.this , goToPageInd.first);
                }
            },goToPageInd.second);
        }

        Apartments(String name_str, boolean isSep) {
            setting.name = name_str;
            setting.enable = true;
            if (isSep)
                apartments = new ArrayList<>();
        }

        public ApartmentType getApartmentType() {
            if (this.haveChild()) return ApartmentType.Sep;
            else if (this.isUnit()) return ApartmentType.Unit;
            else return ApartmentType.Norm;
        }

        @NonNull
        boolean isStartEdit() {
            return haveChild() && apartments.size() == 0;
        }

        void del(@NonNull Apartments a) {
            if (apartments == null)
                return;
            apartments.remove(a);
        }

        void up(@NonNull Apartments a) {
            if (apartments == null)
                return;
            for (int i = 1/*can't up the first*/; i < apartments.size(); ++i)
                if (apartments.get(i) == a) {
                    Apartments tmp = apartments.get(i - 1);
                    apartments.set(i, tmp);
                    apartments.set(i - 1, a);
                    break;
                }
        }

        void down(@NonNull Apartments a) {
            if (apartments == null)
                return;
            for (int i = 0; i < apartments.size() - 1/*can't down the last*/; ++i)
                if (apartments.get(i) == a) {
                    Apartments tmp = apartments.get(i + 1);
                    apartments.set(i, tmp);
                    apartments.set(i + 1, a);
                    break;
                }
        }

        boolean isFirstTenantCnt(@NonNull CounterInfo c) {
            Tenant t = getTenantByDate(c.getDate(), false);
            if (t == null) return false;
            LogEntry firstTenentCnt = t.getFirstCntLog(c._counterType);
            return firstTenentCnt == c._logEntry;
        }

        public Map<Long, List<CalInfo>> getCalInfo(@NonNull final LogerSecFrag.OnDone onDone) {
            List<CalInfo> list = new ArrayList<>();
            getCalInfo(list,onDone);
            for (final AlertHndl alertHndl : getAlertsHndl()) {
                list.add(new CalInfo(alertHndl.getAlertTime(), alertHndl.getTblMsgd(), 0xff00ff00, new Runnable() {
                    @Override
                    public void run() {
                        alertHndl.showDialog(false, new Utils.BEvent() {
                            @Override
                            public void exec(boolean b) {
                                if (b) onDone.run("");
                            }
                        });
                    }
                }));
            }
            // group the entries by their fixed date
            Map<Long, List<CalInfo>> result = new HashMap<>();
            for (CalInfo e : list) {
                long k = e.getFixedDate();
                if (!result.containsKey(k)) result.put(k, new ArrayList<CalInfo>());
                result.get(k).add(e);
            }
            return result;
        }

        private void getCalInfo(@NonNull List<CalInfo> result,@NonNull final LogerSecFrag.OnDone onDone) {
            {
                if (log != null) {
                    for (final LogEntry e : log) {
                        long d = Utils.strDateToMsec(e.date);
                        if(e.tenentId2Comment !=null)
                            for (final Integer id : e.tenentId2Comment.keySet())
                            {
                                String msg= (getTenantById(id)!=null ?
                                        getTenantById(id).getNameStr() + ":":  "") + e.getComment(id,true);

                                result.add(new CalInfo(d, msg, 0xff008840, new Runnable() {
                                    @Override
                                    public void run() {
                                        LogerSecFrag.showDialogEditLog(Apartments.this,e,id,false,onDone);
                                    }
                                }));
                            }
                    }
                }
            }
            if (apartments != null)
                for (Apartments a : apartments)
                    a.getCalInfo(result,onDone);
        }

        public RepotrsHndl getRepotrsHndl(@NonNull Apartments s) {
            return new RepotrsHndl(s);
        }

        public String addAlert(int kind_,Date date, String msg_auto, Pair<Integer, String/*title*/> goToPageInd_) {
            String aprtmntKey = Utils.getCurTimeMs() + "";
            if (A == null) A = new HashMap<>();
            A.put(aprtmntKey, new AlertInfo(kind_,msg_auto, date.getTime(), goToPageInd_));
            return aprtmntKey;
        }

        public void restorAutoAlerts() {
            if (A != null)
                A.clear();
            if (apartments != null)
                for (Apartments a : apartments)
                    if (a != null)
                        a.restorAutoAlerts();
        }

        public AlertHndl updadteAutoAlert(int kind_,
                @NonNull String aprtmntKey, Pair<Integer, String/*title*/> goToPageInd_, String msg_auto,
                Utils.MyDate md_) {

            long t = Utils.getAlertTime(md_);
            if (A == null) A = new HashMap<>();
            if (!A.containsKey(aprtmntKey))
                A.put(aprtmntKey, new AlertInfo(kind_,msg_auto, t, true, goToPageInd_));

            A.get(aprtmntKey).update(t, msg_auto, goToPageInd_);

            return new AlertHndl(this, aprtmntKey, getGoToPayEvent(this, A.get(aprtmntKey).getGoToPageInd()));
        }


        public List<AlertHndl> getAlertsHndl(boolean includeDisabled) {
            List<AlertHndl> result = new ArrayList<>();
            if (apartments != null)
                for (Apartments a : apartments)
                    if (a != null && (a.setting.enable || includeDisabled))
                        result.addAll(a.getAlertsHndl(includeDisabled));

            Set<String> alertToDel = new HashSet<>();
            if (A != null)
                for (String k : A.keySet()) {

                    A.get(k).tmp_chk_auto = false;

                    if (A.get(k).fixMaxAlertTime())
                        alertToDel.add(k);
                }

            if (!isEmpty()) getCurTenantInfo().updadteAutoAlerts();

            // auto alerts that were not re-checked by the tenant are removed
            if (A != null)
                for (String k : A.keySet()) {
                    if (!A.get(k).tmp_chk_auto && A.get(k).isAuto())
                        alertToDel.add(k);
                }

            for (String k : alertToDel)
                A.remove(k);

            if (A != null)
                for (String k : A.keySet())
                    result.add(new AlertHndl(this, k, getGoToPayEvent(this, A.get(k).getGoToPageInd())));

            Collections.sort(result, new Comparator<AlertHndl>() {
                @Override
                public int compare(AlertHndl a1, AlertHndl a2) {
                    return Long.valueOf(a1.getAlertTime() > 0 ? a1.getAlertTime() : Long.MAX_VALUE).compareTo(
                            Long.valueOf(a2.getAlertTime() > 0 ? a2.getAlertTime() : Long.MAX_VALUE));
                }
            });
            return result;
        }

        public void onDaylyAlertChanged() {
            for (AlertHndl h : getAlertsHndl(true))
                h.onDaylyAlertChanged();
        }

        public List<AlertHndl> getAlertsHndl() {
            return getAlertsHndl(false);
        }

        public List<AlertHndl> getPaymentAlertsHndl(List<AlertHndl> alerts) {
            if (alerts == null) return alerts;
            List<AlertHndl> result = new ArrayList<>();
            for (AlertHndl h : alerts)
                if (h.isPayment()) result.add(h);
            return result;
        }

        public AlertHndl getAlertHndl(@NonNull String aprtmntKey) {
            List<AlertHndl> lst = getAlertsHndl();
            if (lst == null) return null;
            for (AlertHndl h : lst)
                if (h.getKey().equals(aprtmntKey))
                    return h;
            return null;
        }

        public boolean isNormAprtmnt() {
            if (this.haveChild()) return false;
            if (this.isUnit()) return false;
            return true;
        }

        public void dump() {
            _log("dump 0");
            if (!Utils.EnLog()) return;
            int tenantsSiz = tenants != null ? tenants.size() : -1;

            _log("setting=" + setting);
            _log("apartments=" + apartments + ",apartments_size=" + (apartments!=null?apartments.size():-1));
            if (apartments != null) {
                _log("dump 1");
                for (Apartments a : apartments) {
                    if (a != null)
                        a.dump();
                }
                _log("dump 2");
            }
        }

        public ShortcutsCntHndl getShortcutsCntHndl() {
            return new ShortcutsCntHndl();
        }

        public void setNewTenant() {
            setEmpty(false);
            if (tenants == null)
                tenants = new ArrayList<>();
            if (tenants.size() == 0) {
                Tenant cur_t = getCurTenantInfo();
                tenants.add(new Tenant(this, cur_t));
            }
            getCurTenantInfo();
            getCurTenantInfo().setNewTenant();
        }

        public void setEmpty(boolean useNextTenant) {
            try {
                if (tenants == null)
                    tenants = new ArrayList<>();
                if (isEmpty())
                    return;
                nextTenantsActive = false;
                Tenant prev_t = getCurTenantInfo();
                if (nextTenants != null && useNextTenant)
                    tenants.add(nextTenants);
                else {
                    Tenant t = new Tenant(this, prev_t);
                    t.init(this, prev_t.getNewId());
                    tenants.add(t);
                }
                nextTenants = null;
                _cur_tenant = null; // a tenant chosen from the previous ones is no longer the current one
                Tenant new_t = getCurTenantInfo();
                if (prev_t != null) {
                    // carry the prices of everything except the rent over to the new tenant
                    Map prices = new HashMap<>();
                    for (Tenant.CurPaymentHndl hndl : prev_t.getPaymentHndl())
                        if (hndl.getPaymentType() != PaymentType.r)
                            prices.put(hndl.getPayVarName(), hndl.getPrice());
                    for (Tenant.CurPaymentHndl hndl : new_t.getPaymentHndl())
                        if (prices.containsKey(hndl.getPayVarName()))
                            hndl.setPrice("setEmpty", prices.get(hndl.getPayVarName()), null);
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1091,e));
                e.printStackTrace();
            }
        }

        boolean isEmpty() {
            return tenants == null || getCurTenantInfo() == null || getCurTenantInfo().isEmpty();
        }

        String getIsEmptyStr() {
            if (!isEmpty()) return "";
            long days = getEmptyDays();
            if (days < 0) return S.g(R.string.Apartment_empty);
            return S.g(R.string.apartment_empty_0_days, days);
        }

        private long getEmptyDays() {
            if (tenants != null)
                for (int i = tenants.size() - 1; i >= 0; --i) {
                    String ended = tenants.get(i).getEnded();
                    if (ended != null && !ended.equals("??-??-??"))
                        return Math.abs(new Utils.MyDate(ended).daysAgo());
                }
            return -1;
        }

        @NonNull
        List<Pair<Integer, String>> getAllsTenantNames() {
            Set<Tenant> tenants = getAllsTenant(false);
            List<Pair<Integer, String>> result = new ArrayList<>();
            if (tenants != null)
                for (Tenant t : tenants) {
                    if (t.getDitales() == null) continue;
                    int importance = (t.apartments.setting.enable ? 2 : 0) | (t.isCurTenant() ? 1 : 0);
                    result.add(new Pair<Integer, String>(importance, t.getNameStr()));
                }
            Collections.sort(result, new Comparator<Pair<Integer, String>>() {
                @Override
                public int compare(Pair<Integer, String> p1, Pair<Integer, String> p2) {
                    int differenceDegreeOfImportance = p2.first - p1.first;
                    return differenceDegreeOfImportance != 0 ? differenceDegreeOfImportance : p1.second.compareTo(p2.second);
                }
            });
            return result;
        }

        Set<Tenant> getAllsTenant() {
            return getAllsTenant(true);
        }

        Set<Tenant> getAllsTenant(boolean enabledOnly) {
            Set<Tenant> result = new HashSet<>();
            {
                Tenant cur_t = getCurTenantInfo();
                if (cur_t != null) result.add(cur_t);
            }
            if (!enabledOnly && tenants != null)
                for (Tenant t : tenants)
                    result.add(t);
            if (apartments != null)
                for (Apartments a : apartments)
                    if (a.setting.enable || !enabledOnly)
                        result.addAll(a.getAllsTenant(enabledOnly));
            return result;
        }

        boolean updateGlobalCounter(final Tenant.CurPaymentHndl h, final Tenant tenant, final float val,
                                    final Utils.Event onClick) {
            if (updateGlobalCounterDialogBusy) return true;
            Set<Tenant> set = getAllsTenant();
            Utils.Assert(set.contains(tenant), 10005, "updateGlobalCounter1");
            Map<String, Tenant.CurPaymentHndl> absPath2PaymentHndl=new HashMap<String, Tenant.CurPaymentHndl>();
            for(Tenant t : set) {
                for(Tenant.CurPaymentHndl ph : t.getPaymentHndl()) {
                    if (! ph.getPayVarName().equals(h.getPayVarName()) || ph.getPrice() != h.getPrice() || (! (h.getPrice() > 0))) continue;
                    Utils.Assert(absPath2PaymentHndl.containsKey(t.apartments.getAbsPath()) == false, 10006, "updateGlobalCounter0" );
                    absPath2PaymentHndl.put(t.apartments.getAbsPath(), ph);
                }
            }
            Utils.Assert(absPath2PaymentHndl.size() > 0, 10007, "updateGlobalCounter3");
            if (absPath2PaymentHndl.size() == 1) return true;
            // Set before the dialog opens and cleared by OK, Cancel, back or an outside tap, so
            // re-entrant calls return true without stacking dialogs.
            updateGlobalCounterDialogBusy =true;
            final CharSequence[] items = new CharSequence[absPath2PaymentHndl.size()];
            boolean[] checked = new boolean[absPath2PaymentHndl.size()];
            final Set seletedItems=new HashSet();
            int cnt=0;
            for(String key : absPath2PaymentHndl.keySet()) {
                seletedItems.add(cnt);
                checked[cnt]=true;
                items[cnt++]=key;
            }
            AlertDialog.Builder builder = Utils.getCustomDialog(
                new Analytics.CatStr("also_update_in_units"),
                S.g(R.string.also_update_0_in_units, h.getPayVarName()));
            builder.setMultiChoiceItems(items, checked,
            new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        seletedItems.add(which);
                    } else {
                        seletedItems.remove(which);
                    }
                }
            })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (Object id : seletedItems) {
                                absPath2PaymentHndl.get(items[(int)id]).setPrice("onClick2", val, onClick);
                            }
                            updateGlobalCounterDialogBusy=false;
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateGlobalCounterDialogBusy=false;
                        }
                    })
                    .setOnCancelListener(dialog -> updateGlobalCounterDialogBusy=false);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return false;
        }

        public Tenant getTenantById(int id) {
            if(tenants==null) return null;
            for(Tenant t : tenants) {
                if (t==null) continue;
                if (t.id==id) return t;
            }
            return null;
        }


        public Tenant getTenantByDate(long msec, boolean log_mode) { return _getTenantByDate(msec, log_mode); }
        public Tenant getTenantByDate(String date, boolean log_mode) { return _getTenantByDate(date, log_mode); }
        public Tenant _getTenantByDate(String date, boolean log_mode) {
            return _getTenantByDate(Utils.strDateToMsec(date), log_mode);
        }

        public Tenant _getTenantByDate(long date_msec, boolean log_mode) {
            if(tenants==null) return null;
            Tenant ret=null;
            for(Tenant t : tenants) {
                if (t==null) continue;
                String s = t.getStarted();
                if (s==null||s.equals("??-??-??")) continue;
                String e = t.getEnded();
                if (e==null||e.equals("??-??-??")) continue;
                long tstart_date_msec=Utils.strDateToMsec(s);
                long tend_date_msec=Utils.strDateToMsec(e);
                    if(date_msec >= tstart_date_msec) {
                        // the last matching tenant wins; a contract ending today still counts
                        if (date_msec < tend_date_msec
                                || (log_mode && date_msec == tend_date_msec)
                                || Utils.getCurDateStr().equals(e)) {
                            ret=t;
                        }
                    }
            }
            return ret;
        }

        LogEntry getFirstTenentLogEntry() {
            return getFirstTenentLogEntry(getCurTenantId());
        }
        LogEntry getFirstTenentLogEntry(int id) {
            if (log == null) return null;
            for (LogEntry l : log) {
                if (l.tenentId2Comment==null
                        || l.tenentId2Comment.containsKey(id)==false) continue;
                return l;
            }
            return null;
        }
        LogEntry getLogEntry() {
            return getLogEntry(Utils.getCurDateStr());
        }

        LogEntry getLogEntry(String date) {
            if (log==null) log=new ArrayList<LogEntry>();
            for (LogEntry l : log) {
                if (l.date.equals(date)==false) continue;
                return l;
            }
            LogEntry ret=new LogEntry(this, date);
            log.add(ret);
            Collections.sort(log, new Comparator<LogEntry>() {
                @Override
                public int compare(LogEntry lhs, LogEntry rhs) {
                    return Long.valueOf(Utils.strDateToMsec(lhs.date)).compareTo(Utils.strDateToMsec(rhs.date));
                }
            });
            return ret;
        }
        public void onActionSetNextTenant() {
            if (nextTenants==null) {
                Tenant t=getCurTenantInfo();
                nextTenants=new Tenant(this, t);
                nextTenants.setNewTenant();
                nextTenants.init(this, t.getNewId());
            }
            nextTenantsActive=true;          }

        public void onActionTenantEnded(final  Utils.Event action_tenant_ended) {
            List<String> warnings=new ArrayList<>();
            String outdated=null;
            String unpaid=null;
            if (getCurTenantInfo().getDebtHndl().isZero()==false) {
                warnings.add(S.g(R.string.debt_0_of_0,
                getCurTenantInfo().getDebtHndl().getVar(),
                getCurTenantInfo().getDebtHndl().getCurrency()));
            }
            for(Tenant.CurPaymentHndl ph : getCurTenantInfo().getPaymentHndl()){
                if (! ph.needToPay(false)) continue;
                // if counter
                if(ph.getCounterType()!= CounterType.non) {
                    if(getCountsInfo(ph.getCounterType()).needUpdate()){
                        if(outdated==null) {
                            outdated = ph.getPayVarName();
                        }else {
                            outdated += "/" + ph.getPayVarName();
                        }
                        continue;
                    }
                    if(getCountsInfo(ph.getCounterType()).haveDebt()){
                        if(unpaid==null) {
                            unpaid = ph.getPayVarName();
                        }else {
                            unpaid += "/" + ph.getPayVarName();
                        }
                        continue;
                    }
                    continue;
                }
                if(ph.getPrice() > 0) {
                    Utils.MyDate d = ph.getPrevDate();
                    if (d!=null)
                    warnings.add(S.g(R.string.previous_payment_was_0, ph.getPayVarName(), d.getDateFromNow()));
                    d = ph.getNextDate();
                    if (d!=null)
                    warnings.add(S.g(R.string.next_0_payment_be_at_0, ph.getPayVarName(), d.getDateFromNow()));
                }
            }
            String allert=null;
            if(outdated!=null) allert = S.g(R.string.counter_0_out_of_date_cant_end_contract, outdated);
            else if(unpaid!=null) allert = S.g(R.string._0_bill_not_paid_close_it_or_update_debt, unpaid);
            if(getCurTenantInfo().getEnded()!=null && (!getCurTenantInfo().getEnded().equals("??-??-??"))) {
                Utils.MyDate d=new Utils.MyDate(getCurTenantInfo().getEnded());
                    if(d.daysAgo() > 3)
                    warnings.add(S.g(R.string.termination_should_be_in_0, d.getDateFromNow()));
            }
            if(getCurTenantInfo().getStarted()!=null && (!getCurTenantInfo().getStarted().equals("??-??-??"))) {
               Utils.MyDate d=new Utils.MyDate(getCurTenantInfo().getStarted());
               warnings.add(S.g(R.string.total_0_months, d.montyhAgo()));
             }
            String msg = Utils.joinStr(warnings, "*", "\n");
            AlertDialog.Builder builder = Utils.getCustomDialog(
                    new Analytics.CatStr("end_contract_with"),
                    S.g(R.string.end_contract_with_0, getCurTenantInfo().getNameStr()));

            builder
                    .setMessage(allert!=null?allert:msg)
                    .setNegativeButton(R.string.cancel, null);

            if(allert==null)
            builder.setPositiveButton(R.string.end_contract,
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getCurTenantInfo().setEnded(Utils.getCurDateStr());
                            getLogEntry().addComment(
                                    S.g(R.string._0_finished_contract,
                                            getCurTenantInfo().getNameStr()
                                    ), getCurTenantInfo().id);
                            if(action_tenant_ended!=null) action_tenant_ended.exec();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        boolean isInit() { return _countersInfo!=null; }
        void onClose() {
            if(tenants!=null) for(Tenant t : tenants) t.onClose();
            if(apartments!=null)  for(Apartments a : apartments) a.onClose();
        }

        void init(Apartments parent)
        {
            _countersInfo=new HashMap();
            _cur_tenant=null;
            nextTenantsActive=false;
            for(CounterType ct : CounterType.values())
                _countersInfo.put(ct, new CountersInfo(ct));

            prnt =parent;
            if (tenants!=null) {
                max_id=0;
                int id=1;
                for(Tenant t : tenants) {
                    if(t.id>0) id=t.id;
                    t.init(this, id);
                    if(t.id==0) t.id=id;
                    id++;
                    max_id=Math.max(max_id, t.id);
                }
                max_id=Math.max(max_id, id);
                max_id=Math.max(max_id, tenants.size());
                if (nextTenants != null) {
                    int i=nextTenants.id;
                    if(i>0) id=i;
                    nextTenants.init(this, id);
                    if(nextTenants.id==0) nextTenants.id=id;
                    max_id=Math.max(max_id, nextTenants.id);
                }
            }
            if (log != null)  for(LogEntry l : log)  l.init(this);
            if (apartments != null) for(Apartments a : apartments)  a.init(this);
        }

        public String getAbsPath() {
            return getAbsPath(null);
        }

        public String getAbsPathR() {
            return getAbsPathR(null);
        }

        public String getAbsPathR(Apartments fromPtr) {
            String path=getAbsPath(fromPtr);
            if(path==null  || path.isEmpty()) return path;
            StringBuilder ret=new StringBuilder();
            String[] parts=path.split("/");
            for(int i=parts.length-1;i>=0;i--) {
                ret.append(parts[i]);
                if(i>0) ret.append("/");
            }
            return ret.toString();
        }

        public String getAbsPath(Apartments fromPtr) {
            if(fromPtr ==this) return getName();
            if (prnt !=null) {
                String s=getName()+"";
            if(fromPtr !=null) {
                if(fromPtr ==this) return "";
                if(fromPtr == prnt) return s;
            }
                String pPath= prnt.getAbsPath(fromPtr);
                if (pPath.isEmpty()==false)
                    return s+="/"+pPath;
                else
                    return s;
            }
            return "";
        }

        /** @param add_disabled include disabled apartments */
        public Apartments[] getApartments(boolean add_disabled) {
             if (apartments==null) return null;
            List<Apartments> ret=new ArrayList<>();
            for(Apartments a : apartments) {
                if (a.setting.enable || add_disabled)
                    ret.add(a);
            }
            return ret.toArray(new Apartments[ret.size()]);
        }
        public void addNew(String name, boolean isSep) {
            String debug = "AddNewAprt(" + isSep +")";
            Analytics.send(Analytics.Category.Edit, debug);
            if (apartments==null) apartments=new ArrayList<Apartments>();
            Apartments a =new Apartments(name, isSep);
            a.init(this);
            apartments.add(a);
        }

        public Apartments get(String name) {
          if (apartments!=null)
            for(Apartments a : apartments)
                if (a.getName().equals(name))
                    return a;
            return null;
        }
        public boolean haveChild() { return apartments!=null; }

        public String getName() {
            return (setting!=null)?setting.name: null;
        }
       public void setName(String name) {
            setting.name=name;
        }

        public CountersInfo getCountsInfo(CounterType counterType) {
            if (_countersInfo != null  && _countersInfo.containsKey(counterType)) {
                return (CountersInfo) _countersInfo.get(counterType);
            }
            return null;
        }


        public int getCurTenantId() {
            Tenant ret=getCurTenantInfo();
            return ret!=null? ret.id : 0;
        }
        public Tenant getLastTenantInfo() { return getCurTenantInfo(true);    }

        public Tenant getCurTenantInfo()   { return getCurTenantInfo(false); }
        public void SetnextTenantsNotActive() {  ;      nextTenantsActive=false;        }
        public boolean isInNextTenant() { return nextTenants != null && nextTenantsActive ; }
        public Tenant getNextTenant() {
            return nextTenants; }
        /** get a tenant that have to be charged next payment */
        public Tenant getCurTenantInfo(boolean getLast)   {
            if(nextTenants !=null && nextTenantsActive ) return nextTenants;
            if(tenants ==null || tenants.size()==0) return null;
            if(getLast || _cur_tenant ==null) return tenants.get(tenants.size()-1);
            return _cur_tenant;
        }
         public boolean nextPaymentRed() { return _nextPaymentRed; }
        StatusBar updateNextDateTextView(String caller, TextView txt, boolean force_red) {
            _log("dbgsms updateNextDateTextView 0 " +caller);
            StatusBar status_bar= getStatusBar();
            String txt_= (status_bar!=null?status_bar.txt:"");
           _log("dbgsms updateNextDateTextView 1 " + ("" + txt_).replaceAll("\\D+", "?"));
            txt.setText((txt_).replace("(","\n("));

            int color=Utils.getRedColor();
            if (status_bar!=null) {
                if (status_bar.isAlert) {
                    if (force_red) {
                        color= Utils.getRedColor();
                    } else {
                        color = Utils.getYellowColor();
                    }
                } else {
                    color=Utils.GetGreenColor();
                }
            }
            txt.setTextColor(color);
            _nextPaymentRed = (status_bar!=null) && status_bar.isAlert;
            _log("dbgsms updateNextDateTextView 2");
            return status_bar;
        }
        /** highest status type first, then fewest days */
        StatusBar getStatusBar() {
                if (apartments==null) return _getStatusBar();
                List<StatusBar> nextpaymnt_lst=new ArrayList<StatusBar>();
                for(Apartments a: apartments) {
                    if (a.setting.enable == false) continue;
                    StatusBar l=a.getStatusBar();
                    if(l!=null)
                    nextpaymnt_lst.add(l);
                }


                Collections.sort(nextpaymnt_lst, new Comparator<StatusBar>() {
                    @Override public int compare(StatusBar lhs, StatusBar rhs) {
                       if(!(rhs.type.equals(lhs.type))) {
                           return rhs.type.compareTo(lhs.type);
                       }
                        return lhs.days.compareTo(rhs.days);

                    }

                });
            if(nextpaymnt_lst.size()==0) return _getStatusBar();
            return nextpaymnt_lst.get(0);
        }
        StatusBar _getStatusBar() {
            StatusBar ret=_getStatusBar(true);
            if(ret!=null) return ret;
            return _getStatusBar(false);
        }
        StatusBar _getStatusBar(boolean failed_state) {
            if (isEmpty())  {
                return new StatusBar(getApartmentType().equals(ApartmentType.Sep) ?
                    S.g(R.string.add_units):getIsEmptyStr(),
                        true,
                        StatusBarType.empty,
                        getEmptyDays(),
                        R.anim.fade_in);
            }
            Tenant curTenant = getCurTenantInfo();
            if(curTenant==null) return null;
            return curTenant.getStatusBar(failed_state);
        }
        private List getCurTenantDitales() {
            Tenant curTenant = getCurTenantInfo();
            if(curTenant==null) return null;
            return curTenant.getDitales();
        }


        public void updateOnceFromLogs2Record() {
            if (_updatedOnceFromLogs2Record) return;
            scan4ReportsInLogs();
        }
        public void updateVer() {
            _log("updateVer 0 change_ver_first="+ change_ver_first +",ver="+ver+",new_ver"+Utils.getVersion());
            if (ver==null || ver.compareTo(Utils.getVersion()) < 0) {
                change_ver_first =System.currentTimeMillis();
                _log("updateVer 1 change_ver_first="+ change_ver_first +",ver="+ver+",new_ver"+Utils.getVersion());
            }
            ver= Utils.getVersion();
        }
        /** Applies the log record handlers to the tenant comments of every log entry
         * (child apartments first), strips the matched text from the comments and
         * drops comments that become empty. */
        public void scan4ReportsInLogs(){
            _updatedOnceFromLogs2Record=true;
            Map<Pattern, Utils.LogRecordUpdate> log_handlers = Utils.getLogStr2LogRecordUpdate();
            // convert logs
            if(apartments!=null) for (Apartments a : apartments) {
                if (a == null) continue;
                a.scan4ReportsInLogs();
            }
            if (log!=null) for (LogEntry l : log) {
                if (l==null) continue;
                l.tenentId2Report=null;
                if (l.tenentId2Comment==null) continue;
                Set<Integer> toRemove=new HashSet<Integer>();
                for(Integer tid : l.tenentId2Comment.keySet()) {
                    LogEntry.TenentLog t=l.tenentId2Comment.get(tid);
                    if (t==null
                            || t.comment==null)
                        continue;
                    for(Pattern logStr : log_handlers.keySet()) {
                        if (t.comment == null) continue;
                        String strLtoStr = t.comment.trim();
                        Matcher mr = logStr.matcher(strLtoStr);
                        if (mr.find()==false) continue;
                        Utils.LogRecordUpdate logRecordUpdate=log_handlers.get(logStr);
                        String toStr=logRecordUpdate.update(l, tid, mr);
                        if(toStr==null || toStr.length()==0) continue;
                        String fromStr= mr.group(0).toString();

                        if(!toStr.replaceAll("\\W+", "")
                                 .equals(fromStr.replaceAll("\\W+", ""))) {
                            _log(toStr);
                        }

                        t.comment=t.comment.replace(mr.group(0).toString(), "");
                        if (t.comment.trim().length()==0) {
                            toRemove.add(tid);
                        }
                    }
                }
                for(Integer i : toRemove) {
                    l.tenentId2Comment.remove(i);
                }
            }
        }

		public class AlertHndl {
			final Apartments _apartments;
			final String _key;
			final boolean _isPayment;
			String tmpComment = null;
			boolean is_new_alert = false;
			final Pair _payEvent;


			public AlertHndl (final Apartments apartments,final String key, final Pair payEvent  ) {
				_key = key;
				_payEvent = payEvent;
				_apartments = apartments;
				// auto alerts of tenant payments or debts
				_isPayment  = (key != null && isAuto () && (  key.matches ("^ten_\\d+_[rewa]+_\\d.*$") || key.contains ("_debt_")) );
			}
			boolean isPayment () {
				return _isPayment;
			}

			boolean showBadgerCntBefor () {
				long alertTime = getAlertTime ();
				if (alertTime <=0) return false;
				return  (alertTime - Utils.getCurTimeMs ()) < 86400000L ;
			}
			private Pair getPayEvent () {return _payEvent;}

			long getAlertTime () {
				if (getAlertInfo () == null) return Long.MAX_VALUE;
				return getAlertInfo ().alertTime;
			}
			private void setAlertTime (final long time) {
				getAlertInfo ().setMs ("setAlertTime",time);
			}

			String getKey () { return _key;}
			void rmvAlertInfo () {
				A.remove (_key);
			}
			private AlertInfo getAlertInfo () {
				return A.get (_key);
			}


			String getTenantName () {return getTenantName (false);}
			String getTenantName (final boolean no_append_tenant) {
				if (getAlertInfo ().id > 0) {
					final Tenant t = _apartments.getTenantById ((int) getAlertInfo ().id);
					if (t != null) {
						final String name = t.getNameStr ();
						if (name != null) return name;
					}
				}
				return null;
			}

			String getComment (final boolean append_tenant) {
				if (getAlertInfo () == null) return "???";
				String comment = getAlertInfo ().comment;
				String tname = getTenantName ();
				if (tname == null || tname.length () <= 1) tname = _apartments.getName ();
				if (tname.equals ("."))
					return comment;
				if (append_tenant && comment != null && ! comment.isEmpty ()) {
					if (!tname.isEmpty () && ! comment.contains (tname)) {
						return String.format ("%s:%s", tname, comment);
					}
				}
				return comment;
			}
			void setComment (final String comment ) {
				getAlertInfo ().comment = comment;
			}


			public String getPopupdTitle () {
				return getAlertInfo ().msg;
			}
			public Apartments getApartments () {
				return Apartments.this;
			}

			public String getTblMsgd (){
				final String comment = getComment (true);
				if (comment == null ||  comment.isEmpty ()) return getPopupdTitle ();
				else return comment;

			}
			@Override
			public String toString () {
				try {
					return
					(getCurTenantInfo () == null ? "cur=null" : getCurTenantInfo ().getNameStr ()) + "," +
					getComment (false) + "," +                      Apartments.this.getTitle () + " " +  Utils.msecToFullDateStr (getAlertTime ()) + " "  + isActive () + "|" +
					getAlertInfo ().toString ();
				} catch (final Exception e) {
					_log (Utils.Exp2Str (1092,e));
					return e.toString ();
				}
			}
			void onDaylyAlertChanged () {
				if (Math.abs (getAlertTime () % 86400000L - Utils.timeToMs (SP.prevDaylyAlert.get ()) % 86400000L ) <= 900000L ) {
					setAlertTime (getAlertTime () - getAlertTime () % 86400000L + Utils.getDaylyAlertMs ());
				}
				if (isAuto ())  {
					final long newAlertTime = Utils.getAlertTime (getAlertInfo ().alertTime);
					getAlertInfo ().setMs ("onDaylyAlertChanged",newAlertTime);
				}
			}
			public boolean isAuto () {
				if (getAlertInfo () == null) return false;
				return  getAlertInfo ().a;
			}
			public boolean isActive () {
				final AlertInfo alertInfo = getAlertInfo ();
				if (alertInfo == null) return false;
				if (getAlertTime () <= 0)  return false;
				final long days_ago = new Utils.MyDate (getAlertTime ()).daysAgo ();
				try {
					if (Config.DAYS_AGO_ALERT_VALID_BUG > 0 && -days_ago > Config.DAYS_AGO_ALERT_VALID_BUG) {
						Analytics.send (Analytics.Category.Warn,new Analytics.Params ().set ("DaysAgo",Long.valueOf (days_ago)).set ("Title",getTitle ()).set ("PopupdTitle",getPopupdTitle ()));
						return false;
					}
				} catch (final Exception e) { _log (Utils.Exp2Str (1030,e));}
				return getAlertTime () < Utils.getCurDate ().getTime ();
			}
			void delay (final Utils.BEvent event, final long time_diff, final int string_id , final boolean do_set, final String newcomment) {
				delay (event, time_diff, S.g (string_id),do_set,newcomment);
			}
			void cancelAlert () {
				getAlertInfo ().delay (-1,false);
			}

			void delay (final long time_diff) {
				getAlertInfo ().delay (time_diff, true);
			}
			void delay (final Utils.BEvent event, final long time_diff, final String message, final boolean do_set, final String newcomment) {
				getAlertInfo ().delay (time_diff, do_set);
				setComment (newcomment);
				final String msg = getAlertInfo ().alertTime > 0 ? S.g (R.string.postponed2_to_0,Utils.msecToFullDateStr (getAlertInfo ().alertTime)) : message;
				Toast.makeText (Utils.getContext (),msg, Toast.LENGTH_SHORT).show ();
				event.exec (true);
			}

			SingleChoiceDialog showDialog (final boolean alertinfo_view_mode, final Utils.BEvent event) {
				return showDialog (null,alertinfo_view_mode,event);
			}

			SingleChoiceDialog showDialog (final SingleChoiceDialog.PreCreateHndl preCreateHndl, final boolean alertinfo_view_mode, final Utils.BEvent event) {
				final LayoutInflater inflater = LayoutInflater.from (MainActivity.getInst ());
				final View dialogview = inflater.inflate (R.layout.alert_comment, null);
				final EditText comment_et = dialogview.findViewById (R.id.comment_et);
				if (tmpComment != null) {
					comment_et.setText (tmpComment);
				} else {
					final String cmnt = getComment (true);
					if (cmnt != null && !cmnt.isEmpty ()) {
						comment_et.setText (cmnt);
					}
					tmpComment = comment_et.getText ().toString ();
				}
				final String date_comment = getAlertInfo ().getInDaysTitle ();
				final
				SingleChoiceDialog singleChoiceDialog  = new
				SingleChoiceDialog (new Analytics.CatStr ("inDays"),is_new_alert ? S.g (R.string.new_alert) : date_comment, getPopupdTitle ());
				comment_et.setOnFocusChangeListener (new View.OnFocusChangeListener () {
					@Override
					public void onFocusChange (final View v, final boolean hasFocus) {
						final ListView lv = singleChoiceDialog._alertDialog.findViewById (R.id.single_choice_lv);
						if (hasFocus) {
							if (comment_et.getText ().toString ().split ("[\\n\\r]").length < 2) return;
							lv.setVisibility (View.GONE);
						} else {
							lv.setVisibility (View.VISIBLE);
						}
					}
				});
				comment_et.addTextChangedListener (new Utils.MyTextWatcher () {
					@Override public void afterTextChanged (final Editable s) {
						tmpComment = comment_et.getText ().toString ();
						final ListView lv = singleChoiceDialog._alertDialog.findViewById (R.id.single_choice_lv);
						// hide the options list while the comment spans several lines
						if (comment_et.getText ().toString ().split ("[\\n\\r]").length < 2) lv.setVisibility (View.VISIBLE);
						else lv.setVisibility (View.GONE);

					}
				});
				comment_et.setOnKeyListener (new View.OnKeyListener () {
					@Override 	public
					boolean onKey (final View v, final int keyCode, final KeyEvent event) {
						if (event.getKeyCode () == KeyEvent.KEYCODE_BACK) {
							comment_et.clearFocus ();
							return true;
						}
						return false;
					}
				});
				class MakeContactInfo {
					int getLvl () {return 0;}
					String getName()   {return null;}
					String rmvKey()   {return null;}
				}
				final Map<String,MakeContactInfo> M =  new HashMap<> ();
				final Map <String,String> extTelephons = getExtContacts ();
				if (extTelephons != null) {
					for (final String name : extTelephons.keySet ()) {
						final String normPhone = Utils.phone2norm (extTelephons.get (name));
						final int pos = M.size ();
						M.put (normPhone, new MakeContactInfo () {
							final int lvl = pos;
							@Override public String getName () { return name; }
							@Override public String rmvKey () { return name; }
							@Override public int getLvl () { return lvl; }
						});
					}
				}

				final List<Tenant.Ditail> ts = getCurTenantDitales ();
				if (ts != null ) {
					for (int i =0; i < ts.size (); i++) {
						final Tenant.Ditail tenant = ts.get (i);
						String  normPhone =tenant.getNormPhone ();
						if (normPhone == null) normPhone = tenant.getBackNormPhone ();
						if (normPhone == null || normPhone.length () == 0 ) {
							if (i > 0) continue;
						}
						final int pos = M.size ();
						M.put (normPhone,  new MakeContactInfo () {
							final int lvl = pos;
							@Override public String getName () { return tenant.getName (); }
							@Override public int getLvl () { return lvl; }
						});
					}
				}
				for (final String number : M.keySet ()) {
					final MakeContactInfo tenant = M.get (number);
					final String name = tenant.getName ();
					final double no_number_ord = 1.0 / (1+ tenant.getLvl ());
					if (tenant.rmvKey () != null)
						singleChoiceDialog.addOpt1 (singleChoiceDialog.new
						Opt (S.g (R.string.remove_0,name)){
							@Override
							void onClick () {
								rmvContact (tenant.rmvKey ());
								showDialog (alertinfo_view_mode,event);
							}
						}).setLvl (no_number_ord + 10.0).setCat ("remove");
					singleChoiceDialog.addOpt1 (singleChoiceDialog.new Opt (
					 S.g (R.string.make_conntact_with,name)
					) {
						@Override
						void onClick () {
							Utils.show_make_conntact (name,number,new Utils.BEvent () {
								public void exec (final boolean is_ok) {
									showDialog (alertinfo_view_mode,event);
								}
							});
						}
					}).setLvl (no_number_ord + 90.0).setRadioMode ().setCat ("make_conntact");
				}
				singleChoiceDialog.addOpt1 (singleChoiceDialog.new Opt (S.g (R.string.add_contact)) {
					@Override  	void onClick () {
						Utils.showAlertAddPhoneNumber (AlertHndl.this, new Utils.BEvent () {
							@Override
							public void exec (boolean is_ok) {
								showDialog (alertinfo_view_mode,event);
							}
						});
					}
				}).setLvl (isAuto () || M.size () > 0 ? 5.0 : 90.0).setRadioMode ().setCat ("add_contact");

				comment_et.addTextChangedListener (new Utils.MyTextWatcher () {
					@Override public void afterTextChanged (final Editable s) {
						final  String comment = comment_et.getText ().toString ().trim ();
						singleChoiceDialog.setOkEnabled (isAuto ()|| comment.length () > 0);
					}
				});
				singleChoiceDialog.dialogview = dialogview;
				singleChoiceDialog.analyticsVars.put ("Comment",comment_et.getText ().toString ());
				final Utils.GetStr getStr  = new Utils.GetStr () { @Override public String get () { return comment_et.getText ().toString ().trim (); } };
				class DelayOpt {
					public DelayOpt (final long ms, final int tit_id, final double ord,final boolean is_set) {
						this.tit_id = tit_id;
						this.ms = ms;
						this.ord = ord;
						this.is_set = is_set;
					}
					final int tit_id	;
					final long	ms;
					final double ord;
					final boolean is_set;
				}
				final List <DelayOpt> delayOpts = new LinkedList<> ();
				delayOpts.add (new DelayOpt (10800000L,		R.string.post_3_hours, 50,false));
				delayOpts.add (new DelayOpt (86400000L,		R.string.post_tomorrow, 110,false));
				delayOpts.add (new DelayOpt (604800000L,		R.string.post_week ,20,false));
				delayOpts.add (new DelayOpt (new Utils.MyDate ().addMonths (1).getTimeInMillis (), R.string.post_month, 19,true));
				delayOpts.add (new DelayOpt (new Utils.MyDate ().addMonths (2).getTimeInMillis (), R.string.post_2month, 18,true));
				if (getAlertInfo ().isAuto ()) {
					delayOpts.add (new DelayOpt (-1, R.string.ignor, 80,false));
				}
				singleChoiceDialog.addNegativeButton = true;
				singleChoiceDialog.onCancelEvent = new Utils.BEvent () {
					@Override
					public void exec (final boolean is_ok) {
						if (is_new_alert) setComment ("");
						event.exec (is_ok);
					}
				};
				SingleChoiceDialog.Opt def = null;
				for (int i = 0; i <  delayOpts.size (); i++) {
					final DelayOpt delayOpt = delayOpts.get (i);
					final boolean is_default = getAlertTime () > 0 ?
					delayOpt.ms == 86400000L :
					delayOpt.ms <= 0;
					final SingleChoiceDialog.Opt opt = singleChoiceDialog.addOpt (singleChoiceDialog.new Opt (delayOpt.tit_id){
						@Override  	void onClick () {
							// month options are absolute dates snapped to the daily alert time
							final long ms = delayOpt.is_set ? delayOpt.ms / 86400000L * 86400000L  + Utils.getDaylyAlertMs () : delayOpt.ms;
							delay (event,ms, delayOpt.tit_id, delayOpt.is_set,getStr.get ());
						}
					});
					if (is_default) def = opt;
					opt.setLvl (delayOpt.ord);
					opt.setCat ("delayOpt");
					opt.setRadioMode ();
				}
				final long  prev_alert_default_date = Utils.getCurTimeMs () + Config.SHOW_CUR_ALERT_DIFF_TIME;
				if (getAlertTime ()  > prev_alert_default_date) {
					final String d = getDateTvTxt ();
					final SingleChoiceDialog.Opt opt = singleChoiceDialog.addOpt (true, singleChoiceDialog.new Opt (d){
						@Override  	void onClick () {
							getAlertInfo ().comment = getStr.get ();
							event.exec (true);
						}
					});
					def = opt;
					opt.setLvl (120);
					opt.setCat ("default");
				}
				singleChoiceDialog.addOpt (singleChoiceDialog.new Opt (R.string.postponed_to_hour){
					@Override  	void onClick () {
						final Utils.StartTimePicker startTimePicker =	new Utils.StartTimePicker (getOptName ()){
							@Override void onCancel () {
								showDialog (alertinfo_view_mode,event);
							}
							@Override void onTimeSet (final TimePicker view, final String start_time) {
								final Date d = new Date (limit_min_time);
								d.setHours (view.getCurrentHour ());
								d.setMinutes (view.getCurrentMinute ());

								delay (event,d.getTime (), "", true, getStr.get ());
							}
						};
						startTimePicker.no_clear = true;
						startTimePicker.no_now = true;
						startTimePicker.limit_min_time = Utils.getCurTimeMs ();
						startTimePicker.show ();
					}
				}).setLvl (41).setRadioMode ().setCat ("postponed_to_hour");
				if (Config.POSTPONED_TO_LATER_DATE_CALANDER) singleChoiceDialog.addOpt (singleChoiceDialog.new Opt (R.string.postponed_to__){
					@Override  	void onClick () {
						final Utils.MyDate cal = new Utils.MyDate (getAlertInfo ().alertTime);

						final CaldroidFragment1 caldroidFragment = new CaldroidFragment1 ();
						caldroidFragment.onCancelFunc = new Runnable () {
							@Override public void run () {
								showDialog (alertinfo_view_mode,event);
								caldroidFragment.getDialog ().dismiss ();
							}
						};
						final Bundle args = new Bundle ();
						args.putString (CaldroidFragment.DIALOG_TITLE,S.g (R.string.postponed_to__));
						args.putInt (CaldroidFragment.MONTH,cal.getMonth ());
						args.putInt (CaldroidFragment.YEAR,cal.getYear ());
						caldroidFragment.setArguments (args);
						caldroidFragment.setTextColorForDate (Utils.getRedColor (),new Date (cal.getTimeInMillis ()));
						caldroidFragment.setCaldroidListener (new CaldroidListener () {
							@Override
							public void onSelectDate (final Date date, final View view) {
								delay (event, date.getTime () + Utils.getDaylyAlertMs (),"", true, getStr.get ());
								caldroidFragment.getDialog ().dismiss ();
							}
						});
						caldroidFragment.show (MainActivity.getInst ().getSupportFragmentManager (), "CALDROID_DIALOG_FRAGMENT");
					}
				}).setLvl (40).setRadioMode ().setCat ("postponed_to");
				singleChoiceDialog.addOpt ( singleChoiceDialog.new Opt (R.string.postponed_to_date_time){ @Override  	void onClick () {
					new Utils.StartDateTimePicker (getAlertInfo ().alertTime, name,true) {
						@Override
						void onCancel (final String date_str) {
							showDialog (alertinfo_view_mode,event);
						}
						@Override
						void onOk (final Date d) {
							delay (event, d.getTime (), "", true, getStr.get ());
						}

					}.show ();
				}
			}).setLvl (41).setRadioMode ().setCat ("date_time");
				singleChoiceDialog.addOpt (
				singleChoiceDialog.new Opt (S.g (R.string.postponed_to_0__)){
					@Override  	void onClick () {
						// weekday name of each offered date
						final Utils.PerThreadFormatter dayFormater = new Utils.PerThreadFormatter ("EEEE");
						final SingleChoiceDialog singleChoiceDialog = 		new SingleChoiceDialog (
						new Analytics.CatStr ("postponed_to"),getOptName ()) ;
						singleChoiceDialog.onCancelEvent =        new Utils.BEvent () {
							@Override
							public void exec (final boolean is_ok) {
								showDialog (alertinfo_view_mode,event);
							}
						};
						final String pattern = Utils.get_cur_localized_date_pattern ();
						final  Utils.PerThreadFormatter dateFormater = new Utils.PerThreadFormatter (pattern);
						boolean is_first = true;
						for (int i = 1; i <= Config.POST_TO_DAYS_NUM; i++) {
							final Date date = new Date ();
							date.setTime (Utils.getAlertTime (date.getTime () + i * 86400000L));
							final String all = String.format ("%s (%s)",dayFormater.format (date),	dateFormater.format (date));
							final SingleChoiceDialog.Opt opt = singleChoiceDialog.addOpt (is_first, singleChoiceDialog.new Opt (all){
								@Override  	void onClick () {
									delay (event,date.getTime (),"",true, getStr.get ());
								}
							});
							opt.setLvl (-i).setCat ("day_num"+i);
							is_first = false;
						}
						singleChoiceDialog.show ();
					}
				}).setLvl (30).setRadioMode ().setCat ("to_day");

				if (!getAlertInfo ().isAuto ()) {
					singleChoiceDialog.addOpt (singleChoiceDialog.new Opt (R.string.del){
						@Override  	void onClick () {
							rmvAlertInfo ();
							event.exec (true);
						}
					}).setLvl (80).setCat ("del");
				}
				if (alertinfo_view_mode) {
					singleChoiceDialog.cancelable = true;
				} else {
					if (getTenantName () != null) {
						Utils.getContactNumber (getTenantName (true) );
					}

					if (getAlertInfo ().isAuto ()) {
						final Pair payEvent = getPayEvent ();
						if (payEvent != null) {
							final long daysAgo = daysAgo ();
							final boolean is_enable = (isActive () || daysAgo <= Config.DAYS_AUTO_ALERT_SET_DEFAULT);
							singleChoiceDialog.addOpt (is_enable,singleChoiceDialog.new Opt ((String) payEvent.second){
								@Override   	void onClick () {
									((Utils.Event) payEvent.first).exec ();
								}
							}).setLvl (is_enable ? 150 : 100).setCat ("del");
						}
					}
				}
				singleChoiceDialog.string_cancel = is_new_alert ? R.string.cancel : R.string.not_now;
				if (def != null) singleChoiceDialog.setDefault (def);
				singleChoiceDialog.preCreateHndl = preCreateHndl;
				singleChoiceDialog.show ();
				if (is_new_alert) singleChoiceDialog.setOkEnabled (tmpComment == null || tmpComment.trim ().length () > 0);
				return singleChoiceDialog;
			}
			public long daysAgo  () {
				return  new Utils.MyDate (getAlertTime ()).daysAgo ();
			}

            public Pair getGoToPageInd() {
                if (A == null || !A.containsKey(_key)) {
                    return null;
                }
                return A.get(_key).getGoToPageInd();
            }

            public Utils.MyDate getMyData() { return new Utils.MyDate(getAlertTime()); }

            public void setIsNewAlert() { is_new_alert = true; }

            private void rmvContact(String number) {
                if (A == null || !A.containsKey(_key)) {
                    return;
                }
                AlertInfo alertInfo = A.get(_key);
                if (alertInfo.contacts == null) {
                    return;
                }
                alertInfo.contacts.remove(number);
                if (alertInfo.contacts.size() == 0) {
                    alertInfo.contacts = null;
                }
            }

            public void addContact(String name, String number) {
                if (A == null || !A.containsKey(_key)) {
                    return;
                }
                A.get(_key).addContact(name, number);
            }

            Map getExtContacts() {
                if (A == null || !A.containsKey(_key)) {
                    return null;
                }
                return A.get(_key).contacts;
            }

            public String getDateTvTxt() { return getDateTvTxt(false); }

            public String getDateSep() {
                String str = getDateTvTxt(true);
                if (str == null) {
                    return "";
                }
                return str;
            }

            public String getDateTvTxt(boolean bShort) {
                if (getAlertTime() <= 0) {
                    if (bShort) {
                        return "---------";
                    }
                    else {
                        return S.g(R.string.alert_canceled);
                    }
                }
                Utils.MsecToStrDiff m = Utils.msecToStrDiff(getAlertTime(), true, true);
                String res = m.info;


                if(bShort) {
                    if (m.diff_days <= 0) {
                        res = S.g(R.string.today);
                    } else
                    if (m.diff_days == 1) {
                        res = S.g(R.string.tomorrow);
                    } else
                    if (m.diff_days < 7 && m.in_day != null) {
                        res = m.in_day;
                    } else
                        res = Utils.alertDateSepFormat.format(getAlertTime());
                }


                return res;
            }
		}

        abstract class AppDataHndl {
            public abstract void onLaunch();
            abstract String getLbl();
            abstract String getProcess();

            // Icons are cached per process name
            Drawable getDrawable() throws PackageManager.NameNotFoundException {
                String process = getProcess();
                Map<String, Drawable> m = _process2icon;
                if (m.get(process) == null) {
                    m.put(process, MainActivity.getInst().getPackageManager().getApplicationIcon(process));
                }
                return m.get(process);
            }

            @Override
            public String toString() {
                return getLbl();
            }

            Intent getLaunchIntent() {
                return MainActivity.getInst().getPackageManager().getLaunchIntentForPackage(getProcess());
            }
        }

        public class ShortcutsCntHndl {
            public long totoalClicks() {
                return SP.short_cut_clicks.get();
            }

            public void setDefault(String msg) {
                _log("set shortcutsCnt default " + msg);
                shortcutsCnt = null;
            }

            public void update(Pair app, Boolean selected) {
                String proc = (String) app.first;
                if (shortcutsCnt == null) {
                    shortcutsCnt = new HashMap<>();
                }

                if (selected) {
                    if (!shortcutsCnt.containsKey(proc)) {
                        shortcutsCnt.put(proc, new AppData((String) app.second));
                    }
                }
                else {
                    shortcutsCnt.remove(proc);
                }
            }

            List getAppDataHndlAll(MainActivity act, boolean sort) {
            List<ResolveInfo> apps = Utils.getAllProcResolveInfos();
                List<Pair<String, String>> r = new ArrayList<>();
                Set<String> lbls = new HashSet<>();
                for (ResolveInfo a : apps) {
                    final String lbl = act.getPackageManager().getApplicationLabel(a.activityInfo.applicationInfo).toString().trim();
                    if (lbls.contains(lbl)) {
                        continue;
                    }
                    lbls.add(lbl);

                    String proc = a.activityInfo.applicationInfo.processName.trim();
                    // The app itself is not offered as a shortcut
                    if (proc.contains("com.talmezo.renta")) {
                        continue;
                    }
                    r.add(new Pair<>(proc, lbl));
                }
                if (sort) {
                    Collections.sort(r, new Comparator<Pair<String, String>>() {
                        @Override
                        public int compare(Pair<String, String> p1, Pair<String, String> p2) {
                            String l = normalSortStrKey(p1.second);
                            String r = normalSortStrKey(p2.second);
                            return l.compareTo(r);
                        }
                    });
                }
                return r;
            }

            public void rmv(String proc) {
                update(new Pair<>(proc, ""), false);
            }

            public boolean selected(String proc) {
                return shortcutsCnt != null && shortcutsCnt.containsKey(proc);
            }

            List getAppDataHndlUser(MainActivity act) {

                // A broken entry resets the whole map to the defaults
                if (shortcutsCnt != null) {
                    for (String proc : shortcutsCnt.keySet()) {
                        if (shortcutsCnt.get(proc) == null || shortcutsCnt.get(proc).lbl == null) {
                            setDefault("proc=" + proc + "," + String.valueOf(shortcutsCnt.get(proc)));
                            break;
                        }
                    }
                }

                if (shortcutsCnt == null) {
                    List<Pair<String, String>> apps = getAppDataHndlAll(act, false);
                    shortcutsCnt = new HashMap<>();
                    for (Pair<String, String> item: apps) {
                        if (Utils.isAppShortcutShownByDefault(item.first, item.second)) {
                            shortcutsCnt.put(item.first, new AppData(item.second));
                        }
                    }
                }

                List<AppDataHndl> hndl = new ArrayList<>();

                for (String proc : shortcutsCnt.keySet()) {
                    hndl.add(new AppDataHndl() {
                        @Override
                        public void onLaunch() {
                            shortcutsCnt.get(proc).inc();
                        }

                        @Override
                        public String getLbl() {
                            return shortcutsCnt.get(proc).lbl;
                        }

                        @Override
                        public String getProcess() {
                            return proc;
                        }
                    });
                }
                Collections.sort(hndl, new Comparator<AppDataHndl>() {
                    @Override
                    public int compare(AppDataHndl appDataHndl, AppDataHndl other) {
                        return normalSortStrKey(appDataHndl.getLbl()).compareTo(normalSortStrKey(other.getLbl()));
                    }
                });
                return hndl;
            }
        }


        static class RepotrsHndl {
            ArrayList _repotrHndl;
            int _refresh_cnt = 0;

            public boolean isUpdated() { return _refresh_cnt != g_refresh_cnt; }

            final Apartments curApartments;

            public RepotrHndl getRepotrHndl(int i) {
                if (_repotrHndl == null || i >= _repotrHndl.size()) {
                    return new RepotrHndl() {
                        @Override
                        String getTenant() {
                            return S.g(R.string.tenant);
                        }

                        @Override
                        String getSubject() {
                            return "?";
                        }

                        @Override
                        String getPriceTxt() {
                            return "0";
                        }

                        @Override
                        double getPriceVal() {
                            return 0;
                        }

                        @Override
                        boolean isIncome() {
                            return false;
                        }

                        @Override
                        Utils.MyDate getDate() {
                            return new Utils.MyDate();
                        }

                        @Override
                        void delete() {

                        }

                        @Override
                        Apartments getAprtmnt() {
                            return null;
                        }

                        @Override
                        boolean isValid() { return false; }
                    };
                }
                return (RepotrHndl) _repotrHndl.get(i);
            }

            int getCount() {
                if (_repotrHndl == null) {
                    return 0;
                }
                return _repotrHndl.size();
            }

            Utils.MyDate _minDate = null;
            Utils.MyDate getMinDate() {
                return _minDate;
            }

            Utils.MyDate _maxDate = null;
            Utils.MyDate getMaxDate() {
                return _maxDate;
            }

            RepotrsHndl(Apartments apts) {
                curApartments = apts;
                refresh();
            }

            public void refresh() {
                updateRefreshCnt();
                _repotrHndl = new ArrayList<>();
                _minDate = _maxDate = null;

                    loadReports(_repotrHndl, curApartments);

                // An empty list leaves _minDate and _maxDate null.
                if (_repotrHndl == null || _repotrHndl.size() == 0) {
                    return;
                }

                sortRepotrHndl();

                _minDate = new Utils.MyDate(((RepotrHndl) _repotrHndl.get(_repotrHndl.size() - 1)).getDate());
                _maxDate = new Utils.MyDate(((RepotrHndl) _repotrHndl.get(0)).getDate());

                // Months without any report get an empty placeholder entry
                Set<Pair> iter = new HashSet<>();
                for (RepotrHndl hndl : (ArrayList<RepotrHndl>)_repotrHndl) {
                    iter.add(hndl.getDate().getMonthAndYearKey());
                }

                Utils.MyDate date_from = new Utils.MyDate();

                Utils.MyDate idate = new Utils.MyDate(getMinDate()).setDayOfMonth(1);
                while (idate.getTimeInMillis() <= date_from.getTimeInMillis()) {
                    if (!iter.contains(idate.getMonthAndYearKey())) {
                        RepotrHndl irepotrHndl = new RepotrHndl() {
                            Utils.MyDate d1 = new Utils.MyDate(idate);
                            @Override
                            String getSubject() {
                                return "-!-";
                            }

                            @Override
                            boolean isIncome() {
                                return true;
                            }

                            @Override
                            String getPriceTxt() {
                                return "-0-";
                            }

                            @Override
                            double getPriceVal() {
                                return 0;
                            }

                            @Override
                            Utils.MyDate getDate() {
                                return d1;
                            }

                            @Override
                            Apartments getAprtmnt() {
                                return curApartments;
                            }

                            @Override
                            boolean isValid() { return true; }

                            @Override
                            void delete() {

                            }
                        };
                        _repotrHndl.add(irepotrHndl);
                    }
                    idate.addMonths(1);
                }

                sortRepotrHndl();

                updateRefreshCnt();
            }

            public void updateRefreshCnt() { _refresh_cnt = g_refresh_cnt; }

            // Newest first
            public void sortRepotrHndl() {
                Collections.sort(_repotrHndl, new Comparator<RepotrHndl>() {

                    @Override
                    public int compare(RepotrHndl r1, RepotrHndl r2) {
                        if (r2 == null || r2.getDate() == null || r1.getDate() == null) {
                            _log("error");
                        }

                        long diff = r2.getDate().getTimeInMillis() - r1.getDate().getTimeInMillis();
                        if (diff > 0) {
                            return +1;
                        }
                        else if (diff < 0) {
                            return -1;
                        }
                        else {
                            return 0;
                        }
                    }
                });
            }


            public abstract static class RepotrHndl {
                String _textFiltered = null;

                String getTextFiltered() {
                    if (_textFiltered == null) {
                        _textFiltered = _getTextFiltered();
                    }
                    return _textFiltered;
                }

                String _getTextFiltered() {
                    try {

                        Set<String> iter = new HashSet<>(Arrays.asList(new String[]
                                {
                                        getTenant(),
                                        getSubject(),
                                        getPriceTxt(),
                                        getTenant()
                                }
                            )
                        );
                        if (getDate() != null) {
                            iter.add(getDate().toString());
                        }
                        if (getAprtmnt() != null) {
                            iter.add(getAprtmnt().getName());
                        }

                        String t = " ";
                        for (String str : iter) {
                            t += str + " ";
                        }
                        return t;
                    }
                    catch (Exception e) {
                        return "";
                    }
                }


                @Override
                public String toString() {
                    return getDate().toString() + "|" + getSubject();
                }

                String getTenant() {
                    Apartments apts = getAprtmnt();
                    if (apts == null) {
                        return "--";
                    }

                    if (getDate() == null) {
                        return "--";
                    }

                    Tenant tenant = apts.getTenantByDate(getDate().getTimeInMillis(), true);
                    if (tenant == null) {
                        return "--";
                    }
                    return tenant.getNameStr();
                }

                abstract String getSubject();
                abstract String getPriceTxt();
                abstract double getPriceVal();
                abstract boolean isIncome();
                abstract Utils.MyDate getDate();
                abstract Apartments getAprtmnt();
                abstract boolean isValid();

                boolean showUpdateDiablog(Runnable action) {
                    return false;
                }

                abstract void delete();
            }

            private static void loadReports(List arr, Apartments apartments) {
                if (apartments == null) {
                    return;
                }

                List<Apartments> aprtmtns = apartments.apartments;
                if (aprtmtns != null) {
                    for (Apartments aprtmnt: aprtmtns) {
                        if (aprtmnt != null && aprtmnt.setting.enable) {
                            loadReports(arr, aprtmnt);
                        }
                    }
                }

                if (!apartments.setting.enable) {
                    return;
                }
                Tenant.DebtHndl hndl;
                if (apartments.getCurTenantInfo() == null) {
                    hndl = null;
                }
                else {
                    hndl = apartments.getCurTenantInfo().getDebtHndl();
                }


                if (hndl != null && !hndl.isZero()) {
                    RepotrHndl tmpHndl = new RepotrHndl() {
                        Utils.MyDate d1 = new Utils.MyDate();
                        @Override
                        String getSubject() {
                            return S.g(hndl.isPluse()?R.string.balance:R.string.debt);
                        }

                        @Override
                        boolean isIncome() {
                            return hndl.isPluse();
                        }

                        @Override
                        String getPriceTxt() {
                            return Utils.getCurrencyAbs(getPriceVal());
                        }

                        @Override
                        double getPriceVal() {
                            return hndl.getSignVal();
                        }

                        @Override
                        Utils.MyDate getDate() {
                            return d1;
                        }

                        @Override
                        Apartments getAprtmnt() {
                            return apartments;
                        }

                        @Override
                        boolean isValid() { return true; }

                        @Override
                        boolean showUpdateDiablog(Runnable onDone) {
                            hndl.new UpdateDialog() {
                                @Override
                                void onChanged() {
                                    if (onDone != null) {
                                        onDone.run();
                                    }
                                }
                            }.show();
                            return true;
                        }
                        @Override
                        void delete() {

                        }
                    };
                    arr.add(tmpHndl);
                }

                List<LogEntry> log = apartments.log;
                if (log == null) {
                    return;
                }
                for (LogEntry income : log) {
                    if (income == null) {
                        continue;
                    }
                    if (income.tenentId2Report == null) {
                        continue;
                    }
                    for (Integer tenantId : income.tenentId2Report.keySet()) {
                        for (final LogEntry.ReportLog log2 : income.tenentId2Report.get(tenantId)) {
                            final int id = tenantId;
                            final LogEntry income_ref = income;
                            RepotrHndl tmpHndl = new RepotrHndl() {
                                @Override
                                String getTenant() {
                                    Apartments apts = apartments;
                                    if (apts == null) {
                                        return "--";
                                    }

                                    Tenant tenant = apts.getTenantById(id);
                                    if (tenant == null) {
                                        return "--";
                                    }

                                    return tenant.getNameStr();
                                }

                                @Override
                                String getSubject() {
                                    return log2.getSubject();
                                }

                                @Override
                                boolean isIncome() {
                                    return log2.isIncomes();
                                }

                                @Override
                                String getPriceTxt() {
                                    return Utils.getCurrencyAbs(getPriceVal());
                                }

                                @Override
                                double getPriceVal() {
                                    return log2.getPrice();
                                }

                                @Override
                                Utils.MyDate getDate() {
                                    LogEntry income = income_ref;
                                    if (income == null) {
                                        return null;
                                    }

                                    if (income.get_Date() == null) {
                                        return null;
                                    }
                                    return new Utils.MyDate(income_ref.get_Date());
                                }

                                @Override
                                Apartments getAprtmnt() {
                                    return apartments;
                                }

                                @Override
                                void delete() {
                                    income.tenentId2Report.get(id).remove(log2);
                                    g_refresh_cnt++;
                                }

                                @Override
                                public boolean isValid() { return log2.getPrice() != 0; }
                            };

                            if (tmpHndl.isValid()) {
                                arr.add(tmpHndl);
                            }
                        }
                    }
                }
            }

        }

    public class CountersInfo {
      final CounterType counterType;

      CounterType getCounterType(){return counterType;}
      Apartments getApartments(){return Apartments.this;}
      boolean isAutoCnt(){return Apartments.this.isAutoCnt(counterType);}

      CountersInfo(CounterType t){counterType = t;}

      boolean update(String date, String val, boolean isBill, boolean isNewCounter){
        return update(date, val, isBill, null, isNewCounter);
      }

      void setBill(){
        String val = getCurCounterInfo().getVal();
        update(Utils.getCurDateStr(), val, true, false);
      }

      boolean testIsBill(String date){
        Utils.MyDate d = new Utils.MyDate(date);

        Tenant ten = getApartments().getCurTenantInfo();
        Tenant.CurPaymentHndl ph = null;
        if(ten != null){
          ph = ten.getPaymentHndl(counterType);
        }

        boolean isBill = false;

        if(ph != null){
          Utils.MyDate d_cmp = null;
          if(ph.getPrevDate() != null && ph.getNextDate() != null){
            d_cmp = (ph.getPrevDate().getTimeInMillis() < ph.getNextDate().getTimeInMillis()) ?
                    ph.getPrevDate() : ph.getNextDate();
          }else{
            d_cmp = ph.getNextDate();
          }

          if(null != d_cmp){
            isBill = d.getTimeInMillis() < d_cmp.getTimeInMillis();
          }
        }

        return isBill;
      }

      boolean update(String date, String val, boolean isBill, Utils.Event ok, boolean isNewCounter) {
        String res = _update(date, val, isBill, false, isNewCounter);
        if(res != null){
          Analytics.CatStr cat_update = new Analytics.CatStr("update");
          AlertDialog.Builder adb = Utils.getCustomDialog(cat_update, R.string.update);
          if(res.equals(S.g(R.string.illegal_value))) {
            adb.setMessage(res + String.format("<%s>", "" + val));
            adb.setPositiveButton(R.string.ok, null);
          }else{
            adb.setMessage(res);
            adb.setNegativeButton(R.string.cancel, null);
            adb.setPositiveButton(
                    R.string.its_ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(
                              final DialogInterface dialog,
                              final int which)
                      {
                        _update(date, val, isBill, true, isNewCounter);
                        if (ok != null) {
                          ok.exec();
                        }

                      }
                    });
          }
          AlertDialog ad = adb.create();
          ad.show();
          return false;

        }else{
          return true;
        }

      }
      String _update(String date, String val, boolean isBill, boolean forceIt, boolean isNewCounter) {
        if(isNewCounter){isBill = true;}
        if(val == null){
          //null value remove
          List<LogEntry> de = new LinkedList<LogEntry>();
          if(log != null) for(LogEntry le : log){

            if(le.date.equals(date) && le.counterType2Val != null){
              de.add(le);
            }
          }
          for(LogEntry le : de){
            le.counterType2Val.remove(counterType);
            if(le.counterType2Val.size() == 0){
              le.counterType2Val = null;
            }

          }
          _curCounterList = null;
          return null;
        }
        if(isDumyCountEntry(counterType)){forceIt = true;}

        try {
          CounterInfo.GetVal(val);
        } catch (Exception e) {
          return S.g(R.string.illegal_value);
        }
        if(val.trim().isEmpty()
                || val.matches("^.*[^\\+\\d\\.,].*$"))
        {
          return S.g(R.string.illegal_value);
        }

        try {
          if(!val.equals("00000"))val = CounterInfo.GetVal(val);
        } catch (Exception e) {
          DB._log(Utils.Exp2Str(1093L, e));
          return S.g(R.string.illegal_value);
        }

        double newVal = Double.valueOf(val);
        if(log != null) {
          Utils.MyDate d = new Utils.MyDate(date);
          LogEntry nearDatePrev = null;
          LogEntry nearDateNext = null;

          for (LogEntry le : log) {
            if(le == null){continue;}
            if (le.counterType2Val == null || !le.counterType2Val.containsKey(counterType)) {
              continue;
            }
            if (date.equals(le.date)) {
              nearDatePrev = nearDateNext = null;
              break;
            }


            Utils.MyDate led = new Utils.MyDate(le.date);
            if (led.getTimeInMillis() > d.getTimeInMillis()) {
              if (nearDateNext != null) {
                Utils.MyDate led_cmp = new Utils.MyDate(nearDateNext.date);

                if (led.getTimeInMillis() >= led_cmp.getTimeInMillis()) continue;
              }
              nearDateNext = le;

            } else {
              if (nearDatePrev != null) {
                Utils.MyDate led_cmp = new Utils.MyDate(nearDatePrev.date);
                if (led.getTimeInMillis() <= led_cmp.getTimeInMillis()) continue;
              }
              nearDatePrev = le;
            }

          }

          if(!forceIt && !isNewCounter) {
            double _prevVal = 0;
            String error_msg = null;
            if (nearDatePrev != null) {
              _prevVal = Double.parseDouble(nearDatePrev.getCounterVal(counterType).trim());
              Utils.DiffCount dc = new Utils.DiffCount(_prevVal, newVal);
              if (dc.is_wrap) {
                error_msg = S.g(R.string.counter_restarted, MainActivity.getCounterTxt(counterType, true))
                        + " ? "
                        + String.format("\n(%s => %s  == %s)", _prevVal, newVal, dc.fix_diff);
              }else{
                final int MAX_SMALL_VALID = 2;
                if (_prevVal - newVal > MAX_SMALL_VALID) {
                  error_msg = String.format("%s(%s > %s)", S.g(R.string.invalid_value), _prevVal, newVal);
                }
              }
            }
            if (nearDateNext != null) {
              _prevVal = Double.parseDouble(nearDateNext.getCounterVal(counterType).trim());

              final int MAX_SMALL_VALID = 2;
              if (_prevVal - newVal < MAX_SMALL_VALID) {
                error_msg = (error_msg != null ? (error_msg + "\n") : "")
                        + String.format("%s(%s<%s).", S.g(R.string.invalid_value), _prevVal, newVal);
              }
            }
            if (error_msg == null && _prevVal > 0) {
              double val_rate = newVal/_prevVal;
              if(val_rate > 3){
                error_msg = String.format(" %s -->> %s ", _prevVal, newVal);
              }
            }

            if (error_msg != null) {
              return error_msg;
            }
          }

        }
        LogEntry dce = getDumyCountEntry(counterType);
        if(dce != null){
          dce.counterType2Val.remove(counterType);
          if(dce.counterType2Val.size() == 0){
            dce.counterType2Val = null;
          }
        }
        getLogEntry(date).updateCounter(counterType, val, isBill);

        _curCounterList = null;

        return null;
      }

      public CounterInfo getLastBill(){

        for(int i = 0; i < size(); ++i){
          if(((CounterInfo) _curCounterList.get(i)).getBill()){
            return (CounterInfo) _curCounterList.get(i);
          }
        }
        return null;
      }

      public List getCurCounterList(){
        if (_curCounterList == null) {
          for (int i = 0; i < 2/*once more rtry*/; ++i) {
            _curCounterList = new ArrayList<DB.CounterInfo>();
            if (log != null) {
              List<LogEntry> dl = new ArrayList<LogEntry>();
              for (LogEntry le : log) {
                if(le.isEmpty()){
                  dl.add(le);
                  continue;
                }
                if (!le.testCounterValid(counterType)) continue;
                _curCounterList.add(0, new CounterInfo(counterType, le, Apartments.this));
              }
              Apartments.this.log.removeAll(dl);
            }

            if(_curCounterList.size() == 0){
              update(Utils.getCurDateStr(), "00000", false, false);
            }else{
              break;
            }
          }
        }
        return _curCounterList;
      }

      List _curCounterList;

      public CounterInfo get(String date) {
        List<CounterInfo> l = getCurCounterList();
        if(l == null){return null;}

        // nearest entry within less than 3 days
        long minDiff = 3;
        CounterInfo ci = null;
        for(int i = 0; i < l.size(); ++i){
          CounterInfo ci_cmp = l.get(i);

          long diff = Utils.MyDate.diffDaysAbs(ci_cmp.getDate(), date);
          if(diff < minDiff) {
            ci = ci_cmp;
            minDiff = diff;
          }
        }
        return ci;
      }

      public CounterInfo find(String date) {
        List<CounterInfo> l = getCurCounterList();
        if(l == null){return null;}

        for(int i = 0; i < l.size(); ++i){
          if(l.get(i).getDate().equals(date)){
            return l.get(i);
          }
        }
        return null;
      }

      public CounterInfo get(int i) {
        List<CounterInfo> l = getCurCounterList();
        if(l == null || i >= l.size()){return null;}

        return l.get(i);
      }

      public int size(){
        return getCurCounterList().size();
      }

      public boolean needUpdate(){
        return Utils.counterNeedUpdate(getCurCounterInfo().getDate());
      }

      CounterInfo getCurCounterInfo(){
        if(getCurCounterList().size() == 0){return null;}

        return (CounterInfo) getCurCounterList().get(0);
      }

      CounterInfo getPrevCounterInfo(){
        if(getCurCounterList().size() <= 1){return null;}
        return (CounterInfo) getCurCounterList().get(1);
      }

      public boolean haveDebt() {
        CounterInfo ci = getCurCounterInfo();
        if(ci == null){return false;}
        boolean res = false;
        do{
          if(ci.getBill()){break;}
          CounterInfo bill_ci = getLastBill();
          if(bill_ci == null){
            res = true;
            break;
          }


          res = ci.getIntVal() != bill_ci.getIntVal();
        } while (false);
        return res;
      }

      public void delAll(CounterType counterType) {
        for(LogEntry le : log){
          if(le.counterType2Val == null){continue;}
          le.counterType2Val.remove(counterType);
          if(le.counterType2Val.size() == 0){
            le.counterType2Val = null;
          }
        }
        _curCounterList = null;
      }
    }


	}


    @Keep
    enum PaymentType {
        r, e, w, d,
        a, a0,a1,a2,a3,a4,a5,a6,a7,a8,a9 };

    static class StatusBar{
        final String txt;
        final boolean isAlert;
        final StatusBarType type;
        final Long days;
        final int anim_id;
        StatusBar(String txt, boolean isAlert, StatusBarType type, long days, int animId){
            this.txt = txt;
            this.isAlert = isAlert;
            this.type = type;
            this.days = days;
            this.anim_id = animId;
        }
        String _toStr=null;
        @Override
        public String toString() {
            if (_toStr == null) {
                _toStr = "StatusBar{" +
                        "comment='" + txt + '\'' +
                        ", color=" + "color" +
                        ", days=" + days +
                        ", type=" + type +
                        '}';
            }
            return _toStr;
        }
    }

    @Keep
    enum StatusBarType {
        empty,
        need2Pay0,
        need2Pay1,
        need2Pay2, undefParams,


    }

	public static class CaldroidFragment1  extends CaldroidFragment {
		public Runnable onCancelFunc = null;

		@Override
		public void onCancel (DialogInterface dialog) {
			super.onCancel (dialog);
			if (onCancelFunc  != null) onCancelFunc.run ();
		}
	}

  static class FileInfo{
    final File file;
    final String name;
    public final long time;
    final String comment;
    final boolean isValid;
    long getSize(){
      return file != null ? file.length() : 0;
    }

    static public String rmvTmp(File f){
      String path = f.getPath();
      Matcher mts = _PATTERN_rmvTmp.matcher(path);
      if(!mts.find()){
        return f.getName();
      }
      return mts.replaceFirst("$1");
    }

    static private final Pattern SINGLE_DIGIT_PATTERN = Pattern.compile("^(\\d+)$");
    static private final Pattern RENTA_PATTERN = Pattern.compile("^(\\d+)_?(.*)\\.renta$", Pattern.DOTALL);
    static private final Pattern _PATTERN_rmvTmp =
            Pattern.compile("^\\s*/data/data/.*/cache/?.*/([^/]*\\.renta)\\S+");

    public FileInfo(String path) throws UnsupportedEncodingException {
      this(new File(path));
    }
    public FileInfo(File f) throws UnsupportedEncodingException
    {
      file = f;
      name = rmvTmp(file);
      boolean _valid = false;
      long _time = -1;
      String _comment = null;
      do {
        // test name
        if (name == null) {
          break;
        }
        Matcher m = SINGLE_DIGIT_PATTERN.matcher(name);
        if (m.matches()) {
          _time = Long.valueOf(m.group(1));
          _comment = "";
          _valid = true;
          break;
        }
        m = RENTA_PATTERN.matcher(name);
        if (m.matches()) {
          _time = Long.valueOf(m.group(1));
          byte[] decodedBytes = Base64.decode(m.group(2).replace('-', '+').replace('_', '/'), Base64.DEFAULT);
          _comment = new String(decodedBytes, "UTF-8");
          _valid = true;
          break;
        }
      } while (false);
      time = _time;
      comment = _comment;
      isValid = _valid;
    }
    @Override
    public String toString(){
      return getDateStr(true);
    }

    public String getPath(){
      return file.getAbsolutePath();
    }

    public String getBackupTitle()
    {
      return getBackupTitle(false, false);
    }

    public String getBackupTitle(boolean isMultI, boolean isShowDateToShow)
    {

      String timeStr;
      if(isShowDateToShow){
        timeStr = getDateStrToShow();
      }else{
        timeStr = getDateStr(true);
      }
      if(comment == null || comment.isEmpty()){
      }else if(isMultI){
        timeStr = String.format("%s\n%s", timeStr, comment);
      }else{
        timeStr = String.format("%s(%s)", timeStr, comment);
      }

      return timeStr;
    }
    public long getTime(){
      return time;
    }
    public String getTxtInfo(){
      String txt = getDateStr(false);

      if(comment != null && !comment.isEmpty()){
        txt += "\n" + comment;
      }
      return txt;
    }

    public String getDateStr(boolean showTime){
      String dStr = Utils._fullTimeFormat.format(new Date(time));
      if(showTime){
        return dStr;
      }
      return Utils.dateToShow(time, true);
    }

    public String getDateStrToShow(){
      return Utils.getFullTimeFormat().format(new Date(time));
    }

    public void setComment(String comment) {
      String old_path = file.getAbsolutePath();
      String new_path =
              DB.getRentaDir() + "/" + getDBFileName( "" + time, comment);
      File new_file = new File(new_path);
      file.renameTo(new_file);
      try {
        File old_file = new File(old_path);
        Utils.copy(new_file, old_file);
        Utils.delLocalRentaDbFile(old_file);

      } catch (IOException e) {
        DB._log(Utils.Exp2Str(1086L, e));
        e.printStackTrace();
      }

      syncSdcardFolders(true);
    }

    public void del() {
      Utils.delLocalRentaDbFile(file);
    }

    public void restor() {
      try {
        String rstFileName =
                getDBFileName(
                        getNewDBFile().getPath(),
                            S.g(R.string.restor1_0,
                                    getDateStr(true))
                );
        File dst = new File(rstFileName);
        Utils.copy(this.file, dst);
        syncSdcardFolders(false);
      } catch (IOException e) {
        DB._log(Utils.Exp2Str(1088L, e));
        e.printStackTrace();
      }
    }

    public String getRestorComment() {
      String res = S.g(R.string.restore_dialog_title) + "," + getDateStr(true);
      if(comment != null && !comment.trim().isEmpty()){res += " " + comment.trim();}
      return res;
    }

    public String getName() {
      return file.getName();
    }

    public static String getSelectCheckboxTitle(String path)
    {
      try {
        FileInfo fi = new FileInfo(fileNameToPath(path));
        return fi.getBackupTitle(true, true);
      } catch (Exception e) {
        DB._log(Utils.Exp2Str(1089L, e));
        e.printStackTrace();
        return path;
      }
    }

    public void forceDel(){
      try{
      if(file != null){
        DB._log("delete3"+file.getAbsolutePath());
        file.delete();
        sdcardDelFile(file.getAbsolutePath());
      }
      } catch(Exception e){

      }
    }
  }

    abstract static class AnalyticsInfo {
        static int _aprtmnts_cnt = 0;
        static int _dis_aprtmnts_cnt = 0;
        static int _unit_cnt = 0;
        static int _empty_cnt = 0;

        static int _auto_alert_cnt0 = -1;
        static int _auto_alert_cnt1 = -1;

        static boolean _two_ten_names = false;
        static boolean _ten_name_spc = false;

        static boolean _tenantChanged = false;

        static private Utils.MyDate _firstInstallFromLog = null;
        static private int _use_e_cnt = 0;
        static private int _use_w_cnt = 0;


        static void addSpVars(Map info, SP.SPVar[] list) {
            for (SP.SPVar v : list) {
                if (!v.isDefault()) {
                    info.put("SP_" + v.getName(), v.getStrVal());
                }
            }
        }

        static void send(String sendInfo) {
            try {
                _log("AnalyticsInfo.send");
                if (!Analytics.Enabled()) return;

                if (SP.firstInstallFromLog.isEmpty()) {
                    SP.firstInstallFromLog.set(_firstInstallFromLog + "");
                }

                Map info = new HashMap();

                info.put("SendInfo", sendInfo);
                try {
                    //noinspection ConstantConditions
                    info.put("DisplayLanguage", Locale.getDefault().getDisplayLanguage() + "");
                    info.put("Country", Locale.getDefault().getCountry());
                    info.put("DisplayName", Locale.getDefault().getDisplayName());
                } catch (Exception e) {
                    info.put("Locale", e + "");
                }

                info.put("DBFiles", SP.num_of_db_files.get() + "");
                info.put("IsPro", Utils.isSubscribed("DB.AnalyticsInfo") + "");
                info.put("DefaultLang", SP.lang.isDefault() + "");
                info.put("UsePsw", (!SP.pswd.isEmpty()) + "");

                info.put("auto_alert_cnt1", _auto_alert_cnt1 + "");
                info.put("auto_alert_cnt0", _auto_alert_cnt0 + "");

                addSpVars(info, new SP.SPVar[] {
                        SP.firstInstall,
                        SP.runAppCnt,
                        SP.show_gen_edit_btn,
                        SP.dailyAlert,
                        SP.lang,
                        SP.sendBillLimit,
                        SP.google_drive_mode,
                        SP.purchaseTime,
                        SP.firstInstallFromLog
                });

                info.put("two_ten_names", _two_ten_names+"");
                info.put("aprtmnts_cnt", _aprtmnts_cnt+"");
                info.put("dis_aprtmnts_cnt", _dis_aprtmnts_cnt+"");
                info.put("unit_cnt", _unit_cnt+"");
                info.put("empty_cnt", _empty_cnt+"");
                info.put("auto_alert_cnt0", _auto_alert_cnt0+"");
                info.put("auto_alert_cnt1", _auto_alert_cnt1+"");
                info.put("use_e_cnt", _use_e_cnt+"");
                info.put("use_w_cnt", _use_w_cnt+"");

                if (MainActivity._alertStr != null) {
                    info.put("alertStr", MainActivity._alertStr);
                }
                if (MainActivity.getInst() != null) {
                    info.put("start_by_notif", MainActivity.getInst()._start_by_notif);
                    //noinspection ConstantConditions
                    if (MainActivity.getInst()._restart_info != null) {
                        info.put("restart_info", MainActivity.getInst()._restart_info);
                    }
                }
                info.put("localizedPattern", Utils.getLocalizedPattern());
                info.put("localized_date_pattern", SP._localized_date_pattern.get());

                info.put("titleDate", Utils.dateToShow());

                Analytics.send(Analytics.Category.Usage, info, 0L);
            } catch (Exception e) {
                _log(Utils.Exp2Str(1013, e));
            }
        }

        public static void countAlerts(List<Apartments.AlertHndl> alertList) {
            try {
                if (!Analytics.Enabled()) return;
                if (alertList == null) return;

                for (Apartments.AlertHndl ah : alertList) {
                    if (ah.isAuto()) { _auto_alert_cnt1++; } else { _auto_alert_cnt0++; }
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1014, e));
            }
        }

        @SuppressWarnings("ConstantConditions")
        public static void countAprtment(Apartments ap) {
            _aprtmentOrder.put(ap.getName(),_aprtmentOrder.size());
            int dbg_point = 2;
            try {
                countLogs  (ap.log);
                             dbg_point++; //3
                _aprtmnts_cnt++;

                if (ap.isUnit()) { _unit_cnt++; }
                                        dbg_point++; //4
                if (ap.isEmpty()) { _empty_cnt++; }
                                        dbg_point++; //5
                if (ap.setting != null) {
                    if (!ap.setting.enable) { _dis_aprtmnts_cnt++; }
                }
                dbg_point++; //6

                List<Apartments> sapartments = ap.apartments;
                if (sapartments != null) {
                    for (Apartments sa : sapartments) {
                        dbg_point = 7;
                        countCounters (sa);
                        dbg_point = 8;
                        countTenants(sa);
                        dbg_point = 9;
                        countAprtment(sa);
                        dbg_point = 10;
                    }
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1015, e, dbg_point));
            }
        }

        private static void countLogs(List<LogEntry> log_list) {
            if (_firstInstallFromLog == null) {
                _firstInstallFromLog = new Utils.MyDate();
            }
            if (log_list == null || !SP.firstInstallFromLog.isEmpty()) return;

            for (LogEntry le : log_list) {
                if (null == le.date) continue;

                Utils.MyDate ld = new Utils.MyDate(le.date);
                if (_firstInstallFromLog != null) {
                    if (_firstInstallFromLog.getTimeInMillis() <= ld.getTimeInMillis()) continue;
                }
                _firstInstallFromLog = ld;
            }
        }

        private static void countCounters(Apartments ap) {
            if (ap == null) return;
            try {
                List<LogEntry> l = ap.log;
                if (l == null) return;

                for (LogEntry le : l) {
                    // A null entry or a null counter map skips just that entry.
                    if (le == null) continue;
                    Map<CounterType, String> m = le.counterType2Val;
                    if (m == null) continue;
                    if (m.containsKey(CounterType.e)) _use_e_cnt++;
                    if (m.containsKey(CounterType.w)) _use_w_cnt++;
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1016, e));
            }
        }

        private static void countTenants(Apartments ap) {
            if (ap == null) return;
            try {
                Set<Tenant> ts = ap.getAllsTenant();
                if (ts == null) return;

                if (ts.size() > 0) {
                    _tenantChanged = true;
                }

                for (Tenant t : ts) {
                    List<Tenant.Ditail> dl = t.getDitales();
                    if (dl == null) continue;
                    if (dl.size() > 1) {
                        _two_ten_names = true;
                    }

                    for (Tenant.Ditail d : dl) {
                        if (d.getOrig().split("\\s+").length > 1) {
                            _ten_name_spc = true;
                        }
                    }
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1017, e));
            }
        }

        public static void countFiles(FileInfo[] list) {
            try {
                if (SP.firstInstall.isEmpty()) {
                    if (list != null && list.length > 0) {
                        SP.firstInstall.set(list[0].getDateStr(true));
                    } else {
                        SP.firstInstall.set(Utils._fullTimeFormat.format(new Date()));
                    }
                }
            } catch (Exception e) {
                _log(Utils.Exp2Str(1018, e));
            }
        }
    }

    public static class Tenant {

        class PS {
            @SerializedName("d")
            @Keep
            String date;

            @SerializedName("a1")
            @Keep
            int paidAmount;

            @SerializedName("a0")
            @Keep
            int sndAmount;

            @SerializedName("m")
            @Keep
            String sndMsg;

            @SerializedName("w")
            @Keep
            String which;
        }

        class PMVar {
            @SerializedName("s")
            @Keep
            BillStat billStat;

            @SerializedName("f")
            @Keep
            int freq;

            @SerializedName("nm")
            @Keep
            String name;

            @SerializedName("n")
            @Keep
            String nextDate;

            @SerializedName("C")
            @Keep
            boolean payWithCheck;

            @SerializedName("p")
            @Keep
            String prevDate;

            transient boolean showTmp;
            transient int tmpFreq;

            @SerializedName("v")
            @Keep
            float value;

            @SerializedName("P")
            @Keep
            boolean notToPay;

            public PMVar(boolean notToPay) {
                this.notToPay = notToPay;
            }
        }

        static String s_rent_str = S.g(R.string.rent);
        static String s_elect_str = S.g(R.string.elect);
        static String s_water_str = S.g(R.string.water);
        static String s_prop_tax_str = S.g(R.string.extra_payment);
        static String s_single_check_str = S.g(R.string.single_check);

        @SerializedName("dtls")
        @Keep
        private List<Ditail> _ditails;

        @Keep
        public List<String> names;

        @Keep
        public int     id = 0;

        @Keep
        public String  debt;

        @Keep
        public boolean debtp; //debt posponded

        @Keep
        public String  started;

        @Keep
        public String  ended;

        @Keep
        public PS ps;

        @Keep
        Map<String, PMVar> pm;

        transient float rent0 = 0f;

        transient Apartments apartments; // parent is necessary(for getLogEntry)

        public Ditail getDitale() {
            if (_ditails == null) return null;
            if (_ditails.size() == 0) return null;

            return _ditails.get(0);
        }

        public Utils.MyDate getDebtNextAlert() {
            Apartments.AlertHndl ah = updadteAutoAlertsDebt();
            if (ah == null) return null;
            if (ah.getAlertTime() <= 0) return null;
            return ah.getMyData();
        }

        public void onClose() {
            if (!Config.LOG_RENT_CHANGES) return;

            float cur_rent = getRentPrice();
            if (cur_rent == rent0) return;

            if (apartments == null) return;
            LogEntry le = apartments.getLogEntry();
            if (le == null) return;

            String comment = S.g(R.string.rent) +" ( " +
                    ((rent0 <= 0)
                            ? rmvPrice0FromVal(cur_rent, true)
                            : rmvPrice0FromVal(rent0, true) + " -> " + rmvPrice0FromVal(cur_rent, true)) +
                    " )";

            le.addComment(comment, id);
            rent0 = cur_rent;
        }

        public void setNewTenant() {_ditails = new ArrayList<>();}

        public boolean isEmpty() {
            if (_ditails == null) return true;
            if (_ditails.size() == 0) {
                if (    started == null ||
                        started.isEmpty() ||
                        started.equals("??-??-??")) return true;
                return false;
            }
            return false;
        }

        public boolean haveDitalis() { return (_ditails != null && _ditails.size() > 0); }

        public boolean haveName(String newEditName) {
            if (_ditails == null) return false;
            if (_ditails.size() == 0) return false;
            for (Ditail td : _ditails) {
                if (td.getName().equals(newEditName)) {
                    return true;
                }
            }
            return false;
        }

        public void addDitalis(String editTenantNameStr) {
            _ditails.add(new Ditail(editTenantNameStr));
        }

        public void rmvDitalis(int index) {
            _ditails.remove(index);
        }

        public List getDitales() {
            return _ditails;
        }

        void updateBackPhoneNumber() {
            if (_ditails == null) return;
            for (Ditail td : _ditails) {
                if (td == null) continue;
                td.updateBackPhoneNumber();
            }
        }

        // Converts the names list into ditails
        void ChkNames2Ditales() {
            if (names != null) {
                _ditails = new ArrayList<>();
                for (int j = 0; j < names.size(); j++) {
                    _ditails.add(new Ditail(names.get(j)));
                }
                names = null;
                return;
            }
        }

        Tenant(Apartments parent, Tenant copy_this) {
            int new_id;
            if (copy_this != null) {
                new_id = copy_this.getNewId();
            } else {
                new_id = 1;
            }
            init(parent, new_id);
        }

        int getNewId() {return ++apartments.max_id; }

        public void updadteAutoAlerts() {
            updadteAutoAlertsNextPay();
            updadteAutoAlertsContract();
            updadteAutoAlertsDebt();
        }

        public Apartments.AlertHndl updadteAutoAlertsDebt() {
            try {
                if (!SP.en_debt_alert.get()) return null;

                // Add auto alerts for debt
                DebtHndl dh = getDebtHndl();
                if (dh != null && dh.isMinus()) {
                    Utils.MyDate when = new Utils.MyDate();
                    when.addDays(2);

                    String key = "ten_" + id + "_debt_" + dh.getInt1();
                    Integer type = 1;
                    String message = getNameStr() + " " + S.g(R.string.debt) + "(" + dh.getCurrency() + ")";
                    Pair<Integer, String> title = new Pair(type, S.g(R.string.payment_or_deposit));
                    return apartments.updadteAutoAlert(id, key, title, message, when);
                }
            } catch (Exception e) {
                DB._log(Utils.Exp2Str(1220, e));
            }
            return null;
        }

        private void updadteAutoAlertsContract() {
            if (getEnded() == null) return;
            if (getEnded().equals("??-??-??")) return;

            // Add auto alerts for the end of the contract
            for (int i = 0; i < 2; i++) {
                String key = "ten_" + id + "_end_" + i + "_" + getEnded();
                Utils.MyDate when = new Utils.MyDate(getEnded());

                if (i == 0) when.addMonths(-1);

                if ((i == 0 ? SP.lease_renewal_alert : SP.end_of_contract_alert).get()) {
                    String message = S.g(
                            (i == 0 ?
                                    R.string.end_of_contract_alert0
                                    : R.string.end_of_contract_alert1),
                            getNameStr());

                    if (i == 1) message += "\n" + "(" + Utils.dateToShow(getEnded()) + ")";

                    Integer type = 0;
                    if (apartments != null) {
                        Pair<Integer, String> title = new Pair<>(type, S.g(R.string.contract_with_0, apartments.getCurTenantInfo().getNameStr()));
                        apartments.updadteAutoAlert(id, key,
                                title,
                                message, when);
                    }
                }
            }
        }

        private void updadteAutoAlertsNextPay() {
            // Add auto alerts for next payment status
            CurPaymentHndl[] pa_all = getPaymentHndl();
            Map m = new HashMap<String, SortedMap<PaymentType, CurPaymentHndl>>();
            for (CurPaymentHndl pa : pa_all) {
                Utils.MyDate nextPayDate = pa.getDynNextPay();
                if (nextPayDate == null) continue;
                String nextPayDateStr = nextPayDate.toString();

                if (!pa.needToPay(true)) continue;

                //Gen alert string
                if (pa.payWithCheck()) {
                    String alertMassage =
                            S.g(R.string.deposit_check_of_0, getNameStr()+","+pa.getTxtPrice(),
                                    Utils.MyDate.getMonthNStr(pa.getNext()),
                                    pa.getCheckInfo());

                    String key = "ten_"+ id +"_"+ pa.getPaymentType() +"_"+nextPayDateStr;
                    Integer type = 1;

                    if (apartments != null) {
                        Pair<Integer, String> title = new Pair<>(type,
                                S.g(R.string.payment_or_deposit));
                        apartments.updadteAutoAlert(id, key, title,
                                alertMassage, nextPayDate);
                    }
                } else {
                    if (!m.containsKey(nextPayDateStr)) {
                        m.put(nextPayDateStr, new TreeMap<PaymentType, CurPaymentHndl>());
                    }
                    ((SortedMap)m.get(nextPayDateStr)).put(pa.getPaymentType(), pa);
                }
            }
            for (Object nextPayDateStr : m.keySet()) {
                SortedMap<PaymentType, CurPaymentHndl> m1 = (SortedMap)m.get(nextPayDateStr);
                String key = "";
                String alertMassageBills = "";
                for (PaymentType pt : m1.keySet()) {
                    CurPaymentHndl pa = m1.get(pt);

                    key += pt;
                    String billName = pa.getPayVarName();

                    if (!alertMassageBills.contains(billName)) {
                        if (!alertMassageBills.isEmpty()) alertMassageBills += "/";
                        alertMassageBills += billName;
                    }
                }
                key = "ten_"+ id +"_"+key+"_"+nextPayDateStr;
                Utils.MyDate when = new Utils.MyDate((String)nextPayDateStr);
                String alertMassage = S.g(R.string.bill_of_0, getNameStr(),
                                                          alertMassageBills,
                                                          Utils.MyDate.getMonthNStr((String)nextPayDateStr));
                if (apartments != null) {
                    Pair<Integer, String> title = new Pair<>(1, S.g(R.string.payment_or_deposit));
                    apartments.updadteAutoAlert(id, key, title,
                            alertMassage, when);
                }
            }
        }

        public LogEntry getFirstCntLog(CounterType ct) {return _getFirstCntLog(ct);}

        private StatusBar getStatusBar(boolean curOnly) {
            StatusBar statusBar = null;
            PaymentStat paymentStat = getPaymentStat();

            if(curOnly) {
                statusBar = null;
            } else {
                statusBar = new StatusBar(S.g(R.string.undef_status), true, StatusBarType.undefParams, 0, R.anim.fade_in);
            }

            CurPaymentHndl[] ph = getPaymentHndl();

            // ih_min: payment with the latest previous date, ih_max: payment with the earliest next date
            int ih_min = -1;
            int ih_max = -1;
            for (int i = 0; i < ph.length; i++) {
                if (curOnly) {
                    BillStat billStat = ph[i].getBillStat();
                    if(billStat != null && !billStat.isInCurBillStat()) continue;
                }

                if (ph[i].needToPay(true)) {
                    String ttl = ph[i].getPrev();
                    if (ttl != null && !ttl.equals("??-??-??")) {
                        Utils.MyDate a = new Utils.MyDate(ttl);
                        if (ih_min != -1) {
                            ttl = ph[ih_min].getPrev();
                            Utils.MyDate b = new Utils.MyDate(ttl);
                            if (b.getTimeInMillis() < a.getTimeInMillis()) {
                                ih_min = i;
                            }
                        } else {
                            ih_min = i;
                        }
                    }

                    ttl = ph[i].getNext();
                    if (ttl != null && !ttl.equals("??-??-??")) {
                        Utils.MyDate a = new Utils.MyDate(ttl);
                        if (ih_max != -1) {
                            ttl = ph[ih_max].getNext();
                            Utils.MyDate b = new Utils.MyDate(ttl);
                            if (b.getTimeInMillis() <= a.getTimeInMillis()) {
                                continue;
                            }
                        }
                        ih_max = i;
                    }
                }
            }

            String minVarName = null;
            String maxVarName = null;

            for (int i = 0; i < ph.length; i++) {
                if (ih_min >= 0 && ph[i].getPrev().equals(ph[ih_min].getPrev())) {
                    if (minVarName==null) {
                        minVarName = ph[i].getPayVarName();
                    }else{
                        minVarName+=","+ph[i].getPayVarName();
                    }
                }
                if (ih_max >= 0 && ph[i].getNext().equals(ph[ih_max].getNext())) {
                    if (maxVarName==null) {
                        maxVarName = ph[i].getPayVarName();
                    }else{
                        maxVarName+=","+ph[i].getPayVarName();
                    }
                }
            }

            String max = null;
            if (ih_max!=-1) {
                max = ph[ih_max].getDynNextPay().toString();
            }else max = "??-??-??";

            if (max.equals("??-??-??")) return statusBar;

            Utils.MyDate next_date = new Utils.MyDate(max);

            String sndBillMsgInfo = paymentStat.getSndBillMsgInfo();
            if (sndBillMsgInfo != null && !sndBillMsgInfo.isEmpty()) {
                return new StatusBar(sndBillMsgInfo, true, StatusBarType.need2Pay2, next_date.daysAgoAbs(),0);
            }

            if(ih_max!=-1) {
                Utils.MyDate waitDate = getDebtNextAlert();
                if (waitDate != null && (waitDate.getTimeInMillis() > 0) && (waitDate.getTimeInMillis() < next_date.getTimeInMillis())) {
                    return new StatusBar(
                            S.g(R.string.wait_for_debt) + ":" + waitDate.getDateFromNow(),
                            true, StatusBarType.need2Pay1, waitDate.daysAgo(),0);
                }

                if (next_date.canPay()) {
                    String title = S.g((ph[ih_max].payWithCheck() ? R.string.wait_for_deposit : R.string.wait_for_pay)) + ":" + next_date.getDateFromNow();
                    return new StatusBar(title, true, StatusBarType.need2Pay1, next_date.daysAgo(), 0);
                } else {
                    return new StatusBar(S.g(R.string.next_bill_0, next_date.getDateFromNow()), false, StatusBarType.need2Pay0, next_date.daysAgoAbs(), 0);
                }
            }else{
                return statusBar;
            }

        }

        // earliest log entry with a reading of the given counter, not before the tenant's start date
        public LogEntry _getFirstCntLog(CounterType ct){
            String started = getStarted();
            if (started==null || started.equals("??-??-??")) return null;
            long tt = Utils.strDateToMsec(started);
            long cur_tt = -1;
            LogEntry out = null;
            if (apartments!=null && apartments.log != null) {
                for (LogEntry le : apartments.log) {
                    if(le!=null && le.counterType2Val!=null){
                        if (!le.counterType2Val.containsKey(ct)) continue;
                        long tt2 = Utils.strDateToMsec(le.date);
                        if (tt2>=tt && (out==null || cur_tt<=0 || cur_tt > tt2)){
                            out = le;
                            cur_tt = tt2;
                        }
                    }
                }
            }
            return out;
        }

        public boolean isLast() {
            return (apartments==null || apartments.getLastTenantInfo() == this);
        }

        public boolean isCurTenant() {
            return (this==apartments.getCurTenantInfo());
        }

        public void setCurTenant() {
            apartments._cur_tenant = this;
            return;
        }

        public String getStarted() {
            return started == null ? "??-??-??" : started;
        }

        public void setStarted(String date) {
            started = date;
        }

        String getNormPhone() {
            return Utils.getContactNormNumber(getNameStr(true));
        }

        String getPhone(String defPhone) {
            String name = getNameStr(true);
            String phone = Utils.getContactNumber(name);
            return (phone != null) ? phone : defPhone;
        }

        String getNameStr() {
            return getNameStr(false);
        }

        String getNameStr(boolean orig) {
            if (_ditails == null || _ditails.size() == 0) return "?";
            return _ditails.get(0).getName(orig);
        }

        String getNameStr(int idx, boolean orig) {
            if (_ditails == null || _ditails.size() == 0) return null;
            Ditail ditail = (idx < _ditails.size()) ? _ditails.get(idx) : _ditails.get(0);
            return ditail.getName(orig);
        }

        String getNamesStr() {
            if (_ditails == null || _ditails.size() == 0) return "";
            String names = null;
            for (Ditail ditail : _ditails) {
                if (names != null) {
                    names += " , " + ditail.getName();
                } else {
                    names = ditail.getName();
                }
            }
            return "" + names;
        }

        boolean getNotToPayDefault(CounterType counterType) {
            if (apartments == null) return false;
            if (!apartments.isNormAprtmnt()) return false;
            return !(apartments.getCountsInfo(counterType).getCurCounterInfo().getIntVal() > 0.0);
        }



        public class Ditail{

            @SerializedName("n") @Keep String _nik;
            @SerializedName("o") @Keep String _orig;
            @SerializedName("p") @Keep String _backNormPhone;

            public Ditail(String name){
                _orig = name;
            }

            public String getName(boolean orig) {
                return orig ? _orig : getName();
            }

            public String getNumber() {
                return Utils.getContactNumber(_orig);
            }


            @Override
            public String toString() {
                return "Ditail{" +
                        "_nik='" + _nik + '\'' +
                        ", _orig='" + _orig + '\'' +
                        ", _backNormPhone='" + _backNormPhone + '\'' +
                        "}";
            }

            public String getBackNormPhone() {
                return _backNormPhone;
            }
            public String getNormPhone() {
                return Utils.getContactNormNumber(_orig);
            }

            public String getBoth() {
                return getBoth(false);
            }

            public String getBoth(boolean orig) {
                if (_nik != null && !_nik.trim().equals(_orig.trim())) {
                    if (orig || !_orig.contains(_nik)) {
                        return _nik+ "(" + _orig + ")";
                    } else return _nik;
                } else {
                    return _orig;
                }
            }

            public String getName() {
                return (_nik == null) ? _orig : _nik;
            }

            public void setNik(String nik) {
                this._nik = nik.trim();
            }

            boolean needNik(){
                if(_nik!=null) return false;
                String only_txt = _orig.replaceAll("\\d","");
                return (only_txt.trim().split("\\s+").length>1);
            }

            public String getOrig() {
                return _orig;
            }

            public String getNik() {
                return _nik;
            }

            public void updateBackPhoneNumber() {
                String nn = getNormPhone();
                if (nn!=null && !nn.isEmpty()) {
                    _backNormPhone = nn;
                }
            }

            public String getNotFoundTitle() {
                String title = S.g(R.string.contact_not_found, getBoth(true));
                if (getNormPhone() != null) title +="\n("+ getNormPhone()+")";
                if (getBackNormPhone() != null) title +="\n("+ getBackNormPhone()+")";
                return title;
            }
        }

        public CurPaymentHndl getPaymentHndl(PaymentType paymentType) {
            CurPaymentHndl[] ph = getPaymentHndl();
            for (CurPaymentHndl payment : ph) {
                if (payment.getPaymentType().equals(paymentType)) return payment;
            }
            return null;
        }

        CurPaymentHndl AddNewExtraPayment() {
            CurPaymentHndl[] ph = getPaymentHndl(true);
            for (CurPaymentHndl payment : ph) {
                if (payment.isEnabled()) continue;
                return payment;
            }
            return null;
        }

        public CurPaymentHndl[] getPaymentHndl() {
            return getPaymentHndl(false);
        }


        public CurPaymentHndl[] getPaymentHndl(boolean getDisabled) {
            CurPaymentHndl[] ph = new CurPaymentHndl[14];
            ph[0]= new CurPaymentHndl(Tenant.s_rent_str, false, PaymentType.r, CounterType.non);
            ph[1] = new CurPaymentHndl(Tenant.s_elect_str, getNotToPayDefault(CounterType.e), PaymentType.e, CounterType.e);
            ph[2] = new CurPaymentHndl(Tenant.s_water_str, getNotToPayDefault(CounterType.w), PaymentType.w, CounterType.w);

            ph[3] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a,  CounterType.non);
            ph[4] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a0, CounterType.non);
            ph[5] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a1, CounterType.non);
            ph[6] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a2, CounterType.non);
            ph[7] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a3, CounterType.non);
            ph[8] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a4, CounterType.non);
            ph[9] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a5, CounterType.non);
            ph[10] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a6, CounterType.non);
            ph[11] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a7, CounterType.non);
            ph[12] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a8, CounterType.non);
            ph[13] = new CurPaymentHndl(Tenant.s_prop_tax_str, true, PaymentType.a9, CounterType.non);

            List<CurPaymentHndl> phs = new ArrayList<>();
            for (CurPaymentHndl p : ph) {
               if (p.isEnabled()||getDisabled) phs.add(p);
            }

            return phs.toArray(new CurPaymentHndl[phs.size()]);
        }

        public CurPaymentHndl getPaymentHndl(CounterType counterType) {
            CurPaymentHndl[] ph = getPaymentHndl();
            for (CurPaymentHndl payment : ph) {
                if (payment.getCounterType().equals(counterType)) return payment;
            }
            return null;
        }

        public PaymentStat getPaymentStat() {
            return new PaymentStat();
        }

        // without an explicit end date, the contract renews yearly from the start date
        String getEnded() {
            if (ended!=null) return ended;
            if (started==null || started.equals("??-??-??")) return "??-??-??";
            Utils.MyDate prev = new Utils.MyDate(started);
            Utils.MyDate next = new Utils.MyDate();
            do{
                prev.addYears(1);
            }while (prev.getTimeInMillis() <= next.getTimeInMillis());
            prev.addDays(-1);
            return prev.toString();
        }


        public void setEnded(String date) {
            ended = date;
        }

        void init(Apartments db, int idx) {
            apartments = db;
            id = idx;
            ChkNames2Ditales();
            updateBackPhoneNumber();
            chkLongPs();
            rent0 = getRentPrice();
        }

        public float getRentPrice() {
            CurPaymentHndl ph = getPaymentHndl(PaymentType.r);
            float val = ph!=null ? ph.getPrice() : 0;
            return (val<0)? 0 : val;
        }

        void chkLongPs() {
            if (ps == null) return;
            String date = ps.date;
            if (date == null || date.equals("??-??-??")) return;
            if(apartments.getCurTenantInfo() != this) return;
            long daysAgo = Utils.MyDate.daysAgoAbs(date);
            if(daysAgo > Config.DAYS_PS_RELEVANT){
                ps = new PS();
                Analytics.send(Analytics.Category.Warn, "NewPs(" + daysAgo + ")");
            }

        }

        public DebtHndl getDebtHndl() {
            return new DebtHndl(this);
        }

        public boolean isShouldPayWithMissingCounters() {
            for (CurPaymentHndl ph : getPaymentHndl())
                if (ph.needToPay(false) && ph.getCounterType() != CounterType.non && apartments.getCountsInfo(ph.getCounterType()).needUpdate()) return true;
            return false;
        }

        private void onDebtChanged(float old_data, float new_data) {
            if (new_data != old_data) {
                String alert_new_txt = DB.balanceOrDebtTxt(new_data > 0);
                String alert_old_txt = DB.balanceOrDebtTxt(old_data > 0);

                String new_data_abs = Utils.getCurrencyAbs(new_data);
                String old_data_abs = Utils.getCurrencyAbs(old_data);

                String log_txt = "";
                // A zero old value logs only the new amount; a zero new value logs the old amount
                // followed by "-> 0".
                if (old_data==0){
                    log_txt = alert_new_txt + " " + new_data_abs;
                }else if (new_data==0){
                    log_txt = alert_old_txt + " " + old_data_abs+" -> 0";
                }else if (alert_new_txt.equals(alert_old_txt)){
                    log_txt = alert_new_txt+String.format(" %s -> %s ",old_data_abs,new_data_abs);
                }else{
                    log_txt = alert_old_txt + " " + old_data_abs+" -> "+alert_new_txt + " " + new_data_abs;
                }
                apartments.getLogEntry(Utils.getCurDateStr()).addComment(log_txt, this.id);
            }

            MainActivity.getInst().onDebtChanged(this, old_data, new_data);
        }

        class DebtHndl {
            final Tenant tenant;

            DebtHndl(Tenant tenant) {
                this.tenant = tenant;
            }

            public boolean isZero() {
                String strVal = getStrVal();
                return strVal == null || strVal.isEmpty() || strVal.trim().equals("0") || strVal.trim().equals("0.0");
            }

            String getDebt() {
                return (debt != null && !debt.isEmpty()) ? debt : "0";
            }

            public void setVal(String newDebt, boolean isDebt, boolean replace) {
                float prevSignVal = getSignVal();
                if (!Config.SIMULATE_EXC) {
                    try {
                        Float.parseFloat(newDebt.replaceAll("^[-+]", ""));
                    } catch (Exception e) {
                        Utils.getCustomDialog(new Analytics.CatStr("illegal_debt"),
                                S.g(R.string.illegal_value) + "(" + newDebt + ")").setPositiveButton(R.string.ok, null)
                                .show();
                        return;
                    }
                }
                if (!replace && !isZero() && !getBillStat().isInCurBillStat()) {
                    // add the new value to the current debt/balance
                    double addVal = getIntVal(isDebt, newDebt);
                    setVal(getIntVal(isMinus(), getDebt()) + addVal, true);
                } else {
                    // a leading "+" marks a balance, otherwise it is a debt
                    if (!newDebt.isEmpty() && !newDebt.equals("0") && !isDebt)
                        debt = "+" + newDebt;
                    else
                        debt = newDebt;
                    float newSignVal = getSignVal();
                    tenant.onDebtChanged(prevSignVal, newSignVal);
                }
            }

            private double getIntVal(boolean negative, String val) {
                return (negative ? -1 : 1) * Math.abs(Double.parseDouble(val.replaceAll("^\\+", "")));
            }

            boolean isMinus() {
                return !isPluse() && !isZero();
            }

            boolean isPluse() {
                return getDebt().startsWith("+");
            }

            public String getVar() {
                return DB.balanceOrDebtTxt(isPluse());
            }

            public void setVal(double val, boolean replace) {
                setVal("" + val, val < 0.0, replace);
            }

            public float getSignVal() {
                return getInt1() * (isMinus() ? -1 : 1);
            }

            public float getInt1() {
                return Math.abs(Float.parseFloat(getDebt().replaceAll("^[-+]", "")));
            }

            public String getStrVal() {
                return "" + getInt1();
            }

            public String getCurrency() {
                return Utils.getCurrency(getInt1());
            }

            public BillStat getBillStat() {
                return BillStat.getFromPost(debtp);
            }

            public void setBillStat(BillStat stat) {
                debtp = stat != null && !stat.isInCurBillStat();
            }

            public String BalanceOrDebtTxt() {
                return isZero() ? S.g(R.string.no_debt) : String.format("%s %s", getVar(), getCurrency());
            }

            abstract class UpdateDialog {
                private void setVal(EditText text, boolean isDebt) {
                    if (text.getText().length() > 0)
                        DebtHndl.this.setVal(text.getText().toString(), isDebt, true);
                    else
                        DebtHndl.this.setVal(getStrVal(), isDebt, true);
                }

                public void show() {
                    Utils.vib();
                    AlertDialog.Builder customDialog = Utils.getCustomDialog(new Analytics.CatStr("update_debt_balance"),
                            R.string.update_debt_balance);
                    View view = LayoutInflater.from(Utils.getContext())
                            .inflate(R.layout.update_debt_dialog_layout, null);
                    customDialog.setView(view);
                    final EditText dialogEditTextDebt = view.findViewById(R.id.cur_debt);
                    customDialog.setPositiveButton(R.string.balance, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateDialog.this.setVal(dialogEditTextDebt, false);
                            onChanged();
                        }
                    });
                    customDialog.setNegativeButton(R.string.debt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateDialog.this.setVal(dialogEditTextDebt, true);
                            onChanged();
                        }
                    });
                    customDialog.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DebtHndl.this.setVal("0", false, true);
                            onChanged();
                        }
                    });
                    dialogEditTextDebt.setHint(getCurrency());
                    customDialog.show();
                }

                abstract void onChanged();
            }
        }

        class CurPaymentHndl {
            final boolean _notToPayDefault;
            final CounterType _counterType;
            final String _payVarName;
            final PaymentType _paymentType;

            Tenant getTenant() {
                return Tenant.this;
            }

            public CurPaymentHndl(String payVarName, boolean notToPayDefault,
                                  PaymentType paymentType, CounterType countType) {
                _paymentType = paymentType;
                _payVarName = payVarName;
                _counterType = countType;
                _notToPayDefault = notToPayDefault;
            }
            public CounterType getCounterType(){
                return _counterType;}
            String getVarKey() {
                return _paymentType.toString();
            }

            PaymentType getPaymentType() {
                return _paymentType;
            }

            public String toString() {
                return getPayVarName() + "->" + getNext();
            }

            PMVar getPMVar(boolean create) {
                if (create) {
                    if (null == pm) pm = new HashMap<String, PMVar>();
                    if (!pm.containsKey(getVarKey()))
                        pm.put(getVarKey(), new PMVar(_notToPayDefault));
                    return pm.get(getVarKey());
                } else
                    return (pm != null && pm.containsKey(getVarKey())) ? pm.get(getVarKey()) : null;
            }

            public Utils.MyDate getDynNextPay() {
                String nextStrDate = getNext();
                return Utils.getDynNextPay(nextStrDate, getBillStat());
            }

            String getCheckInfo() {
                try {
                    String nextPayStr = getNext();
                    String endStr = getEnded();
                    if ((nextPayStr == null) || nextPayStr.equals("??-??-??") || (endStr == null) || endStr.equals("??-??-??"))
                        return "???";
                    if (endStr.equals(nextPayStr))
                        return Tenant.s_single_check_str;

                    Date nextPayDate = Utils.parseDateBase(nextPayStr);
                    Date endDate = Utils.parseDateBase(endStr);

                    Calendar cal1 = new GregorianCalendar();
                    cal1.setTime(nextPayDate);
                    Calendar cal2 = new GregorianCalendar();
                    cal2.setTime(endDate);

                    int numMonthofCheckes = cal2.get(Calendar.MONTH) - cal1.get(Calendar.MONTH);
                    numMonthofCheckes += (cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR)) * 12;
                    numMonthofCheckes -= 1;
                    numMonthofCheckes = numMonthofCheckes > 0 ? numMonthofCheckes : 0;

                    if (numMonthofCheckes < 0)
                        return "??.(" + endStr + "," + started + ")";

                    int numChecks = numMonthofCheckes / getFreq();

                    if (numChecks == 0)
                        return S.g(R.string.last_check);

                    return S.g(R.string.more_0_checkes, numChecks);
                } catch (ParseException e) {
                    DB._log(Utils.Exp2Str(1090, e));
                    e.printStackTrace();
                }
                return "?-?-?";
            }

            boolean payWithCheck() {
                PMVar pmVar = getPMVar(false);
                return (null != pmVar) && pmVar.payWithCheck;
            }

            boolean needToPay(boolean considerZeroPrice) {
                if (considerZeroPrice) {
                    if (getPrice() <= 0)
                        return false;
                }

                PMVar pmVar = getPMVar(false);
                if (pmVar == null) return !_notToPayDefault;
                return !pmVar.notToPay;
            }

            void setPayWithCheck(boolean payWithCheck) {
                PMVar pmVar = getPMVar(true);
                pmVar.payWithCheck = payWithCheck;
            }

            void setNotToPay(boolean notToPay) {
                PMVar pmVar = getPMVar(true);
                pmVar.notToPay = notToPay;
            }

            public int getFreq() {
                return getFreq(false);
            }

            public void setFreq(int freq) {
                PMVar pmVar = getPMVar(true);
                pmVar.freq = freq;
                pmVar.tmpFreq = -1;
            }

            public int getFreq(boolean inTmp) {
                PMVar pmVar = getPMVar(false);
                if (inTmp && pmVar != null && pmVar.tmpFreq > 0)
                    return pmVar.tmpFreq;
                return (pmVar != null && pmVar.freq != 0) ? pmVar.freq : 1;
            }

            public String updateNPosponded() {
                PMVar pmVar = getPMVar(false);
                if (null == pmVar)
                    return null;
                if (pmVar.billStat == BillStat.po) {
                    String nowDate = (pmVar.nextDate == null) ? getNext() : pmVar.nextDate;
                    Utils.MyDate nextDate = new Utils.MyDate(nowDate);
                    do {
                        nextDate.addMonths(1);
                    } while (nextDate.getTimeInMillis() <= (new Utils.MyDate()).getTimeInMillis());
                    pmVar.nextDate = nextDate.toString();
                    pmVar.billStat = null;
                    pmVar.tmpFreq = -1;
                    return S.g(R.string._0_post_to_0, getPayVarName(), pmVar.nextDate);
                }
                pmVar.billStat = null;
                return null;
            }

            public String setNextNext() {
                if (getPrev().equals("??-??-??"))
                    setPrev(Utils.getCurDateStr());

                int nowFreq = -1;
                String infoMsg = null;
                PMVar pmVar = getPMVar(false);
                // tmpFreq is read before setNext resets it to -1.
                if (pmVar != null)
                    nowFreq = pmVar.tmpFreq;
                setNext(getNextNextDate().toString());
                if (nowFreq > 1)
                    infoMsg = S.g(R.string.n_month, nowFreq);

                setPrev(Utils.getCurDateStr());
                return infoMsg;
            }

            public Utils.MyDate getNextNextDate() {
                boolean keepNextInfutureOnly = getCounterType() != CounterType.non;
                Utils.MyDate nextDate = new Utils.MyDate(getNext());
                nextDate.setDayInMonthInInit((new Utils.MyDate(getStarted())));
                int nowFreq = getFreq(true);
                do {
                    nextDate.addMonths(nowFreq);
                    if (nowFreq <= 0)
                        break;
                } while (keepNextInfutureOnly && nextDate.getTimeInMillis() <= (new Utils.MyDate().getTimeInMillis()));

                return nextDate;
            }

            public String getNext() {
                PMVar pmVar = getPMVar(false);
                if (pmVar != null && pmVar.nextDate != null)
                    return pmVar.nextDate;

                if (getPrev().equals("??-??-??"))
                    return "??-??-??";

                Utils.MyDate nextDate2 = new Utils.MyDate(getPrev());
                int freq = getFreq();
                if (freq <= 0)
                    return "??-??-??";
                nextDate2.addMonths(freq);
                return nextDate2.toString();
            }

            public void setNext(String value) {
                PMVar pmVar = getPMVar(true);
                pmVar.nextDate = value;
                pmVar.tmpFreq = -1;
                pmVar.billStat = BillStat.nu;
            }

            public boolean IsShowTmp() {
                PMVar pmVar = getPMVar(true);
                return pmVar.showTmp;
            }

            public void SetShowTmp(boolean showTmp) {
                PMVar pmVar = getPMVar(true);
                pmVar.showTmp = showTmp;
            }

            public String getPayVarName() {
                PMVar pmVar = getPMVar(true);
                return (pmVar.name != null && pmVar.name.length() > 0 ? pmVar.name : _payVarName);
            }

            public Utils.MyDate getPrevDate() {
                String prev = getPrev();
                return (null == prev || prev.equals("??-??-??")) ? new Utils.MyDate() : new Utils.MyDate(prev);
            }

            public String getPrev() {
                if (getStarted().equals("??-??-??")) return "??-??-??";
                String ret = null;

                PMVar pmVar = getPMVar(false);
                if (pmVar != null && pmVar.prevDate != null)
                    ret = pmVar.prevDate;

                if (null != ret)
                    return ret;

                if (_counterType != CounterType.non) {
                    Apartments.CountersInfo counterInfo = apartments != null ? apartments.getCountsInfo(_counterType) : null;
                    CounterInfo lastBillCounterInfo = counterInfo != null ? counterInfo.getLastBill() : null;
                    if (lastBillCounterInfo != null) {
                        if (Utils.MyDate.diff(lastBillCounterInfo.getDate(), getTenant().getStarted()) >= 0) {
                            ret = lastBillCounterInfo.getDate();
                        } else {
                            ret = getTenant().getStarted();
                        }

                        return ret;
                    }
                }

                return "??-??-??";
            }

            public void setPrev(String value) {
                PMVar pmVar = getPMVar(true);
                pmVar.prevDate = value;
            }

            public String getTxtPrice() {
                return getTxtPrice(getFreq());
            }

            public String getTxtPrice(int freq) {
                if (getCounterType().equals(CounterType.non)) {
                    String val = Utils.getCurrency(getPrice());
                    return (freq > 1) ? String.format("%s * %s", val, freq) : val;
                } else {
                    return DB.rmvPrice0FromVal(getPrice(), false);
                }
            }

            public float getPrice() {
                PMVar pmVar = getPMVar(false);
                return pmVar != null ? pmVar.value : 0;
            }


            public void setPrice(String usr, Object value, Utils.Event event) {
                float newvalue = Config.SIMULATE_EXC ? Float.valueOf(value.toString()) : 0;
                try {
                    newvalue = getPrice();
                    newvalue = Float.valueOf(value.toString());
                } catch (Exception e1) {
                    DB._log(Utils.Exp2Str(1237, e1));
                }

                PMVar pmVar = getPMVar(true);
                DB._log("0 setPrice " + pmVar.value + " -> " + newvalue + "," + usr + "," + getCounterType());

                if ((getCounterType() == CounterType.non) || getPrice() <= 0)
                    pmVar.value = newvalue;
                else {
                    DB._log("1 setPrice " + pmVar.value + " -> " + newvalue + "," + usr + "," + getCounterType());
                    if (_mainApartmentsTree.updateGlobalCounter(this, Tenant.this, newvalue, event)) {
                        pmVar.value = newvalue;
                        if (event != null) event.exec();
                    }
                }
            }


            public void setFreq(String value) {
                value = value.replaceAll(",", "").trim();
                if (value.equals("-"))
                    setFreq(-1);
                else
                    setFreq(Integer.valueOf(value));
            }

            public BillStat getBillStat0() {
                PMVar pmVar = getPMVar(false);
                return (pmVar != null) ? pmVar.billStat : BillStat.nu;
            }


            public Utils.MyDate getNextDate() {
                String nextDateStr = getNext();
                if (nextDateStr == null || nextDateStr.equals("??-??-??"))
                    return null;

                return new Utils.MyDate(nextDateStr);
            }

            public boolean canPayToday() {
                Utils.MyDate nextDate = getNextDate();
                if (null == nextDate)
                    return false;

                return nextDate.canPay();
            }

            public boolean needToPay() {
                return needToPay(true);
            }

            public BillStat getBillStat() {
                final BillStat bs = getBillStat0();
                if (bs != null && bs != BillStat.nu)
                    return bs;
                if (!needToPay())
                    return BillStat.ig;
                if (getNext() == null)
                    return BillStat.ad;
                if (!canPayToday())
                    return BillStat.no;
                return BillStat.ad;
            }

            public void setBillStat(BillStat value) {
                PMVar pmVar = getPMVar(true);
                pmVar.billStat = value;
            }

            public void setTmpFreq(int freq) {
                PMVar pmVar = getPMVar(true);
                pmVar.tmpFreq = freq;
            }

            public int getTmpFreg() {
                PMVar pmVar = getPMVar(false);
                return pmVar == null ? -1 : pmVar.tmpFreq;
            }


            public void onPrevChanged(String cal) {
                if (apartments != null && apartments.log != null) {
                    Tenant curTenantInfo = apartments.getCurTenantInfo();
                    if (null != curTenantInfo) {
                        LogEntry lastLogEntry = null;
                        for (LogEntry logEntry : apartments.log) {
                            if ((null != logEntry.counterType2Val) && logEntry.counterType2Val.containsKey(_counterType) && apartments.getTenantByDate(logEntry.date, true) == curTenantInfo) {
                                if (Utils.strDateToMsec(logEntry.date) <= Utils.strDateToMsec(cal)) {
                                    lastLogEntry = lastLogEntry == null ? logEntry :
                                            (Utils.strDateToMsec(logEntry.date) >= Utils.strDateToMsec(lastLogEntry.date)) ? logEntry : lastLogEntry;
                                } else {
                                    logEntry.setBill(_counterType, false);
                                }
                            }
                        }

                        if (lastLogEntry != null)
                            lastLogEntry.setBill(_counterType, true);
                    }

                }
                setPrev(cal);
            }

            public void SetName(String name) {
                PMVar pmVar = getPMVar(true);
                pmVar.name = name;
            }

            public boolean isEnabled() {
                if (!isExtraPayment())
                    return true;
                if (Math.abs(getPrice()) >= 0.01)
                    return true;
                if (!getPayVarName().equals(S.g(R.string.extra_payment)))
                    return true;
                if (IsShowTmp())
                    return true;
                return false;
            }

            public boolean isExtraPayment() {
                switch (getPaymentType()) {
                    case r:
                    case e:
                    case d:
                    case w:
                        return false;
                    case a:
                    case a0:
                    case a1:
                    case a2:
                    case a3:
                    case a4:
                    case a5:
                    case a6:
                    case a7:
                    case a8:
                    case a9:
                    default:
                        return true;
                }
            }


            public void Delete() {
                pm.remove(getVarKey());
            }
        }

        class PaymentStat {
            String getSndMsgInfo() {
                final String sndMsg = getMsg();
                if (sndMsg == null) {
                    return "";
                }
                _log("dbgsms 60");
                return S.g(R.string.message_amant_0_send_at_0, getSndAmountTxt(), getDate()) + "\n";
            }

            String getMsg() {
                return Tenant.this.ps == null ? null : Tenant.this.ps.sndMsg;
            }

            String getDate() {
                return Tenant.this.ps == null ? "??-??-??" : Tenant.this.ps.date;
            }

            boolean isBillSended(String which) {
                return (Tenant.this.ps != null) && (Tenant.this.ps.which != null) && Tenant.this.ps.which.contains(which);
            }

            boolean isWaitForPaid() {
                return (Tenant.this.ps != null) && (Tenant.this.ps.paidAmount < 0);
            }

            int getSndAmountVal() {
                return Tenant.this.ps == null ? 0 : Tenant.this.ps.sndAmount;
            }

            void setPayWithCheckPayed(TenantBillsListAdapter.BillInfo bi, String place) {
                final String tmp_assrt_str = "setPayWithCheckPayed";
                Utils.Assert(bi.payWithCheck(), 10002, tmp_assrt_str + "1" + place);

                boolean found = false;
                final CurPaymentHndl[] curPaymentHndls = Tenant.this.getPaymentHndl();
                for (CurPaymentHndl curPaymentHndl : curPaymentHndls)  {
                    if (curPaymentHndl.getPayVarName().equals(bi.getVar())) {
                        Utils.Assert(!found, 10003, tmp_assrt_str + "2" + place);
                        final LogEntry logEntry = Tenant.this.apartments.getLogEntry(Utils.getCurDateStr());
                        curPaymentHndl.setNextNext();

                        Tenant.this.ps = new PS();
                        Tenant.this.ps.date = Utils.getCurDateStr();
                        Tenant.this.ps.sndAmount = Tenant.this.ps.paidAmount = (int) curPaymentHndl.getPrice();

                        final String op = bi.getPrev() == null ? new Utils.MyDate().getMonthNStr() : bi.getPrev().getMonthNStr();

                        logEntry.updateReport(Tenant.this.id, RecordType.pay_by_check_opt, bi.getValFull(),
                                S.g(R.string.pay_by_check_opt_for, bi.getVar(), op).trim());
                        found = true;
                    }
                }
                Utils.Assert(found, 10004, tmp_assrt_str + "3" + place);
                Utils.playCashRegisterSoundEffect(tmp_assrt_str);
            }

            void setPaid(String which, int paidAmount, int debt, double price_debug) {
                if (Tenant.this.ps == null) {
                    Tenant.this.ps = Tenant.this.new PS();
                }
                Tenant.this.ps.which = which;
                Tenant.this.getDebtHndl().setVal(debt, false);

                final LogEntry logEntry = Tenant.this.apartments.getLogEntry(Utils.getCurDateStr());

                String which_upd = null;
                final PaymentStat paymentStat = Tenant.this.getPaymentStat();

                final CurPaymentHndl[] curPaymentHndls = Tenant.this.getPaymentHndl();
                for (CurPaymentHndl curPaymentHndl : curPaymentHndls) {
                    if (paymentStat.isBillSended(curPaymentHndl.getPayVarName())) {
                        String infoMsg = curPaymentHndl.setNextNext();
                        which_upd = (which_upd == null ? "" : which_upd + ",") + curPaymentHndl.getPayVarName();
                        if (infoMsg != null) {
                            which_upd += "(" + infoMsg + ")";
                        }
                        if (curPaymentHndl.getCounterType() != CounterType.non) {
                            Tenant.this.apartments.getCountsInfo(curPaymentHndl.getCounterType()).setBill();
                        }
                    }
                    final String c = curPaymentHndl.updateNPosponded();
                    if (c != null) {
                        logEntry.addComment(c, Tenant.this.id);
                    }
                }
                if (which_upd == null) {
                    which_upd = which;
                }

                if (price_debug != 0) {
                    logEntry.updateReport(Tenant.this.id, RecordType.payed_0_on_0, price_debug, which_upd);
                }
                Tenant.this.ps.date = Utils.getCurDateStr();
                Tenant.this.ps.which = null;
                Tenant.this.ps.sndMsg = null;
                Tenant.this.ps.paidAmount = paidAmount;
                Tenant.this.ps.sndAmount = paidAmount - debt;
                Utils.playCashRegisterSoundEffect("setPaid");
            }

            void sendMsg(String msg, int sndAmount, String which) {
                if (Tenant.this.ps == null) {
                    Tenant.this.ps = Tenant.this.new PS();
                }
                Tenant.this.ps.which = which;
                Tenant.this.ps.sndMsg = msg;
                Tenant.this.ps.date = Utils.getCurDateStr();
                Tenant.this.ps.sndAmount = sndAmount;
                Tenant.this.ps.paidAmount = -1;
            }

            public String getSndBillMsgInfo() {
                return isWaitForPaid() ? getSndMsgInfo() : null;
            }

            boolean isSndBillMsgInfo() {
                if (!isWaitForPaid()) {
                    return false;
                }
                final String sndBillMsg = getSndMsgInfo();
                if ((sndBillMsg != null) && (!sndBillMsg.isEmpty())) {
                    return true;
                }
                return false;
            }

            String getSndAmountTxt() {
                return Utils.getCurrency(getSndAmountVal());
            }
        }

    }

    @Keep
    enum BillStat {
        nu, //the default, need to check due date
        ig, //ignore due date
        ad,
        no, //not yet due date
        po, //postpone, should update the nextDate
        pr;

        static BillStat getFromPost(boolean withNo) {
            return withNo ? no : ad;
        }

        public boolean isInCurBillStat() {
            return (equals(ad) || equals(pr));
        }
    }

    public static class LogEntry {
        @Keep @SerializedName("T") public Map<Integer, TenentLog> tenentId2Comment = null;
        @Keep public final String date;
        @Keep @SerializedName("R") public Map<Integer, Set<ReportLog>> tenentId2Report = null;
        @Keep @SerializedName("C") public Map<CounterType, String> counterType2Val = null; //value starting with $ indicates there was a bill
        transient Apartments apartments = null;

        public String updateReport(Integer tentantId, RecordType recordType, double price_, String which) {
            if (tenentId2Report == null) {
                tenentId2Report = new HashMap<Integer, Set<ReportLog>>();
            }
            if (!tenentId2Report.containsKey(tentantId)) {
                tenentId2Report.put(tentantId, new HashSet<ReportLog>());
            }
            final ReportLog reportLog = new ReportLog(recordType, price_, which);
            tenentId2Report.get(tentantId).add(reportLog);
            return reportLog.getOrigComment();
        }

        public String updateReport(Integer tentantId, RecordType recordType, String price_, String which) {
            price_ = price_.replaceAll("\\D+", "");

            if (price_.length() == 0) {
                return "";   //no add to report
            }
            return updateReport(tentantId, recordType, Utils.parseDouble(price_), which);
        }

        public class ReportLog {
            @Keep @SerializedName("T") RecordType recordType = null;
            @Keep @SerializedName("P") double price = 0;
            @Keep @SerializedName("S") String subject = null;
            public ReportLog(RecordType recordType_, double price_, String subject_) {
                recordType = recordType_;
                price = price_;
                subject = subject_;
                DB.g_refresh_cnt++;
            }
            public String getOrigComment() {
                switch (recordType) {
                    case payed_0_on_0:
                        return S.g(R.string.payed_0_on_0, Utils.double2Str(price), subject);
                    case pay_by_check_opt:
                        return S.g(R.string.pay_by_check_opt, Utils.getCurrency(Utils.double2Str(price)), subject.split("\\s")[0], subject.split("\\s")[2]);
                    case manual_add:
                      return String.format("%s ( %s %s )", subject, S.g(price >= 0 ? R.string.revenue : R.string.expenses), Utils.getCurrency(price));
                }
                return null;
            }
            public double getPrice() { return price; }
            public String getSubject() { return subject; }

            public boolean isIncomes() {
                switch (recordType) {
                case pay_by_check_opt:
                case payed_0_on_0:
                    return true;
                default:
                    return getPrice() > 0;
                }
            }

        }
       public class TenentLog {
            @Keep @SerializedName("C") String comment;
           boolean isEmpty() { return comment == null; }
       }

        public LogEntry(Apartments apartments_, String date_) {
            this.apartments = apartments_;
            date = date_;
            if (date == null) {
                Utils.showAlert(new Utils.AlertParm("A").setLastLifeCycle("A_" + MainActivity._last_life_cycles)
                        .setLast_dialog(Utils.last_dialog).setExcpId(1028L).setMsg("date == null")
                        .setLogBuf(Utils.LogBufer.ToStr()));
            }
        }
        boolean isEmpty() {
            return isEmpty(true);
        }
        boolean isEmpty(boolean checkCounters) {
            final boolean rep = tenentId2Report == null || tenentId2Report.size() == 0;
            final boolean com = tenentId2Comment == null || tenentId2Comment.size() == 0;
            final boolean count = counterType2Val == null || counterType2Val.size() == 0;

            return checkCounters ? (count && rep && com) : (rep && com);
        }
        void init(Apartments apartments_) {
            apartments = apartments_;
        }
        void addComment(String comment, int id) {
            if (comment == null) {
                return;
            }
            comment = comment.trim();
            if (comment.isEmpty()) {
                return;
            }
            if (tenentId2Comment == null) {
                tenentId2Comment = new HashMap<Integer, TenentLog>();
            }
            if (tenentId2Comment.get(id) == null) {
                tenentId2Comment.put(id, new TenentLog());
            }

            if (tenentId2Comment.get(id).comment == null) {
                tenentId2Comment.get(id).comment = comment;
            } else {
                tenentId2Comment.get(id).comment = comment + "\n*" + tenentId2Comment.get(id).comment;
            }
        }
        void delComment(int id_) {
            if (tenentId2Comment != null) {
                if (tenentId2Comment.containsKey(id_)) {
                    tenentId2Comment.get(id_).comment = null;
                    if (tenentId2Comment.get(id_).isEmpty()) {
                        tenentId2Comment.remove(id_);
                    }
                    if (tenentId2Comment.size() == 0) {
                        tenentId2Comment = null;
                    }
                }
            }
        }
        void updateCounter(CounterType counterType, String val, boolean isBill) {
            if ((val == null) || (val.isEmpty())) {
                if (counterType2Val != null) {
                    counterType2Val.remove(counterType);
                    if (counterType2Val.size() == 0) {
                        counterType2Val = null;
                    }
                }
                return;
            }

            if (counterType2Val == null) {
                counterType2Val = new HashMap<CounterType, String>();
            }

            getBill(counterType);

            counterType2Val.put(counterType, (isBill ? "$" : "") + val.replaceAll("\\$", ""));
        }
        String getComment(int id_, boolean with_reports) {
            String out = null;
            if ((tenentId2Comment != null) && tenentId2Comment.containsKey(id_)) {
                out = tenentId2Comment.get(id_).comment;
            }

            if (with_reports && (tenentId2Report != null) && tenentId2Report.containsKey(id_)) {
                for (ReportLog reportLog : tenentId2Report.get(id_)) {
                    if (reportLog == null) {
                        continue;
                    }
                    out = (out == null ? "" : out + "\n") + reportLog.getOrigComment();
                }
            }
            return out;
        }
        boolean testCounterValid(CounterType counterType) {
            return (counterType2Val != null) && counterType2Val.containsKey(counterType) &&
                    (counterType2Val.get(counterType).length() > 0);
        }
        public String get_Date() {
            return date;
        }


        String getCounterVal(CounterType counterType) {
            return (counterType2Val != null) && counterType2Val.containsKey(counterType) ? counterType2Val.get(counterType).replace('$', ' ') : "?";
        }
        public void setBill(CounterType counterType, boolean isToPay) {
            counterType2Val.put(counterType, (isToPay ? "$" : "") + counterType2Val.get(counterType).replaceAll("\\$", ""));
        }
        boolean getBill(CounterType counterType) {
          return ((counterType2Val != null) && counterType2Val.containsKey(counterType)) ?
                (counterType2Val.get(counterType).startsWith("$")) : false;
        }
    }

    static public class CounterInfo {
        final CounterType _counterType;
        final LogEntry _logEntry;
        final Apartments _apartment;

        Apartments getApartments() {
            return _apartment;
        }

        CounterInfo(CounterType counterType, LogEntry logEntry, Apartments apartment) {
            _counterType = counterType;
            _logEntry = logEntry;
            _apartment = apartment;
        }

        public static String GetVal(String val_str) {
            if (val_str == null) {
                return null;
            }
            val_str = val_str.trim();
            double out = 0.0;
            for (String val_field : val_str.split("\\+")) {
                out += Utils.parseDouble(val_field);
            }
            return "" + Utils.double2XX(out);
        }

        public static String getVal(String val) {
            try {
                return GetVal(val);
            } catch (Exception e) {
                Utils.showAlert(1029L, e);
            }
            return "?";
        }

        public boolean getBill() {
            return _logEntry.getBill(_counterType) || _apartment.isFirstTenantCnt(this);
        }

        public String getDate() {
            return _logEntry.date;
        }

        String _getVal() {
            return _logEntry.getCounterVal(this._counterType);
        }

        public double getIntVal() {
            return Utils.parseDouble(getVal());
        }

        public String getVal() {
            return getVal(_getVal());
        }
    }

    public static class AlertInfo {
        @Keep private final boolean a;
        @Keep final long id;
        @SerializedName("ms")
        @Keep long alertTime;
        @Keep String msg;
        @SerializedName("c")
        @Keep String comment;
        transient long origms;

        @SerializedName("cn")
        @Keep Map<String, String> contacts;

        public void addContact(String name, String number) {
            if (contacts == null) {
                contacts = new HashMap<String, String>();
            }
            contacts.put(name, number);
        }

        void setMs(String cause, long alertTime_) {
            _log("setMs " + cause + " " + this.alertTime + "->" + alertTime_);

            this.alertTime = Utils.roundMsecToMinuts(alertTime_);
        }

        transient boolean tmp_chk_auto;

        transient Pair _goToPageInd = null;

        void update(long origms_, String msg_, Pair goToPageInd) {
            msg = msg_;
            tmp_chk_auto = true;
            origms = origms_;
            _goToPageInd = goToPageInd;
        }

        AlertInfo(int id_, String msg_, long ms, boolean auto_, Pair goToPageInd)
        {
            _log("new AlertInfo " + Utils.msecToFullDateStr(ms));
            id = id_;
            origms = ms;
            setMs("AlertInfo", ms);
            msg = msg_;
            a = auto_;
            tmp_chk_auto = true;
            _goToPageInd = goToPageInd;
        }
        AlertInfo(int id_, String comment_, long ms, Pair goToPageInd)
        {
            this(id_, null, ms, false, goToPageInd);
            comment = comment_;
        }
        String getInDaysTitle() {
            final String due_date = (alertTime > 0) ? Utils.msecToStrDiff(alertTime, false) : S.g(R.string.alert_canceled);
            return S.g(R.string.reminder1_0, due_date);
        }
        public Pair getGoToPageInd() {
            return _goToPageInd;
        }

        public void delay(long ms, boolean is_absolute_ms) {
            if (is_absolute_ms) {
                setMs("delay", ms);
            } else {
                final long curTime = Utils.getCurTimeMs();

                if (ms >= 0) {                  //delay
                    if (ms >= 24 * 3600 * 1000) {
                        setMs("delay", Utils.getAlertTime(curTime + ms));
                    } else {
                        setMs("delay", curTime + ms);
                    }
                } else {                        //no alarm
                    setMs("delay", -1);
                }
            }
            _log("change_alert " + Utils.msecToFullDateStr(alertTime) + " -> " + Utils.msecToFullDateStr(alertTime));
        }

        public boolean fixMaxAlertTime() {
            if (!isAuto()) {
                return false;
            }
            final long MAX_PREV_DAYS_AUTO_ALERT = Config.MAX_PREV_DAYS_AUTO_ALERT;
            return (MAX_PREV_DAYS_AUTO_ALERT > 0) ? ((this.alertTime > 0) && (Utils.getCurTimeMs() - this.alertTime > MAX_PREV_DAYS_AUTO_ALERT * 24 * 3600 * 1000)) : false;
        }

        public boolean isAuto() { return a; }

        @Override
        public String toString() {
            return "AlertInfo{" +
                    "id=" + id +
                    ", msg='" + msg + '\'' +
                    ", ms='" + alertTime + '\'' +
                    '}' + Utils.msecToFullDateStr(alertTime);
        }
    }

    @Keep enum RecordType {pay_by_check_opt, payed_0_on_0, manual_add }

}
