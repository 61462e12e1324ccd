/*
 * Exercises the Log tab of the demo's Oak Street 12: the rows shown under each filter, adding,
 * re-dating and deleting a comment through dialogs, and clearing a tenant's history from the menu.
 * Every test starts with logTab(), which loads the demo, sets the purchase state to subscribed,
 * opens the apartment and selects the Log tab by its title. rows() renders each adapter row to
 * text as the screen would show it, while comment() reads Dana's stored comment from the tree, so
 * the model is checked apart from the view. day() builds today-relative dates in the MyDate string
 * form that LogEntry.date is compared with.
 */
package com.talmezo.renta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The Log tab of the apartment page, on the demo tree (Oak Street 12: Dana, id 2). */
public class LogTabTest extends RentaTestBase {
    void logTab() {
        // Cleared before the demo loads; turnOnAndFilter then finds no adapter until the first
        // gen-edit press.
        LogerSecFrag._en = false;
        demo();
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed; // the demo has more than 3 apartments: opening one is pro
        row(R.id.apartment_info_gv, "Oak Street 12").performClick();
        idle();
        act.setPagerCurrentItem("t", S.g(R.string.log));
        idle();
    }

    ListView list() { return act.findViewById(R.id.log_list_view); }

    List<String> rows() {
        List<String> r = new ArrayList<>();
        // getView with a null convertView builds a new row each time, so the text reflects the
        // current data.
        for (int i = 0; i < list().getAdapter().getCount(); i++) r.add(texts(list().getAdapter().getView(i, null, list())));
        return r;
    }

    /** A row as the list draws it, held by a parent as on screen, long-pressed. */
    void longPress(int i) {
        View v = list().getAdapter().getView(i, null, list());
        new android.widget.FrameLayout(act).addView(v);
        v.performLongClick();
        idle();
    }

    static String day(int n) {
        Utils.MyDate d = new Utils.MyDate();
        // Negative n goes back, e.g. day(-3) is three days before today.
        d.addDays(n);
        return d.toString();
    }

    /** Dana's comment on that date, without adding an entry. */
    static String comment(String date) {
        for (DB.LogEntry le : DB.getMainApartmentsTree().get("Oak Street 12").log)
            if (le.date.equals(date)) return le.getComment(2, false);
        // No entry on that date gives null; an entry may instead hold an empty comment, which the
        // tests also accept as removed.
        return null;
    }

    @Test
    public void turnOnAndFilter() {
        logTab();
        // The list has no adapter until gen-edit 0 turns the log on.
        assertNull(list().getAdapter());
        act._gen_edit_iv[0].performClick();
        idle();
        List<String> r = rows();
        assertEquals(r.toString(), 2, r.size());
        // At first only Dana's two demo comments show; each row ends with name, comment and a
        // trailing space.
        assertTrue(r.toString(), r.get(0).endsWith("Dana Asked to fix the kitchen tap ") && r.get(1).endsWith("Dana Keys handed over "));

        act.findViewById(R.id.inc_pyment_cb).performClick();
        idle();
        r = rows();
        // Including payments adds two rows, e.g. one paying 5050 for rent, electricity and water.
        assertEquals(r.toString(), 4, r.size());
        assertTrue(r.toString(), r.get(0).contains("Paid 5050 for Rent,Electricity,Water") && r.get(2).contains("Paid 4200 for Rent"));

        assertEquals(View.VISIBLE, act.findViewById(R.id.inc_counters_cb).getVisibility());
        act.findViewById(R.id.inc_counters_cb).performClick();
        idle();
        r = rows();
        assertEquals(r.toString(), 5, r.size());
        // Counters add one more row; 13700 and 474 are the demo's current electricity and water
        // readings, as MetersTest also asserts.
        assertTrue(r.toString(), r.get(0).contains(S.g(R.string.counters) + ":" + S.g(R.string.elect) + "=13700," + S.g(R.string.water) + "=474"));
    }

    /** A comment added, moved to another date by the date field, then deleted. */
    @Test
    public void commentAddMoveDelete() {
        logTab();
        // The first press turns the log on, the second opens the dialog for a comment dated today.
        act._gen_edit_iv[0].performClick();
        idle();
        act._gen_edit_iv[0].performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.comment_tv)).setText("Gas checked");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Gas checked", comment(day(0)));
        assertTrue(rows().get(0), rows().get(0).endsWith("Dana Gas checked "));

        longPress(0);
        // Kept because the date picker opens its own dialog on top, after which dialog() returns
        // that one.
        DialogInterface edit = dialog();
        dialog().findViewById(R.id.date_tv).performClick();
        idle();
        Calendar c = new Utils.MyDate(day(-3))._cal;
        ((DatePicker) dialog().findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog().findViewById(R.id.ok_btn).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) edit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Gas checked", comment(day(-3)));
        assertTrue(comment(day(0)) == null || comment(day(0)).isEmpty());
        // The moved comment plus the two demo comments.
        assertEquals(3, rows().size());

        longPress(0);
        // The edit dialog's neutral button deletes the comment.
        button(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(comment(day(-3)) == null || comment(day(-3)).isEmpty());
        assertEquals(rows().toString(), 2, rows().size());
    }

    /** The menu's delete reaches DB.showDelLogDialog: a tenant's whole history goes. */
    @Test
    public void deleteTenantHistory() {
        logTab();
        act._gen_edit_iv[0].performClick();
        idle();
        act.findViewById(R.id.inc_pyment_cb).performClick();
        idle();
        assertEquals(4, rows().size());
        menu(R.id.action_del);
        // Chooses deleting by tenant, then finds Dana in the name list by text rather than by a
        // fixed position.
        option(R.string.tenants);
        button(DialogInterface.BUTTON_POSITIVE);
        ListView names = dialog().getListView();
        int dana = -1;
        for (int i = 0; i < names.getAdapter().getCount(); i++) if ("Dana".equals(names.getAdapter().getItem(i).toString())) dana = i;
        names.performItemClick(names.getAdapter().getView(dana, null, names), dana, dana);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText(), dialogText().contains(S.g(R.string.are_you_sure)));
        button(DialogInterface.BUTTON_POSITIVE);
        // Selects the Log tab again before reading the rows.
        act.setPagerCurrentItem("t", S.g(R.string.log));
        idle();
        assertEquals(rows().toString(), 0, rows().size());
        // Every entry of the apartment, not only the listed ones, must hold neither a comment nor
        // a report for tenant 2.
        for (DB.LogEntry le : DB.getMainApartmentsTree().get("Oak Street 12").log)
            assertTrue(le.date, le.tenentId2Comment == null && le.tenentId2Report == null);
    }

    static String dialogText() { return texts(dialog().getWindow().getDecorView()); }
}
