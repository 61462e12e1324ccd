package com.talmezo.renta;

import java.io.File;

/**
 * Owns the folder of the log files, which is the database folder, so that "contact us" zips both.
 * While SP.en_use_debug_logcat is on, startLoger copies logcat into a file there, once per
 * process.
 */
abstract class logger {
    /**
     * Only files with this prefix are logs; cleanLogcatFolder deletes by it and leaves the
     * database files in the same folder alone.
     */
    private static final String LOG_PREFIX = "renta_log_";
    private static Process _logcat = null;

    static File getRentaLogsDir() {
        // Utils.getContext() logs when it has none, and that log comes back here: no folder then.
        if (MainActivity.getInst() == null && Alarm.context == null) throw new IllegalStateException("no context");
        return DB.getLocalDir();
    }

    /** One file a day per prefix, e.g. renta_log_simp_20260412.txt. */
    static String getLogReportBugPath(String prefix) {
        // The first eight characters of the formatted time name the day, so every call on one day
        // returns the same path.
        return new File(getRentaLogsDir(), prefix + Utils.dateFormat3.format(System.currentTimeMillis()).substring(0, 8) + ".txt").getAbsolutePath();
    }

    static synchronized void startLoger() {
        // _logcat stays set for the life of the process, so a second call never starts a second
        // logcat; if exec throws, it stays null and a later call tries again.
        if (_logcat != null || !SP.en_use_debug_logcat.get()) return;
        try {
            // logcat writes to the file, rotates it at 2048 KB and keeps two rotated files beside
            // it.
            _logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-f", getLogReportBugPath(LOG_PREFIX + "cat_"), "-r", "2048", "-n", "2"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void cleanLogcatFolder() {
        File[] files = getRentaLogsDir().listFiles();
        if (files == null) return;
        for (File file : files)
            if (file.getName().startsWith(LOG_PREFIX)) file.delete();
    }
}
