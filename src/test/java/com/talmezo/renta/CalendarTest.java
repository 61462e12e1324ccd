/*
 * Checks the calendar page against a seeded tree holding one flat, one tenant, a task due tomorrow
 * and a log comment dated today. Day colours come from the Caldroid fragment's background map, and
 * taps go to the grid of the pager page that is showing. The event list under the calendar is read
 * back as joined text. The test expects colour marks on today and tomorrow, dialogs when events
 * are tapped, and Back to return the selection to today. It also expects a new task and the
 * colours to remain after leaving the page and coming back.
 */
package com.talmezo.renta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The calendar page. */
public class CalendarTest extends RentaTestBase {
    /**
     * Milliseconds in one day. day() adds whole days to now and passes the sum through
     * Utils.getFixedDate, so keys match the dates the page uses.
     */
    static final long DAY = 86400000L;

    static Date day(int days) {
        return new Date(Utils.getFixedDate(System.currentTimeMillis() + days * DAY));
    }

    CaldroidFragment cal() {
        return CalendarMainFragment.calendarMainFragment.caldroidFragment;
    }

    int color(int days) {
        // Colour set for that day's cell, or 0 when the map has no entry; a drawable of another
        // type would fail the cast.
        ColorDrawable c = (ColorDrawable) cal().getBackgroundForDateTimeMap().get(CalendarHelper.convertDateToDateTime(day(days)));
        return c == null ? 0 : c.getColor();
    }

    /** Taps the day's cell in the month shown. */
    String selectDay(int days) {
        // The pager's current item, taken modulo NUMBER_OF_PAGES, selects which of the adapters
        // and grids shows the current month.
        int cur = cal().getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES;
        CaldroidGridAdapter a = cal().getDatePagerAdapters().get(cur);
        GridView g = cal().getFragments().get(cur).getGridView();
        int pos = a.getDatetimeList().indexOf(CalendarHelper.convertDateToDateTime(day(days)));
        // Fails when the day is not among the dates of the shown grid.
        assertTrue(pos >= 0);
        // getChildAt(pos) assumes that the grid's child views line up with adapter positions.
        g.performItemClick(g.getChildAt(pos), pos, pos);
        idle();
        ListView ev = act.findViewById(R.id.cal_events);
        StringBuilder sb = new StringBuilder();
        // Joins the text of every event row, so callers check by substring.
        for (int i = 0; i < ev.getAdapter().getCount(); i++) sb.append(texts(ev.getAdapter().getView(i, null, ev)));
        return sb.toString();
    }

    void tapEvent(int i) {
        ListView ev = act.findViewById(R.id.cal_events);
        ev.getAdapter().getView(i, null, ev).findViewById(R.id.cal_iv).performClick();
        idle();
    }

    @Test
    public void calendarPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The task time ms is now rounded down to a whole minute, plus one day.
        seed("{setting:{enable:true,name:'.'},apartments:[{setting:{enable:true,name:'Flat 1'},tenants:[{id:1,dtls:[{o:'Dana Miller',n:'Dana'}],started:'1-1-24',ended:'1-1-40'}],"
                + "A:{'111':{a:false,id:1,ms:" + (System.currentTimeMillis() / 60000 * 60000 + DAY) + ",c:'Fix the tap'}},"
                + "log:[{date:'" + Utils.dateFormat1.format(new Date()) + "',T:{'1':{C:'Keys handed over'}}}]}]}");
        menu(R.id.screen_calendar);
        assertSame(act._calendar_frgmnt_hndl, act.getCurFragmentHndl());
        // Today is red for the log entry, tomorrow is pure green for the task, and the day after
        // has no entry.
        assertEquals(Color.RED, color(0));
        assertEquals(0xff00ff00, color(1));
        assertEquals(0, color(2));

        assertTrue(selectDay(0).contains("Keys handed over"));
        tapEvent(0);
        assertEquals("Keys handed over", ((EditText) dialog().findViewById(R.id.comment_tv)).getText().toString());
        button(DialogInterface.BUTTON_NEGATIVE);

        // The task's row reads as the tenant's nickname, a colon, then the comment.
        assertEquals("Dana:Fix the tap", selectDay(1).trim());
        tapEvent(0);
        assertNotNull(dialog().findViewById(R.id.comment_et));
        assertTrue(dialog().isShowing());
        button(DialogInterface.BUTTON_NEGATIVE);

        act.onBackPressed();
        idle();
        // Back after choosing a day moves the selection back to today and stays on the calendar.
        assertEquals(day(0), CalendarMainFragment.calendarMainFragment._curDate);
        assertSame(act._calendar_frgmnt_hndl, act.getCurFragmentHndl());

        act._gen_edit_iv[0].performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.comment_et)).setText("Paint the door");
        button(DialogInterface.BUTTON_POSITIVE); // tomorrow

        // leave the page and come back
        menu(R.id.screen_property);
        assertSame(act._show_apartments_frag, act.getCurFragmentHndl());
        menu(R.id.screen_calendar);
        assertSame(act._calendar_frgmnt_hndl, act.getCurFragmentHndl());
        // The colours must come back after the page is left and opened again.
        assertEquals(Color.RED, color(0));
        assertEquals(0xff00ff00, color(1));
        String ev = selectDay(1);
        assertTrue(ev, ev.contains("Dana:Fix the tap") && ev.contains("Paint the door"));
    }
}
