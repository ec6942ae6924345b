/*
 * Checks that the launcher's lifecycle steps are published on Wrapper.events in order. It
 * subscribes before any step runs, keeps only events whose "value" is this controller's activity,
 * and records each event's "name". It then drives the activity through its whole lifecycle and
 * unsubscribes before comparing the list.
 */
package com.evvoto.RobotFighting2MinibotBattle3D;

import static org.junit.Assert.assertEquals;

import com.ad.wrapper.Wrapper;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLifecycleIsPublishedOnTheBus() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class);
        List<String> steps = new ArrayList<>();
        // The filter compares by reference with the controller's activity, so events from any
        // other activity are dropped.
        Subscription subscription = Wrapper.events
                .filter(event -> event.get("value") == controller.get())
                .subscribe(event -> steps.add((String) event.get("name")));

        controller.setup().pause().stop().destroy();
        // Unsubscribing before the assertion means no later event can add to the list.
        subscription.unsubscribe();

        assertEquals(Arrays.asList("activity_on_create", "activity_on_start", "activity_on_resume",
                "activity_on_pause", "activity_on_stop", "activity_on_destroy"), steps);
    }
}
