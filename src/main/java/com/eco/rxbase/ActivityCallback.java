/*
 * Turns each activity lifecycle callback into a bus event named activity_on_<step> whose "value"
 * entry is the activity, for modules that subscribe through Rx. The cross-promo module, for one,
 * keeps the last resumed activity from the activity_on_resume topic.
 */
package com.eco.rxbase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ad.wrapper.Rx;

/**
 * Publishes each activity lifecycle step on the bus, with the activity as its value.
 */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Rx.publish("activity_on_create", "value", activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Rx.publish("activity_on_start", "value", activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Rx.publish("activity_on_resume", "value", activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Rx.publish("activity_on_pause", "value", activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Rx.publish("activity_on_stop", "value", activity);
    }

    /**
     * Nothing is published for saving instance state, so no topic exists for this step.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Rx.publish("activity_on_destroy", "value", activity);
    }
}
