/*
 * Tests the property list page of `MainActivity`: adding apartments, buildings and units, the
 * free-tier apartment limit and its trial, browsing, edit mode, sorting, filtering, meters,
 * details and the bill template with undo. `apt` and `tree` build the JSON that `seed` launches
 * on. `rows` and `names` read the result back: `rows` from the list adapter as drawn, `names` from
 * the tree model. The `@Before` method resets static gates (subscription, pro-prompt counters,
 * install-day value, edit and empty-only modes), because they outlive each test.
 */
package com.talmezo.renta;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The property list page, driven from MainActivity. */
public class PropertyListTest extends RentaTestBase {
    /**
     * `more` goes inside the object after the setting and must begin with a comma; `apt("A1", "")`
     * gives `{"setting":{"name":"A1","enable":true}}`.
     */
    static String apt(String name, String more) { return "{\"setting\":{\"name\":\"" + name + "\",\"enable\":true}" + more + "}"; }
    /**
     * Puts the apartments under a root named "."; with no arguments the array is empty.
     */
    static String tree(String... apts) { return apt(".", ",\"apartments\":[" + String.join(",", apts) + "]"); }
    static final String DANA = ",\"tenants\":[{\"id\":1,\"dtls\":[{\"o\":\"Dana\",\"n\":\"Dana\"}],\"started\":\"1-1-24\"}]";

    /**
     * Asks the adapter for a new view with nothing recycled, so it shows the adapter's current
     * state whether or not the row is on screen.
     */
    View row(int i) { ListView lv = act.findViewById(R.id.apartment_info_gv); return lv.getAdapter().getView(i, null, lv); }
    String rows() {
        ListView lv = act.findViewById(R.id.apartment_info_gv);
        StringBuilder sb = new StringBuilder();
        // Each row's visible texts, trimmed, end in '|'; row 0 is the header with the count of
        // empty apartments.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) sb.append(texts(row(i)).trim()).append('|');
        return sb.toString();
    }
    void genEdit(int i) { act._gen_edit_iv[i].performClick(); idle(); }
    /**
     * Children in tree order, separated by spaces, with "-" after each disabled one, as in "A10 A2
     * C- A1".
     */
    String names(DB.Apartments a) { StringBuilder sb = new StringBuilder(); for (DB.Apartments c : a.apartments) sb.append(c.getName()).append(c.setting.enable ? " " : "- "); return sb.toString().trim(); }
    String tabs() { TabLayout t = act.findViewById(R.id.tabs); StringBuilder sb = new StringBuilder(); for (int i = 0; i < t.getTabCount(); i++) sb.append(t.getTabAt(i).getText()).append(' '); return sb.toString(); }
    /**
     * On a non-empty tree gen-edit opens a chooser; picking "add new" and pressing OK leads to the
     * add dialog or to the pro prompt.
     */
    void addChooser() { genEdit(0); option(R.string.add_new_apartment); button(BUTTON_POSITIVE); } // the preselected option runs on OK
    static EditText nameEt() { return dialog().findViewById(R.id.add_new_aprt_et); }
    static boolean okEnabled() { return dialog().getButton(BUTTON_POSITIVE).isEnabled(); }

    @Before
    public void unpaid() {
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.NotSubscribed;
        Utils.shownChkProTitle_cnt.clear();
        Utils.shownChkProTitle_last.clear();
        // Set back to -1, as the trial tests do after moving the trial start date.
        Utils._diffInstallDays = -1;
        MainActivity._edit_mode = false;
        ShowApartmentsFragMainFragment._show_empty_apartment_mode = false;
    }

    @Test
    public void addApartmentBuildingAndUnit() throws Exception {
        seed(tree()); // an empty tree starts in edit mode and gen-edit opens the add dialog at once
        assertTrue(MainActivity._edit_mode);
        genEdit(0);
        // OK stays disabled while the name is empty, and also when the name repeats an existing
        // one.
        assertFalse(okEnabled());
        nameEt().setText("A1");
        assertTrue(okEnabled());
        nameEt().setText("");
        assertFalse(okEnabled());
        nameEt().setText("A1");
        button(BUTTON_POSITIVE);
        addChooser();
        nameEt().setText("A1");
        assertFalse("repeated name", okEnabled());
        nameEt().setText("B");
        ((RadioButton) dialog().findViewById(R.id.select_new_sep_rb)).setChecked(true);
        button(BUTTON_POSITIVE);
        DB.Apartments root = DB.getMainApartmentsTree();
        assertEquals("A1 B", names(root));
        assertEquals(DB.Apartments.ApartmentType.Sep, root.get("B").getApartmentType());
        genEdit(0);
        option(R.string.save);
        assertFalse(MainActivity._edit_mode);
        // The header counts only A1 as empty; the building shows "Add units" instead of a tenant
        // status.
        assertEquals("1 empty apartment|A1(empty) Apartment is empty|B Add units|", rows());

        row(2).performClick(); // a building opens its unit list, empty, so in edit mode
        idle();
        assertSame(root.get("B"), act.getCurApartmentsG());
        genEdit(0);
        // Inside a building the type choice is hidden, and every new child is a `Unit`.
        assertEquals(View.GONE, dialog().findViewById(R.id.select_add_new_aprtmnt).getVisibility());
        nameEt().setText("U1");
        button(BUTTON_POSITIVE);
        assertEquals(DB.Apartments.ApartmentType.Unit, root.get("B").get("U1").getApartmentType());
    }

    @Test
    public void fourthApartmentMeetsProPrompt() throws Exception {
        // Three apartments are the free maximum, so adding a fourth meets the prompt that names
        // the limit of 3.
        seed(tree(apt("A1", ""), apt("A2", ""), apt("A3", "")));
        genEdit(0);
        addChooser();
        String prompt = S.g(R.string.not_pro_title, S.g(R.string.apartments_max_free, 3) + "(3)");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(prompt));
        assertEquals(S.g(R.string.pro_try), dialog().getButton(BUTTON_NEUTRAL).getText().toString());
        assertEquals(S.g(R.string.premium_upgrade0), dialog().getButton(BUTTON_POSITIVE).getText().toString());
        button(BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());

        // A trial that started 30 days ago has ended, so the Try button is hidden; at 29 days it
        // shows.
        DB.getMainApartmentsTree().first_start_try_pro = "" + new Utils.MyDate(System.currentTimeMillis() - 30 * 86400000L);
        Utils._diffInstallDays = -1; // the try ends on day 30
        addChooser();
        assertEquals(View.GONE, dialog().getButton(BUTTON_NEUTRAL).getVisibility());
        button(BUTTON_NEGATIVE);

        DB.getMainApartmentsTree().first_start_try_pro = "" + new Utils.MyDate(System.currentTimeMillis() - 29 * 86400000L);
        Utils._diffInstallDays = -1;
        addChooser();
        // Pressing Try lets the fourth apartment through the same add dialog.
        button(BUTTON_NEUTRAL); // try: the add dialog follows
        nameEt().setText("A4");
        button(BUTTON_POSITIVE);
        assertEquals("A1 A2 A3 A4", names(DB.getMainApartmentsTree()));

        // A subscriber skips the prompt, and the add dialog opens at once.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        addChooser();
        assertNotNull(dialog().findViewById(R.id.add_new_aprt_et));
    }

    @Test
    public void browseAndOpen() throws Exception {
        seed(tree(apt("A1", ""), apt("A2", DANA), apt("A3", ""), apt("B", ",\"apartments\":[" + apt("U1", "") + "]")));
        assertFalse(MainActivity._edit_mode);
        assertEquals("3 empty apartments|A1(empty) Apartment is empty|A2(Dana) Status not set|A3(empty) Apartment is empty|B Apartment is empty|", rows());
        TextView stat = row(1).findViewById(R.id.apart_stat);
        // A tenant with no status set is drawn in red.
        assertEquals(Utils.getRedColor(), stat.getCurrentTextColor());

        row(1).performClick(); // 4 apartments: unpaid meets the prompt
        idle();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(S.g(R.string.apartments_max_free, 3)));
        button(BUTTON_NEGATIVE);
        // After the prompt is refused, the list fragment stays current.
        assertSame(act._show_apartments_frag, act.getCurFragmentHndl());

        row(4).performClick(); // a building is always free
        idle();
        assertEquals("B", act.getCurApartmentsG().getName());
        assertEquals("1 empty apartment|U1(empty) Apartment is empty|", rows());
        act.onBackPressed();
        idle();

        // When subscribed, opening A2 switches to the apartment fragment.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        row(2).performClick();
        idle();
        assertSame(act._cur_apartment_frag, act.getCurFragmentHndl());
        assertEquals("A2", act.getCurApartmentsG().getName());
    }

    @Test
    public void editModeEntries() throws Exception {
        seed(tree(apt("A1", "")));
        genEdit(0);
        assertTrue(MainActivity._edit_mode);
        // Back leaves edit mode; the options menu and a long press on a row each enter it again.
        act.onBackPressed();
        idle();
        assertFalse(MainActivity._edit_mode);
        menu(R.id.action_edit);
        assertTrue(MainActivity._edit_mode);
        act.onBackPressed();
        idle();
        row(1).performLongClick();
        idle();
        assertTrue(MainActivity._edit_mode);
    }

    @Test
    public void editRowsSortAndSave() throws Exception {
        // "A10" before "A2" shows that the sorts below compare names as text.
        seed(tree(apt("A10", ""), apt("A2", ""), apt("C", ""), apt("D", "")));
        genEdit(0);
        DB.Apartments root = DB.getMainApartmentsTree();
        ((EditText) row(3).findViewById(R.id.apart_new_name)).setText("A1");
        // `shown_iv` disables C and shows the "hide" toast; `names` marks C with "-".
        row(2).findViewById(R.id.shown_iv).performClick();
        idle();
        assertEquals(S.g(R.string.hide), ShadowToast.getTextOfLatestToast());
        assertEquals("A10 A2 C- A1", names(root));
        // "A10 A2 C- A1" becomes "A10 A2 A1 C-" after moving A1 up, then "A2 A10 A1 C-" after
        // moving A10 down.
        row(3).findViewById(R.id.up_iv).performClick();
        idle();
        row(0).findViewById(R.id.down_iv).performClick();
        idle();
        assertEquals("A2 A10 A1 C-", names(root));
        // Deleting asks first; the positive button removes A10.
        row(1).findViewById(R.id.del_iv).performClick();
        idle();
        button(BUTTON_POSITIVE);
        assertEquals("A2 A1 C-", names(root));

        genEdit(0);
        // Disabled C sorts with the rest by name: first descending, then ascending.
        option(R.string.sort_down_descending);
        assertEquals("C- A2 A1", names(root));
        genEdit(0);
        option(R.string.sort_up_ascending);
        assertEquals("A1 A2 C-", names(root));
        genEdit(0);
        option(R.string.save);
        assertFalse(MainActivity._edit_mode);
        // After saving, the disabled C is not listed and the header counts 2.
        assertEquals("2 empty apartments|A1(empty) Apartment is empty|A2(empty) Apartment is empty|", rows());
    }

    @Test
    public void showOnlyEmpty() throws Exception {
        seed(tree(apt("A1", ""), apt("A2", DANA)));
        // Tapping the header's `date_sep` shows only the empty apartments, with the header wrapped
        // in "<<>>"; Back brings the full list back.
        row(0).findViewById(R.id.date_sep).performClick();
        idle();
        assertEquals("<<1 empty apartment>>|A1(empty) Apartment is empty|", rows());
        act.onBackPressed();
        idle();
        assertEquals("1 empty apartment|A1(empty) Apartment is empty|A2(Dana) Status not set|", rows());
    }

    @Test
    public void showHideMeters() throws Exception {
        seed(tree(apt("B", ",\"apartments\":[" + apt("U1", "") + "]")));
        row(1).performClick();
        idle();
        String counters = S.g(R.string.counters);
        // The building's pages include a meters tab until hiding them is confirmed.
        assertTrue(tabs(), tabs().contains(counters));
        menu(R.id.action_hide_meters);
        button(BUTTON_POSITIVE);
        assertTrue(act.getCurApartmentsG().isMetersHide());
        assertFalse(tabs(), tabs().contains(counters));
        ((TabLayout) act.findViewById(R.id.tabs)).getTabAt(0).select();
        idle();
        // Showing the meters again brings the tab back and is chosen from tab 0.
        menu(R.id.action_show_meters);
        assertTrue(tabs(), tabs().contains(counters));
    }

    @Test
    public void detailsFromFiveApartments() throws Exception {
        seed(tree(apt("A1", ""), apt("A2", ""), apt("A3", ""), apt("A4", "")));
        // With four apartments the Details item is hidden.
        assertFalse(act._id2Menu.get(R.id.action_details).isVisible());
        DB.getMainApartmentsTree().addNew("A5", false);
        // The refresh and the menu rebuild are needed before the fifth apartment changes the
        // item's visibility.
        act.full_refresh2("test");
        act.invalidateOptionsMenu();
        idle();
        assertTrue(act._id2Menu.get(R.id.action_details).isVisible());
        menu(R.id.action_details);
        assertTrue(texts(dialog().getWindow().getDecorView()), texts(dialog().getWindow().getDecorView()).contains(S.g(R.string.property) + " = 5"));
    }

    @Test
    public void billTemplateAndUndo() throws Exception {
        seed(tree(apt("A1", "")));
        menu(R.id.action_change_billing_template);
        EditText et = editText(dialog().getWindow().getDecorView());
        et.setText("Dear tenant");
        button(BUTTON_POSITIVE);
        DB.Apartments a1 = DB.getMainApartmentsTree().get("A1");
        // The template comes first, then a newline, then the bill text.
        assertEquals("Dear tenant\nbill", MainActivity.getSmsTxtMsg("", a1, "bill"));
        // Waits up to 300 × 10 ms, 3 s, for the autosave to clear `DB.isChanged()`, so undo
        // reverts to a file that already holds the template.
        for (int i = 0; i < 300 && DB.isChanged(); i++) Thread.sleep(10); // the dialog's autosave

        genEdit(0);
        ((EditText) row(0).findViewById(R.id.apart_new_name)).setText("A9");
        // Undo confirms and then restarts the app; `followRestart` launches it from the restart
        // intent.
        menu(R.id.action_undo);
        button(BUTTON_POSITIVE);
        followRestart();
        // The rename to A9 is gone, while the saved template remains.
        assertEquals("1 empty apartment|A1(empty) Apartment is empty|", rows());
        assertEquals("Dear tenant", DB.getMainApartmentsTree().setting.sms_txt_ptrn);
    }

    /**
     * Depth-first search for the first `EditText` under `v`; returns null when none is found.
     */
    static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
