/*
 * Handles alarm broadcasts. Each delivery marks the process as alarm-started, starts logging,
 * reschedules the daily alert and records an analytics start. A backup timer check or a running
 * app can end handling early. Otherwise chkNotifAlarm loads the main apartments tree, passes it to
 * Utils.startAlarm, sets the launcher badge count and posts a status-bar notification built from
 * the number of active alerts. The static context and the started_by_alarm flag are left for other
 * code to read.
 */
package com.talmezo.renta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Alarm extends BroadcastReceiver {
    private static void _log(String s) {
        Utils.logv("Alarm", s);
    }

    static boolean StartedByAlarm() {
        return started_by_alarm;
    }

    /**
     * This class only ever sets it to true, on the first broadcast, so it stays true for the rest
     * of the process.
     */
    static boolean started_by_alarm = false;
    static Context context;

    @Override
    public void onReceive(Context ac, Intent intent) {
        context = ac;

        _log("onReceive");
        started_by_alarm = true;

        logger.startLoger();

        // Runs before any early return, so the daily alert is rescheduled even when backup
        // handling or a running app ends this broadcast.
        MainActivity.setDaylyAlert(ac);

        _log("onReceive " + intent.getAction());
        _log("getExtras " + intent.getExtras());
        _log("onReceive A");

        Analytics.onCreate(ac, Analytics.Category.Alarm);
        _log("onReceive B");

        // A true result means the backup code consumed this broadcast, and nothing after it runs.
        if (BackupHndl.onTimer("onReceives", ac, intent))
            return;
        _log("onReceive C");
        if (chkIgnorIfAlertAndAppRunning(ac, intent))
            return;
        _log("onReceive D");

        Utils.setLang1("Alarm");

        chkNotifAlarm(ac, intent);
    }

    public void chkNotifAlarm(Context ac, Intent intent) {
        _log("chkNotifAlarm A");
        // progress marker, reported in the error log
        int[] debug1 = new int[]{0};
        try {
            debug1[0] = 1;
            DB.Apartments papa = DB.getMainApartmentsTree("1", false);
            Utils.startAlarm("chkNotifAlarm", ac, papa, true);
            debug1[0] = 2;

            // The delete action only forwards "del_event" and skips the badge and the reminder
            // count.
            if (intent.getAction() != null && intent.getAction().trim().equals("ALARM_NOTIF_TYPE_DELETE")) {
                _log("chkNotifAlarm B");
                Utils.showNotifInStatusbar("del_event");
                return;
            }

            _log("chkNotifAlarm C");
            debug1[0] = 3;

            int activeCnt = 0;
            List<DB.Apartments.AlertHndl> alertHndls = papa.getAlertsHndl();
            debug1[0] = 4;

            for (DB.Apartments.AlertHndl dt : alertHndls) {
                if (dt.isActive())
                    activeCnt++;
            }
            debug1[0] = 5;

            // Badge failures are caught here so that the notification below is still posted.
            try {
                _log("chkNotifAlarm E");
                int shortcutbadger_cnt = papa.getAlertTabBadgerCnt();
                debug1[0] = 6;
                _log("onReceive 0 shortcutbadger_cnt=" + shortcutbadger_cnt);
                ShortcutBadger.applyCount(ac, shortcutbadger_cnt);
                debug1[0] = 7;
                _log("onReceive 1 shortcutbadger_cnt=" + shortcutbadger_cnt);
            } catch (Exception e) {
                _log("chkNotifAlarm F");
                debug1[0] = 8;
                _log(Utils.Exp2Str(1000, e));
            }

            debug1[0] = 9;
            String msg = null;
            // msg stays null when notifications are off or no alert is active. One active alert
            // gives the singular text, and three give the plural string formatted with 3.
            if (!SP.en_notif_aler.get())
                _log("chkNotifAlarm alert notifications off");
            else if (activeCnt == 1) {
                msg = S.g(R.string.new_reminder);
            } else if (activeCnt != 0)
                msg = S.g(R.string._0_new_reminders, activeCnt);
            debug1[0] = 10;
            Utils.showNotifInStatusbar(debug1, msg, ac);
            debug1[0] = 15;
        } catch (Exception e) {
            e.printStackTrace();
            _log(Utils.Exp2Str(1095, e, debug1));
        }

        _log("chkNotifAlarm T " + debug1[0]);
    }

    private boolean chkIgnorIfAlertAndAppRunning(Context ac, Intent intent) {
        _log("chkIgnorIfAlertAndAppRunning 0 " + intent.getAction());
        // A broadcast with no action is always processed.
        if (intent.getAction() == null)
            return false;
        if (intent.getAction().startsWith("RENTA_ACTION_ALARM0") || intent.getAction().equals("RENTA_ACTION_ALARM_DAYLY") ||
                intent.getAction().equals("ACTION_ALARM_TOMORROW") || intent.getAction().equals("RENTA_ACTION_ALARM_DAYLY2")
        ) {
            _log("chkIgnorIfAlertAndAppRunning 1");
            // Only these alarm actions are skipped, and only while a MainActivity instance exists.
            // The first test is a prefix match; the other three are exact.
            if (MainActivity.getInst() != null) {
                _log("chkIgnorIfAlertAndAppRunning 2");
                return true;
            }
        }
        _log("chkIgnorIfAlertAndAppRunning 3");
        return false;
    }
}
