package com.talmezo.renta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Reports tab (ReportSecFrag over DB.Apartments.RepotrsHndl), on the demo tree. */
public class ReportsTest extends RentaTestBase {
    void reports(String place) {
        demo();
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed; // the demo has more than 3 apartments: opening one is pro
        row(R.id.apartment_info_gv, place).performClick();
        idle();
        act.setPagerCurrentItem("t", S.g(R.string.reports));
        idle();
    }

    /** The record rows' prices, top down (month headers left out). */
    List<String> prices() {
        ListView lv = act.findViewById(R.id.report_lv);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (v.findViewById(R.id.report_price_tv) != null && !texts(v).isEmpty())
                r.add(((TextView) v.findViewById(R.id.report_price_tv)).getText().toString());
        }
        return r;
    }

    View line(String price) {
        return row(R.id.report_lv, price);
    }

    String sum() { return texts(act.findViewById(R.id.report_sum_tv)); }

    static String sum(double in, double out) {
        return S.g(R.string.revenue) + ": " + Utils.getCurrency(in) + "\n" + S.g(R.string.expenses) + ": " + Utils.getCurrency(out)
                + "\n" + S.g(R.string.total) + "=" + Utils.getCurrency(in - out) + " ";
    }

    /** The month header (as the pickers show it) of the day so many days ago. */
    static String month(int daysAgo) {
        Utils.MyDate d = new Utils.MyDate();
        d.addDays(-daysAgo);
        return Utils.alertDateSepFormat.format(d.getTimeInMillis());
    }

    /** Picks a month in the month picker; the preselected one (this month) needs OK. */
    static void pickMonth(String m) {
        DialogInterface d = dialog();
        option(m);
        if (((android.app.Dialog) d).isShowing()) button(DialogInterface.BUTTON_POSITIVE);
    }

    /** Oak Street 12: Dana paid 4200, 4200 and 5050 (75, 45 and 13 days ago). */
    @Test
    public void linesTotalsMonthRangeAndDelete() {
        reports("Oak Street 12");
        assertEquals(Arrays.asList("5050", "4200", "4200"), prices());
        assertEquals(sum(13450, 0), sum());

        act._gen_edit_iv[0].performClick();
        idle();
        pickMonth(month(13));
        pickMonth(month(13));
        assertEquals(Arrays.asList("5050"), prices());
        assertEquals(sum(5050, 0), sum());
        Pair range = DB.getMainApartmentsTree().get("Oak Street 12").get_show_reports_months();
        Utils.MyDate m0 = new Utils.MyDate(month0(13));
        assertEquals(m0.getTimeInMillis(), (long) range.first);
        assertEquals(m0.addMonths(1).getTimeInMillis(), (long) range.second);

        act._gen_edit_iv[0].performClick();
        idle();
        button(DialogInterface.BUTTON_NEUTRAL); // all
        assertEquals(3, prices().size());

        line("5050").performLongClick();
        idle();
        button(DialogInterface.BUTTON_POSITIVE); // are you sure
        assertEquals(Arrays.asList("4200", "4200"), prices());
        assertEquals(sum(8400, 0), sum());
    }

    static String month0(int daysAgo) {
        Utils.MyDate d = new Utils.MyDate();
        d.addDays(-daysAgo);
        return d.setDayOfMonth(1).toString();
    }

    /** A building shows its units' lines: Ron (unit 1) paid 3100, Noa (unit 2) paid 2250 and owes 650. */
    @Test
    public void buildingShowsUnitsLines() {
        reports("Pine Building");
        assertEquals(Arrays.asList("650", "2250", "3100"), prices());
        assertTrue(texts(line("650")), texts(line("650")).contains("Noa, 2\n" + S.g(R.string.debt)));
        assertEquals(Utils.getRedColor(), ((TextView) line("650").findViewById(R.id.report_price_tv)).getCurrentTextColor());
        assertEquals(sum(5350, 650), sum());
        search("ron");
        assertEquals(Arrays.asList("3100"), prices());
        search(null);
        assertEquals(3, prices().size());
    }
}
