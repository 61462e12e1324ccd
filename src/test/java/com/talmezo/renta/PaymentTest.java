package com.talmezo.renta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Payment tab: tenant Dan of a new apartment, rent 1234 due today unless said otherwise. */
public class PaymentTest extends RentaTestBase {
    DB.Apartments apt;
    DB.Tenant t;
    DB.Tenant.CurPaymentHndl rent;

    /** Adds an apartment with tenant Dan (picked from contacts) who started a month ago, rent 1234 every freq months due in `in` days. */
    void tenant(int freq, int in) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        start();
        // Not subscribed, so premium-only paths show their prompt unless a test sets Subscribed.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.NotSubscribed;
        String name = "A" + System.nanoTime(); // the tree is static: a new apartment per test
        MainActivity.__curApartmentsMain.addNew(name, false);
        apt = MainActivity.__curApartmentsMain.get(name);
        apt.setNewTenant();
        t = apt.getCurTenantInfo();
        t.addDitalis("Dan");
        // The contact gives Dan the phone number used later in the SMS address and the WhatsApp
        // jid.
        Utils.addContact("Dan", "0501234567");
        // A start date a month back gives the tenant a defined status. undefinedStatus replaces it
        // with "??-??-??".
        t.setStarted(date(-1, 0));
        rent = t.getPaymentHndl()[0];
        rent.setPrice("t", 1234, null);
        rent.setFreq(freq);
        rent.setNext(date(0, in));
    }

    /** Goes to the apartment's Payment tab. */
    void show() {
        act.goToTenantAprtmnt(apt, S.g(R.string.payment));
        idle();
    }

    void open(int freq, int in) {
        tenant(freq, in);
        show();
    }

    static String date(int months, int days) {
        Utils.MyDate d = new Utils.MyDate();
        d.addMonths(months);
        d.addDays(days);
        return d.toString();
    }

    static String bill() {
        return S.g(R.string.total) + "=" + S.g(R.string.rent) + " 1234";
    }

    /** The pay button (gen-edit 0) of the Payment tab. */
    void payBtn() {
        act._gen_edit_iv[0].performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    String dialogText() {
        return texts(dialog().getWindow().getDecorView());
    }

    List<DB.LogEntry.ReportLog> reports() {
        return new ArrayList<>(apt.getLogEntry(Utils.getCurDateStr()).tenentId2Report.get(t.id));
    }

    /** The summary and tab colour, the pay dialog, paid in full: next date, paid amount, report, sound. */
    @Test
    public void payInFull() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source reports 2000 ms, so a created player can be prepared. Each player made
        // is collected so the payment sound can be counted.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        open(1, 0);
        SP.en_payment_sound_effect.set(true);
        TabLayout tabs = act.findViewById(R.id.tabs);
        Spanned title = (Spanned) tabs.getTabAt(act.getSecFragByName(false, S.g(R.string.payment))).getText();
        // A due payment colours the tab title with exactly one span.
        assertEquals(1, title.getSpans(0, title.length(), ForegroundColorSpan.class).length);
        assertEquals(bill(), text(R.id.calc_bill_txt));
        assertTrue(text(R.id.next_pay_date_tv).contains(Utils.dateToShow(Utils.getCurDateStr())));
        payBtn();
        option(S.g(R.string.payed_0, Utils.getCurrency(1234)));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Paying in full with freq 1 moves the next date one month on.
        assertEquals(date(1, 0), rent.getNext());
        assertEquals(1234, t.ps.paidAmount);
        assertEquals(S.g(R.string.payed_0_on_0, "1234", S.g(R.string.rent)), reports().get(0).getOrigComment());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(text(R.id.calc_bill_txt).contains(S.g(R.string.in_0_days_to_next_bill, Utils.MyDate.daysAgo(date(1, 0)))));
    }

    /** Rules: a quarterly rent bills three months and moves three months on; rounding takes the total down to tens. */
    @Test
    public void quarterlyRounded() {
        open(3, 0);
        CheckBox round = act.findViewById(R.id.round_cb), detailed = act.findViewById(R.id.show_detailed_cb);
        // 3 × 1234 = 3702.
        assertTrue(text(R.id.calc_bill_txt).endsWith(" 3702"));
        detailed.performClick();
        idle();
        assertTrue(text(R.id.calc_bill_txt).endsWith(rent.getTxtPrice(3) + "=3702"));
        round.performClick();
        idle();
        // Rounding drops 3702 to 3700, and the 2 left over is not kept as debt.
        assertTrue(text(R.id.calc_bill_txt).endsWith("=3700"));
        payBtn();
        option(S.g(R.string.payed_0, Utils.getCurrency(3700)));
        assertEquals(date(3, 0), rent.getNext());
        assertEquals(3700, t.ps.paidAmount);
        assertTrue(t.getDebtHndl().isZero());
    }

    /** Without a contract start the pay button only says the status is not set. */
    @Test
    public void undefinedStatus() {
        open(1, 0);
        t.setStarted("??-??-??");
        payBtn();
        assertTrue(dialogText().contains(S.g(R.string.undef_status)));
    }

    /** A partial payment leaves the rest as a debt on the next bill; paying more than it leaves a balance. */
    @Test
    public void differentAmount() {
        open(1, 0);
        payBtn();
        option(R.string.pay_different_amount);
        ((EditText) dialog().findViewById(R.id.payed_tv)).setText("1000");
        // 1234 - 1000 = 234 is filled in as the debt.
        assertEquals("234", ((EditText) dialog().findViewById(R.id.debt_tv)).getText().toString());
        dialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(t.getDebtHndl().isMinus());
        assertEquals(234, t.getDebtHndl().getInt1(), 0);
        assertEquals(date(1, 0), rent.getNext());
        // The rent has moved a month on, so the bill now holds only the debt.
        assertEquals(S.g(R.string.total) + "=" + S.g(R.string.debt) + " 234", text(R.id.calc_bill_txt));
        payBtn();
        option(R.string.pay_different_amount);
        ((EditText) dialog().findViewById(R.id.payed_tv)).setText("300");
        // The debt option is preselected. 300 against a debt of 234 leaves a balance of 66 in the
        // tenant's favour.
        assertTrue(((RadioButton) dialog().findViewById(R.id.is_debt0_rb)).isChecked());
        dialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(t.getDebtHndl().isPluse());
        assertEquals(66, t.getDebtHndl().getInt1(), 0);
    }

    /** The whole bill into debt; the debt link (money dialog unpaid, editor with premium) and the pay dialog's debt option. */
    @Test
    public void billToDebt() {
        open(1, 0);
        payBtn();
        // The whole 1234 goes into debt, and the rent date still moves a month on.
        option(S.g(R.string.update_o_to_o, S.g(R.string.debt), Utils.getCurrencyAbs(1234)));
        assertTrue(t.getDebtHndl().isMinus());
        assertEquals(1234, t.getDebtHndl().getInt1(), 0);
        assertEquals(date(1, 0), rent.getNext());
        debtLink().performLongClick();
        idle();
        // The unpaid money dialog starts with the full debt to pay.
        assertEquals("1234", ((EditText) dialog().findViewById(R.id.to_pay_tv)).getText().toString());
        ((EditText) dialog().findViewById(R.id.payed_tv)).setText("1000");
        dialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // 1234 - 1000 = 234.
        assertEquals(234, t.getDebtHndl().getInt1(), 0);
        List<String> r = new ArrayList<>();
        for (DB.LogEntry.ReportLog l : reports()) r.add(l.getOrigComment());
        assertTrue(r.toString(), r.contains(S.g(R.string.payed_0_on_0, "1234", S.g(R.string.debt))));

        // With a subscription the long press opens the debt editor instead of the money dialog.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        debtLink().performLongClick();
        idle();
        ((EditText) dialog().findViewById(R.id.cur_debt)).setText("50");
        button(DialogInterface.BUTTON_NEGATIVE);
        // The negative button stores 50 with a minus sign.
        assertEquals(-50, t.getDebtHndl().getSignVal(), 0);
        payBtn();
        option(R.string.update_debt_balance);
        // In the balance dialog the neutral button clears the debt to zero.
        button(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(t.getDebtHndl().isZero());
    }

    TextView debtLink() {
        // The debt link is looked up inside the parent of the bill text.
        return ((View) act.findViewById(R.id.calc_bill_txt).getParent()).findViewById(R.id.debt_info_tv);
    }

    /** Electricity at 2 a unit, read 28 days ago (100) and 20 days ago (150): its reading is too old to bill. */
    DB.Tenant.CurPaymentHndl elect() {
        tenant(1, 0);
        DB.Apartments.CountersInfo ci = apt.getCountsInfo(DB.CounterType.e);
        // The readings give 150 - 100 = 50 units, at 2 each = 100. The bill is 1234 + 100 = 1334.
        ci.update(date(0, -28), "100", false, false);
        ci.update(date(0, -20), "150", false, false);
        DB.Tenant.CurPaymentHndl elect = t.getPaymentHndl(DB.CounterType.e);
        elect.setPrice("t", 2, null);
        elect.setNext(date(0, 0));
        show();
        return elect;
    }

    /** An old meter reading holds the bill: "update" goes to the Meters tab, "up to date" lets the units into the bill. */
    @Test
    public void countersBeforeBilling() {
        elect();
        String el = S.g(R.string.elect);
        assertEquals(S.g(R.string.wait_for_update_or_post_0, el), text(R.id.calc_bill_txt));
        payBtn();
        option(S.g(R.string.update_counter_0, el));
        // "Update" switches the pager to the Meters tab, and show() below returns to Payment.
        assertEquals(act.getSecFragByName(false, S.g(R.string.counters)), ((ViewPager) act.findViewById(R.id.pager)).getCurrentItem());
        show();
        payBtn();
        option(S.g(R.string.counter_0_is_updated, el));
        assertTrue(text(R.id.calc_bill_txt).contains(el + "=100"));
        payBtn();
        option(S.g(R.string.payed_0, Utils.getCurrency(1334)));
    }

    /** A postponed meter leaves the bill; paying the rest moves its date a month on. */
    @Test
    public void postponeCounter() {
        DB.Tenant.CurPaymentHndl elect = elect();
        payBtn();
        option(S.g(R.string.post_pay_0_to_next_month, S.g(R.string.elect)));
        assertTrue(text(R.id.calc_bill_txt).startsWith(S.g(R.string.payment) + ":" + S.g(R.string._0_postponed, S.g(R.string.elect))));
        payBtn();
        option(S.g(R.string.payed_0, Utils.getCurrency(1234)));
        assertEquals(date(1, 0), elect.getNext());
        assertEquals(date(1, 0), rent.getNext());
    }

    /** Bill a rent due in 10 days now; settle a rent paid by check; without a rent only OK. */
    @Test
    public void preBillAndCheck() {
        open(1, 10);
        assertEquals(S.g(R.string.in_0_days_to_next_bill, 10), text(R.id.calc_bill_txt));
        payBtn();
        option(R.string.pre_bill);
        // Pre-billing shows the full rent bill now, 10 days before it is due.
        assertTrue(text(R.id.calc_bill_txt).endsWith(bill()));
        rent.setPayWithCheck(true);
        show();
        payBtn();
        option(R.string.ok);
        // The check settles the rent and its date moves a month from the due date, not from today.
        assertEquals(date(1, 10), rent.getNext());
        // With a price of 0 the pay button only reports that the rent is not set.
        rent.setPrice("t", 0, null);
        show();
        payBtn();
        assertTrue(dialogText().contains(S.g(R.string.rental_not_updated)));
    }

    /** Send the bill by SMS (the allowance goes down, the bill waits for payment), the emoji text, copy. */
    @Test
    public void sendBill() {
        open(1, 0);
        SP.sendBillLimit.set(15L);
        payBtn();
        EditText et = dialog().findViewById(R.id.comment_et);
        assertEquals(bill(), et.getText().toString());
        // The checkbox replaces the bill text with its emoji form in the same field.
        dialog().findViewById(R.id.checkBox1).performClick();
        assertEquals(Utils.textToImoji(bill()), et.getText().toString());
        option(R.string.send_bill);
        // Positive and then neutral sends by SMS. smsAllowance presses positive twice and gets
        // WhatsApp.
        button(DialogInterface.BUTTON_POSITIVE);
        button(DialogInterface.BUTTON_NEUTRAL);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals("smsto:0501234567", i.getDataString());
        assertEquals(et.getText().toString(), i.getStringExtra("sms_body"));
        // One send takes the allowance from 15 to 14.
        assertEquals(14L, (long) SP.sendBillLimit.get());
        // A sent bill waits for payment.
        assertTrue(t.getPaymentStat().isWaitForPaid());
        payBtn();
        option(R.string.copy);
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(bill(), cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The last free message still goes (here by WhatsApp), then the premium prompt shows instead. */
    @Test
    public void smsAllowance() {
        open(1, 0);
        // An allowance of 0 still lets one message go and drops to -1. After that only the premium
        // prompt shows and no activity starts.
        SP.sendBillLimit.set(0L);
        payBtn();
        option(R.string.send_bill);
        button(DialogInterface.BUTTON_POSITIVE);
        button(DialogInterface.BUTTON_POSITIVE);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("0501234567@s.whatsapp.net", i.getStringExtra("jid"));
        assertEquals(-1L, (long) SP.sendBillLimit.get());
        payBtn();
        option(R.string.send_bill);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText().contains(S.g(R.string.not_pro_title, S.g(R.string.send_sms_limit_title, 15))));
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
