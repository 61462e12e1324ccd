package com.talmezo.renta;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DB{

  /**
   * Cache of application icons keyed by package name, filled on first request and never evicted.
   */
  static final Map _process2icon = new HashMap<String, Drawable>();

  @Keep
  enum CounterType{
  non, e, w;
  }

  public static class Apartments{
    @Keep
    public List<LogEntry> log;

    class AppData{
      @Keep
      final String lbl;
      AppData(String lbl){this.lbl = lbl;}

      public void inc(){
        SP.short_cut_clicks.next();

      }
      @Override
      public String toString(){
        return	 "AppData{, lbl='" + lbl + '\'' +
                '}';
      }
    }
    abstract class AppDataHndl{
      Drawable getDrawable() throws PackageManager.NameNotFoundException
      {
        String process = getProcess();
        // A null cached value is treated as not yet loaded, so the icon is fetched from the
        // package manager.
        if(null == _process2icon.get(process)) {
          _process2icon.put(
                  process,
                  MainActivity.getInst().getPackageManager().getApplicationIcon(process));
        }
        return (Drawable) _process2icon.get(process);
      }
      @Override
      public String toString()
      {
        return getLbl();
      }
      Intent getLaunchIntent()
      {
        return MainActivity.getInst().getPackageManager().getLaunchIntentForPackage(getProcess());
      }
      abstract String getLbl();
      abstract String getProcess();

      public abstract void onLaunch();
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

      /**
       * A date counts as a bill date when it lies before the earlier of the tenant's previous and
       * next payment dates; with only a next date, that one is used. Without a tenant or payment
       * handler it is never a bill.
       */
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

      /**
       * Returns true when the value was stored. Otherwise shows a dialog and returns false; for a
       * non-illegal message the user may confirm, which stores the value with forceIt and then
       * runs ok.
       */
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
      /**
       * Validates and stores one counter reading for this counter type; returns null on success,
       * or a message to show when the value is illegal or looks implausible. A non-null message
       * other than illegal_value can be overridden by calling again with forceIt true.
       */
      String _update(String date, String val, boolean isBill, boolean forceIt, boolean isNewCounter) {
        // A reading on a new counter is always stored as a bill entry.
        if(isNewCounter){isBill = true;}
        // A null value deletes this counter type's reading on the given date; entries left with no
        // readings get a null map, and getCurCounterList later drops them.
        if(val == null){
          //null value remove
          List<LogEntry> de = new LinkedList<LogEntry>();
          for(LogEntry le : log){

            if(le.date.equals(date)){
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
        // When only the dummy entry exists for this type, there is nothing real to compare
        // against, so the plausibility checks are skipped.
        if(isDumyCountEntry(counterType)){forceIt = true;}

        try {
          CounterInfo.GetVal(val);
        } catch (Exception e) {
          return S.g(R.string.illegal_value);
        }
        // Beyond parsing, only digits, '+', '.' and ',' are accepted; any other character is
        // rejected even if GetVal accepted it.
        if(val.trim().isEmpty()
                || val.matches("^.*[^\\+\\d\\.,].*$"))
        {
          return S.g(R.string.illegal_value);
        }

        try {
          // The "00000" placeholder written by getCurCounterList is kept as is rather than
          // normalised.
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
            // An existing reading on the same date will be overwritten, so neighbours are cleared
            // and no range check is done against them.
            if (date.equals(le.date)) {
              nearDatePrev = nearDateNext = null;
              break;
            }


            // Finds the closest reading strictly after the date and the closest reading on or
            // before it, for this counter type only.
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
              // A drop that DiffCount treats as a wrap-around is reported as a possible counter
              // restart, showing the difference it would imply.
              if (dc.is_wrap) {
                error_msg = S.g(R.string.counter_restarted, MainActivity.getCounterTxt(counterType, true))
                        + " ? "
                        + String.format("\n(%s => %s  == %s)", _prevVal, newVal, dc.fix_diff);
              }else{
                // Small drops of up to 2 units from the previous reading are tolerated; larger
                // ones are rejected.
                final int MAX_SMALL_VALID = 2;
                if (_prevVal - newVal > MAX_SMALL_VALID) {
                  error_msg = String.format("%s(%s > %s)", S.g(R.string.invalid_value), _prevVal, newVal);
                }
              }
            }
            // The next later reading must exceed the new value by at least 2, otherwise the value
            // is flagged. _prevVal then holds the later reading, so the ratio check below compares
            // against it.
            if (nearDateNext != null) {
              _prevVal = Double.parseDouble(nearDateNext.getCounterVal(counterType).trim());

              final int MAX_SMALL_VALID = 2;
              if (_prevVal - newVal < MAX_SMALL_VALID) {
                error_msg = (error_msg != null ? (error_msg + "\n") : "")
                        + String.format("%s(%s<%s).", S.g(R.string.invalid_value), _prevVal, newVal);
              }
            }
            // Catches jumps of more than three times the reference, e.g. 100 followed by 350 gives
            // a ratio of 3.5 and is flagged.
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
        // Once a real reading is stored, the dummy entry's value for this type is removed so it no
        // longer counts as a reading.
        LogEntry dce = getDumyCountEntry(counterType);
        if(dce != null){
          dce.counterType2Val.remove(counterType);
          if(dce.counterType2Val.size() == 0){
            dce.counterType2Val = null;
          }
        }
        getLogEntry(date).updateCounter(counterType, val, isBill);

        // Invalidates the cached list so the next read rebuilds it from log.
        _curCounterList = null;

        return null;
      }

      /**
       * Scans newest-first, so the first bill found is the most recent one.
       */
      public CounterInfo getLastBill(){

        for(int i = 0; i < size(); ++i){
          if(((CounterInfo) _curCounterList.get(i)).getBill()){
            return (CounterInfo) _curCounterList.get(i);
          }
        }
        return null;
      }

      /**
       * Builds the list newest-first by inserting each valid log entry at index 0, so index 0 is
       * the current reading and index 1 the previous one. Empty log entries are removed from log
       * as a side effect.
       */
      public List getCurCounterList(){
        if (_curCounterList == null) {
          // If no reading exists, a "00000" placeholder is stored for today and the list is
          // rebuilt once more; after two passes the list is returned even if still empty.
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

      /**
       * There is debt when the current reading is not a bill and either no bill exists or its
       * integer value differs from the last bill's.
       */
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

  public static class Setting{
    @Keep
    public boolean enable;

    @Keep
    public String name;

    @SerializedName("stpt")
    @Keep
    String sms_txt_ptrn;

    @SerializedName("rmf")
    @Keep
    long show_reports_month0 = 0;
    @SerializedName("rml")
    @Keep
    long show_reports_month1 = 0;

    @Override
    public String toString(){
      return "(" + enable + "," + name + ")";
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

    /**
     * Strips cache-directory temporary suffixes: a path under /data/data/.../cache ending in
     * name.renta followed by extra characters yields just name.renta; other paths yield the plain
     * file name.
     */
    static public String rmvTmp(File f){
      String path = f.getPath();
      Matcher mts = _PATTERN_rmvTmp.matcher(path);
      if(!mts.find()){
        return f.getName();
      }
      return mts.replaceFirst("$1");
    }

    static private final Pattern SINGLE_DIGIT_PATTERN = Pattern.compile("^(\\d+)$");
    /**
     * Backup names are a millisecond timestamp, an optional underscore and a Base64 comment, e.g.
     * "1700000000000_YWJj.renta" gives time 1700000000000 and comment "abc".
     */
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
      // A name matching neither pattern leaves the file invalid with time -1 and a null comment.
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
          byte[] decodedBytes = Base64.decode(m.group(2), Base64.DEFAULT);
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

    /**
     * With showTime false the stored full-format string is discarded and a date-only form is
     * returned.
     */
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

    /**
     * Renames the file to a name encoding the new comment, then copies the renamed file back to
     * the old path and deletes that old path through delLocalRentaDbFile.
     */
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

    /**
     * Copies this backup to a new database file whose name carries a restore comment with this
     * backup's date.
     */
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

}
