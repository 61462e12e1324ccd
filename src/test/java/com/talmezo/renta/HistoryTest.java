/*
 * Drives the History page, which lists the property-tree snapshot files kept in the app's renta1
 * folder. snapshots() must run first: it writes the files, fills the shared dir and names fields
 * and restarts the activity so the page shows them. pick() long-presses a row and chooses a menu
 * option, confirm() accepts the deletion prompt, and saved() reads the folder back. The list shows
 * newest first while names and saved() run oldest first, so with n files row k is names[n-1-k]
 * until files are added or removed.
 */
package com.talmezo.renta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The History page. */
public class HistoryTest extends RentaTestBase {
    /**
     * Folder the snapshots are written to and that saved() reads back.
     */
    File dir;
    /**
     * File names oldest first; names[i] holds property Pi.
     */
    String[] names;

    /** n snapshots one day apart, the newest yesterday, holding property P0 (oldest) .. P(n-1); opens the History page. */
    void snapshots(int n) throws Exception {
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "renta1");
        dir.mkdirs();
        names = new String[n];
        for (int i = 0; i < n; i++) {
            // Each name is a millisecond time plus .renta; for n = 3, names[0] is three days back
            // and names[2] one day back.
            names[i] = (System.currentTimeMillis() - (n - i) * 86400000L) + ".renta";
            // A root named "." with a single enabled apartment Pi, turned into file bytes by
            // FileRWApi.toFile.
            Files.write(new File(dir, names[i]).toPath(), FileRWApi.toFile("{\"setting\":{\"name\":\".\",\"enable\":true},\"apartments\":[{\"setting\":{\"name\":\"P" + i + "\",\"enable\":true}}]}"));
        }
        // Restarting with a restart_info extra makes the activity load the folder just written.
        restart(new Intent().putExtra("restart_info", "test"));
        history();
    }

    void history() {
        menu(R.id.screen_history);
        ((ListView) act.findViewById(R.id.hist_list_view)).getAdapter().getCount();
    }

    void longPress(int row) {
        ListView lv = act.findViewById(R.id.hist_list_view);
        lv.getAdapter().getCount();
        // A freshly built row view is long-pressed and the looper idled, so the row's dialog is
        // showing when this returns.
        lv.getAdapter().getView(row, null, lv).performLongClick();
        idle();
    }

    void pick(int row, int opt) {
        longPress(row);
        option(opt);
    }

    /** Answers OK to "n files will be deleted". */
    void confirm(int n) {
        String t = texts(dialog().getWindow().getDecorView());
        // The dialog's full text is the failure message, so a wrong count shows what was
        // displayed.
        assertTrue(t, t.contains(S.g(R.string.total_0_filles_will_delete_are_you_sure, n)));
        button(DialogInterface.BUTTON_POSITIVE);
    }

    String[] saved() {
        // Only .renta files count; names made of same-length millisecond times sort oldest first.
        String[] n = dir.list((d, s) -> s.endsWith(".renta"));
        Arrays.sort(n);
        return n;
    }

    static String prop() {
        // The first apartment's name tells which snapshot is loaded, e.g. P0 after restoring
        // names[0].
        return DB.getMainApartmentsTree().apartments.get(0).getName();
    }

    @Test
    public void driveRestoreAndViewOnly() throws Exception {
        snapshots(3);
        // newest first, the current file in bold italic, an unpaid user's backup state
        ListView lv = act.findViewById(R.id.hist_list_view);
        View r0 = lv.getAdapter().getView(0, null, lv);
        assertEquals(3, lv.getAdapter().getCount());
        // Row 0 is the newest file, names[2].
        assertTrue(texts(r0).contains(new DB.FileInfo(new File(dir, names[2])).getDateStr(false)));
        assertEquals(Typeface.BOLD_ITALIC, ((TextView) r0.findViewById(R.id.hist_tv)).getTypeface().getStyle());
        assertEquals(R.drawable.cloud_warn, shadowOf(((ImageView) r0.findViewById(R.id.hist_cloud_info)).getDrawable()).getCreatedFromResId());
        // Row 1 is names[1]; as an unpaid user, Drive saving shows the premium prompt instead.
        pick(1, R.string.save_to_google_drive);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(S.g(R.string.not_pro_title, S.g(R.string.save_to_google_drive))));
        button(DialogInterface.BUTTON_NEGATIVE);
        // an unsaved change (a rename in the edit row) is offered for saving first
        menu(R.id.screen_property);
        // Opens the Property page's edit row and types a new name without applying it.
        act._gen_edit_iv[0].performClick();
        idle();
        ((EditText) act.findViewById(R.id.apart_new_name)).setText("Q");
        history();
        // Row 2 is the oldest file, names[0], holding P0.
        pick(2, R.string.restore);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(S.g(R.string.save_changes_dialog2)));
        button(DialogInterface.BUTTON_POSITIVE);
        followRestart();
        assertEquals("P0", prop());
        String[] f = saved();
        // Three originals plus two new files: the saved rename and, newest, the restored copy
        // whose comment is restor1_0 with the source file's date.
        assertEquals(5, f.length);
        assertEquals(S.g(R.string.restor1_0, new DB.FileInfo(new File(dir, names[0])).getDateStr(true)), new DB.FileInfo(new File(dir, f[4])).comment);
        history();
        pick(1, R.string.view_only); // the saved "Q"
        followRestart();
        assertEquals("Q", prop());
        // Viewing an older snapshot leaves the app in read-only mode.
        assertTrue(Utils.isOpenedReadOnly());
    }

    @Test
    public void commentAndDeleteDates() throws Exception {
        snapshots(5);
        // Row 1 is names[3]; a plain long press opens the comment dialog, and saving the comment
        // adds no file.
        longPress(1);
        ((EditText) dialog().findViewById(R.id.comment_et)).setText("deposit paid");
        button(DialogInterface.BUTTON_POSITIVE);
        String[] f = saved();
        assertEquals(5, f.length);
        assertEquals("deposit paid", new DB.FileInfo(new File(dir, f[3])).comment);
        // Deletes names[3] only.
        pick(1, R.string.del_this_date);
        confirm(1);
        assertArrayEquals(new String[]{names[0], names[1], names[2], names[4]}, saved());
        // Rows are now names[4], names[2], names[1], names[0]; before row 2 (names[1]) lies only
        // names[0].
        pick(2, R.string.del_all_befor_date);
        confirm(1);
        assertArrayEquals(new String[]{names[1], names[2], names[4]}, saved());
        // Rows are names[4], names[2], names[1]; after row 1 only names[4], the loaded file, goes,
        // so names[2] is loaded next.
        pick(1, R.string.del_all_after_date); // the current file too: the app starts again
        confirm(1);
        followRestart();
        assertEquals("P2", prop());
        history();
        // With names[2] and names[1] left, keeping row 1 deletes the loaded names[2].
        pick(1, R.string.only_this_date);
        confirm(1);
        followRestart();
        assertEquals("P1", prop());
        assertArrayEquals(new String[]{names[1]}, saved());
    }

    @Test
    public void deleteAllHistoryAndSettings() throws Exception {
        snapshots(3);
        // A preference set here must be cleared by the delete.
        SP.currencySymb.set("₪");
        menu(R.id.action_del_all);
        confirm(3);
        followRestart();
        assertTrue(DB.getMainApartmentsTree().apartments == null || DB.getMainApartmentsTree().apartments.isEmpty());
        assertNull(SP.currencySymb.get());
        assertEquals(0, saved().length);
        // The snapshots are moved to a single sibling folder whose name starts with renta1_,
        // holding all three.
        File[] aside = dir.getParentFile().listFiles((d, s) -> s.startsWith("renta1_"));
        assertEquals(1, aside.length);
        assertEquals(3, aside[0].list((d, s) -> s.endsWith(".renta")).length);
    }
}
