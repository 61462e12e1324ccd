/*
 * Launches MainActivity as a launcher would, using Robolectric with native graphics, prints the
 * action bar title, the tab texts and the visible list rows, then draws the window and saves it as
 * target/start.png. Unlike the other tests it does not extend RentaTestBase, and it has its own
 * texts() helper for reading a view tree's text.
 */
package com.talmezo.renta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/** The start (README): launches MainActivity as the launcher would, prints the first screen and saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume; idling the main looper
        // afterwards runs any posted work before the views are read.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MainActivity a = c.get();
        assertEquals(a, MainActivity.getInst());
        System.out.println("title: " + a.getSupportActionBar().getTitle());
        TabLayout tabs = a.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) System.out.println("tab: " + tabs.getTabAt(i).getText());
        assertEquals(S.g(R.string.property), tabs.getTabAt(0).getText());
        printRows(a.getWindow().getDecorView());

        View root = a.getWindow().getDecorView();
        assertNotNull(root);
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if the width
        // or height is zero, so the window must have been laid out.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The relative path is resolved against the working directory, and the target folder must
        // already exist for the stream to open.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved to target/start.png");
    }

    static void printRows(View v) {
        // A ListView prints only its attached child views, that is the rows laid out now and not
        // every item in its adapter.
        if (v instanceof ListView) {
            ListView lv = (ListView) v;
            for (int i = 0; i < lv.getChildCount(); i++) System.out.println("row: " + texts(lv.getChildAt(i)));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printRows(((ViewGroup) v).getChildAt(i));
        }
    }

    static String texts(View v) {
        // A hidden view gives an empty string for itself and its whole subtree; each visible
        // TextView adds its text followed by one space.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
