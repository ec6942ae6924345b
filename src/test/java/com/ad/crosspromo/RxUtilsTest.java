/*
 * Checks two RxUtils helpers on Robolectric: click and touch observables, reached by view or by
 * activity and id, and the range of randomIntObservable.
 */
package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RxUtilsTest {

    private static MotionEvent down() {
        // A single ACTION_DOWN at (1, 1) with no meta state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
    }

    @Test
    public void clicksAndTouchesOnAViewAreEmitted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        view.setId(42);
        activity.setContentView(view);
        List<Object> clicks = new ArrayList<>();
        List<Object> touches = new ArrayList<>();
        List<Object> touchesById = new ArrayList<>();

        RxUtils.viewClickAsObservable(view).subscribe(clicks::add);
        RxUtils.viewTouchAsObservable(activity, 42).subscribe(touchesById::add);
        // The main looper is idled after subscribing and before events are sent, so anything the
        // subscription posts to it has run.
        ShadowLooper.idleMainLooper();
        view.performClick();
        // Sent before the by-view touch subscription; the assertions expect touchesById to count
        // only this touch and touches only the later one.
        view.dispatchTouchEvent(down());
        RxUtils.viewTouchAsObservable(view).subscribe(touches::add);
        ShadowLooper.idleMainLooper();
        view.dispatchTouchEvent(down());

        assertEquals(1, clicks.size());
        assertSame(view, clicks.get(0));
        assertEquals(1, touchesById.size());
        assertEquals(1, touches.size());
        assertSame(view, touches.get(0));
    }

    @Test
    public void randomIntsStayInRange() {
        List<Integer> values = RxUtils.randomIntObservable(3).take(200).toList().toBlocking().single();

        assertEquals(200, values.size());
        for (int value : values) {
            assertTrue(value >= 0 && value < 3);
        }
        // Both ends of the range must show up among the 200 draws.
        assertTrue(values.contains(0) && values.contains(2));
    }
}
