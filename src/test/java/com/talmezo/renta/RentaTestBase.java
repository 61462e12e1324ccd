package com.talmezo.renta;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Drives the app as a user does: MainActivity launched as the launcher would, its menu, dialogs and options. */
@RunWith(RobolectricTestRunner.class)
public abstract class RentaTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity act;

    protected MainActivity start() {
        // setup() runs create, start and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        act = controller.get();
        idle();
        return act;
    }

    /** Leaves the app (pause, stop, destroy) and launches it again. */
    protected MainActivity restart() {
        // No controller exists before the first launch.
        if (controller != null) controller.pause().stop().destroy();
        idle();
        return start();
    }

    /** Leaves the app and launches it with this intent (e.g. the one restartApplication started). */
    protected MainActivity restart(Intent intent) {
        if (controller != null) controller.pause().stop().destroy();
        idle();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        act = controller.get();
        idle();
        return act;
    }

    /** Launches the activity that restartApplication started. */
    protected MainActivity followRestart() {
        Intent i;
        while ((i = org.robolectric.Shadows.shadowOf(act).getNextStartedActivity()) != null && i.getStringExtra("restart_info") == null) ;
        // Reaching null means no restart was started.
        assertNotNull("no restart", i);
        return restart(i);
    }

    /** Saves this tree as the newest plain-JSON file in renta1 and launches the app on it (as a restart does, so it reloads). */
    protected MainActivity seed(String json) throws java.io.IOException {
        if (act != null) MainActivity.disableAutoSave(); // the running app saves no more, and a save under way gets an older name
        java.io.File d = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "renta1");
        d.mkdirs();
        // Now + 1000 ms gives the newest name, ahead of any save made as the running app closes.
        java.nio.file.Files.write(new java.io.File(d, (System.currentTimeMillis() + 1000) + ".renta").toPath(), json.getBytes("UTF-8"));
        // restart_info makes the launch behave as a restart, so the tree is reloaded.
        return restart(new Intent().putExtra("restart_info", "seed"));
    }

    /** Launches the app on its demo tree (res/raw/renta_db, dates moved to now), as settings "show demo" does. */
    protected MainActivity demo() {
        return restart(new Intent().putExtra("restart_info", "demo").putExtra("start_file", "-"));
    }

    /** Types q into the action bar's search box (MainActivity._search_item); null closes the box. */
    protected void search(String q) {
        if (q == null) act._search_item.collapseActionView();
        else {
            act._search_item.expandActionView();
            ((androidx.appcompat.widget.SearchView) act._search_item.getActionView()).setQuery(q, false);
        }
        idle();
    }

    @After
    public void tearDownActivity() {
        try {
            // Only a still-running activity is closed. Errors on the way out are ignored so they
            // do not mask the test's own result.
            if (controller != null && MainActivity.getInst() != null) controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
        }
        idle();
    }

    /** Runs the main looper and waits (up to 3 s) for the app's worker threads (Utils.SaveThread) to end. */
    protected static void idle() {
        // 600 rounds of 5 ms: at most 3 s.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            boolean alive = false;
            synchronized (Utils._threadsList) {
                // A contacts loader waiting for the permission never ends, and counting it would
                // spend the full 3 s each time.
                for (Object t : Utils._threadsList) alive |= ((Thread) t).isAlive() && !waitsForContacts((Thread) t);
            }
            if (!alive) {
                // Runs what the threads posted as they ended.
                ShadowLooper.idleMainLooper();
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // On timeout, runs the looper once more and carries on.
        ShadowLooper.idleMainLooper();
    }

    /** The contacts loader polls until the permission is granted; before that there is nothing to wait for. */
    static boolean waitsForContacts(Thread t) {
        // A thread declared inside loadContactsNumber has it as its enclosing method.
        java.lang.reflect.Method m = t.getClass().getEnclosingMethod();
        return m != null && m.getName().equals("loadContactsNumber") && !MainActivity.haveContactPermision();
    }

    /** The first text field of the latest dialog. */
    static EditText edit() { return edit(dialog().getWindow().getDecorView()); }

    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Selects an options-menu item of the current page (the real item when the menu shows it). */
    protected void menu(int id) {
        MenuItem item = act._id2Menu.get(id);
        // A RoboMenuItem stands in when the page's menu does not show the item.
        act.onOptionsItemSelected(item != null ? item : new RoboMenuItem(id));
        idle();
    }

    protected static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        // Fails with ClassCastException on any dialog that is not an androidx AlertDialog.
        return (AlertDialog) d;
    }

    /** Taps the option of the latest choice dialog (SingleChoiceDialog) whose text contains the given text. */
    protected static void option(String text) {
        ListView lv = dialog().findViewById(R.id.single_choice_lv);
        assertNotNull("not a choice dialog", lv);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            String s = texts(v);
            seen.add(s);
            // A substring match; the first matching option wins.
            if (s.contains(text)) {
                lv.performItemClick(v, i, i);
                idle();
                return;
            }
        }
        fail("no option '" + text + "' in " + seen);
    }

    protected static void option(int stringId) {
        option(S.g(stringId));
    }

    /** Presses a button of the latest dialog (DialogInterface.BUTTON_POSITIVE ...). */
    protected static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** The row of a list (ListView, GridView) whose texts contain text, as its adapter draws it. */
    protected View row(int listId, String text) {
        // AdapterView covers both ListView and GridView.
        android.widget.AdapterView<?> lv = act.findViewById(listId);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (texts(v).contains(text)) return v;
            seen.add(texts(v));
        }
        fail("no row '" + text + "' in " + seen);
        // Never reached, because fail throws.
        return null;
    }

    /** All visible texts under a view, in order. */
    protected static String texts(View v) {
        // A hidden or gone view drops its whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        // Each text ends with a space, which is why rows() trims.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
