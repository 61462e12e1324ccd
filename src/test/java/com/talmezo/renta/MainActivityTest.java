/*
 * Starts MainActivity on a renta1 folder holding one snapshot with two properties and checks the
 * main screen: app title with a date subtitle, the property rows, the tab titles and the visible
 * menu items, then the Settings screen and the way back. tabs() lists the TabLayout titles in
 * order and shownMenu() lists the visible items of act._id2Menu by resource name, both as strings
 * compared exactly.
 */
package com.talmezo.renta;

import static org.junit.Assert.*;

import android.Manifest;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/** Launching MainActivity on a data folder that holds a saved snapshot (StartTest launches on an empty one). */
public class MainActivityTest extends RentaTestBase {
    @Test
    public void launchShowsTheSavedPropertiesWithTabsAndMenu() throws Exception {
        // Contacts permission is granted before start().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "renta1");
        // mkdirs returns true only when it creates the folder, so no earlier data exists.
        assertTrue(dir.mkdirs());
        String json = "{\"setting\":{\"enable\":true,\"name\":\".\"},\"apartments\":["
                + "{\"setting\":{\"enable\":true,\"name\":\"Oak Street 12\"}},{\"setting\":{\"enable\":true,\"name\":\"Elm Road 5\"}}]}";
        // Named by a millisecond time with the .renta ending the app reads.
        Files.write(new File(dir, "1700000000000.renta").toPath(), FileRWApi.toFile(json));
        start();

        assertEquals(S.g(R.string.app_name), act.getSupportActionBar().getTitle());
        // The subtitle is a date of three slash-separated numbers.
        assertTrue("" + act.getSupportActionBar().getSubtitle(), ("" + act.getSupportActionBar().getSubtitle()).matches("\\d+/\\d+/\\d+"));
        ListView lv = act.findViewById(R.id.apartment_info_gv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) rows.add(texts(lv.getAdapter().getView(i, null, lv)));
        // Three rows: the two properties sit at 1 and 2, after a first row the test doesn't check.
        assertEquals(3, rows.size());
        assertTrue(rows.toString(), rows.get(1).startsWith("Oak Street 12") && rows.get(2).startsWith("Elm Road 5"));
        assertEquals("[Property, Tenants, Alerts, Documents, Reports]", tabs());
        assertEquals("[action_change_billing_template, action_edit, action_hide_meters, action_undo]", shownMenu());

        menu(R.id.screen_setting);
        assertEquals("[action_set_default]", shownMenu());
        assertEquals("[Settings]", tabs());
        act.onBackPressed();
        idle();
        assertEquals("[Property, Tenants, Alerts, Documents, Reports]", tabs());
    }

    private String tabs() {
        TabLayout tabs = act.findViewById(R.id.tabs);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) l.add("" + tabs.getTabAt(i).getText());
        return l.toString();
    }

    private String shownMenu() {
        // Invalidating and idling rebuilds the menu, so visibility matches the current screen.
        act.invalidateOptionsMenu();
        idle();
        TreeSet<String> shown = new TreeSet<>();
        // The TreeSet sorts the resource names, so the string doesn't depend on map order.
        for (Map.Entry<Integer, MenuItem> e : act._id2Menu.entrySet())
            if (e.getValue().isVisible()) shown.add(act.getResources().getResourceEntryName(e.getKey()));
        return shown.toString();
    }
}
