/*
 * Drives the settings page in Robolectric: each test opens it with settings(), taps rows with
 * click() and then checks the stored SP keys, the info text each row shows, and side effects such
 * as started intents, posted notifications, scheduled alarms, deleted log files and app restarts.
 * All tests share the activity `act` and the helpers of RentaTestBase. settings() must run before
 * anything else, because it starts the activity, applies SP.onActionSetDefault() and fixes the
 * default locale, so formats like "2/28/99" and "₪12.50" come out the same on every machine.
 * started() takes intents off the shadow's queue one by one, so each assertion must read the
 * intents in the order the taps made them.
 */
package com.talmezo.renta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipFile;

/** The settings page, reached from the screens menu. */
public class SettingsTest extends RentaTestBase {
    private void settings() {
        // The contacts reader waits for its permission; granted, it ends and idle() does not wait on it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Starting the activity comes before SP.onActionSetDefault() and the locale change; the
        // settings page itself is opened last, so its rows are built from those values.
        start();
        SP.onActionSetDefault();
        // The US locale gives the short date "2/28/99" and a dot as the decimal sign in currency
        // amounts, which the assertions below expect.
        Locale.setDefault(Locale.US);
        menu(R.id.screen_setting);
    }

    /**
     * Looks the row up in the activity's whole view tree by its id, so the settings page has to be
     * showing for the casts done by callers to work.
     */
    private View row(int id) {
        return act.findViewById(id);
    }

    /**
     * Concatenating with "" turns the TextView's CharSequence into a String, so it can be compared
     * with assertEquals.
     */
    private String info(int id) {
        return "" + ((TextView) row(id).findViewById(R.id.setting_info_tv)).getText();
    }

    /** Taps a row; the page drops taps closer than 500 ms. */
    private void click(int id) throws InterruptedException {
        // 510 ms is just over the 500 ms guard, so two calls in a row are both accepted; a shorter
        // sleep would make the second tap have no effect.
        Thread.sleep(510);
        row(id).performClick();
        idle();
    }

    /**
     * Each call removes the next started intent from the shadow activity's queue, and it returns
     * null when that queue is empty.
     */
    private Intent started() {
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void togglesFlipTheirKeyAndShowIt() throws Exception {
        settings();
        // rows[i] and keys[i] are paired by index, so both arrays must keep the same order and
        // length; the loop only runs over rows.length.
        int[] rows = {R.id.setting_auto_save_on_exit_rl, R.id.setting_gen_edit_btn_rl, R.id.setting_allow_anim_lr,
                R.id.setting_en_debt_alert_rl, R.id.setting_en_end_of_contract_alert_rl, R.id.setting_show_next_alert_toast_rl,
                R.id.setting_en_lease_renewal_alert_rl, R.id.setting_en_payment_sound_effect_rl,
                R.id.setting_auto_create_docs_folders_rl, R.id.setting_en_notif_alert_ll, R.id.setting_en_notif_shortcut_ll};
        SP.SPBool[] keys = {SP.auto_save_on_exit, SP.show_gen_edit_btn, SP.setting_allow_anim, SP.en_debt_alert,
                SP.end_of_contract_alert, SP.show_next_alert_toast, SP.lease_renewal_alert, SP.en_payment_sound_effect,
                SP.auto_create_docs_folders, SP.en_notif_aler, SP.en_notif_shortcut};
        for (int i = 0; i < rows.length; i++) {
            // Reading the value before the tap lets the check hold whatever default the key has:
            // one tap must flip both the key and the row's checkbox.
            boolean was = keys[i].get();
            click(rows[i]);
            assertEquals(keys[i].getName(), !was, keys[i].get());
            assertEquals(keys[i].getName(), !was, ((CheckBox) row(rows[i]).findViewById(R.id.setting_cb)).isChecked());
        }
        // After its single flip, the auto-save row's info text shows the manual label.
        assertEquals(S.g(R.string.manual), info(R.id.setting_auto_save_on_exit_rl));
        // The shortcut notification is posted once switched on; the notification permission was asked.
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));

        // Debug log: the log folder is cleared and the app restarts.
        File log = new File(logger.getRentaLogsDir(), "renta_log_old.txt");
        // createNewFile returns true only if the file did not exist yet, so the later exists()
        // check shows that enabling the debug log deleted it.
        assertTrue(log.createNewFile());
        click(R.id.setting_use_debug_logcat_rl);
        assertTrue(SP.en_use_debug_logcat.get());
        assertFalse(log.exists());
        // The restart intent carries, in its "restart_info" extra, the name of the key that caused
        // the restart.
        assertEquals("en_use_debug_logcat", started().getStringExtra("restart_info"));
    }

    @Test
    public void languageRestartsTheAppInIt() throws Exception {
        settings();
        assertEquals("English", info(R.id.setting_set_lang_ll));
        click(R.id.setting_set_lang_ll);
        // Choosing a language stores its code in SP.lang and finishes the activity;
        // followRestart() then brings up the new activity so the assertions after it see the new
        // locale.
        option("Français");
        assertEquals("fr", SP.lang.get());
        assertTrue(act.isFinishing());
        followRestart();
        // The check covers both the JVM default locale and the resources' configuration, and then
        // the translated title and first tab, so a change to only one of them would fail.
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", act.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Gestion locative", act.getSupportActionBar().getTitle().toString());
        assertEquals("Bien", ((TabLayout) act.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
        // The settings page is opened again because the restarted activity shows its first screen.
        menu(R.id.screen_setting);
        assertEquals("Français", info(R.id.setting_set_lang_ll));
        click(R.id.setting_set_lang_ll);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Langue"));
    }

    @Test
    public void dateFormatDailyAlertAndPassword() throws Exception {
        settings();
        // With the US locale and default settings, the date format row shows its sample date in
        // the short form.
        assertEquals("2/28/99", info(R.id.setting_set_date_frmt_ll));
        click(R.id.setting_set_date_frmt_ll);
        option("1999-02-28");
        assertEquals("yyyy-MM-dd", SP._localized_date_pattern.get());
        assertEquals("1999-02-28", info(R.id.setting_set_date_frmt_ll));
        // A day-month-year input "5-3-24" comes out under the chosen pattern as "2024-03-05".
        assertEquals("2024-03-05", Utils.dateToShow("5-3-24"));

        assertEquals("12:00:00", info(R.id.setting_set_dayly_alert_ll));
        click(R.id.setting_set_dayly_alert_ll);
        TimePicker tp = dialog().findViewById(R.id.timePicker);
        tp.setCurrentHour(7);
        tp.setCurrentMinute(5);
        dialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // The picker's 7 and 5 are stored zero-padded as "07:05", while the earlier value
        // "12:00:00" moves to SP.prevDaylyAlert.
        assertEquals("07:05", SP.dailyAlert.get());
        assertEquals("12:00:00", SP.prevDaylyAlert.get());
        assertEquals("07:05", info(R.id.setting_set_dayly_alert_ll));
        // Every scheduled alarm is checked, and armed is set if any trigger time formats as 07:05
        // in the default time zone, so other alarms do not break the test.
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            armed |= new SimpleDateFormat("HH:mm").format(a.getTriggerAtMs()).equals("07:05");
        assertTrue("daily alarm at 07:05", armed);
        // cleared (no daily alert), then set again
        click(R.id.setting_set_dayly_alert_ll);
        // The clear button stores an empty string, which means there is no daily alert.
        dialog().findViewById(R.id.clr_btn).performClick();
        idle();
        assertEquals("", SP.dailyAlert.get());
        click(R.id.setting_set_dayly_alert_ll);
        // Pressing OK without touching the picker still stores a time, so the value is not empty
        // again.
        dialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertFalse(SP.dailyAlert.isEmpty());

        click(R.id.setting_set_pwd_ll);
        edit(dialog().getWindow().getDecorView()).setText("1234");
        button(DialogInterface.BUTTON_POSITIVE);
        // The password is stored as the MD5 hash of what was typed, and the row shows four
        // asterisks instead of it.
        assertEquals(Utils.md5("1234"), SP.pswd.get());
        assertEquals("****", info(R.id.setting_set_pwd_ll));
    }

    @Test
    public void premiumMovieStoreAndVersionRows() throws Exception {
        settings();
        // Without a subscription the upgrade row is shown and the store row is hidden; the info
        // row starts with the app version followed by a newline.
        assertEquals(View.VISIBLE, row(R.id.setting_set_premium_upgrade_ll).getVisibility());
        assertEquals(View.GONE, row(R.id.setting_set_goto_google_play_ll).getVisibility());
        assertTrue(info(R.id.setting_info_ll).startsWith(act.getCurVersion() + "\n"));
        click(R.id.setting_set_show_demo_movie_ll);
        assertTrue(started().getDataString().startsWith("https://www.youtube.com/embed/"));

        // After the subscription and file count are changed, opening the page again through the
        // menu rebuilds the rows, so the two rows swap visibility.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        SP.num_of_db_files.set(16);
        menu(R.id.screen_setting);
        assertEquals(View.GONE, row(R.id.setting_set_premium_upgrade_ll).getVisibility());
        assertEquals(View.VISIBLE, row(R.id.setting_set_goto_google_play_ll).getVisibility());
        click(R.id.setting_set_goto_google_play_ll);
        // The store row opens a market link with the app's own package id.
        assertEquals("market://details?id=com.talmezo.renta", started().getDataString());
    }

    @Test
    public void currencyListAndTheSymbolsPlace() throws Exception {
        settings();
        // The default currency setting shows the "without" label, and in the list the US locale's
        // currency is the item already checked.
        assertEquals(S.g(R.string.without), info(R.id.setting_set_currency_ll));
        click(R.id.setting_set_currency_ll);
        ListView lv = dialog().findViewById(R.id.single_choice_lv);
        assertTrue(texts(lv.getAdapter().getView(lv.getCheckedItemPosition(), null, lv)).startsWith("USD ,"));
        // The first option picks the currency, the second picks its symbol, and the positive
        // button saves the choice.
        option("ILS ,");
        option("₪");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("₪", SP.currencySymb.get());
        assertEquals("₪", info(R.id.setting_set_currency_ll));
        // The ₪ symbol goes in front of the amount, with two decimals; a whole number drops its
        // decimals and the minus sign comes first, as in "-₪3".
        assertEquals("₪12.50", Utils.getCurrency(12.5));
        assertEquals("-₪3", Utils.getCurrency(-3.0));

        click(R.id.setting_set_currency_ll);
        option("EUR ,");
        button(DialogInterface.BUTTON_POSITIVE);
        // For EUR the symbol goes after the amount; a symbol set directly as "Lek" is written
        // after the amount with a space.
        assertEquals("12.50€", Utils.getCurrency(12.5));
        SP.currencySymb.set("Lek");
        assertEquals("12.50 Lek", Utils.getCurrency(12.5));

        click(R.id.setting_set_currency_ll);
        // The neutral button clears the symbol to an empty string, so amounts are shown as plain
        // numbers.
        button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", SP.currencySymb.get());
        assertEquals("12.50", Utils.getCurrency(12.5));
    }

    @Test
    public void resetToDefaultsAndContactSupport() throws Exception {
        settings();
        // The log file must hold text and sit in the logs folder, so that the zip attached to the
        // support mail has an entry with its bare name.
        File log = new File(logger.getRentaLogsDir(), "renta_log_t.txt");
        try (FileWriter w = new FileWriter(log)) {
            w.write("log");
        }
        click(R.id.setting_set_contact_us_ll);
        // The contact row starts a chooser for a result, and the mail intent itself sits inside
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        // The stream URI's path is opened directly as a zip file on the local disk.
        try (ZipFile zip = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
            assertNotNull(zip.getEntry("renta_log_t.txt"));
        }

        // Three keys are changed before the reset: afterwards the currency goes back to null and
        // animations to true, while google_drive_mode keeps its value 1.
        SP.currencySymb.set("$");
        SP.setting_allow_anim.set(false);
        SP.google_drive_mode.set(1);
        menu(R.id.action_set_default);
        assertNull(SP.currencySymb.get());
        assertTrue(SP.setting_allow_anim.get());
        assertEquals(1, SP.google_drive_mode.get());
        assertEquals("action_set_default", started().getStringExtra("restart_info"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void shareTheApp() throws Exception {
        settings();
        click(R.id.setting_set_share_ll);
        Intent i = started();
        // The share row may start either a chooser that wraps the send intent or the send intent
        // itself, and both cases are accepted.
        Intent send = Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.talmezo.renta", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
