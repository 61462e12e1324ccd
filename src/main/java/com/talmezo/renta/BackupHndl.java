/*
 * Backs up local database files to a remote backup folder, restores chosen files from it, and
 * syncs a local document folder with the drive in either direction. A single worker thread started
 * by the private startSyncBack waits on the shared startBackupOnce monitor; each time it wakes it
 * runs _startBackup, which uploads or deletes entries through backup2 and, inside the recovery
 * window, downloads files. A daily repeating alarm re-enters through onTimer after a failed check
 * or on exit. Static fields hold recovery progress and the current file, which testOnRecoveryDone
 * and getFileBackupStat read. BackupDir is the abstract storage that the backend implements.
 */
package com.talmezo.renta;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public
abstract class BackupHndl
{
  /**
   * Obtained once when the class loads; the callback wakes the worker when the connection changes.
   * It may be null, which getBackupFiles and SyncDocDrive2Folder check before use.
   */
  static       BackupDir       _backupDir          = GoogleDriveHndl.getBackupDir(new Runnable(){@Override public void run() {BackupHndl.startSyncBack("onConChanged");}});
  /**
   * One-element array used both as the monitor and as worker state: element 0 holds the
   * comma-joined info strings of callers while a worker thread runs, and null when none runs.
   */
  static final String         []startBackupOnce   = {null};
  /**
   * Non-null tells the worker loop to end; set by stop and cleared when a new worker starts.
   */
  private static      String      _stop               = null;
  /**
   * Name of the file backup2 is processing; getFileBackupStat reports Busy for it, and
   * testOnRecoveryDone clears it after each pass.
   */
  static              String      _cur_file           = null;
  /**
   * Time in ms when recovery was requested; alowRecovery allows recovery only within 60 seconds of
   * it, and -1 means no request.
   */
  static              long        _recovery_time      = -1;
  /**
   * Status text shown when recovery ends; recovery presets it and the pass overwrites it.
   */
  static              String      _recovery_stat      = null;
  /**
   * Count of files written during recovery; -1 means no recovery pass has reported yet.
   */
  static              long        _recovery_files     = -1;
  /**
   * Names chosen for recovery; null means every file on the drive is restored.
   */
  static              Set         _recoverySelFiles   = null;

  public static
  List
  getBackupFiles(final MainActivity activity, final int timeout_ms)
  {
    // Returns null when there is no backup dir or it does not connect within timeout_ms; otherwise
    // the drive list sorted in descending string order.
    if (null == _backupDir)
      return null;
    _backupDir.waitForConnected("getBackupFiles", activity, timeout_ms);
    if (!_backupDir.isConnected())
      return null;

    final List             files      = _backupDir.getFiles();
    sortFiles(files);
    return files;
  }

  private static
  void
  _log(String a)
  {Utils.logv("BackupHndl", a);}

  static
  void
  _log2(String a)
  {
    _log("dbg:" + a);
  }

  public static
  boolean
  onTimer(String info, final Context context, Intent intent)
  {
    // Only the action set by startTimer is handled; any other intent returns false so the caller
    // can treat it elsewhere.
    if (null == intent.getAction())
      {
      _log("intent.getAction()==null");
      return false;
      }

    final
    boolean isTimerIntent = intent.getAction().equals("BackupHndl.RENTA_ALARM_TIMER");
    _log("onTimer " + isTimerIntent + " " + info);
    if (!isTimerIntent)
      return false;

    // When connected, one pass runs with onlyOnce true. Otherwise, if no MainActivity exists, the
    // alarm is re-armed with delay 1000, which startTimer multiplies to 1000 seconds.
    ConnMngr.runIfConnected(info, new Runnable()
    {public void run()
      {
      BackupHndl._log("onTimer runIfConnected1");
      BackupHndl.startSyncBack("onTimer", context, true, false);
      }
    }, new Runnable(){@Override public void run(){
            BackupHndl._log("onTimer runIfConnected0");
            if (null == MainActivity.getInst())
              BackupHndl.startTimer  ("runIfConnected0", context, 1000);
        }}, true, false);
    _log("onTimer");
    return true;
  }

  public static
  void
  startSyncBack(final String info)
  {
    try
      {
      _log2("startSyncBack 0 " + info);
      // needBackup holds the local file count stored after the last pass without a failed check; a
      // mismatch means local files changed, so the stored count is reset before waking the worker.
      if (DB.getBackupFilesInfo().size() != SP.needBackup.get())
        SP.needBackup.setDefault();
      _log2("startSyncBack 1 " + info);
      // Notifying only wakes a thread already waiting; a new worker is started only by the private
      // overload.
      synchronized (startBackupOnce)
        {startBackupOnce.notifyAll();}
      _log2("startSyncBack 2 " + info);
      }
    catch (Exception e)
      {_log(Utils.Exp2Str(1214L, e));}
    }

  public static
  void
  stop(final String info)
  {
    // The flag is set before waking the worker so its loop sees it and exits; a pass not yet begun
    // returns "stop" plus the info from _run.
    _stop = info;
    startSyncBack("stop:" + info);
  }

  public static
  String
  getFolderIdFromPath(String name) throws IOException
  {return _backupDir.getFolderIdFromPath(name);}

  public static
  void
  SyncDocDriveAndFolder(Utils.SEvent onDone, boolean DriveToDev, boolean devToDrive)
  {
    // On a saved background thread, compares drive and local RentaDocs files by path and copies
    // the missing ones in the requested directions; progress text goes to onDone, and null marks
    // the end.
    Utils.SaveThread("SyncDrive2Folder", new Thread()
    {
      public void run(){_run();onDone.exec(null);}
      public void _run()
      {
      try
        {
        onDone.exec("start sync..");
        _log("SyncDrive2Folder::run");
        _backupDir.waitForConnected("getBackupFiles", null, 10000);
        onDone.exec("get drive files..");
        final Map  docsFilesInDrives = _backupDir.findFilesRecursive("RentaDocs");
        // When the drive folder lookup returns null, the folder is created and the sync ends
        // without copying anything.
        if (null == docsFilesInDrives)
          {
          _backupDir.createFolder("RentaDocs");
          onDone.exec("docsFilesInDrives==null");
          return;
          }
        _log("docsFilesInDrives.size=" + docsFilesInDrives.size());
        onDone.exec("get local files..");
        final List docsFilesLocal = AddNewDocFileHndl.getTotalFilesInRentaDocsDir();
        if (null == docsFilesLocal)
          {onDone.exec("docsFilesLocal==null");return;}
        final Map docsLocalByName = new HashMap();
        _log("docsFilesLocal.size=" + docsFilesLocal.size());
        onDone.exec("copy ..");
        for (Object o : docsFilesLocal)
          {
          final File file = (File)o;
          if (file.isDirectory())
            continue;
          String absolutePath = file.getAbsolutePath();
          // The key is the path from the "RentaDocs" segment on, e.g. "/storage/x/RentaDocs/a.pdf"
          // gives "RentaDocs/a.pdf", matched against the drive map keys; a path without the
          // segment, or starting with it (index 0), is skipped.
          int i = absolutePath.indexOf("RentaDocs");
          if (i    <= 0)
            continue;
          docsLocalByName.put(absolutePath.substring(i), file.getAbsolutePath());
          }

        if (devToDrive)
          {
          _log("local2drive");
          int cnt = 0;
          for (Object name0 : docsLocalByName.keySet())
            {
            final String name = (String)name0;
            if (!docsFilesInDrives.containsKey(name))
              {
              cnt++;
              _log(name + " not found");
              onDone.exec("." + name);
              // SyncDocFile uploads on its own thread and only when the sync setting is on, so
              // this loop does not wait for uploads.
              SyncDocFile((String)docsLocalByName.get(name));
              }
            }
          onDone.exec("Done(" + cnt + ")");
          }
        if (DriveToDev)
          {
          _log("drive2local");
          for (Object name0 : docsFilesInDrives.keySet())
            {
            final String name = (String)name0;
            if (!docsLocalByName.containsKey(name))
              {
              _log(name + " not found");
              // Drive map values are passed to getFileContByID as file ids; a null result skips
              // that file.
              final byte[]cont =  _backupDir.getFileContByID((String)docsFilesInDrives.get(name));
              if (null == cont)
                {_log("cont==null");continue;}
              AddNewDocFileHndl.SaveFileContent(name, cont);
              onDone.exec("." + name);
              }
            }
          onDone.exec("Done(" + docsFilesInDrives.size() + "," + docsFilesLocal.size() + ")");
          }
        }
      catch (Exception e)
        {e.printStackTrace();}

      onDone.exec(null);
  }});
  }

  public static
  boolean
  SyncDocDrive2Folder(boolean checkSP, boolean notDialog, final Utils.SEvent onDone)
  {
    _log("SyncDrive2Folder");
    // Both early exits still call onDone with null so the caller's end handling runs.
    if (checkSP && !SP.sync_docs_with_google_drive.get())
      {onDone.exec(null);return false;}
    if (_backupDir == null)
      {onDone.exec(null);return false;}
    GoogleDriveHndl.onCreate();
    // Upload-only sync with no prompt; onDone gets null right away, before the background thread
    // finishes.
    if (notDialog)
      {
      SyncDocDriveAndFolder(onDone, false, true);
      onDone.exec(null);
      return true;
      }

    // Yes copies in both directions, including drive-to-device recovery; No only uploads local
    // files missing on the drive.
    Utils.YesNoQoustion(new Utils.Event(){public void exec(){SyncDocDriveAndFolder(onDone, true, true);}}, new Utils.Event(){public void exec(){SyncDocDriveAndFolder(onDone, false, true);}},R.string.recovery_from_google_drive_);
    return true;
  }

  public static
  void
  SyncDocFile(final String fileName)
  {
    // Returns at once when doc sync is off; the upload runs on a separate thread and errors are
    // only printed.
    if (!SP.sync_docs_with_google_drive.get())
      return;
    new Thread()
    {
    public void run()
      {
      try
        {_backupDir.addDocFile(fileName);}
      catch (Exception e)
        {e.printStackTrace();}
      }
    }.start();
  }

  private static
  void
  startSyncBack(final String info, final Context context, final boolean onlyOnce, final boolean en)
  {
    _log2("startSyncBack " + info);
    // en true lets recovery run even when enabled() is false; otherwise the disabled status is
    // reported through testOnRecoveryDone.
    if (!en && !enabled())
      {
      _recovery_stat = S.g(R.string.auto_backup_google_drive_off);
      testOnRecoveryDone();
      return;
      }
    _log2("startSyncBack 3");
    synchronized (startBackupOnce)
      {
      // A worker is already running: the new info is appended and the worker is woken instead of
      // starting a second thread.
      if (startBackupOnce[0] != null)
        {
        _log2("startSyncBack " + info + " thread already run " + startBackupOnce[0]);
        startBackupOnce[0] += "," + info;
        startBackupOnce.notifyAll();
        return;
        }
      startBackupOnce[0] = info;
      // Clearing the flag here lets a new worker run after an earlier stop.
      _stop = null;
      }
    _log2("startSyncBack " + info + " new thread ");
    Utils.SaveThread("startSyncBack",  new Thread()
    {
    public
    void
    run()
      {
      _log2("thread start");
      setName("startSyncBack");
      // The first iteration runs at once; later ones wait on the monitor unless the recovery
      // window is open, so during recovery passes repeat about once a second.
      for (int i = 0; _stop == null; i++)
        {
        _log2("thread 0 iter:" + i);
        synchronized (startBackupOnce)
          {
          try
            {
            if (i > 0 && !alowRecovery())
              startBackupOnce.wait();
            _log2("start thread " + startBackupOnce[0]);
            }
          catch (Exception e)
            {
            _log(Utils.Exp2Str(1103L, e));
            e.printStackTrace();
            }
          }
        _log2("thread 1 iter:" + i);
        _log2("end thread " + _run());
        // onlyOnce passes, such as those from the alarm, end after one run; looping workers sleep
        // 1 second between passes until _stop is set.
        if (onlyOnce)
          break;
        Utils.sleep("startSyncBack_trd", 1000);
        }

      // Clearing the slot lets the next startSyncBack start a fresh thread.
      synchronized (startBackupOnce)
        {startBackupOnce[0] = null;}
      _log2("thread stoped _stop="+_stop + " onlyOnce=" + onlyOnce + " info=" + info);
      }
    public
    String
    _run()
      {
      try
        {
        if (_stop != null)
          return "stop" + _stop;
        return _startBackup(info, context);
        }
      catch (Exception e)
        {
        _log(Utils.Exp2Str(1004L, e));
        e.printStackTrace();
        return e.toString();
        }
      finally{testOnRecoveryDone();}
      }
    });
  }

  private static
  void
  testOnRecoveryDone()
  {
    // Reports only when some recovery state is set, then clears it all so each recovery result is
    // shown once; the third argument is true when files were restored or demo data is loaded.
    if (_recovery_files > 0 || _recovery_stat != null || _recovery_time > 0)
      {
      _log("showRecovery 1 ," + _recovery_time);
      if (null != MainActivity.getInst())
        MainActivity.getInst().showRecovery(false, _recovery_stat, _recovery_files > 0 || DB.isDemoLoaded(true));
      _recovery_files   = -1;
      _recovery_stat    = null;
      _recovery_time    = -1;
      _recoverySelFiles = null;
      }
    // Always cleared, even when no recovery state is set.
    _cur_file = null;
  }

  private static
  String
  _startBackup(final String info, final Context context) throws UnsupportedEncodingException
  {
    _log("_startBackup a " + info);
    _log2("_startBackup waitForConnected");
    _log("SP.google_drive_mode=" + SP.google_drive_mode.get());
    // Waits up to 30 seconds for the connection; the returned status string is only logged by the
    // worker.
    _backupDir.waitForConnected("_startBackup_" + info, context, 30000);
    _log("_startBackup b");
    if (!_backupDir.isConnected())
      return "not connected";
    _log("_startBackup c");
    final List backupFilesInfo = DB.getBackupFilesInfo();
    if (null == backupFilesInfo)
      return "bug1";

    final List files = _backupDir.getFiles();
    final String testNeedBackupInfo = getNeedBackupInfo(files, backupFilesInfo);
    _log("testNeedBackupInfo=" + testNeedBackupInfo);
    // Null means the stored count and the drive list agree with the local files, so nothing is
    // uploaded or recovered in this pass.
    if (null == testNeedBackupInfo)
       return "no need backup";
    // During recovery an empty drive list ends the pass with the no-data status before any backup
    // step.
    if (files != null && files.size() == 0 && alowRecovery())
      {_recovery_stat = S.g(R.string.no_data_to_recover) + Utils.textIfDbg("1");return "DB empty";}

    sortFiles(files);
    if (Utils.EnLog())
      _log("_startBackup " + backupFilesInfo.size() + "," + files.size());

    // backup2 runs only when subscription and local data allow it and the backend agrees; its
    // result says whether a check failed.
    final
    boolean needStartTimer =
    alowBackup() && _backupDir.alowBackup() ? backup2(backupFilesInfo, files) : false;

    if (alowRecovery())
      {
      _log2("recovery started");
      boolean problemWhileRecovery                   = false;
      int     found_a_problem_cnt        = 0;
      _recovery_files  = 0;
      String         restor_file                     = null;
      final Set selectedFiles = _recoverySelFiles;
      // files is the list after backup2 removed each local entry name it handled, so recovery
      // walks the remaining drive files; the progress total is the selection size or that list
      // size.
      final int allFiles = selectedFiles != null ? selectedFiles.size() : files.size();
      for (Object file0 : files)
        {
        final String file = (String)file0;
        try
          {
          _log2("recovery:" + file);
          if (null != selectedFiles && !selectedFiles.contains(file))
            continue;
          _recovery_stat = null;
          if (null != MainActivity.getInst())
            MainActivity.getInst().showRecovery(true, _recovery_files + "/" + allFiles, false);
          _log("_startBackup <-" + file);
          final byte[] cont = _backupDir.getFileCont(file);
          // Missing or empty content counts as a problem; the counter resets on each success, so
          // six failures in a row end the loop.
          if (null == cont || cont.length <=0)
            {
            problemWhileRecovery = true;
            found_a_problem_cnt++;
            _log("found_a_problem_cnt=" + found_a_problem_cnt);
            if (found_a_problem_cnt > 5)
              break;
            }
          else
            {
            found_a_problem_cnt = 0;
            final
            String fileName = DB.fileNameToPath(file);
            final
            FileOutputStream fos = new FileOutputStream(fileName);
            try
              {fos.write(cont);}
            finally
              {fos.close();}
            _recovery_files++;
            // The first file written is kept; since the list is sorted descending, it is the
            // greatest name restored, and it is opened after the loop.
            if (restor_file == null)
              restor_file = file;
            }
          }
        catch (Exception e)
          {_log(Utils.Exp2Str(1006L, e));problemWhileRecovery = true;}
        }

      _log2("recovery ended ind=" + _recovery_files);
      // With nothing restored, not_connected is shown when problems occurred on a non-empty list,
      // otherwise no_data_to_recover.
      if (_recovery_files == 0)
        _recovery_stat = S.g(problemWhileRecovery && files.size() != 0 ? R.string.not_connected : R.string.no_data_to_recover) + Utils.textIfDbg("2");
      if (restor_file != null)
        new DB.FileInfo(DB.fileNameToPath(restor_file)).restor();
      }
    _log("_startBackup startNewTimer=" + needStartTimer);
    // After a failed check the alarm fires in 100 seconds to retry; otherwise the local count is
    // stored so getNeedBackupInfo reports nothing until it changes.
    if (needStartTimer)
      startTimer("startBackup", context, 100);
    else
      SP.needBackup.set(backupFilesInfo.size());
    return "startNewTimer=" + needStartTimer;
    }

  private static
  String
  getNeedBackupInfo(List files, List backupFilesInfo)
  {
    // Returns a reason when a pass is needed and null when not, including when the drive list is
    // unavailable. E.g. needBackup 10, 10 local files, 9 on the drive gives
    // "needBackup=10,filesInBackup=9".
    if (files == null)
      return null;
    // A non-empty curBuckupFile marks an upload or delete that did not finish its check, so the
    // pass is repeated.
    if (!SP.curBuckupFile.isEmpty())
      return "curBuckupFile=" + SP.curBuckupFile.get();
    if (SP.needBackup.get() <= 0)
      return "needBackup=" + SP.needBackup.get();
    if (SP.needBackup.get() != backupFilesInfo.size())
      return "needBackup=" + SP.needBackup.get() + ",backupFilesInfo=" + backupFilesInfo.size();
    if (SP.needBackup.get() > files.size())
      return "needBackup=" + SP.needBackup.get() + ",filesInBackup=" + files.size();
    return null;
  }

  private static
  void
  sortFiles(final List files)
  {
    // Sorts in place in descending string order, e.g. "b" before "a"; a null list is ignored.
    if (null == files) return;
    Collections.sort(files, new Comparator<Object>()
    {
    public
    int
    compare(Object o1, Object o2)
      {
        {
        String left = (String) o1;
        String right= (String) o2;
        return right.compareTo(left);
        }
      }
  });
  }

  // Returns true if a file failed the check after upload and the backup must be retried.
  static
  private
  boolean
  backup2(List filesInfo, final List files)
  {
    // curBuckupFile is set before each drive change and cleared only after testExist passes, so an
    // interrupted file is redone next pass; step records how far an entry got for the exception
    // log.
    boolean     needStartTimer      = false;
    int         left                = filesInfo.size();
    for (Object info0 : filesInfo)
      {
      final Pair      info    = (Pair)info0;
      left--;
      int             step    = 0;
      try
        {
        final String    fileName = (String)info.first;
        _cur_file            = fileName;
        step = 1;
        final boolean   existDB = (Boolean) info.second;
        final String    curBuckupFile = SP.curBuckupFile.get();
        step = 2;
        boolean         delLocalFile;
        // Cases: (x, true) with x on the drive sends nothing; (x, false) with x absent deletes the
        // local file; (x, true) with x absent uploads it; (x, false) with x present removes it
        // from the drive. The interrupted file is always reprocessed.
        if (existDB == files.contains(fileName) && !fileName.equals(curBuckupFile))
          delLocalFile = !existDB;
        else
          {
          step = 3;
          MainActivity.DebugBackup(fileName + "(" + left + ")");
          _log2("_startBackup ->" + fileName);
          SP.curBuckupFile.set(fileName);
          _log("restor 0");
          step = 4;
          // Expected count is the drive count before the change, then plus one for an upload or
          // minus one for a delete.
          int expectedCount = _backupDir.getFiles().size();
          _log("restor 1");
          if (existDB && _backupDir.isConnected())
            {
            step = 5;
            final DB.FileInfo fileInfo = new DB.FileInfo(DB.fileNameToPath(fileName));
            _backupDir.addFile(fileInfo.getTime(), fileName, fileInfo.getBackupTitle(), DB.getFileContByName(fileName));
            _log("restor 2");
            expectedCount++;
            delLocalFile = false;
            }
          else
            {
            step = 6;
            delLocalFile = _backupDir.delFile(fileName);
            expectedCount--;
            }
          _log("restor 3");
          step = 7;
          final int countNow = _backupDir.getFiles().size();
          if (expectedCount != countNow)
            _log("chkFilterDate size filed " + expectedCount + "!=" + countNow);
          // The local file is deleted only after a drive delete that dropped the count by exactly
          // one; e.g. 20 files, expected 19, but still 20 keeps it.
          if (expectedCount != countNow || existDB)
            delLocalFile = false;
          step = 8;
          _log("restor 4 " + fileName + " " + existDB);
          final String existErr = _backupDir.testExist(fileName, existDB);
          step = 9;
          _log("testExist=" + existErr);
          if (existErr != null)
            {
            step = 11;
            _log2("add file failed:" + fileName);
            // The first failed check stops the loop; remaining entries wait for the alarm retry
            // started by _startBackup.
            needStartTimer = true;
            break;
            }
          step = 10;
          SP.curBuckupFile.set("");
          }
        if (delLocalFile)
          {
          step = 13;
          // The deleted local path uses the "del" variant of fileNameToPath.
          final File file = new File(DB.fileNameToPath(fileName, "del"));
          _log("delete2" + file.getAbsolutePath());
          file.delete();
          }
        else
          step = 12;
        // Removing handled names from the shared list shifts indexes for the cleanup below and
        // leaves the recovery loop only unhandled drive files.
        files.remove(fileName);
        }
      catch (Exception e)
        {
        _log(Utils.Exp2Str(1005L, e, step));
        }
      }

    // Remove old drive backups past the newest 500 that no longer exist locally;
    // ones with a comment are kept up to index 1000.
    try
      {
      // Indexes are positions in the descending list after removals; drive deletes do not shrink
      // this list, so indexes stay stable during the loop, and any exception ends cleanup
      // silently.
      for (int ind = 500; ind < files.size(); ind++)
        {
        final String file = (String)files.get(ind);
        boolean needDel = true;
        for (Object info0 : filesInfo)
          {
          final Pair  info = (Pair)info0;
          if (((String)info.first).equals(file))
            needDel = false;
          }
        if (needDel)
          {
          final String comment = new DB.FileInfo(file+".renta").comment;
          // A comment of at most one character counts as none; e.g. index 700 with comment "note"
          // is kept, while index 1200 is deleted regardless.
          if (comment == null || comment.length() <= 1 || ind >= 1000)
            {
            _log("delFile " + file + " " + ind + "  " + files.size());
            _backupDir.delFile(file);
            }
          }
        }
      }
    catch (Exception e)
      {}
    MainActivity.DebugBackup("Done.");

    return needStartTimer;
  }

  public static
  void
  onExit(Context context)
  {
    _log("onExit 0");
    // Stops the worker, then arms the alarm for 100 seconds later so a one-time pass runs through
    // onTimer after exit.
    stop("onExit");
    startTimer("onExit", context, 100);
    _log("onExit 2");
  }

  private static
  void
  startTimer(String info, final Context context, final long delaySec)
  {
    _log("startTimer " + info);
    // delaySec is in seconds and multiplied by 1000; request code 2 with FLAG_UPDATE_CURRENT
    // replaces the same alarm on each call, which then repeats daily in wall-clock time.
    final AlarmManager     alarmsService = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    final
    Intent                 alInt         = new Intent(context, Alarm.class);
    alInt    .setAction("BackupHndl.RENTA_ALARM_TIMER");
    final
    PendingIntent          pendingIntent =  PendingIntent.getBroadcast(context, 2, alInt, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    alarmsService.setRepeating(0, System.currentTimeMillis() + delaySec * 1000, AlarmManager.INTERVAL_DAY, pendingIntent);
  }

  public static
  void
  onCreate()
  {
    // Requires the subscription, an enabled backup and a MainActivity instance before starting the
    // looping worker and the doc upload.
    if (!Utils.isSubscribed("alowBackup")) return;
    if (!enabled()) return;
    GoogleDriveHndl.onCreate();
    final MainActivity inst = MainActivity.getInst();
    if (null == inst) return;

    onCreate_syncDbfile (inst);
    onCreate_syncDocsfile(inst);
  }

  public static
  void
  onCreate_syncDocsfile(Activity activity)
  {
    _log("onCreate_syncDocsfile");
    try
      {
      // checkSP false skips the setting check there, but SyncDocFile still checks it; notDialog
      // true means upload-only without a prompt.
      SyncDocDrive2Folder(false, true, new Utils.SEvent(){@Override public void exec(String msg){}});
      }
    catch (Exception e)
      {_log(Utils.Exp2Str(21007L, e));}
  }

  public static
  void
  onCreate_syncDbfile(Activity activity)
  {
    _log("onCreate_syncDbfile");
    try
      {
      // onlyOnce false starts the long-lived looping worker; en false keeps the enabled() check.
      startSyncBack("onCreate", activity, false, false);
      }
    catch (Exception e)
      {_log(Utils.Exp2Str(1007L, e));}
  }

  public static
  void recovery(final String info, Activity activity, Set selFiles)
  {
    // Resetting needBackup makes the pass consider work needed; the preset not_connected status
    // stays as the result if the pass never reaches the drive.
    SP.last_db_file_name.setDefault();
    _recoverySelFiles = selFiles;
    SP.needBackup.setDefault();
    _recovery_time  = Utils.getCurTimeMs();
    _recovery_stat  = S.g(R.string.not_connected) + Utils.textIfDbg("5");

    MainActivity.getInst().showRecovery(true, "", false);
    // en true bypasses enabled(); if a worker is running, it is only notified, and its loop skips
    // waiting while the 60-second window is open.
    startSyncBack("recovery:" + info, activity, false, true);
  }

  public static
  boolean
  enabled()
  {
    // A negative google_drive_mode turns backup off.
    return Config.EN_BACKUP && 0 <= SP.google_drive_mode.get() ;
  }

  static
  boolean
  alowRecovery()
  {return _recovery_time > 0 && Utils.getCurTimeMs() - _recovery_time < 60*1000;}

  static
  boolean
  alowBackup()
  {
    // Backup requires the subscription and local data to back up.
    if (!Utils.isSubscribed("alowBackup")) return false;
    if (!DB    .haveSomthingToBackup())
      return false;
    return true;
  }

  public static
  void
  onRecovery(final MainActivity mainActivity)
  {
    // Loads the drive list in the background for up to 30 seconds, then shows the chooser on the
    // UI thread; items is a one-element holder passing the title array between the two runnables.
    GoogleDriveHndl.onCreate();
    try
      {
      final List files = new ArrayList();
      final String [][]items = new String[][]{null};
      MainActivity.getInst().runUiAfterThread(new Runnable()
      {public void run(){BackupHndl.onRecovery(mainActivity, files, items[0]);}},
      new Utils.ProgressRunnable()
        {public void run(Utils.SEvent onDone)
        {
        final List l = getBackupFiles(mainActivity, 30000);
        if (null != l)
          files.addAll(l);
        // Titles replace names at the same indexes, so a dialog index maps to files.get(index).
        items[0] = (String[])files.toArray(new String[files.size()]);
        for (int i = 0; i < files.size(); i++)
          items[0][i] = DB.FileInfo.getSelectCheckboxTitle((String) files.get(i));
        }}
      , false);
      }
    catch (Exception e)
      {_log(Utils.Exp2Str(1008L, e));}
  }

  private static
  void
  onRecovery(final MainActivity mainActivity, final List files, final String[]items)
  {
    // A null list means not connected and an empty one means no data; either shows a message
    // dialog instead of the chooser.
    if (null == files || files.size() == 0)
      {
      final AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("no_data"), S.g(null == files ? R.string.not_connected : R.string.no_data_to_recover) + Utils.textIfDbg("6"));
      builder.setPositiveButton(R.string.ok, null);
      builder.show();
      return;
      }

    final
    AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("choose"), R.string.choose__);
    final List localFiles = DB.getBackupFilesInfo(true);
    final Set selFiles = new HashSet();
    builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener()
    {public void onClick(DialogInterface dialog, int id, boolean isChecked)
      {
      final String fileName = (String)files.get(id);
      if (isChecked)
        selFiles.add(fileName);
      else
        selFiles.remove(fileName);
      // Selecting a file that already exists locally still selects it, but a toast warns that it
      // will be replaced.
      if (isChecked && localFiles.contains(fileName) && null != MainActivity.getInst())
        Toast.makeText(MainActivity.getInst(), R.string.file_already_exists_locally, Toast.LENGTH_LONG).show();
      }})
  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
  {public void onClick(DialogInterface dialog, int id)
    {
    // Recovery starts only when at least one file is chosen; OK with no selection does nothing.
    if (selFiles.size() > 0)
      recovery("google_drive_mode0", mainActivity, selFiles);
    }
    })
    .setNegativeButton(R.string.cancel, null)
    ;
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  abstract
  static
  class BackupDir
  {
  abstract
  void
  waitForConnected(String info, Context context, long timeout_ms);

  String
  testExist(String fileName, boolean existDB) throws IOException
  {
    final List files = getFiles();
    final boolean existNow = files.contains(fileName);
    if (!(existDB == existNow))
      return "existNow != files.contains," + files.size();

    if (!existDB)
      return null;
    final byte[] bytesDB    = getFileCont(fileName, true);
    final byte[] bytesDrive = getFileCont(fileName, false);
    if (null    !=    bytesDB
     && Arrays.equals(bytesDB, bytesDrive))
      return null;
    if (null == bytesDB  || null == bytesDrive)
      return "nulls";
    if (bytesDB .length != bytesDrive.length)
      return "diff-size";
    return "ne";
  }

  abstract boolean isConnected();

  protected abstract byte[]getFileContByID(String id);

  protected abstract byte[] getFileCont(String fileName);
  /**
   * fromDb true reads the local database file by name; false reads the backend copy.
   */
  byte[] getFileCont(String fileName, boolean fromDb) throws IOException{return fromDb ? DB.getFileContByName(fileName) : getFileCont(fileName);}
  abstract boolean  delFile(String name);
  abstract List  getFiles();
  abstract void  addFile(long time, String fileName, String desc, byte[] cont);
  public abstract boolean     alowBackup();
  public abstract
  String  getFolderIdFromPath(String name) throws IOException;
  public abstract
  void    createFolder(String name) throws IOException;
  abstract
  void addDocFile(String fileName);
  public abstract
     Map
  findFilesRecursive(String name) throws IOException
  ;
  }

  enum
  FileBackupStat
  {
  Non,
  NoPro,
  Ok,
  Wait,
  Busy,
  ;
  }


  public
  static
  FileBackupStat
  getFileBackupStat(DB.FileInfo fileInfo)
  {
    // Non for null, NoPro without the subscription, and Busy while the file is being processed or
    // the backed-up range is unknown. The name without extension is Ok when it falls in the
    // min-max string range, e.g. min "a", max "m" and "c.renta" gives Ok; otherwise Wait.
    if (null == fileInfo)
      return FileBackupStat.Non;
    if (!Utils.isSubscribed("backstat"))
      return FileBackupStat.NoPro;
    final String cuurentFileNames = FilenameUtils.removeExtension(fileInfo.getName());
    if (null != _cur_file && cuurentFileNames.equals(_cur_file))
      return FileBackupStat.Busy;
    if (SP.minFileBackuped.isEmpty() || SP.maxFileBackuped.isEmpty())
      return FileBackupStat.Busy;
    if (SP.minFileBackuped.get().compareTo(cuurentFileNames) <= 0
      &&SP.maxFileBackuped.get().compareTo(cuurentFileNames) >= 0)
      return FileBackupStat.Ok;
    return FileBackupStat.Wait;
  }
}
