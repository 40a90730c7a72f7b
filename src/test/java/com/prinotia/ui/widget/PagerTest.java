/*
 * Checks ViewPager together with PagerIndicator in a real Robolectric activity. There are three
 * fixed-size pages, and the indicator listens to the pager's item selection. Each leftward fling
 * must advance one page, and a fling past the last page must call the exit listener instead of
 * moving.
 */
package com.prinotia.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PagerTest {

    private final boolean[] exited = {false};
    private ViewPager pager;
    private PagerIndicator indicator;

    private void flingLeftward() {
        // The finger moves from x=300 to x=100 at a velocity of -1000 on x, a leftward swipe.
        pager.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0),
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0), -1000, 0);
        // the fling re-posts itself each frame: a frame at a time, as a device runs it
        for (int frame = 0; frame < 200; frame++) {
            // 200 frames of 16 ms each give the fling 3.2 s of simulated time to settle.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private int current() {
        int current = -1;
        // The indicator marks the current page by disabling its dot. The inner assert fails if a
        // second dot is disabled, and -1 is returned when none is.
        for (int i = 0; i < indicator.getChildCount(); i++) {
            if (!indicator.getChildAt(i).isEnabled()) {
                assertEquals(-1, current);
                current = i;
            }
        }
        return current;
    }

    @Test
    public void aFlingMovesOnePageAndPastTheLastOneExits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View[] pages = new View[3];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new TextView(activity);
            // 320 by 200 matches the pager's own size below, so each page fills the pager.
            pages[i].setLayoutParams(new Gallery.LayoutParams(320, 200));
        }
        ViewPager.PagerAdapter adapter = new ViewPager.PagerAdapter(activity, pages);
        pager = new ViewPager(activity, null);
        indicator = new PagerIndicator(activity, null);
        pager.setAdapter(adapter);
        indicator.setAdapter(adapter);
        pager.setOnItemSelectedListener(indicator);
        pager.setOnPagerExitListener(() -> exited[0] = true);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(320, 200));
        root.addView(indicator);
        activity.setContentView(root);
        // Runs the pending layout and posted work, so the indicator's dots exist before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, indicator.getChildCount());
        assertEquals(0, current());
        flingLeftward();
        assertEquals(1, current());
        flingLeftward();
        assertEquals(2, current());
        assertFalse(exited[0]);
        // The pager is already on index 2, the last page, so this fling leaves the current page at
        // 2 and fires the exit listener instead.
        flingLeftward();
        assertEquals(2, current());
        assertTrue(exited[0]);
    }
}
