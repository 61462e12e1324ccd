/*
 * Tests that the subscription status gates paid features, and tests the app lock. Each test sets
 * shared static state directly (`PurchaseHndl.inst().m_stat` and the `SP` preferences) and then
 * launches through `seed`, so the launch reads that state. The SMS test spends the free allowance
 * and then follows the limit dialog's upgrade button until Play's billing service is bound. The
 * lock test stores a hashed password and a stale last-success time, so the main layout stays
 * hidden until the right password is entered.
 */
package com.talmezo.renta;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

/** The pro gate and the subscription, the app lock. */
public class ProGateTest extends RentaTestBase {
    /**
     * A root named "." with one enabled apartment, A1; `seed` writes it as the newest data file
     * and relaunches on it.
     */
    static final String TREE = "{\"setting\":{\"name\":\".\",\"enable\":true},\"apartments\":[{\"setting\":{\"name\":\"A1\",\"enable\":true}}]}";
    /**
     * Holds one tenant; it goes into A1's object because A1's setting ends with the only "}}" in
     * `TREE`.
     */
    static final String DANA = "\"tenants\":[{\"id\":1,\"dtls\":[{\"o\":\"Dana\",\"n\":\"Dana\"}],\"started\":\"1-1-24\"}]";
    /**
     * One action serves twice: it registers a fake Play service and it checks the intent of the
     * service that gets started.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** With no Play service the real billing library answers, and the answer is "not subscribed". */
    @Test
    public void unpaidByDefault() throws Exception {
        // `Non` first, so the `NotSubscribed` asserted next can only come from the billing answer
        // during the launch inside `seed`.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Non;
        seed(TREE);
        assertEquals(PurchaseHndl.Stat.NotSubscribed, PurchaseHndl.inst().m_stat);
        assertTrue(PurchaseHndl.inst().isReady());
        assertFalse(Utils.isSubscribed("btn"));
        assertEquals(Utils.ForceBool.Non, Utils.force_pro);
    }

    /** The SMS allowance at its edge (shared by the Tenants tab's WhatsApp, call and SMS); "Premium upgrade" asks Play. */
    @Test
    public void smsAllowanceAndUpgrade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With contacts permission, `idle` also waits for the contact loader thread instead of
        // skipping it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        seed(TREE.replace("}}", "}," + DANA + "}"));
        Utils.addContact("Dana", "+972501234567");
        TabLayout tabs = act.findViewById(R.id.tabs);
        // Selects the tab whose text equals the Tenants string; `"" +` turns the tab's
        // `CharSequence` into a `String` for `equals`.
        for (int t = 0; t < tabs.getTabCount(); t++) if (S.g(R.string.tenants).equals("" + tabs.getTabAt(t).getText())) tabs.getTabAt(t).select();
        idle();
        // A counter of 0 lets one message through; the send sets it to -1, so the next attempt is
        // refused.
        SP.sendBillLimit.set(0L);
        sms();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals("smsto:+972501234567", i.getDataString());
        assertEquals(-1L, (long) SP.sendBillLimit.get());
        sms();
        // No activity starts on the second try; the limit dialog shows instead, with 15 in its
        // title.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(S.g(R.string.send_sms_limit_title, 15)));

        // Without a resolvable service for `BIND` in Play's package, the billing library would
        // have nothing to bind to.
        ResolveInfo ri = new ResolveInfo(); // Play's billing service appears, so the upgrade can bind to it
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.android.vending";
        ri.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BIND).setPackage("com.android.vending"), ri);
        // The limit dialog's positive button is the upgrade, which starts the bind.
        button(BUTTON_POSITIVE);
        Intent bind = shadowOf(app).getNextStartedService();
        assertEquals(BIND, bind.getAction());
        assertEquals("com.android.vending", bind.getComponent().getPackageName());
        // The bound service never answers, so the status stays as the launch left it.
        assertEquals(PurchaseHndl.Stat.NotSubscribed, PurchaseHndl.inst().m_stat);

        // Subscribed sends again even though the counter is still -1.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        sms();
        assertEquals("smsto:+972501234567", shadowOf(act).getNextStartedActivity().getDataString());
    }

    /**
     * Opens the tenant's row, picks the SMS option in the choice dialog and confirms; each call
     * follows the same path the user takes.
     */
    void sms() {
        row(R.id.connect_tenants_lv, "Dana").performClick();
        idle();
        option(S.g(R.string.SMS, "Dana"));
        button(BUTTON_POSITIVE);
    }

    /** The lock at start and at resume; a wrong password keeps it; no sensor: fingerprint says so. */
    @Test
    public void appLock() throws Exception {
        seed(TREE);
        // Only the MD5 hash is stored; a `lastPswdOk` of 0 makes the last success long past, so
        // the launch locks.
        SP.pswd.set(Utils.md5("1234"));
        SP.lastPswdOk.set(0L);
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        restart();
        View main = act.findViewById(R.id.main_ll);
        assertEquals(View.INVISIBLE, main.getVisibility());
        password("12345");
        assertEquals(S.g(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, main.getVisibility());
        assertTrue(dialog().isShowing());
        // The neutral button asks for a fingerprint; with no sensor it only shows a toast, and the
        // lock stays.
        button(BUTTON_NEUTRAL);
        assertEquals(S.g(R.string.fingerprint_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, main.getVisibility());
        password("1234");
        assertEquals(View.VISIBLE, main.getVisibility());

        controller.pause();
        // Moving the last success back by `DELTA_TIME_LAST_PSWD_OK_THIS` makes enough time seem to
        // have passed for the resume to lock again.
        SP.lastPswdOk.set(SP.lastPswdOk.get() - Config.DELTA_TIME_LAST_PSWD_OK_THIS);
        controller.resume();
        idle();
        assertEquals(View.INVISIBLE, main.getVisibility());
        password("1234");
        assertEquals(View.VISIBLE, main.getVisibility());
        // Clears the password so the lock is off again.
        SP.pswd.set(null);
    }

    /**
     * Fails unless the latest dialog is the password prompt; it then types into that dialog's
     * first text field and presses OK.
     */
    static void password(String p) {
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(S.g(R.string.enter_password)));
        edit(dialog().getWindow().getDecorView()).setText(p);
        button(BUTTON_POSITIVE);
    }
}
