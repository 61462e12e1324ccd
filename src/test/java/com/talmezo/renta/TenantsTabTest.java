/*
 * Tests the Tenants tab of the property page on the demo tree: the sort orders, the show-all menu,
 * search, the details dialog, the per-tenant actions (call, SMS, messaging, contact, nickname,
 * documents, delete, payment) and the free allowance for sending. A fake contacts provider with a
 * single contact is registered under the contacts authority, and the read-contacts permission is
 * granted before the demo tree loads. The list is sorted on a separate thread, so names() and
 * pick() call settle() first; it sleeps 300 ms and then idles the main looper so the sorted list
 * has been published. The tab is opened again with tab() whenever a change must be seen in a
 * rebuilt list.
 */
package com.talmezo.renta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Tenants tab of the property page, on the demo tree. */
public class TenantsTabTest extends RentaTestBase {
    /** The contacts app's provider, with one contact: Ron Cohen (id 9). */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns the one contact row when there are no selection args or the first arg matches
         * its display name, and an empty cursor otherwise; the call and SMS intents carry the
         * normalized data4 number, not data1.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "data1", "data4"});
            if (a == null || a[0].equals("Ron Cohen")) c.addRow(new Object[]{9L, "Ron Cohen", "050-7654321", "+972507654321"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void tenantsTab() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        demo();
        // The state starts as Non, and the sending allowance is set to 15 so the later checks can
        // count down from a known value.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Non;
        SP.sendBillLimit.set(15L);
        tab();
    }

    void tab() {
        act.setPagerCurrentItem("t", S.g(R.string.tenants));
        idle();
    }

    /** Waits for the list's sorting thread to publish its list. */
    static void settle() {
        // 300 ms is a fixed wait for the sorting thread; idle() then runs what it posted to the
        // main looper.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    /** The shown rows' names. */
    List<String> names() {
        settle();
        ListView lv = act.findViewById(R.id.connect_tenants_lv);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            // Rows with no visible text are skipped, so only tenants actually shown are counted.
            if (!texts(v).isEmpty()) r.add(((TextView) v.findViewById(R.id.tenant_name)).getText().toString());
        }
        return r;
    }

    int color(String name) {
        return ((TextView) row(R.id.connect_tenants_lv, name).findViewById(R.id.tenant_notif_msg)).getCurrentTextColor();
    }

    /**
     * Opens the sort dialog through the edit button, picks the option with this string id and
     * confirms it.
     */
    void sort(int by) {
        act._gen_edit_iv[0].performClick();
        idle();
        option(by);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the tenant's row and picks this option. */
    void pick(String name, String opt) {
        settle();
        row(R.id.connect_tenants_lv, name).performClick();
        idle();
        option(opt);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    Intent started() { return shadowOf(act).getNextStartedActivity(); }

    @Test
    public void listSortShowAllSearch() {
        List<String> n = names();
        assertEquals(n.toString(), 4, n.size());
        assertTrue(n.toString(), n.get(0).equals("Noa") && n.get(3).equals("Yael")); // a debt starts it in debt order
        assertEquals(Utils.getRedColor(), color("Noa"));
        sort(R.string.name);
        assertEquals(Arrays.asList("Dana", "Noa", "Ron", "Yael"), names());
        sort(R.string.ending);
        assertEquals(Arrays.asList("Yael", "Ron", "Noa", "Dana"), names()); // the nearest end first (Ron's is his contract's next year)
        sort(R.string.payment);
        assertEquals(Arrays.asList("Ron", "Noa"), names().subList(0, 2)); // the nearest payment first (Dana's and Yael's fall on one day)

        sort(R.string.name);
        menu(R.id.action_show_all);
        // Show-all adds the two past tenants to the four current ones, sorted by name, and a past
        // tenant's notice text is gray.
        assertEquals(Arrays.asList("Dana", "Eli", "Mark", "Noa", "Ron", "Yael"), names());
        assertEquals(Color.GRAY, color("Mark"));

        search("ron");
        assertEquals(Arrays.asList("Ron"), names());
        search(null);
        assertEquals(6, names().size());
    }

    @Test
    public void detailsCountsTheTenants() {
        names();
        // The options menu is rebuilt after the list has loaded, so the details item is shown.
        act.invalidateOptionsMenu();
        idle();
        assertTrue(act._id2Menu.get(R.id.action_details).isVisible());
        menu(R.id.action_details);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(S.g(R.string.tenants) + " = 4"));
    }

    @Test
    public void callSmsWhatsAppThenProPrompt() {
        pick("Ron", S.g(R.string.call, "Ron"));
        Intent i = started();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:+972507654321", i.getDataString());
        pick("Ron", S.g(R.string.SMS, "Ron"));
        assertEquals("smsto:+972507654321", started().getDataString());
        pick("Ron", S.g(R.string.WhatsApp));
        assertEquals("972507654321@s.whatsapp.net", started().getStringExtra("jid"));
        // Each of the three actions uses one send, so the allowance drops from 15 to 12.
        assertEquals(12L, (long) SP.sendBillLimit.get());

        SP.sendBillLimit.set(-1L); // the free allowance used up
        pick("Ron", S.g(R.string.call, "Ron"));
        assertNull(started());
        // When the allowance is used up, the call is not started and the prompt names the limit of
        // 15.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(S.g(R.string.send_sms_limit_title, 15)));
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        pick("Ron", S.g(R.string.call, "Ron"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
    }

    @Test
    public void contactNicknamePagesAndDeletePastTenant() {
        pick("Ron", S.g(R.string.contact));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        pick("Ron", S.g(R.string.edit));
        Intent i = started();
        assertEquals(Intent.ACTION_EDIT, i.getAction());
        // The edit intent points at the contacts URI followed by the _id 9 that the fake provider
        // returned.
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/9", i.getDataString());

        pick("Yael", S.g(R.string.nickname));
        edit(dialog().getWindow().getDecorView()).setText("Yali");
        button(DialogInterface.BUTTON_POSITIVE);
        // The tab is opened again so the list is rebuilt and shows the new nickname.
        tab();
        assertTrue(names().toString(), names().contains("Yali"));
        pick("Dana", S.g(R.string.add_document)); // in Dana's folder
        // Adding a document opens a dialog inside the tenant's folder, which lies under the
        // property's folder.
        assertTrue(texts(dialog().getWindow().getDecorView()), texts(dialog().getWindow().getDecorView()).contains("Oak Street 12/Dana"));
        dialog().dismiss();

        menu(R.id.action_show_all);
        pick("Mark", S.g(R.string.del));
        button(DialogInterface.BUTTON_POSITIVE); // are you sure
        DB.Apartments oak = DB.getMainApartmentsTree().get("Oak Street 12");
        // After the deletion is confirmed, only one tenant is left on the property.
        assertEquals(1, oak.tenants.size());
        menu(R.id.action_show_all);
        assertTrue(names().toString(), names().contains("Eli") && !names().contains("Mark"));

        pick("Dana", S.g(R.string.payment));
        // The payment action opens the tenant's property page with its payment tab selected.
        assertEquals("Oak Street 12", act.getSupportActionBar().getTitle().toString());
        assertEquals(S.g(R.string.payment), ((com.google.android.material.tabs.TabLayout) act.findViewById(R.id.tabs)).getTabAt(
                ((androidx.viewpager.widget.ViewPager) act.findViewById(R.id.pager)).getCurrentItem()).getText().toString());
    }
}
