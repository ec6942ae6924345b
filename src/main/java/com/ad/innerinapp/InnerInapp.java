/*
 * Keeps one current Iab instance for the host activity, driven by map-shaped events on a
 * process-wide static bus. onResume posts a create_iab event unless the project config asks for
 * advertising at the start, and onActivityResult posts the result fields. The handlers subscribed
 * in onCreate build a new Iab from the activity and keysJson, dispose the instance it replaces,
 * and forward activity results to the current one. onCreate must subscribe before these events are
 * posted, and onDestroy drops the handlers and disposes the instance.
 */
package com.ad.innerinapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ad.wrapper.Wrapper;
import com.ssd.ssdconfigsparser.ProjectParser;
import com.ssd.utils.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subscriptions.CompositeSubscription;

public class InnerInapp extends Wrapper {
    private static final String TAG = "SSDLOG-InnerInapp";
    /**
     * Each event is a map whose key picks the handler. Wrapping the PublishSubject serializes
     * onNext calls made from different threads. Only subscribers present when an event is emitted
     * receive it, so anything posted before onCreate subscribes is lost.
     */
    public static final SerializedSubject<Map<String,?>, Map<String,?>> events = new SerializedSubject<>(PublishSubject.create());
    /**
     * Volatile because the subscription callbacks write it while the lifecycle methods read and
     * clear it.
     */
    private volatile Iab iab;
    /**
     * What onCreate subscribes to the static bus; released at onDestroy.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A kill_iab event disposes and clears the current instance, then builds a fresh one for
        // the activity field with keysJson and makes it current.
        subscriptions.add(events.filter((event)->event.containsKey("kill_iab"))
                .doOnNext((event)-> {
                    if (iab != null) {
                        iab.dispose();
                    }
                })
                .doOnNext((event)-> iab=null)
                .concatMap((event)-> Observable.fromCallable(() -> new Iab(activity,keysJson))
                        .doOnNext((iab)-> Logger.i(TAG,"Restore Iab")))
                .doOnNext((iab)-> Logger.i(TAG,"Restore Iab"))
                .subscribe((iab)-> this.iab = iab));

        // The create_iab value must be an Activity. concatMap builds instances one at a time, in
        // arrival order. Each new instance replaces and disposes the previous one.
        subscriptions.add(events.filter((event)->event.containsKey("create_iab"))
                .map((event)->event.get("create_iab"))
                .cast(Activity.class)
                .doOnNext((activity)-> Logger.i(TAG,"Create Iab for: "+activity.getLocalClassName()))
                .concatMap((activity)-> Observable.fromCallable(() -> new Iab(activity,keysJson))
                        .doOnNext((iab)-> Logger.i(TAG,"Restore Iab")))
                .subscribe((iab)-> {
                    if (this.iab != null) {
                        this.iab.dispose();
                    }
                    this.iab = iab;
                }));

        // A result is forwarded only if an instance exists when the event arrives. The three
        // fields are cast back from the map and combined by zip into one handleActivityResult
        // call.
        subscriptions.add(events.filter((event)->event.containsKey("on_activity_result"))
                .filter((event)->iab!=null)
                .concatMap((event) -> Observable.zip(
                        Observable.just(event.get("requestCode")).cast(Integer.class),
                        Observable.just(event.get("resultCode")).cast(Integer.class),
                        Observable.just(event.get("data")).cast(Intent.class),
                        (requestCode, resultCode, data) -> {
                            return iab.handleActivityResult(requestCode,resultCode,data);
                        }))
                .subscribe((b)->Logger.i(TAG,"on_activity_result")));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear unsubscribes every handler but leaves the composite usable, so a later onCreate
        // can add new ones.
        subscriptions.clear();
        if (iab != null) {
            iab.dispose();
            iab = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        events.onNext(new HashMap<String, Object>() {{
            // The handler checks only that this key is present and never reads its value.
            put("on_activity_result", "fucking IllegalStateException");
            // The ints are boxed to Integer here, which matches the casts in the handler.
            put("requestCode", requestCode);
            put("resultCode", resultCode);
            put("data", data);
        }});
    }

    @Override
    public void onResume() {
        try {
            // When the config asks for advertising at the start, no instance is requested here.
            // Otherwise every resume requests a new one, which replaces and disposes the previous
            // one.
            if (!ProjectParser.getInstance(activity).getAdvertisingAtTheStart()) {
                events.onNext(Collections.singletonMap("create_iab", activity));
            }
        } catch (IOException | JSONException e) {
            // A config read failure is only printed, and no create_iab event is posted for this
            // resume.
            e.printStackTrace();
        }
    }
}
