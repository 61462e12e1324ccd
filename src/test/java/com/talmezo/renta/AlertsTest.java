/*
 * Tests the Alerts tab of a flat's page under Robolectric. tree(n) builds one flat whose tenant
 * has rent three days overdue, a contract ending in 20 days, a debt, and n manual reminders. Auto
 * alerts take keys that carry the tenant id and a date, such as ten_1_r_<date>, while manual ones
 * are keyed '111' and up. The helpers open the tab, render each adapter row to its text, tap a row
 * and pick dialog options. Tests then read alerts back from DB.getMainApartmentsTree() by key
 * prefix. Settings and purchase state are set explicitly because they stay static between tests.
 */
package com.talmezo.renta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The Alerts tab of the property page, its reminders and the alert dialog. */
public class AlertsTest extends RentaTestBase {
    /**
     * Milliseconds in a day; d() below uses it in long arithmetic, as in AlarmTest.
     */
    static final long DAY = 86400000L;

    static String d(int days) {
        return Utils.dateFormat1.format(System.currentTimeMillis() + days * DAY);
    }

    /** Flat 1 with tenant Dana: rent 1000 due 3 days ago, contract ends in 20 days, debt 300; and `manual` reminders in 5 days. */
    static String tree(int manual) {
        StringBuilder a = new StringBuilder();
        // Each manual reminder falls five days ahead, rounded down to the minute. Comments are
        // 'Fix the tap', 'Fix the tap1' and so on, so row("Fix the tap") matches the first row
        // containing that text.
        for (int i = 0; i < manual; i++)
            a.append(i > 0 ? "," : "").append("'").append(111 + i).append("':{a:false,id:1,ms:")
                    .append(System.currentTimeMillis() / 60000 * 60000 + 5 * DAY).append(",c:'Fix the tap").append(i > 0 ? i : "").append("'}");
        // debt '-300' feeds the debt alert. The rent of 1000 is due d(-3), three days ago.
        return "{setting:{enable:true,name:'.'},apartments:[{setting:{enable:true,name:'Flat 1'},tenants:[{id:1,dtls:[{o:'Dana Miller',n:'Dana'}],"
                + "started:'1-1-24',ended:'" + d(20) + "',debt:'-300',pm:{r:{v:1000,n:'" + d(-3) + "'}}}],A:{" + a + "}}]}";
    }

    @Before
    public void setUp() {
        // GO_TO_PAGE_ON_AUTO_ALERT is off so that tapping an auto alert opens its dialog.
        // openItemBehindAutoAlert turns it on to get the jump to the flat's page instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Config.GO_TO_PAGE_ON_AUTO_ALERT = false;
    }

    static void resetSettings() {
        // With these values, renewal and debt alerts are on and end-of-contract is off, as
        // autoAlertsAppearAndGo expects before it changes them.
        SP.lease_renewal_alert.set(true);
        SP.end_of_contract_alert.set(false);
        SP.en_debt_alert.set(true);
    }

    static DB.Apartments flat() {
        return DB.getMainApartmentsTree().get("Flat 1");
    }

    static String keys() {
        // Each key is followed by a space, so contains("key ") checks for a whole key and not just
        // a prefix.
        StringBuilder sb = new StringBuilder();
        for (DB.Apartments.AlertHndl h : DB.getMainApartmentsTree().getAlertsHndl()) sb.append(h.getKey()).append(' ');
        return sb.toString();
    }

    static DB.Apartments.AlertHndl alert(String key) {
        // Matches by prefix because auto keys end in a date; "ten_1_r_" finds the rent alert
        // without knowing its date. Returns null when no key matches.
        for (DB.Apartments.AlertHndl h : DB.getMainApartmentsTree().getAlertsHndl()) if (h.getKey().startsWith(key)) return h;
        return null;
    }

    ListView alertsTab() {
        // Tab titles carry a count, e.g. "Alerts(2)", so the tab is matched with startsWith.
        TabLayout tabs = act.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (tabs.getTabAt(i).getText().toString().startsWith(S.g(R.string.alerts))) tabs.getTabAt(i).select();
        idle();
        return act.findViewById(R.id.listView1);
    }

    List<String> rows() {
        ListView lv = act.findViewById(R.id.listView1);
        // Each position is rendered with a null convertView and its text trimmed. Day headers such
        // as "Today" are included, and rows without text give empty strings.
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(texts(lv.getAdapter().getView(i, null, lv)).trim());
        return l;
    }

    View row(String text) {
        ListView lv = act.findViewById(R.id.listView1);
        // Only rows with alert_info_layout are searched, which skips day headers. A failed lookup
        // throws with the current rows in its message.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (v.findViewById(R.id.alert_info_layout) != null && texts(v).contains(text)) return v;
        }
        throw new AssertionError("no row " + text + " in " + rows());
    }

    void tap(String text) {
        row(text).performClick();
        idle();
    }

    static String dlg() {
        return texts(dialog().getWindow().getDecorView());
    }

    void pick(int optId) {
        option(optId);
        // If the option leaves a dialog with a comment box open, it is confirmed with the positive
        // button.
        if (dialog().isShowing() && dialog().findViewById(R.id.comment_et) != null) button(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void autoAlertsAppearAndGo() throws Exception {
        seed(tree(0));
        String k = keys();
        // By default the tree yields the rent alert keyed by its due date, the renewal alert
        // (end_0) and the debt alert, but no end-of-contract alert (end_1).
        assertTrue(k, k.contains("ten_1_r_" + d(-3) + " ") && k.contains("ten_1_end_0_" + d(20)) && k.contains("ten_1_debt_") && !k.contains("_end_1_"));
        assertEquals(Utils.getAlertTime(new Utils.MyDate(d(-3))) / 60000, alert("ten_1_r_").getAlertTime() / 60000);
        Utils.MyDate renew = new Utils.MyDate(d(20));
        renew.addMonths(-1);
        // The renewal alert falls on the alert time of the date one month before the contract
        // ends.
        assertEquals(Utils.getAlertTime(renew) / 60000, alert("ten_1_end_0_").getAlertTime() / 60000);
        assertTrue(alert("ten_1_r_").isPayment() && alert("ten_1_debt_").isPayment() && !alert("ten_1_end_0_").isPayment());

        SP.lease_renewal_alert.set(false);
        SP.end_of_contract_alert.set(true);
        SP.en_debt_alert.set(false);
        // Moving the rent's next date to 27 days ahead changes the rent key. With the settings
        // flipped, end_1 appears, while end_0, the debt alert and the old rent key are gone.
        flat().getCurTenantInfo().getPaymentHndl()[0].setNext(d(27));
        k = keys();
        assertTrue(k, k.contains("ten_1_end_1_" + d(20)) && k.contains("ten_1_r_" + d(27)));
        assertFalse(k, k.contains("_end_0_") || k.contains("_debt_") || k.contains("ten_1_r_" + d(-3) + " "));
        resetSettings();
        keys();
    }

    @Test
    public void alertsList() throws Exception {
        seed(tree(1));
        alertsTab();
        TabLayout tabs = act.findViewById(R.id.tabs);
        assertEquals("Alerts(2)", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        List<String> r = rows();
        assertEquals(r.toString(), 7, r.size());
        assertEquals(S.g(R.string.today), r.get(0));
        assertTrue(r.toString(), r.get(2).startsWith("Dana: Rent") && r.get(6).startsWith("Dana:Fix the tap"));
        TextView rent = row("Dana: Rent").findViewById(R.id.message_tv), tap = row("Fix the tap").findViewById(R.id.message_tv);
        // The overdue rent is shown in red and the future reminder in green; only payment alerts
        // get the dollar2 icon.
        assertEquals(Utils.getRedColor(), rent.getCurrentTextColor());
        assertEquals(Utils.GetGreenColor(), tap.getCurrentTextColor());
        assertEquals(R.drawable.dollar2, shadowOf(((ImageView) row("Dana: Rent").findViewById(R.id.alert_ico)).getDrawable()).getCreatedFromResId());
        assertNotEquals(R.drawable.dollar2, shadowOf(((ImageView) row("Fix the tap").findViewById(R.id.alert_ico)).getDrawable()).getCreatedFromResId());

        CheckBox cb = act.findViewById(R.id.show_only_payment_alert_cb);
        assertEquals(View.VISIBLE, cb.getVisibility());
        // The payment-only checkbox leaves four rows, including rent and debt. The second click
        // below restores the full list.
        cb.performClick();
        idle();
        r = rows();
        assertTrue(r.toString(), r.size() == 4 && r.get(1).startsWith("Dana: Rent") && r.get(3).startsWith("Dana Debt"));
        cb.performClick();
        idle();

        // the search box of the action bar
        assertTrue(act._search_item.isVisible());
        ((SearchView) act._search_item.getActionView()).setQuery("TAP", false);
        // The query matches case-insensitively ("TAP" finds "Fix the tap"). Blank rows are removed
        // before counting.
        idle();
        r = rows();
        r.removeIf(String::isEmpty);
        assertEquals(1, r.size());
        assertTrue(r.toString(), r.get(0).startsWith("Dana:Fix the tap"));
    }

    @Test
    public void addReminder() throws Exception {
        seed(tree(1));
        alertsTab();
        // The first edit icon opens the new-alert dialog; its OK button stays disabled until the
        // comment has text.
        act._gen_edit_iv[0].performClick();
        idle();
        assertTrue(dlg().startsWith(S.g(R.string.new_alert)));
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog().findViewById(R.id.comment_et)).setText("Call the plumber");
        // The new alert's key is not known, so it is looked up by comment.
        assertTrue(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        button(DialogInterface.BUTTON_POSITIVE); // "tomorrow" is the default
        DB.Apartments.AlertHndl h = null;
        for (DB.Apartments.AlertHndl x : DB.getMainApartmentsTree().getAlertsHndl()) if ("Call the plumber".equals(x.getComment(false))) h = x;
        assertNotNull(keys(), h);
        assertFalse(h.isAuto());
        // The default "tomorrow" choice sets the time for now plus one day. Times are compared in
        // minutes because a few milliseconds pass during the test.
        assertEquals(Utils.getAlertTime(System.currentTimeMillis() + DAY) / 60000, h.getAlertTime() / 60000);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Postponed to"));
        assertTrue(rows().toString(), rows().contains(S.g(R.string.tomorrow)) && row("Call the plumber") != null);

        // no comment: no alert
        menu(R.id.action_add_new);
        // Cancelling adds nothing, so the count of 2 is the seeded reminder plus the one added
        // above.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, DB.getMainApartmentsTree().getManAlertCnt());
    }

    @Test
    public void manualAlertLimit() throws Exception {
        seed(tree(5));
        // At five manual alerts without a subscription, adding shows the free limit message.
        // Subscribed, or with four alerts, the new-alert dialog opens, so the limit starts at
        // five.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.NotSubscribed;
        alertsTab();
        menu(R.id.action_add_new);
        assertTrue(dlg(), dlg().contains(S.g(R.string.alerts_max_free, 5)));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, DB.getMainApartmentsTree().getManAlertCnt());
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        menu(R.id.action_add_new);
        assertTrue(dlg().startsWith(S.g(R.string.new_alert)));
        button(DialogInterface.BUTTON_NEGATIVE);

        seed(tree(4));
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.NotSubscribed;
        alertsTab();
        menu(R.id.action_add_new);
        assertTrue(dlg().startsWith(S.g(R.string.new_alert)));
    }

    @Test
    public void actOnAlert() throws Exception {
        seed(tree(1));
        alertsTab();
        tap("Fix the tap");
        // Postponing to tomorrow moves reminder 111 and adds a "tomorrow" header to the list.
        pick(R.string.post_tomorrow);
        assertEquals(Utils.getAlertTime(System.currentTimeMillis() + DAY) / 60000, alert("111").getAlertTime() / 60000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Postponed to"));
        assertTrue(row("Fix the tap") != null && rows().indexOf(S.g(R.string.tomorrow)) >= 0);

        tap("Dana: Rent");
        // Ignoring the rent alert sets its time to zero or less, and its row shows the cancelled
        // text.
        pick(R.string.ignor);
        assertTrue(alert("ten_1_r_").getAlertTime() <= 0);
        assertTrue(texts(row("Dana: Rent")).contains(S.g(R.string.alert_canceled)));

        tap("Fix the tap");
        // Deleting removes reminder 111 and the manual count drops to 0.
        option(R.string.del);
        assertNull(alert("111"));
        assertEquals(0, DB.getMainApartmentsTree().getManAlertCnt());

        tap("Dana Debt");
        // On the debt alert, this option opens the flat's page on its payment tab.
        pick(R.string.payment_or_deposit);
        assertSame(act._cur_apartment_frag, act.getCurFragmentHndl());
        assertSame(flat(), act.getCurApartmentsG());
        TabLayout tabs = act.findViewById(R.id.tabs);
        assertEquals(S.g(R.string.payment), "" + tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }

    @Test
    public void postponeArithmetic() throws Exception {
        seed(tree(1));
        alertsTab();
        long now = System.currentTimeMillis();
        tap("Fix the tap");
        pick(R.string.post_3_hours);
        long t = alert("111").getAlertTime();
        // The three-hour postpone is checked between the start time and the end time plus three
        // hours, both rounded to minutes, because the click happens in between.
        assertTrue(now + " " + t + " " + System.currentTimeMillis(), t >= Utils.roundMsecToMinuts(now + 10800000L) && t <= Utils.roundMsecToMinuts(System.currentTimeMillis() + 10800000L));
        tap("Fix the tap");
        pick(R.string.post_week);
        assertEquals(Utils.getAlertTime(now + 7 * DAY) / 60000, alert("111").getAlertTime() / 60000);
        tap("Fix the tap");
        pick(R.string.post_2month);
        // Two months ahead is computed with MyDate.addMonths, not as a fixed number of days.
        assertEquals(Utils.getAlertTime(new Utils.MyDate().addMonths(2)) / 60000, alert("111").getAlertTime() / 60000);
        tap("Fix the tap");
        pick(R.string.postponed_to_0__);
        // This option lists weekday names; the one two days ahead is picked by its "EEEE" name.
        option(new Utils.PerThreadFormatter("EEEE").format(new Date(now + 2 * DAY)));
        assertEquals(Utils.getAlertTime(now + 2 * DAY) / 60000, alert("111").getAlertTime() / 60000);
        tap("Fix the tap");
        pick(R.string.postponed_to_hour);
        TimePicker tp = dialog().findViewById(R.id.timePicker);
        tp.setCurrentHour(23);
        tp.setCurrentMinute(59);
        dialog().findViewById(R.id.ok_btn).performClick();
        idle();
        Date d = new Date(now);
        d.setHours(23);
        d.setMinutes(59);
        // Setting 23:59 in the picker places the alert at 23:59 on the start day, compared in
        // minutes within a tolerance of 1.
        assertEquals(d.getTime() / 60000, alert("111").getAlertTime() / 60000, 1);

        // keep the date, change the comment
        tap("Fix the tap");
        ((EditText) dialog().findViewById(R.id.comment_et)).setText("Fix the sink");
        // Confirming the edited comment keeps the 23:59 time and replaces the text.
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(d.getTime() / 60000, alert("111").getAlertTime() / 60000, 1);
        assertEquals("Fix the sink", alert("111").getComment(false));
    }

    /** The contacts app: one contact. */
    public static class Contacts extends ContentProvider {
        /**
         * Registered under ContactsContract.AUTHORITY, this provider answers every query with the
         * same single row of display_name, data1 and data4.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"display_name", "data1", "data4"});
            c.addRow(new Object[]{"Bob Plumber", "050-7654321", "+972507654321"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void addContactAndCall() throws Exception {
        // Registered before seed() because the app reads contacts as it starts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        seed(tree(1)); // the app reads the contacts as it starts
        alertsTab();
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        tap("Fix the tap");
        pick(R.string.add_contact);
        AutoCompleteTextView et = dialog().findViewById(R.id.add_phone_number_et);
        // The contact's name is offered by the autocomplete, and OK stays disabled until the field
        // has text.
        assertEquals("Bob Plumber", et.getAdapter().getItem(0));
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        et.setText("Bob Plumber");
        button(DialogInterface.BUTTON_POSITIVE);
        // The stored contact maps the name to the data1 number.
        assertEquals("050-7654321", alert("111").getExtContacts().get("Bob Plumber"));
        option(S.g(R.string.make_conntact_with, "Bob Plumber"));
        button(DialogInterface.BUTTON_POSITIVE);
        option(R.string.call);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        // The dial intent uses the data4 value, not the data1 number stored above.
        assertEquals("tel:+972507654321", "" + i.getData());

        tap("Fix the tap");
        option(S.g(R.string.remove_0, "Bob Plumber"));
        // Removing the only contact leaves getExtContacts() null rather than empty.
        assertNull(alert("111").getExtContacts());
    }

    @Test
    public void resetToDefault() throws Exception {
        seed(tree(1));
        alertsTab();
        tap("Dana: Rent");
        pick(R.string.ignor);
        menu(R.id.action_set_default);
        // Resetting to default removes manual reminders and restores the auto alert that was
        // ignored above.
        button(DialogInterface.BUTTON_POSITIVE);
        assertNull(alert("111"));
        assertTrue(alert("ten_1_r_").getAlertTime() > 0);
        assertFalse(rows().toString(), rows().toString().contains("Fix the tap"));
    }

    @Test
    public void openItemBehindAutoAlert() throws Exception {
        // With the flag on, tapping an auto alert opens the flat's payment tab without showing a
        // dialog. setUp turns the flag off again for the next test.
        Config.GO_TO_PAGE_ON_AUTO_ALERT = true;
        seed(tree(1));
        alertsTab();
        tap("Dana: Rent");
        assertSame(act._cur_apartment_frag, act.getCurFragmentHndl());
        assertSame(flat(), act.getCurApartmentsG());
        TabLayout tabs = act.findViewById(R.id.tabs);
        assertEquals(S.g(R.string.payment), "" + tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }
}
