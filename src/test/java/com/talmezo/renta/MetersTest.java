/*
 * Tests meter readings on the demo tree: the Counters list for a property and a building, the diff
 * and water views, entering, forcing, deleting and replacing readings through dialogs, the checks
 * in CountersInfo._update and Utils.DiffCount, and a building's auto unit that takes the remainder
 * of the main meter. meters() loads the demo, sets the purchase state to subscribed, opens a
 * place, selects the Counters tab and presses gen-edit 0; enter() then fills whichever update
 * dialog a menu item or row opened. apt() walks the tree by names, and day() gives the
 * today-relative date strings readings are stored under. Several tests call CountersInfo directly,
 * so the model is checked apart from the list.
 */
package com.talmezo.renta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Meters, the Counters tab, on the demo tree. */
public class MetersTest extends RentaTestBase {
    /**
     * Short alias for the electricity meter type.
     */
    static final DB.CounterType E = DB.CounterType.e;

    /** The Meters tab of this place, its readings turned on by the first gen-edit press. */
    void meters(String place) {
        CounterFrag._en = false;
        demo();
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed; // the demo has more than 3 apartments: opening one is pro
        row(R.id.apartment_info_gv, place).performClick();
        idle();
        act.setPagerCurrentItem("t", S.g(R.string.counters));
        idle();
        // No adapter until the gen-edit press that follows.
        assertNull(list().getAdapter());
        act._gen_edit_iv[0].performClick();
        idle();
    }

    ListView list() { return act.findViewById(R.id.counters_info_lv); }

    List<String> rows() {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) r.add(texts(list().getAdapter().getView(i, null, list())));
        return r;
    }

    DB.Apartments apt(String... path) {
        DB.Apartments a = DB.getMainApartmentsTree();
        // Each name goes one level deeper, e.g. apt("Pine Building", "3") is unit 3; with no names
        // the root is returned.
        for (String p : path) a = a.get(p);
        return a;
    }

    static String day(int n) {
        Utils.MyDate d = new Utils.MyDate();
        d.addDays(n);
        return d.toString();
    }

    /** The update dialog open: picks the date through its date picker, types the value and presses OK. */
    static void enter(int inDays, String val) {
        // Kept because the date picker opens a dialog on top, after which dialog() returns that
        // one instead.
        DialogInterface d = dialog();
        // With 0 the picker is skipped and the dialog's own date is kept.
        if (inDays != 0) {
            dialog().findViewById(R.id.cur_counter_date).performClick();
            idle();
            Calendar c = new Utils.MyDate(day(inDays))._cal;
            ((DatePicker) dialog().findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dialog().findViewById(R.id.ok_btn).performClick();
            idle();
        }
        ((androidx.appcompat.app.AlertDialog) d).<EditText>findViewById(R.id.cur_counter_val).setText(val);
        ((androidx.appcompat.app.AlertDialog) d).findViewById(R.id.update_cur_counter_ok).performClick();
        idle();
    }

    static String dialogText() { return texts(dialog().getWindow().getDecorView()); }

    @Test
    public void readingsDiffsAndTitle() {
        meters("Oak Street 12");
        List<String> r = rows();
        // Four electricity readings for Dana, newest first, 13700 the current one.
        assertEquals(r.toString(), 4, r.size());
        assertTrue(r.toString(), r.get(0).startsWith("Dana 13700.0") && r.get(1).startsWith("*Dana 13410.0") && r.get(3).startsWith("*Dana 10250.0"));
        String title = ((TextView) act.findViewById(R.id.last_update_tv)).getText().toString();
        assertTrue(title, title.startsWith(S.g(R.string.elect_cnts)) && title.contains(S.g(R.string.last_updated)));

        act.findViewById(R.id.show_diff_cnt).performClick();
        idle();
        r = rows();
        // Diff view: each row shows the rise over the reading before it, e.g. 13700 - 13410 = 290;
        // the oldest row has none and shows -0-.
        assertTrue(r.toString(), r.get(0).startsWith("Dana 290.0") && r.get(1).startsWith("*Dana 570.0") && r.get(3).startsWith("*Dana -0-"));

        act.findViewById(R.id.water_radioButton).performClick();
        idle();
        // The water radio button switches the list to water diffs.
        assertTrue(rows().toString(), rows().get(0).startsWith("Dana 6.0") && rows().get(1).startsWith("*Dana 13.0"));
    }

    @Test
    public void lowerReadingAsksThenItsOkForcesAndRowDeletes() {
        meters("Oak Street 12");
        DB.Apartments.CountersInfo ci = apt("Oak Street 12").getCountsInfo(E);
        menu(R.id.action_update_counter);
        assertTrue(dialogText(), dialogText().contains(S.g(R.string.update_counter_0, S.g(R.string.elect))));
        // A reading of 13000 tomorrow is below the current 13700, so the warning dialog appears
        // and nothing is stored yet.
        enter(1, "13000");
        assertTrue(dialogText(), dialogText().contains(S.g(R.string.invalid_value) + "(13700.0 > 13000.0)"));
        assertEquals(4, ci.size());
        button(DialogInterface.BUTTON_POSITIVE); // it's ok
        // Accepting stores it anyway: five readings, the newest dated tomorrow.
        assertEquals(5, ci.size());
        assertEquals(day(1), ci.getCurCounterInfo().getDate());
        assertTrue(rows().get(0), rows().get(0).contains("13000"));

        // A long press on the top row opens its update dialog, whose delete removes that reading
        // and brings back 13700.
        list().getAdapter().getView(0, null, list()).performLongClick();
        idle();
        dialog().findViewById(R.id.update_cur_counter_del).performClick();
        idle();
        assertEquals(4, ci.size());
        assertEquals(13700.0, ci.getCurCounterInfo().getIntVal(), 0);
    }

    @Test
    public void replaceMeterThenDeleteAll() {
        meters("Oak Street 12");
        DB.Apartments.CountersInfo ci = apt("Oak Street 12").getCountsInfo(E);
        menu(R.id.action_change_counter);
        assertTrue(dialogText(), dialogText().contains(S.g(R.string.change_counter_0, S.g(R.string.elect))));
        // Replacing the meter starts it at 5 today, and that reading is marked for billing.
        enter(0, "5");
        assertEquals(5.0, ci.getCurCounterInfo().getIntVal(), 0);
        assertTrue(ci.getCurCounterInfo().getBill());
        assertTrue(rows().get(0), rows().get(0).startsWith("*Dana 5"));

        menu(R.id.action_del_all);
        button(DialogInterface.BUTTON_POSITIVE);
        // Deleting all keeps a single entry, one for which isDumyCountEntry holds, and the list
        // still shows one row.
        assertEquals(1, ci.size());
        assertTrue(apt("Oak Street 12").isDumyCountEntry(E));
        assertEquals(rows().toString(), 1, rows().size());
    }

    /** The rules of CountersInfo._update and Utils.DiffCount: drops, wrap-around, jumps. */
    @Test
    public void readingChecksAndWrapAround() {
        Utils.DiffCount w = new Utils.DiffCount(9990, 15);
        assertTrue(w.is_wrap);
        // The asserted 25 equals 10000 - 9990 + 15.
        assertEquals(25, w.fix_diff, 0);
        w = new Utils.DiffCount(4990, 15); // below 5000: a plain drop
        assertFalse(w.is_wrap);
        // -4975 is simply 15 - 4990.
        assertEquals(-4975, w.fix_diff, 0);
        w = new Utils.DiffCount(9990, 8000); // the wrap would be more than a third of the reading
        assertFalse(w.is_wrap);
        // -1990 is 8000 - 9990; counting it as a wrap would give 8010, well over a third of 9990.
        assertEquals(-1990, w.fix_diff, 0);

        demo();
        DB.Apartments.CountersInfo ci = apt("Oak Street 12").getCountsInfo(DB.CounterType.w);
        assertEquals(474.0, ci.getCurCounterInfo().getIntVal(), 0);
        // _update returns null when it accepts a reading and a message otherwise; 474 to 472 is
        // accepted.
        assertNull(ci._update(day(1), "472", false, false, false)); // a drop of 2 passes
        // From 472 down to 100 is refused with invalid_value.
        assertTrue(ci._update(day(2), "100", false, false, false).startsWith(S.g(R.string.invalid_value)));
        // A jump from 472 to 1500 returns a message with the old and new values.
        assertEquals(" 472.0 -->> 1500.0 ", ci._update(day(2), "1500", false, false, false));
        assertEquals(S.g(R.string.illegal_value), ci._update(day(2), "12a", false, false, false));
        // The second flag forces the drop to 100 through.
        assertNull(ci._update(day(2), "100", false, true, false)); // forced
        assertEquals(100.0, ci.getCurCounterInfo().getIntVal(), 0);

        DB.Apartments.CountersInfo pe = apt("Pine Building").getCountsInfo(E);
        pe.update(day(-10), "9990", false, false);
        String msg = pe._update(day(-5), "15", false, false, false);
        // Ten days ago 9990, then 15: the restart message carries the same 25 as the DiffCount
        // case above.
        assertTrue(msg, msg.startsWith(S.g(R.string.counter_restarted, S.g(R.string.elect_cnts))) && msg.contains("== 25.0"));
    }

    /** For a building: one row per unit, a unit's drill-down, its auto share of the main meter. */
    @Test
    public void buildingUnitsAndAutoShare() {
        meters("Pine Building");
        List<String> r = rows();
        assertEquals(r.toString(), 4, r.size());
        // The building's own row first, then units 1 to 3.
        assertTrue(r.toString(), r.get(0).startsWith("*Pine Building") && r.get(3).startsWith("3"));

        // readings ten days ago: main 1000, units 300, 200, 500
        String[] units = {null, "1", "2", "3"};
        int[] old = {1000, 300, 200, 500};
        // Index 0 is the building itself, so units[0] is never read.
        for (int i = 0; i < 4; i++) (i == 0 ? apt("Pine Building") : apt("Pine Building", units[i])).getCountsInfo(E).update(day(-10), "" + old[i], false, false);

        // unit 3 becomes the auto unit
        list().getAdapter().getView(3, null, list()).performClick();
        idle();
        // Lets delayed main-looper work run before the unit's title is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String title = ((TextView) act.findViewById(R.id.last_update_tv)).getText().toString();
        assertTrue(title, title.contains("(3)"));
        act.findViewById(R.id.counter_opt_cb).performClick();
        idle();
        assertTrue(dialogText(), dialogText().contains(S.g(R.string.auto_cnt_msg)));
        // The auto-count confirmation, accepted, makes unit 3 the auto unit.
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(apt("Pine Building", "3").isAutoCnt(E));
        act.onBackPressed();
        idle();
        // Back on the building list, the auto unit's row is marked **.
        assertTrue(rows().toString(), rows().get(3).startsWith("**3"));

        // today: units 330 and 250, then the main meter 1100: the auto unit gets 100 - 30 - 50 = 20 more
        apt("Pine Building", "1").getCountsInfo(E).update(day(0), "330", false, false);
        apt("Pine Building", "2").getCountsInfo(E).update(day(0), "250", false, false);
        // Gen-edit on the building list asks which meter to update; the building's own is picked
        // and confirmed.
        act._gen_edit_iv[0].performClick();
        idle();
        option("Pine Building");
        button(DialogInterface.BUTTON_POSITIVE);
        enter(0, "1100");
        // Before storing, the app shows the derived change for the auto unit, 500 to 520, which is
        // then accepted.
        assertTrue(dialogText(), dialogText().contains(S.g(R.string.auto_update_from_0_to_0, S.g(R.string.elect_cnts), "500.0 -> 520.0")));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(520.0, apt("Pine Building", "3").getCountsInfo(E).getCurCounterInfo().getIntVal(), 0);
        assertTrue(rows().toString(), rows().get(3).startsWith("**3 520"));
    }
}
