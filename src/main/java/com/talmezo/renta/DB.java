package com.talmezo.renta;
import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DB {

    public static class Setting {
        @Keep
        public boolean enable;
        @Keep
        public String name;
        @SerializedName("stpt")
        @Keep
        String sms_txt_ptrn;
        @SerializedName("rmf")
        @Keep
        long show_reports_month0 = 0L;
        @SerializedName("rml")
        @Keep
        long show_reports_month1 = 0L;

        @Override
        public String toString() {
            return "(" + enable + "," + name + ")";
        }
    }

    static int g_refresh_cnt = 0;
    final static Map _process2icon = new HashMap();

    private static Apartments _mainApartmentsTree = null;
    private static String _mainApartmentsJsonTxt = null;
    private static String _delFileInUndo = null;
    private static boolean _mainApartmentsJsonStartEmpty = false;
    private final static Set _all_startup_paths = new HashSet();

    static Map _aprtmentOrder = new HashMap();

    static boolean rmOldDBFiles_first = true;

    static File _rentaExtDbDir = null;
    public static String _loading_db_file_name = null;
    static List s_getLastFileDbInfoThreads = new ArrayList();
    static String calledSaveChanges = null;
    public static boolean is_demo = false;

    static boolean _syncSdcardFoldersFirst = true;

    final private static Thread saveInstanceStateThread[] = {null};

    private static void _log(String msg) {
        Utils.logv("DB", msg);
    }

    static String rmvPrice0FromVal(float val, boolean is_show_currency) {
        String res = "" + val;
        // Strips a trailing ".0" so that, for example, 5.0 prints as "5" while 5.5 stays "5.5".
        res = res.replaceAll("\\.0+$", "");
        if (is_show_currency)
            res += SP.currencySymb.get();
        return res;
    }

    public static String normalSortStrKey(String str) {
        try {
            // Returns the input unchanged if normalizing throws, for example on null.
            return str.toLowerCase().trim().replaceAll("\\W", "");
        } catch (Exception ex) {
        }
        return str;
    }

    public static String balanceOrDebtTxt(boolean isBalance) {
        return isBalance ? S.g(R.string.balance) : S.g(R.string.debt);
    }

    static Map getAprtmentOrder() {
        return _aprtmentOrder;
    }

    /**
     * Counts enabled entries; a Sep entry counts its enabled children instead of itself.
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

    public static List getBackupFilesInfo(boolean is_renta) {
        List res = new ArrayList();
        // Keeps base names whose flag matches is_renta: true for ".renta" files and false for
        // ".del" files.
        for (Pair info : (List<Pair>) getBackupFilesInfo())
            if (((Boolean) info.second).equals(is_renta))
                res.add((String) info.first);
        return res;
    }

    public static List getBackupFilesInfo() {
        _log("getBackupFilesInfo");
        File rentaDir = getRentaDir();
        File[] files = rentaDir.listFiles();
        List res = new ArrayList();
        if (files != null) {
            for (File zipFile : files) {
                try {
                    // A file whose FileInfo time is zero or less is skipped; if FileInfo throws,
                    // the file is still listed.
                    if (new FileInfo(zipFile).time <= 0)
                        continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    _log(Utils.Exp2Str(1076, e));
                }
                String fileName = zipFile.getName().trim();
                String baseName = FilenameUtils.removeExtension(fileName);
                if (fileName.endsWith(".renta"))
                    res.add(new Pair(baseName, true));
                else if (fileName.endsWith(".del"))
                    res.add(new Pair(baseName, false));
            }
        }
        // Sorts by base name in descending order; since names start with a millisecond timestamp,
        // this puts the newest first.
        Collections.sort(res, new Comparator<Pair>() {
            @Override
            public int compare(Pair lhs, Pair rhs) {
                return ((String) rhs.first).compareTo((String) lhs.first);
            }
        });
        return res;
    }

    public static byte[] getFileContByName(String name) throws IOException {
        return Utils.getFileCont(fileNameToPath(name));
    }

    public static String fileNameToPath(String note) {
        return fileNameToPath(note, "renta");
    }

    public static String fileNameToPath(String note, String ext) {
        return getRentaDir() + "/" + note + "." + ext;
    }

    public static boolean haveSomthingToBackup() {
        boolean res = _haveSomthingToBackup();
        _log("haveSomthingToBackup " + res);
        return res;
    }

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

    private static File getNewDBFile() {
        File localDir = getRentaDir();
        // The name is the current time in milliseconds, and the assertion fires if two saves fall
        // in the same millisecond.
        String name = "" + (new Date()).getTime();
        File res = new File(localDir, name);
        Utils.Assert(!res.isFile(), 10001, "getNewDBFile=" + name);
        return res;
    }

    static FileInfo[] getDBFiles(String msg) {
        _log("_getDBFiles start " + msg);

        File dir = getRentaDir();
        getSdcarddir();
        File[] files = null;
        files = dir.listFiles();
        if (files == null)
            return null;

        List<FileInfo> fles = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            try {
                FileInfo fle = new FileInfo(files[i]);
                // Files ending in ".del" are deleted while scanning, so they never become load
                // candidates.
                if (fle.name.endsWith(".del")) {
                    fle.forceDel();
                } else if (fle.isValid) {
                    fles.add(fle);
                }
            } catch (Exception e) {
                e.printStackTrace();
                _log(Utils.Exp2Str(1077, e));
            }
        }
        FileInfo[] db_files = fles.toArray(new FileInfo[fles.size()]);
        // Sorts oldest first by FileInfo time, and callers take the last element as the newest
        // file.
        Arrays.sort(db_files, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo lhs, FileInfo rhs) {
                Long l1 = lhs.getTime(), l2 = rhs.getTime();
                return l1.compareTo(l2);
            }
        });

        // Old files are pruned only on the first scan in a process.
        if (rmOldDBFiles_first) {
            db_files = rmOldDBFiles(db_files);
        }
        rmOldDBFiles_first = false;
        SP.SPLong num_of_db_files = SP.num_of_db_files;
        _log("getDBFiles SP.num_of_db_files befor " + num_of_db_files.get());
        num_of_db_files.set(db_files.length);
        _log("getDBFiles SP.num_of_db_files after " + num_of_db_files.get());
        return db_files;
    }

    private static File getRentaDir() {
        return getLocalDir();
    }

    public static boolean isUseExtStorage() {
        boolean use_ext_storage = SP.use_ext_storage.get();
        // Clears the stored preference when the permission has been lost, so the value is reset
        // for later calls.
        if (use_ext_storage && !MainActivity.haveExtStoragePermision()) {
            SP.use_ext_storage.set(false);
            use_ext_storage = false;
        }
        return use_ext_storage && MainActivity.haveExtStoragePermision();
    }


    public static File getLocalDir() {
        Context ctx = Utils.getContext();
        File dir = new File(ctx.getFilesDir(), "renta1");
        if (!dir.isDirectory()) {
            dir.mkdir();
        }
        return dir;
    }


    public static File getSdcarddir() {
        if (_rentaExtDbDir == null) {
            _rentaExtDbDir = new File(Utils.getRentaBaseExtDir(), "renta1");
        }
        _rentaExtDbDir.mkdirs();
        return _rentaExtDbDir;
    }


    public static boolean isApartmentNew(Apartments aprtment) {
        return DB._all_startup_paths.contains(aprtment.getAbsPath());
    }

    public static Apartments getMainApartmentsTree(String msg) {
        try {
            getMainApartmentsTree("2", false);
        } catch (Exception e) {
            _log(Utils.Exp2Str(1078, e));
            e.printStackTrace();
            return null;
        }
        Apartments res = _mainApartmentsTree;
        if (msg != null) {
            String dirs[] = msg.split("/");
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

    public static String getStartFilePath() {
        return SP.last_db_file_name.get();
    }

    public static boolean isStartFilePath(FileInfo db_file) {
        // With no file, the answer is true only when no load path is recorded, meaning it is null
        // or empty.
        if (db_file == null)
            return DB._loading_db_file_name == null || (DB._loading_db_file_name != null && DB._loading_db_file_name.isEmpty());
        return db_file.file.getAbsolutePath().equals(DB._loading_db_file_name);
    }

    private static String changeDemo(String jsonStr) {
        try {
            jsonStr = changeDemoDate(jsonStr);
        } catch (Exception e) {
            _log(Utils.Exp2Str(1080, e));
            e.printStackTrace();
        }
        return jsonStr;
    }

    private static String changeDemoDate(String jsonStr) {
        Map<String, Utils.MyDate> olds = new HashMap<>();

        // Collects every distinct date-like token of the form d-d-d (one or two digits each) that
        // is bordered by non-digits, so each one can be shifted once.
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

        // Finds the latest date that shares an object with a "date" key; all dates are shifted by
        // how many days that one lies from today.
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

        // Throws if no such date was found, because old_miss_first_date stays null; changeDemo
        // catches that and returns the text unshifted.
        long daysAgo = old_miss_first_date.daysAgoAbs();

        Map<String, String> news = new HashMap<>();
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
            // The "(\D)" groups keep the neighbouring characters, so a token such as 1-2-3 is not
            // replaced inside 11-2-34.
            jsonStr = jsonStr.replaceAll("(\\D)" + old + "(\\D)", "$1" + nw + "$2");
        }
        // Turns the markers back into dashes only after every replacement, so a date written
        // earlier cannot be matched as an old date by a later pass.
        jsonStr = jsonStr.replaceAll("#!#!#!", "-");
        return jsonStr;

    }

    public static Apartments getMainApartmentsTree() {
        return _mainApartmentsTree;
    }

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

            DB._loading_db_file_name = (fileDbInfo != null && fileDbInfo.file != null) ? fileDbInfo.file.getAbsolutePath() : null;
            Utils.cngProgress("getMainApartmentsTree 1");
            _log("getMainApartmentsTree startFile=" + fileDbInfo);

            String apartmentsJsonTxt = null;
            InputStream inputStream = null;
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
            if (Utils.isRestartForDemo())
                apartmentsJsonTxt = changeDemo(apartmentsJsonTxt);
            Utils.cngProgress("getMainApartmentsTree 2");
            if (inputStream != null)
                inputStream.close();

            Gson gson = new GsonBuilder().create();
            _log("set tmpApartments");
            Apartments tmpApartments = null;
            if (apartmentsJsonTxt != null)
                tmpApartments = gson.fromJson(apartmentsJsonTxt, Apartments.class);
            else
                tmpApartments = new Apartments(".", true);
            // A file that parses to nothing is deleted and loading starts again, which then picks
            // the next newest file; with no file left it falls back to an empty tree or the demo
            // resource.
            if (tmpApartments == null && fileDbInfo != null) {
                fileDbInfo.del();
                return getMainApartmentsTree("3", force_reload);
            } else {
                // Remembers an empty start so isChanged can ignore it and testDelFileInUndo can
                // remove that file later.
                if (isApprtmentEmpty(tmpApartments)) {
                    DB._delFileInUndo = SP.last_db_file_name.get();
                    DB._mainApartmentsJsonStartEmpty = true;
                }
                tmpApartments.init(null);
                AnalyticsInfo.countAlerts(tmpApartments.getAlertsHndl());
                AnalyticsInfo.countAprtment(tmpApartments);
                if (fileDbInfo == null)
                    tmpApartments.is_demo = false;
                DB.updateAllStartupPaths(tmpApartments);
                // Runs before _mainApartmentsTree is set and so may still see the old tree; the
                // second call below is the one that records the baseline for isChanged.
                DB._mainApartmentsJsonTxt = getMainApartmentsJsonTxt();

                tmpApartments.updateVer();
                tmpApartments.updateOnceFromLogs2Record();

                AnalyticsInfo.send(where);

                // The tree is published only after init and the updates, so no other caller sees a
                // half-prepared tree.
                DB._mainApartmentsTree = tmpApartments;
                DB._mainApartmentsJsonTxt = getMainApartmentsJsonTxt();
            }
        }
        return DB._mainApartmentsTree;
    }

    public static FileInfo getLastFileDbInfo() {
        _log("getLastFileDbInfo");
        // Past this count the saved last file name is trusted and the slow directory scan runs on
        // a background thread after ten seconds.
        long max_num_of_db_files = Math.min(Config.MAX_SAVE_FILES0, Config.MAX_SAVE_FILES1) / 2;
        SP.SPLong num_of_db_files = SP.num_of_db_files;
        if (num_of_db_files.get() >= max_num_of_db_files) {
            SP.SPStr last_db_file_name = SP.last_db_file_name;
            if (!last_db_file_name.isEmpty() && Utils.isFileExists(last_db_file_name.get())) {
                try {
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
        num_of_db_files = SP.num_of_db_files;
        SP.SPStr last_db_file_name = SP.last_db_file_name;
        long num_of_db_files2 = num_of_db_files.get();
        String last_db_file_name2 = last_db_file_name.get();
        // Files are sorted oldest first, so the last entry is the newest one.
        FileInfo[] db_files = getDBFiles("!last_db_file_name num_of_db_files=" + num_of_db_files2 + ",last_db_file_name=" + last_db_file_name2);
        if (db_files == null || db_files.length == 0)
            return null;
        FileInfo db_file = db_files[db_files.length - 1];
        AnalyticsInfo.countFiles(db_files);
        last_db_file_name.set(db_file.file.getAbsolutePath());
        return db_file;
    }

    private static FileInfo[] rmOldDBFiles(FileInfo[] db_files2) {
        _log("rmOldDBFiles 0");
        if (db_files2 == null || db_files2.length == 0 || !Config.RM_OLD_FILES)
            return db_files2;
        int num_of_files_cmm = 0;
        int num_of_files_wo_cmm = 0;
        List<FileInfo> res = new ArrayList<>();
        _log("rmOldDBFiles db_files.length=" + db_files2.length);
        // Walks from newest to oldest, so the newest MAX_SAVE_FILES1 commented files and
        // MAX_SAVE_FILES0 uncommented files are kept; inserting at index 0 keeps the result oldest
        // first.
        for (int i = db_files2.length - 1; i >= 0; --i) {
            FileInfo db_file = db_files2[i];
            if (!db_file.isValid)
                continue;
            boolean rm = false;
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

            // A non-empty file over the limit is deleted only when its backup state is Ok or
            // NoPro; empty files are always deleted.
            if (rm && db_file.getSize() != 0) {
                BackupHndl.FileBackupStat fileBackupStat = BackupHndl.getFileBackupStat(db_file);
                if (!(fileBackupStat == BackupHndl.FileBackupStat.Ok || fileBackupStat == BackupHndl.FileBackupStat.NoPro))
                    rm = false;
            }
            if (rm)
                db_file.forceDel();
            else
                res.add(0, db_file);
        }
        _log("rmOldDBFiles res.size=" + res.size());
        db_files2 = res.toArray(new FileInfo[res.size()]);
        return db_files2;
    }


    public static boolean startedFromEmptyFile() {
        return _delFileInUndo != null;
    }

    public static void testDelFileInUndo() {
        if (DB._delFileInUndo != null) {
            try {
                new FileInfo(DB._delFileInUndo).del();
            } catch (Exception e) {
                _log(Utils.Exp2Str(1021, e));
            }
        }
    }

    private static void updateAllStartupPaths(Apartments aprtments) {
        if (aprtments == null)
            return;
        Setting setting = aprtments.setting;
        if (setting == null || !setting.enable)
            return;
        // Records the paths present at load time; children of a disabled node are skipped along
        // with it.
        DB._all_startup_paths.add(aprtments.getAbsPath());

        List<Apartments> apartments2 = aprtments.apartments;
        if (apartments2 != null) {
            for (Apartments aprtment2 : apartments2)
                updateAllStartupPaths(aprtment2);
        }
    }

    private static String getMainApartmentsJsonTxt() throws JSONException {
        Gson gson = new GsonBuilder().create();
        if (DB._mainApartmentsTree == null)
            return "{}";
        // onClose runs on the live tree before each serialization; the pretty-printed form with
        // indent 1 is what gets compared and saved.
        DB._mainApartmentsTree.onClose();
        _log("getMainApartmentsJsonTxt 4");
        String json = gson.toJson(DB._mainApartmentsTree);
        JSONObject jobject = new JSONObject(json);
        json = jobject.toString(1);
        Utils.setLang1("getMainApartmentsJsonTxt");
        _log("getMainApartmentsJsonTxt 5");
        return json;
    }

    static boolean isApprtmentEmpty(Apartments _aprtments) {
        return _aprtments == null || _aprtments.apartments == null || _aprtments.apartments.size() == 0;
    }

    public static boolean isChanged() {
        return isChanged(false);
    }

    public static boolean isChanged(boolean ignore_demo) {
        boolean res;
        try {
            if (_mainApartmentsTree == null)
                return false;
            if (!_mainApartmentsTree.isInit()) // before init
                return false;
            // Returns false when ignore_demo is set and the loaded data is the demo, so demo edits
            // do not count as changes.
            if (ignore_demo && isDemoLoaded(isDemoLoaded(true)))
                return false;
            if (_mainApartmentsJsonTxt == null)
                return false;
            String json = getMainApartmentsJsonTxt();
            // A tree that started empty and is still empty counts as unchanged, even if its
            // serialized text differs from the baseline.
            if (isApprtmentEmpty(_mainApartmentsTree) && DB._mainApartmentsJsonStartEmpty) {
                return false;
            }
            // Change detection compares the full re-serialized JSON against the text recorded at
            // load or at the last save.
            res = !DB._mainApartmentsJsonTxt.equals(json);
        } catch (Exception e) {
            Utils.showAlert(1022, e);
            return false;
		}
        return res;
    }


    private static String getDBFileName(String filename, String comment) {
        if (comment != null && !comment.isEmpty()) {
            try {
                // Base64.DEFAULT can insert line breaks in long output, and trim only removes them
                // at the ends.
                String comment_base64 = Base64.encodeToString(comment.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();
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

    public static String _saveChanges(String msg, String comment) {
        String fileName;
        try {
            DB.calledSaveChanges = msg;

            DB._mainApartmentsJsonTxt = getMainApartmentsJsonTxt();
            fileName = saveChangesToNewFile(comment, DB._mainApartmentsJsonTxt);
            return fileName;
        } catch (Exception e) {
            Utils.showAlert(1023, e);
            e.printStackTrace();
            return null;
        }
    }

    public static void saveToNewFile(FileInfo seletedFileToRestor) {
        saveChangesToNewFile(seletedFileToRestor.getRestorComment(), FileRWApi.getTxt(seletedFileToRestor));
    }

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
                // Example with a comment "abc": the passes try "abc", "ab", "a" and then "", four
                // attempts in all.
                String tmp_com = comment.substring(0, comment.length() - i);
                File file = getNewDBFile();
                fileName = getDBFileName(file.getPath(), tmp_com);
                boolean res = FileRWApi.saveTxtToFileName(content, fileName);
                if (res && new File(fileName).isFile()) {
                    // In read-only mode the saved file is not recorded as the last opened file.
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

    public static void setNewDb() {
        // Keeps the current root name; this throws if no tree has been loaded.
        DB._mainApartmentsTree = new Apartments(DB._mainApartmentsTree.getName(), true);
        MainActivity.disableAutoSave();
    }

}
