/*
 * Tests the shortcuts page, which shows the installed launcher apps as a grid, starts the app
 * whose tile is tapped and counts launches against a free allowance unless the user is subscribed.
 * apps() runs before each test: it registers five fake launcher activities with the shadow package
 * manager, seeds a one-apartment tree, and resets the launch count, the shortcut notification flag
 * and the subscription state. tap() clicks a tile and then moves the main looper 300 ms ahead, so
 * work the page posts with a delay has run before the checks. The tests read the started intents,
 * SP.short_cut_clicks, the grid text, the pro prompt and the posted notification.
 */
package com.talmezo.renta;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.TimeUnit;

/** The Shortcuts page and its launch allowance. */
public class ShortcutsTest extends RentaTestBase {
    @Before
    public void apps() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        String[][] apps = {{"com.android.calculator2", "Calculator"}, {"com.sec.android.app.camera", "Camera"},
                {"com.google.android.calendar", "Calendar"}, {"com.whatsapp", "WhatsApp"}, {"org.notes", "Notes"}};
        for (String[] a : apps) {
            // Each fake app gets an activity named "<package>.Main" with a MAIN/LAUNCHER filter,
            // which is what makes it appear as a launcher app.
            ComponentName c = new ComponentName(a[0], a[0] + ".Main");
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            // The label and process name are set on both the activity's and the package's
            // ApplicationInfo, so the tiles get a label whichever of the two is read.
            for (ApplicationInfo ai : new ApplicationInfo[]{pm.addActivityIfNotPresent(c).applicationInfo, pm.getInternalMutablePackageInfo(a[0]).applicationInfo}) {
                ai.processName = a[0];
                ai.nonLocalizedLabel = a[1];
            }
            pm.addIntentFilterForActivity(c, f);
        }
        seed("{\"setting\":{\"name\":\".\",\"enable\":true},\"apartments\":[{\"setting\":{\"name\":\"A1\",\"enable\":true}}]}");
        SP.short_cut_clicks.set(0L);
        SP.en_notif_shortcut.set(false);
        // Without a subscription the free allowance applies, and launchAllowance depends on that.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.NotSubscribed;
    }

    /**
     * Each tile's text ends with a space, so the joined text reads like "Calculator Calendar
     * Camera WhatsApp" once the last space is trimmed.
     */
    String grid() {
        GridView gv = act.findViewById(R.id.shortcuts_gv);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < gv.getAdapter().getCount(); i++) sb.append(texts(gv.getAdapter().getView(i, null, gv)));
        return sb.toString().trim();
    }

    void tap(String app) {
        row(R.id.shortcuts_gv, app).findViewById(R.id.shortcut_ll).performClick();
        idle();
        // The looper is moved 300 ms ahead after idle(), so delayed work after the launch has run
        // before the checks.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void chooseLaunchAndRemove() {
        menu(R.id.screen_shortcut);
        // The default grid shows four of the five registered apps, in label order; Notes is not
        // among them.
        assertEquals("Calculator Calendar Camera WhatsApp", grid());
        tap("Calculator");
        assertEquals("com.android.calculator2", shadowOf(act).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1L, (long) SP.short_cut_clicks.get());
        assertFalse(act.isFinishing());

        row(R.id.shortcuts_gv, "Calendar").findViewById(R.id.shortcut_ll).performLongClick();
        idle();
        button(BUTTON_POSITIVE);
        assertEquals("Calculator Camera WhatsApp", grid());

        // The edit button opens a list of all apps; clicking the Notes item and confirming adds
        // it, and the grid stays in label order.
        act._gen_edit_iv[0].performClick();
        idle();
        ListView lv = dialog().getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if ("Notes".equals(lv.getAdapter().getItem(i).toString())) lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        button(BUTTON_POSITIVE);
        assertEquals("Calculator Camera Notes WhatsApp", grid());

        // Restoring the defaults brings back the first four-app grid, so the removal and the
        // addition are both undone.
        menu(R.id.action_set_default);
        assertEquals("Calculator Calendar Camera WhatsApp", grid());
    }

    @Test
    public void launchAllowance() {
        menu(R.id.screen_shortcut);
        // With the count one below Config.LIMIT_SHORTCUT_CLICK_FREE, the first tap still launches
        // the app and the second is blocked with the pro prompt.
        SP.short_cut_clicks.set((long) Config.LIMIT_SHORTCUT_CLICK_FREE - 1);
        tap("Camera");
        assertNotNull(shadowOf(act).getNextStartedActivity());
        tap("Camera");
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(S.g(R.string.not_pro_title, S.g(R.string.shortcut))));
        button(BUTTON_NEGATIVE);
        // Once the user is subscribed, the same tap launches again despite the count.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        tap("Camera");
        assertNotNull(shadowOf(act).getNextStartedActivity());
    }

    /** The notification checkbox; started from that notification, the app closes after a launch. */
    @Test
    public void notificationShortcut() {
        menu(R.id.screen_shortcut);
        CheckBox cb = act.findViewById(R.id.en_notif_shortcut_cb);
        cb.performClick();
        idle();
        assertTrue(SP.en_notif_shortcut.get() && cb.isChecked());
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shortcut notification is posted with id 1; the intent saved in its PendingIntent is
        // replayed below as if the notification had been tapped.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(S.g(R.string.shortcut), shadowOf(n).getContentTitle().toString());
        Intent fromNotif = shadowOf(n.contentIntent).getSavedIntent();

        restart(fromNotif);
        // Started from that notification, the app opens on the shortcuts fragment with the
        // set-default menu item hidden.
        assertSame(act._shortcuts_frag, act.getCurFragmentHndl());
        assertFalse(act._id2Menu.get(R.id.action_set_default).isVisible());
        tap("WhatsApp");
        assertEquals("com.whatsapp", shadowOf(act).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(act.isFinishing());

        // A normal restart is needed to turn the checkbox off again, and turning it off removes
        // notification 1.
        restart();
        menu(R.id.screen_shortcut);
        ((CheckBox) act.findViewById(R.id.en_notif_shortcut_cb)).performClick();
        idle();
        assertFalse(SP.en_notif_shortcut.get());
        assertNull(shadowOf(nm).getNotification(1));
    }
}
