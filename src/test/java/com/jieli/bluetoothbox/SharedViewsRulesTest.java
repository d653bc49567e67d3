/*
 * Checks three shared behaviours under Robolectric: the floating small window that MyWindowManager
 * adds to the WindowManager, the horizontal row swipe in SwipeListView, and the minute and second
 * strings from FormatHelper. The window test counts the views the WindowManager's shadow has
 * recorded, through the views helper. The swipe test builds a bare Activity holding a three-row
 * list and feeds it touch gestures made by swipe. The tests share no fields.
 */
package com.jieli.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.jieli.bluetoothbox.lib.MyWindowManager;
import com.jieli.bluetoothbox.utils.FormatHelper;
import com.jieli.bluetoothbox.utils.SwipeListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Rules the front door's screens rest on: the floating window, row swipes, play times. */
@RunWith(RobolectricTestRunner.class)
public class SharedViewsRulesTest {

    @Test
    public void theFloatingWindowCopesWithNoWindowAndRepeats() {
        Context app = RuntimeEnvironment.getApplication();
        // Hiding before any window has been shown must not throw, and overlays have not yet been
        // allowed, so the show that follows is expected to add nothing.
        MyWindowManager.hideSmallWindow(app);
        MyWindowManager.showSmallWindow(app);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        assertEquals(0, views(wm).size());

        // Once overlays are allowed, two shows in a row must still leave exactly one view in the
        // WindowManager.
        ShadowSettings.setCanDrawOverlays(true);
        MyWindowManager.showSmallWindow(app);
        MyWindowManager.showSmallWindow(app);
        assertEquals(1, views(wm).size());
        MyWindowManager.hideSmallWindow(app);
        // After a hide, createSmallWindow is expected to hand back a window that is GONE, and the
        // next show makes the recorded view VISIBLE again.
        assertEquals(View.GONE, MyWindowManager.createSmallWindow(app).getVisibility());
        MyWindowManager.showSmallWindow(app);
        assertEquals(View.VISIBLE, views(wm).get(0).getVisibility());
    }

    /**
     * Reads the list of added views that Robolectric's shadow keeps. The cast holds only while the
     * default WindowManager is Robolectric's ShadowWindowManagerImpl.
     */
    private static java.util.List<View> views(WindowManager wm) {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Makes one horizontal gesture of four events over 150 ms: down at fromX, a move to the
     * midpoint, a move to toX, then up. Every event carries the same downTime t, which ties them
     * into a single gesture. For example, 200 to 120 passes through 160.
     */
    private static void swipe(SwipeListView list, int y, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void aRowSwipedPastHalfStaysOpenUntilAnotherRowIsTouched() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeListView list = new SwipeListView(activity);
        list.setRightViewWidth(100);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c"}));
        activity.setContentView(list);
        // Idling the main looper lets the list lay out its rows, so that getChildAt(0) exists and
        // has a height. rowY is then the vertical middle of row 0.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int rowY = list.getChildAt(0).getHeight() / 2;

        // A 30 px pull is under half of the 100 px right view, so the row springs back to 0. The
        // 80 px pull that follows passes half, so the row stays open at the full 100.
        swipe(list, rowY, 200, 170);
        assertEquals(0, list.getChildAt(0).getScrollX());
        swipe(list, rowY, 200, 120);
        assertEquals(100, list.getChildAt(0).getScrollX());
        // A touch of zero distance on row 1 is expected to close row 0, which is still open.
        swipe(list, list.getChildAt(1).getTop() + rowY, 200, 200);
        assertEquals(0, list.getChildAt(0).getScrollX());
    }

    @Test
    public void playTimesAreMinutesAndSeconds() {
        // 150 s gives 2 min 30 s. 3661 s gives "61:01", because minutes are not folded into hours.
        // A negative value gives "00:00".
        assertEquals("02:30", FormatHelper.formatDurationDeviceMusic(150));
        assertEquals("61:01", FormatHelper.formatDurationDeviceMusic(3661));
        assertEquals("00:00", FormatHelper.formatDurationDeviceMusic(-1));
        // formatDuration takes milliseconds and drops the remainder: 200999 ms becomes 200 s,
        // which is "03:20" and not "03:21".
        assertEquals("03:20", FormatHelper.formatDuration(200999L));
        assertTrue(FormatHelper.formatDuration(0).equals("00:00"));
    }
}
