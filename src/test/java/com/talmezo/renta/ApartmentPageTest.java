/*
 * Drives the apartment page through its UI under Robolectric and checks the tenant data that each
 * action leaves behind. Before each test, a stub contacts provider is registered with contacts
 * permission granted, and it answers lookups with a single contact. pickContact feeds that
 * contact's data URI back as the result of the contacts app. openApt adds and opens property A1.
 * tenantDana then adds a tenant with a nickname, a start date a month back, and rent of 1000 due
 * in ten days. Tests press menus, long-press fields and tap dialog buttons, then assert on the
 * tenant, its payment handlers, the day's log and the views.
 */
package com.talmezo.renta;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The apartment / tenant page, reached by tapping an apartment row. */
@Config(qualifiers = "h1000dp") // tall enough to show every payment row
public class ApartmentPageTest extends RentaTestBase {
    /**
     * The contact name is also the only selection argument that the stub provider matches. The
     * permission is granted in the setup and denied again in contactsPermissionAskedFirst.
     */
    static final String DANA = "Dana Levi", CONTACTS = Manifest.permission.READ_CONTACTS;

    /** The contacts app's provider: one contact, Dana Levi, id 7. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true reports the provider as loaded. The provider keeps no state, so every
         * query starts over.
         */
        public boolean onCreate() { return true; }
        /**
         * Each query builds a fresh cursor with an id, a display name and two number columns, so
         * no cursor position carries over from one lookup to the next.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "data1", "data4"});
            // The row is added when there are no selection arguments or the first one is the
            // contact's name. A search by any other name therefore gets an empty cursor, which the
            // contact-not-found tests rely on.
            if (a == null || a[0].equals(DANA)) c.addRow(new Object[]{7L, DANA, "050-1234567", "+972501234567"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The open apartment. openApt sets it, and twoUnits reads it again after seeding. tenant(),
     * reading() and log() all go through it.
     */
    DB.Apartments apt;

    /**
     * Shadow of the application, through which the tests grant and deny permissions.
     */
    static ShadowApplication app() { return shadowOf(RuntimeEnvironment.getApplication()); }

    @Before
    public void contacts() {
        // Registering under the real contacts authority makes the app's contact queries reach the
        // stub instead of an empty provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        app().grantPermissions(CONTACTS);
    }

    /** Starts the app, adds apartment A1 as the property list does and taps its row. */
    void openApt() {
        // start() must run first so that act exists. The not-subscribed state makes
        // subscription-gated options show their prompt until a test sets Subscribed.
        start();
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.NotSubscribed;
        MainActivity.__curApartmentsMain.apartments = null; // the tree is static: each test starts on an empty one
        // Adds A1 the same way the property list does. The refresh and idle that follow draw its
        // row before it is tapped.
        MainActivity.__curApartmentsMain.addNew("A1", false);
        act.setEditMode("t", false);
        act.full_refresh("t");
        idle();
        ListView gv = view(R.id.apartment_info_gv);
        // A1 is taken from adapter position 1, not 0. The adapter builds a fresh view, and
        // clicking it opens the apartment page.
        gv.getAdapter().getView(1, null, gv).performClick();
        idle();
        apt = act.getCurApartmentsG();
        assertEquals("A1", apt.getName());
    }

    <T extends View> T view(int id) { return act.findViewById(id); }

    /**
     * Reads a view's text by id; a view that is not a TextView fails the cast.
     */
    String text(int id) { return ((TextView) view(id)).getText().toString(); }

    /**
     * Idling after the press lets the menu or dialog it opens exist before the next step looks for
     * it.
     */
    void longPress(int id) { view(id).performLongClick(); idle(); }

    DB.Tenant tenant() { return apt.getCurTenantInfo(); }

    /**
     * Gathers all the text in the current dialog's window, so tests match messages by substring.
     */
    static String dialogText() { return texts(dialog().getWindow().getDecorView()); }

    /** Long press on "Tenant", "add" or "find"; the contacts app answers with Dana. */
    Intent pickContact(int addOrFind) {
        // The long press opens the tenant menu, and option picks add or find by its string id.
        longPress(R.id.tenants_name_var_tv);
        option(addOrFind);
        // The activity started for a result is taken from the queue, so its intent can be returned
        // for the action checks.
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // The result data ends in id 7, the same id the stub gives its one row, so the app reads
        // the contact from the stub whether it asked to add or to pick.
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        idle();
        return r.intent;
    }

    /** A1 with tenant Dana Levi (nickname Dana), started a month ago, rent 1000 due in 10 days. */
    void tenantDana() {
        openApt();
        pickContact(R.string.find);
        edit().setText("Dana"); // the nickname popup opens by itself for a two-word name
        button(BUTTON_POSITIVE);
        // Worked dates: from today the date moves back one month to give the start date, then
        // forward one month and ten days, so the next rent falls ten days from today.
        Utils.MyDate d = new Utils.MyDate();
        d.addMonths(-1);
        tenant().setStarted(d.toString());
        // Handler 0 is the rent. Its price is set directly instead of through the payment dialog.
        DB.Tenant.CurPaymentHndl rent = tenant().getPaymentHndl()[0];
        rent.setPrice("t", 1000, null);
        d.addMonths(1);
        d.addDays(10);
        rent.setNext(d.toString());
        // The full refresh after the model edits makes the page show the new start date and rent.
        act.full_refresh("t");
        idle();
        // Later getNextStartedActivity calls then see only what the test itself starts, not the
        // contact pick.
        shadowOf(act).clearNextStartedActivities();
    }

    /**
     * Reads the fragment from a static field, so it is whichever instance set the field last.
     */
    CurApartmentFragMainFragment page() { return CurApartmentFragMainFragment.curApartmentFragMainFragment; }

    /** Gen-edit 0 opens the "Edit" chooser; picks the entry and presses OK. */
    void editChooser(String entry) {
        // Icon 0 of the gen-edit row opens the chooser, and option selects the entry by its text.
        act._gen_edit_iv[0].performClick();
        idle();
        option(entry);
        button(BUTTON_POSITIVE);
    }

    /** Today's log comment for tenant t. */
    String log(DB.Tenant t) { return "" + apt.getLogEntry().getComment(t.id, false); }

    /** A meter reading days from today. */
    void reading(int days, String val) {
        // Example: reading(-20, "120") stores 120 as the electricity reading dated twenty days
        // before today.
        Utils.MyDate d = new Utils.MyDate();
        d.addDays(days);
        // The update must return true, or the test fails at this point.
        assertTrue(apt.getCountsInfo(DB.CounterType.e).update(d.toString(), val, false, false));
        // Marking the meter payment as to be paid makes the end-of-contract and meter-row checks
        // apply to it.
        tenant().getPaymentHndl(DB.CounterType.e).setNotToPay(false);
    }

    @Test
    public void emptyApartmentGetsNewTenant() {
        openApt();
        // A new apartment already holds one tenant entry, and it counts as empty while that tenant
        // has no contact details.
        assertEquals(1, apt.tenants.size());
        assertTrue(apt.isEmpty());
        assertTrue(page().getMenuItems().contains(R.id.action_new_tenant));
        menu(R.id.action_new_tenant);
        // On an empty apartment, the new-tenant menu does not add a second tenant entry, and the
        // tenant still has no details.
        assertEquals(1, apt.tenants.size());
        assertEquals(0, tenant().getDitales().size());
        assertEquals(apt.getIsEmptyStr(), ((TextView) view(R.id.tenants_name_val_tv)).getHint().toString());
        // The placeholder hint shown in the name field is the apartment's empty text.
        act._gen_edit_iv[0].performClick(); // an empty apartment: straight to the tenant chooser
        idle();
        assertTrue(dialogText().contains(S.g(R.string.update_a_new_tenant)));
    }

    @Test
    public void addAndFindContact() {
        openApt();
        // Add sends an insert intent to the contacts list. The stub answer fills in the tenant's
        // name and first number, and the written-contract note goes into today's log.
        Intent add = pickContact(R.string.add);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, add.getData());
        assertEquals(DANA, tenant().getNamesStr());
        assertEquals("050-1234567", tenant().getDitale().getNumber());
        assertEquals(S.g(R.string.written_contract), log(tenant()));
        button(BUTTON_NEGATIVE); // nickname popup: keep the name
        // Find picks from phone data. Answering with the same URI must not add a second detail,
        // and the apartment stops counting as empty.
        Intent find = pickContact(R.string.find);
        assertEquals(Intent.ACTION_PICK, find.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, find.getData());
        assertEquals("the same contact is not added twice", 1, tenant().getDitales().size());
        assertFalse(apt.isEmpty());
    }

    /** A1 (tenant Bob) and A2 (tenant Eve), both with electricity at 0.6, from a file; opens A1. */
    void twoUnits() throws Exception {
        // One JSON template, filled with a unit name and a tenant name, gives each unit an enabled
        // setting, tenant id 1, a start date and an electricity price of 0.6.
        String unit = "{setting:{enable:true,name:'%s'},tenants:[{id:1,dtls:[{o:'%s'}],started:'1-1-24',pm:{e:{v:0.6}}}]}";
        seed("{setting:{enable:true,name:'.'},apartments:[" + String.format(unit, "A1", "Bob") + "," + String.format(unit, "A2", "Eve") + "]}");
        // row finds A1's list entry by its text. apt must be read again from the activity after
        // the tap.
        row(R.id.apartment_info_gv, "A1").performClick();
        idle();
        apt = act.getCurApartmentsG();
    }

    @Test
    public void contactsPermissionAskedFirst() { // runifHaveContactPermissions
        // Undoes the grant from the setup, so finding a contact has to ask for the permission.
        app().denyPermissions(CONTACTS);
        openApt();
        // The first pass answers -1, and the second grants the permission and then answers 0. Each
        // pass must show a new request for the same permission.
        for (int grant : new int[]{-1, 0}) { // denied, then granted
            longPress(R.id.tenants_name_var_tv);
            option(R.string.find);
            ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
            assertEquals(CONTACTS, req.requestedPermissions[0]);
            if (grant == 0) app().grantPermissions(CONTACTS);
            act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{grant});
            ReflectionHelpers.setField(act, "mHasCurrentPermissionsRequest", false); // as the framework does on the answer
            idle();
            // Both passes expect a started activity, but only the pass after the grant may start
            // the pick intent.
            assertEquals(grant == 0, Intent.ACTION_PICK.equals(shadowOf(act).getNextStartedActivityForResult().intent.getAction()));
        }
        // The refusal toast is still the latest one after the loop, because the granted pass shows
        // none after it.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(S.g(R.string.cannot_run_without_permissions)));
    }

    @Test
    public void nicknameAndRemoveContact() {
        tenantDana();
        // tenantDana typed the nickname, and the name field shows it instead of the full name.
        assertEquals("Dana", tenant().getDitale().getNik());
        assertEquals("Dana", text(R.id.tenants_name_val_tv));
        longPress(R.id.tenants_name_var_tv);
        // Setting a new nickname through the menu makes it the name that getNamesStr returns.
        option(S.g(R.string.set_nickname_for));
        edit().setText("DL");
        button(BUTTON_POSITIVE);
        assertEquals("DL", tenant().getNamesStr());
        longPress(R.id.tenants_name_var_tv);
        // The remove option's label joins the nickname and the full name as nick(name), so the
        // expected label is built the same way.
        option(S.g(R.string.remove_0, "DL(" + DANA + ")"));
        assertEquals(0, tenant().getDitales().size());
    }

    /** Taps the tenant's name as a finger does. */
    void tapName(int x) {
        // Sending ACTION_DOWN at x, with y at 2, before the click lets the view know where the
        // finger was. The app picks the tapped name from that x, so x of 2 hits the first name.
        TextView tv = view(R.id.tenants_name_val_tv);
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 2, 0));
        tv.performClick();
        idle();
    }

    @Test
    public void openContactCard() {
        tenantDana();
        tapName(2);
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, r.intent.getAction());
        // The view intent names the contact by id 7, the id the stub returned.
        assertEquals(Uri.parse("content://com.android.contacts/contacts/7"), r.intent.getData());
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        idle();
        // The detail is swapped for a name the stub cannot find, so the same tap starts nothing
        // and shows the not-found dialog.
        tenant().rmvDitalis(0);
        tenant().addDitalis("Nobody");
        act.full_refresh("t");
        idle();
        tapName(2);
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        assertTrue(dialogText(), dialogText().contains(S.g(R.string.contact_not_found, "Nobody")));
    }

    @Test
    public void tapSecondNameNotInContacts() {
        tenantDana();
        // A second name that the stub has no row for, joined to the tenant after the found one.
        tenant().addDitalis("Ghost Person");
        act.full_refresh("t");
        idle();
        tapName(5000); // past the end of the text: the last name
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        assertTrue(dialogText(), dialogText().contains(S.g(R.string.contact_not_found, "Ghost Person")));
    }

    @Test
    public void contractDates() {
        tenantDana();
        // Clearing the end date stores the ??-??-?? placeholder and turns the field red.
        longPress(R.id.end_contract_tv);
        dialog().findViewById(R.id.clr_btn).performClick();
        idle();
        assertEquals("??-??-??", tenant().getEnded());
        assertEquals(Utils.getRedColor(), ((TextView) view(R.id.end_contract_tv)).getCurrentTextColor());
        // Picking today for the start date must store today's date, and the start field must then
        // not be red.
        longPress(R.id.start_contract_tv);
        dialog().findViewById(R.id.today_btn).performClick();
        dialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(Utils.getCurDateStr(), tenant().getStarted());
        assertNotEquals(Utils.getRedColor(), ((TextView) view(R.id.start_contract_tv)).getCurrentTextColor());
    }

    @Test
    public void nextTenantPlannedAndDiscarded() {
        tenantDana();
        DB.Tenant dana = tenant();
        // Setting a next tenant makes the page show a new tenant object, while the current tenant
        // stays in place.
        menu(R.id.action_set_next_tenant);
        assertTrue(apt.isInNextTenant());
        assertNotSame(dana, tenant());
        assertEquals(S.g(R.string.set_next_tenant), text(R.id.tenants_name_var_tv));
        tenant().addDitalis("Bob");
        act.full_refresh("t");
        assertTrue(page().getMenuItems().contains(R.id.action_del));
        // Delete on the planned tenant, once confirmed, removes it and brings back the current
        // tenant object.
        menu(R.id.action_del);
        button(BUTTON_POSITIVE);
        assertNull(apt.getNextTenant());
        assertSame(dana, tenant());
        menu(R.id.action_set_next_tenant);
        // A second next tenant with no details is left with Back. The page must then leave
        // next-tenant mode and show the current tenant again.
        act.onBackPressed();
        idle();
        assertFalse(apt.isInNextTenant());
        assertSame(dana, tenant());
    }

    @Test
    public void endContractAndSwitchToNextTenant() {
        tenantDana();
        // Gives the current tenant an electricity price of 0.5, so the test can check which prices
        // carry over to the next tenant.
        tenant().getPaymentHndl(DB.CounterType.e).setPrice("t", 0.5f, null);
        menu(R.id.action_set_next_tenant);
        // The next tenant gets a name before Back, so the end-of-contract flow can hand over to
        // it.
        tenant().addDitalis("Bob");
        act.onBackPressed();
        idle();
        // Ending takes two confirmations, and the second dialog names the next tenant.
        menu(R.id.action_tenant_ended);
        button(BUTTON_POSITIVE);
        assertTrue(dialogText().contains("Bob"));
        button(BUTTON_POSITIVE);
        // The ended tenant stays at index 0 with today's end date and a finished-contract note,
        // and the named next tenant becomes current.
        assertEquals(2, apt.tenants.size());
        assertEquals(Utils.getCurDateStr(), apt.tenants.get(0).getEnded());
        assertTrue(log(apt.tenants.get(0)).contains(S.g(R.string._0_finished_contract, "Dana")));
        assertEquals("Bob", tenant().getNamesStr());
        assertEquals("the rent is not carried over", 0f, tenant().getPaymentHndl()[0].getPrice(), 0f);
        assertEquals(0.5f, tenant().getPaymentHndl(DB.CounterType.e).getPrice(), 0f);
    }

    @Test
    public void endContractRefusedWhileMeterOutOfDateOrUnpaid() {
        tenantDana();
        reading(-20, "120"); // the tenant's first reading, 20 days old
        menu(R.id.action_tenant_ended);
        // A reading twenty days old counts as out of date. The dialog hides OK, so the contract
        // cannot be ended from it.
        assertTrue(dialogText(), dialogText().contains(S.g(R.string.counter_0_out_of_date_cant_end_contract, S.g(R.string.elect))));
        assertFalse(dialog().getButton(BUTTON_POSITIVE).isShown());
        button(BUTTON_NEGATIVE);
        reading(-5, "130"); // a new reading not billed yet
        menu(R.id.action_tenant_ended);
        // With a fresh reading not yet billed, the refusal changes to the unpaid-bill message. The
        // tenant list still holds one entry.
        assertTrue(dialogText(), dialogText().contains(S.g(R.string._0_bill_not_paid_close_it_or_update_debt, S.g(R.string.elect))));
        assertFalse(dialog().getButton(BUTTON_POSITIVE).isShown());
        assertEquals(1, apt.tenants.size());
    }

    @Test
    public void previousTenant() {
        tenantDana();
        menu(R.id.action_tenant_ended);
        // Ending with no next tenant in place adds a second, empty tenant after the ended one, so
        // the apartment counts as empty.
        button(BUTTON_POSITIVE);
        assertEquals(2, apt.tenants.size());
        assertTrue(apt.isEmpty());
        // The previous-tenants list is matched by nickname, and choosing an entry brings back the
        // tenant at index 0.
        menu(R.id.action_prev_tanents);
        option("Dana");
        assertSame(apt.tenants.get(0), tenant());
        assertEquals("Dana", text(R.id.tenants_name_val_tv));
    }

    @Test
    public void endContractOfATenantChosenFromPrevious() {
        tenantDana();
        tenant().getPaymentHndl(DB.CounterType.e).setPrice("t", 0.5f, null);
        // The current tenant is chosen again through the previous-tenants menu before ending. The
        // result must match ending it directly: a new empty tenant at index 1 that keeps the 0.5
        // electricity price, and the page offers a new tenant.
        menu(R.id.action_prev_tanents);
        option("Dana");
        menu(R.id.action_tenant_ended);
        button(BUTTON_POSITIVE);
        assertEquals(2, apt.tenants.size());
        assertSame(apt.tenants.get(1), tenant());
        assertTrue(page().getMenuItems().contains(R.id.action_new_tenant));
        assertEquals(0.5f, tenant().getPaymentHndl(DB.CounterType.e).getPrice(), 0f);
    }

    /** Menu "Contact Dana", then the option (WhatsApp is the default option: tap, then OK). */
    Intent contact(int opt) {
        // The contact menu lists the ways to reach the tenant. option picks one by its string id.
        menu(R.id.action_make_conntact_with);
        option(opt);
        // The default option needs one more OK. The method returns the started activity, or null
        // when nothing started.
        if (opt == R.string.WhatsApp) button(BUTTON_POSITIVE);
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void contactTenant() {
        tenantDana();
        // The SMS address uses the provider's data4 column, not the data1 number that the name
        // lookup stores.
        Intent sms = contact(R.string.SMS);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+972501234567", sms.getDataString());
        // Without a subscription, neither of these two options starts anything; each shows the
        // not-pro dialog, which is closed with the negative button.
        for (int opt : new int[]{R.string.WhatsApp, R.string.call}) {
            assertNull(contact(opt));
            assertTrue(dialogText().contains(S.g(R.string.not_pro_title, "")));
            button(BUTTON_NEGATIVE);
        }
        // After subscribing, the messaging option puts a jid built from the data4 number without
        // its plus sign, and call dials the same number.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        Intent wa = contact(R.string.WhatsApp);
        assertEquals(Intent.ACTION_SEND, wa.getAction());
        assertEquals("972501234567@s.whatsapp.net", wa.getStringExtra("jid"));
        Intent call = contact(R.string.call);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+972501234567", call.getDataString());
    }

    @Test
    public void paymentDateMode() {
        tenantDana();
        // Choosing monthly mode stores the value 2 in show_payment_mode.
        view(R.id.monthly_mode_rb).performClick();
        idle();
        assertEquals(2, SP.show_payment_mode.get());
        ListView lv = view(R.id.tenant_pay_params_lv);
        // Row 1 of the payment list is the rent row here, and its text must name the day of the
        // month of the next due date.
        String row = texts(lv.getAdapter().getView(1, null, lv));
        assertTrue(row, row.contains(S.g(R.string.every_0_in_month, new Utils.MyDate(tenant().getPaymentHndl()[0].getNext()).getDay())));
        // The radio button must stay checked after a full refresh, which rebuilds the page from
        // the stored mode.
        act.full_refresh("t");
        idle();
        assertTrue(((RadioButton) view(R.id.monthly_mode_rb)).isChecked());
    }

    /** Long press on the payment row whose name is name. */
    void editRow(String name) {
        ListView lv = view(R.id.tenant_pay_params_lv);
        // Starts at row 1. Matching on the name followed by a space means a row whose name only
        // begins with the given one is not taken.
        for (int i = 1; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (texts(v).startsWith(name + " ")) {
                v.performLongClick();
                idle();
                return;
            }
        }
        // Reached only when no row's text matches.
        fail("no row " + name);
    }

    /** Types price and name into payment dialog d and presses OK; returns the error shown, or null. */
    String savePayment(AlertDialog d, String price, String name) {
        ((EditText) d.findViewById(R.id.price)).setText(price);
        // A null name leaves the extra-payment name field as it is; the rent and meter tests pass
        // null.
        if (name != null) ((EditText) d.findViewById(R.id.extra_payment_name)).setText(name);
        // Clicking the dialog's own button runs its handler. If the dialog is still showing after
        // idle, the input was refused.
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        if (!d.isShowing()) return null;
        // The error text is read from whatever dialog is now on top.
        String err = dialogText();
        // OK closes the error dialog while d stays open, so the caller can try again on the same
        // dialog.
        button(BUTTON_POSITIVE);
        return err;
    }

    @Test
    public void editPayment() {
        tenantDana();
        DB.Tenant.CurPaymentHndl rent = tenant().getPaymentHndl()[0];
        editRow(S.g(R.string.rent));
        AlertDialog d = dialog();
        // Zero and a lone dot are both refused as illegal values, and each refusal leaves the same
        // dialog ready for the next try.
        assertTrue(savePayment(d, "0", null).contains(S.g(R.string.illegal_value)));
        assertTrue(savePayment(d, ".", null).contains(S.g(R.string.illegal_value)));
        ((RadioButton) d.findViewById(R.id.mnt3_rb)).setChecked(true);
        d.findViewById(R.id.pay_with_check_cb).performClick();
        // A three-month frequency and payment by check are set before a valid price. All three
        // must reach the rent handler.
        assertNull(savePayment(d, "1250", null));
        assertEquals(1250f, rent.getPrice(), 0f);
        assertEquals(3, rent.getFreq());
        assertTrue(rent.payWithCheck());
    }

    @Test
    public void newTariffOfferedToTheOtherUnitAgainAfterBack() throws Exception {
        twoUnits();
        String also = S.g(R.string.also_update_0_in_units, S.g(R.string.elect));
        editRow(S.g(R.string.elect));
        // A new electricity price in one unit brings up an offer to update the other unit too.
        assertNull(savePayment(dialog(), "0.7", null));
        assertTrue(dialogText(), dialogText().contains(also));
        dialog().cancel(); // back
        idle();
        editRow(S.g(R.string.elect));
        // After the cancel, a second change must show the same offer again.
        assertNull(savePayment(dialog(), "0.8", null));
        assertTrue(dialogText(), dialogText().contains(also));
    }

    @Test
    public void noCurrencyChosen() {
        tenantDana();
        assertNull(SP.currencySymb.get());
        DB.isChanged(); // writes the tree out now, so the 1000 rent is the old value whatever runs in between
        editRow(S.g(R.string.rent));
        EditText price = dialog().findViewById(R.id.price);
        price.setText("0");
        // Typing 0 starts an animation on the price field, which is the warning this check looks
        // for.
        assertNotNull("the price-not-set warning", price.getAnimation());
        assertNull(savePayment(dialog(), "1250", null));
        DB.isChanged(); // the tree is written out, which logs the rent change
        // The log shows the change as the old and new price with an arrow in parentheses after the
        // rent label.
        assertTrue(log(tenant()), log(tenant()).contains(S.g(R.string.rent) + " ( 1000 -> 1250 )"));
    }

    @Test
    public void extraPaymentAddedAndDeleted() {
        tenantDana();
        int rows = tenant().getPaymentHndl().length;
        // The new-payment entry ends with a plus sign. Without a subscription it shows the not-pro
        // dialog and adds no handler.
        editChooser(S.g(R.string.new_payment) + "+");
        assertTrue(dialogText(), dialogText().contains(S.g(R.string.not_pro_title, "")));
        button(BUTTON_NEGATIVE);
        assertEquals(rows, tenant().getPaymentHndl().length);
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        editChooser(S.g(R.string.new_payment) + "+");
        // Main looper time moves 300 ms ahead, so work posted with a delay up to that runs before
        // the payment dialog is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        idle();
        AlertDialog d = dialog();
        // Saving without a next pay date is refused with a message that names the date.
        assertTrue(savePayment(d, "40", "Parking").contains(S.g(R.string.next_pay)));
        d.findViewById(R.id.next_pay_tv).performClick(); // the date picker opens on today: OK
        idle();
        // The picker's OK fills in today as the next pay date on the dialog that stays open.
        dialog().findViewById(R.id.ok_btn).performClick();
        // A name equal to the rent label is refused as already existing, and the message quotes
        // that name.
        String err = savePayment(d, "40", S.g(R.string.rent));
        assertTrue(err, err.contains(S.g(R.string.already_exists, "\"" + S.g(R.string.rent) + "\"")));
        assertNull(savePayment(d, "40", "Parking"));
        assertEquals(rows + 1, tenant().getPaymentHndl().length);
        // Neutral asks to delete the payment and OK confirms, which takes the count back to where
        // it started.
        editRow("Parking");
        button(BUTTON_NEUTRAL);
        button(BUTTON_POSITIVE);
        assertEquals(rows, tenant().getPaymentHndl().length);
    }

    @Test
    public void meterRowJumpsToMetersTab() {
        tenantDana();
        // The reading is sixty days old, dated before the tenant started a month ago, so the meter
        // is not brought up to date for this tenant.
        reading(-60, "120");
        act.full_refresh("t");
        idle();
        editRow(S.g(R.string.elect));
        assertTrue(dialogText().contains(S.g(R.string.counter_not_updated_to_tenant)));
        // Choosing update switches the pager to the counters tab, and Back returns it to tab 0.
        option(S.g(R.string.update_counter_0, S.g(R.string.elect)));
        androidx.viewpager.widget.ViewPager pager = view(R.id.pager);
        assertEquals(act.getSecFragByName(false, S.g(R.string.counters)), pager.getCurrentItem());
        act.onBackPressed();
        idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void debtAndBalance() {
        tenantDana();
        editChooser(S.g(R.string.debt));
        // The debt dialog's text field takes the amount.
        edit().setText("120");
        // The negative button stores the amount as a minus of 120. It is shown in red with the
        // handler's own text and is noted in today's log.
        button(BUTTON_NEGATIVE);
        DB.Tenant.DebtHndl dh = tenant().getDebtHndl();
        assertTrue(dh.isMinus());
        assertEquals(120f, dh.getInt1(), 0f);
        assertEquals(dh.BalanceOrDebtTxt(), text(R.id.debt_info_tv));
        assertEquals(Utils.getRedColor(), ((TextView) view(R.id.debt_info_tv)).getCurrentTextColor());
        assertTrue(log(tenant()), log(tenant()).contains(S.g(R.string.debt)));
        // A long press on the debt area followed by the neutral button sets the debt to zero,
        // shown as no debt.
        longPress(R.id.debt_info_layout);
        button(BUTTON_NEUTRAL);
        assertTrue(tenant().getDebtHndl().isZero());
        assertEquals(S.g(R.string.no_debt), text(R.id.debt_info_tv));
    }
}
