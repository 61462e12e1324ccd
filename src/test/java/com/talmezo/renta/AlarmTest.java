/*
 * Tests the daily alarm receiver under Robolectric on a one-flat data tree built by tree() and
 * loaded with seed(). Most tests destroy the activity or leave it running, clear the scheduled
 * alarms and notifications, and call Alarm.onReceive with an action. They then read the posted
 * notification, the alarms set again in the shadow AlarmManager, and the last badge broadcast.
 * launcher() registers a home app and a badge receiver so badge counts show up as broadcasts.
 * Tests that change SP settings set them back before they end.
 */
package com.talmezo.renta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/** The daily alarm, its notification and badge; error alerts and the log. */
public class AlarmTest extends RentaTestBase {
    /**
     * Milliseconds in a day, added to System.currentTimeMillis() to place due dates and reminders
     * relative to the moment the test runs.
     */
    static final long DAY = 86400000L;
    Application app;
    AlarmManager am;
    NotificationManager nm;

    /**
     * days * DAY is an int times a long, so it is computed as a long and cannot overflow. A
     * negative count gives a past date, e.g. d(-3) is three days ago, in the dateFormat1 form the
     * tree's date fields use.
     */
    static String d(int days) {
        return Utils.dateFormat1.format(System.currentTimeMillis() + days * DAY);
    }

    /** Flat 1: rent due `rentIn` days from now, and reminders at these times. */
    static String tree(int rentIn, long... reminders) {
        StringBuilder a = new StringBuilder();
        // Each reminder gets a key counting up from '111', so tree(-3, t1, t2) gives
        // A:{'111':{...ms:t1,c:'Reminder 0'},'112':{...ms:t2,c:'Reminder 1'}}. These are the keys
        // that nextAlarmAndActiveCount cancels.
        for (int i = 0; i < reminders.length; i++) a.append(i > 0 ? "," : "").append("'").append(111 + i).append("':{a:false,id:1,ms:").append(reminders[i]).append(",c:'Reminder ").append(i).append("'}");
        // The contract ends 200 days from now and the rent's next date is rentIn days away, so a
        // negative rentIn makes the rent overdue.
        return "{setting:{enable:true,name:'.'},apartments:[{setting:{enable:true,name:'Flat 1'},tenants:[{id:1,dtls:[{o:'Dana Miller',n:'Dana'}],"
                + "started:'1-1-24',ended:'" + d(200) + "',pm:{r:{v:1000,n:'" + d(rentIn) + "'}}}],A:{" + a + "}}]}";
    }

    /** The home app takes badge broadcasts (ShortcutBadger's DefaultBadger serves KISS). */
    @Before
    public void launcher() {
        // The shadow application and its two services are kept in fields so the helpers below can
        // read alarms, notifications and broadcasts.
        app = RuntimeEnvironment.getApplication();
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS); // else the contacts reader waits on
        // A home activity and a receiver for BADGE_COUNT_UPDATE are added to the shadow package
        // manager, so a badge update has a home app to reach.
        ComponentName home = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.MainActivity"), rcv = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.Badge");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        // The filter matches MAIN with the HOME and DEFAULT categories, so resolving the home
        // screen finds the activity registered above.
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, f);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(rcv);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(rcv, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        ShadowAlarmManager.ScheduledAlarm r = null;
        // Returns the last scheduled alarm whose PendingIntent carries the given action, since a
        // later match overwrites an earlier one. Returns null if no alarm matches.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) r = a;
        return r;
    }

    void clearAlarms() {
        // Cancels every alarm and notification so that only the next onReceive's results are seen.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
        nm.cancelAll();
    }

    int badge() {
        // Returns the count from the last badge broadcast, or -1 if none was sent. Callers clear
        // broadcasts first so that older counts cannot show.
        int n = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) n = i.getIntExtra("badge_count", -1);
        return n;
    }

    static String text(Notification n, String key) {
        // The concatenation turns a missing extra into "null" instead of throwing.
        return "" + n.extras.getCharSequence(key);
    }

    @Test
    public void alarmWithoutTheApp() throws Exception {
        long now = System.currentTimeMillis();
        // Rent three days overdue and one reminder five days ahead. Destroying the activity leaves
        // MainActivity.getInst() null, as for an alarm that fires while the app is closed.
        seed(tree(-3, now + 5 * DAY));
        controller.pause().stop().destroy();
        idle();
        assertNull(MainActivity.getInst());
        clearAlarms();
        shadowOf(app).clearBroadcastIntents();

        new Alarm().onReceive(app, new Intent(app, Alarm.class).setAction("RENTA_ACTION_ALARM_DAYLY"));
        idle();
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("RENTA", text(n, Notification.EXTRA_TITLE));
        assertEquals(S.g(R.string.new_reminder), text(n, Notification.EXTRA_TEXT));
        assertEquals(S.g(R.string.alerts), n.getChannelId());
        assertNotNull(nm.getNotificationChannel(S.g(R.string.alerts)));
        // The content intent opens MainActivity. The delete intent goes back to Alarm, and the
        // second part of this test delivers it again.
        Intent open = shadowOf(n.contentIntent).getSavedIntent(), del = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ALARM_NOTIF_TYPE_CONTENT", open.getStringExtra("ALARM_NOTIF_TYPE"));
        assertFalse(open.getBooleanExtra("ALARM_NOTIF_SHORTCUT", true));
        assertEquals(Alarm.class.getName(), del.getComponent().getClassName());
        assertEquals("ALARM_NOTIF_TYPE_DELETE", del.getAction());
        // After the alarm, both daily actions are set to the next alert time, and
        // ACTION_ALARM_TOMORROW is set 12 hours after it.
        long next = Utils.getNextAlert().getTime();
        assertEquals(next, alarm("RENTA_ACTION_ALARM_DAYLY").triggerAtTime);
        assertEquals(next, alarm("RENTA_ACTION_ALARM_DAYLY2").triggerAtTime); // the rent alert is past: the next daily time
        assertEquals(next + 12 * 3600000L, alarm("ACTION_ALARM_TOMORROW").triggerAtTime);
        // A badge of 1 means only the overdue rent counts as active; the reminder five days ahead
        // does not.
        assertEquals(1, badge());

        // the shortcut notification, posted again when it is dismissed
        SP.en_notif_shortcut.set(true);
        // Delivering the saved delete intent with the shortcut setting on puts a shortcut
        // notification in slot 1.
        new Alarm().onReceive(app, del);
        idle();
        n = shadowOf(nm).getNotification(1);
        assertEquals(S.g(R.string.shortcut), text(n, Notification.EXTRA_TITLE));
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("ALARM_NOTIF_SHORTCUT", false));
        SP.en_notif_shortcut.set(false);
    }

    @Test
    public void alertNotificationsOffInSettings() throws Exception {
        seed(tree(-3, System.currentTimeMillis() + 5 * DAY));
        menu(R.id.screen_setting);
        // Clicking this row turns en_notif_aler off, as the next assertion checks.
        act.findViewById(R.id.setting_en_notif_alert_ll).performClick();
        idle();
        assertFalse(SP.en_notif_aler.get());
        controller.pause().stop().destroy();
        idle();
        nm.cancelAll();
        new Alarm().onReceive(app, new Intent(app, Alarm.class).setAction("RENTA_ACTION_ALARM_DAYLY"));
        idle();
        assertNull(shadowOf(nm).getNotification(1));
        SP.en_notif_shortcut.set(true); // the shortcut notification still comes
        Utils._last_showNotifInStatusbar_str = "";
        new Alarm().onReceive(app, new Intent(app, Alarm.class).setAction("RENTA_ACTION_ALARM_DAYLY"));
        idle();
        assertEquals(S.g(R.string.shortcut), text(shadowOf(nm).getNotification(1), Notification.EXTRA_TITLE));
        SP.en_notif_shortcut.set(false);
        // Turned back on, the state before the click.
        SP.en_notif_aler.set(true);
    }

    @Test
    public void alarmWhileTheAppRuns() throws Exception {
        Date d12 = new Date(System.currentTimeMillis() + 5 * DAY);
        d12.setHours(12);
        d12.setMinutes(0);
        // Dividing by 60000 and multiplying again drops seconds and milliseconds, e.g. 12:00:37.5
        // becomes 12:00:00.000.
        long at12 = d12.getTime() / 60000 * 60000; // a reminder at the daily time, 12:00
        seed(tree(-3, at12));
        clearAlarms();
        // With the activity still running, the alarm posts no notification but still sets the
        // daily alarm again.
        new Alarm().onReceive(app, new Intent(app, Alarm.class).setAction("RENTA_ACTION_ALARM_DAYLY"));
        idle();
        assertNull(shadowOf(nm).getNotification(1));
        assertEquals(Utils.getNextAlert().getTime(), alarm("RENTA_ACTION_ALARM_DAYLY").triggerAtTime);

        // the settings: a new daily time arms the alarm and, with its setting on, shows the next alert
        Alarm.started_by_alarm = false;
        // With this setting on, choosing a daily time shows the next alert in a toast.
        SP.show_next_alert_toast.set(true);
        menu(R.id.screen_setting);
        act.findViewById(R.id.setting_set_dayly_alert_ll).performClick();
        idle();
        TimePicker tp = dialog().findViewById(R.id.timePicker);
        tp.setCurrentHour(7);
        tp.setCurrentMinute(30);
        dialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // Expected time: tomorrow at 07:30:00 with milliseconds dropped, moved back a day if
        // today's 07:30 is still ahead. Run at 06:00, that is today 07:30; run at 09:00, it is
        // tomorrow 07:30.
        Date next = new Date(System.currentTimeMillis() + DAY);
        next.setHours(7);
        next.setMinutes(30);
        next.setSeconds(0);
        long t = next.getTime() / 1000 * 1000;
        if (t - DAY > System.currentTimeMillis()) t -= DAY;
        assertEquals(t, alarm("RENTA_ACTION_ALARM_DAYLY").triggerAtTime);
        assertEquals(t, alarm("RENTA_ACTION_ALARM_DAYLY2").triggerAtTime);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(S.g(R.string.next_alert)));
        // a reminder at the old daily time moves to the new one, on its day
        assertEquals(Utils.getAlertTime(at12) / 60000, DB.getMainApartmentsTree().get("Flat 1").getAlertHndl("111").getAlertTime() / 60000);
        SP.show_next_alert_toast.set(false);
        // Back to the daily time that at12 was built on.
        SP.dailyAlert.set("12:00:00");
    }

    @Test
    public void nextAlarmAndActiveCount() throws Exception {
        long now = System.currentTimeMillis();
        // Rent due in 10 days. Reminders 111 to 114 are at plus five days, plus two days, minus
        // one day and minus one hour.
        seed(tree(10, now + 5 * DAY, now + 2 * DAY, now - DAY, now - 3600000L));
        controller.pause().stop().destroy();
        idle();
        clearAlarms();
        shadowOf(app).clearBroadcastIntents();
        new Alarm().onReceive(app, new Intent(app, Alarm.class).setAction("RENTA_ACTION_ALARM_DAYLY2"));
        idle();
        // the two past reminders are active; the rent in 10 days and the reminders to come are not
        assertEquals(S.g(R.string._0_new_reminders, 2), text(shadowOf(nm).getNotification(1), Notification.EXTRA_TEXT));
        // Only the two past reminders (113 and 114) are counted.
        assertEquals(2, badge());
        // the earliest alert, a past one at the next daily time
        assertEquals(Utils.getNextAlert().getTime(), alarm("RENTA_ACTION_ALARM_DAYLY2").triggerAtTime);

        // Once both past reminders are cancelled, nothing is active: no notification and a badge
        // of 0. The next alarm falls on the two-day reminder's exact time, not on a daily time.
        DB.Apartments flat = DB.getMainApartmentsTree().get("Flat 1");
        flat.getAlertHndl("113").cancelAlert();
        flat.getAlertHndl("114").cancelAlert();
        clearAlarms();
        new Alarm().onReceive(app, new Intent(app, Alarm.class).setAction("RENTA_ACTION_ALARM_DAYLY2"));
        idle();
        assertNull(shadowOf(nm).getNotification(1));
        assertEquals(0, badge());
        assertEquals(now + 2 * DAY, alarm("RENTA_ACTION_ALARM_DAYLY2").triggerAtTime);
    }

    @Test
    public void errorAlertAndLog() throws Exception {
        seed(tree(-3));
        menu(R.id.screen_setting);
        // The restart() call below starts the activity that the app launched after the click.
        act.findViewById(R.id.setting_use_debug_logcat_rl).performClick(); // on, and the app restarts
        idle();
        restart(shadowOf(act).getNextStartedActivity());
        SimpleLogger.Close(); // its file may be still open in an earlier test's folder
        Utils.logv("AlarmTest", "logged");
        // Closing again flushes the line to today's renta_log_simp_ file, the path built by
        // getLogReportBugPath, before it is read.
        SimpleLogger.Close();
        File log = new File(logger.getLogReportBugPath("renta_log_simp_"));
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("AlarmTest: logged"));
        // no activity and no alarm context: Utils.getContext() logs that, and the log finds no folder
        controller.pause().stop().destroy();
        // With no activity and no alarm context, getRentaLogsDir throws, so the logging below has
        // no folder to write to.
        Alarm.context = null;
        SimpleLogger.Close();
        assertFalse(MainActivity.haveContactPermision());
        start();
        menu(R.id.screen_setting);
        act.findViewById(R.id.setting_use_debug_logcat_rl).performClick(); // off
        idle();
        restart(shadowOf(act).getNextStartedActivity());
        // With debug logging off, this line must not reach the file, but both lines stay in
        // Utils.LogBufer.
        Utils.logv("AlarmTest", "not logged");
        SimpleLogger.Close();
        assertFalse(log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("not logged"));
        assertTrue(Utils.LogBufer.ToStr().contains("logged") && Utils.LogBufer.ToStr().contains("not logged"));

        // a saved file that cannot be read: one alert, and its OK leaves the app
        seed("{apartments:5}");
        Dialog alert = dialog();
        assertTrue(texts(alert.getWindow().getDecorView()).contains("(3101)"));
        // A second showAlert while the first alert is open leaves the first dialog on top; the
        // next assertion checks this.
        Utils.showAlert(1, new Exception("second"));
        idle();
        assertSame(alert, ShadowDialog.getLatestDialog());
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }
}
