/*
 * Runs as a singleton that registers itself with Event as the video, interstitial and (unless auto
 * interstitials are disabled) scene listener, and keeps the ad loaded. sdkListener republishes SDK
 * callbacks as interstitial_* events on Wrapper.events. The constructor subscribes to those events
 * and reloads after a close, after a failure, or when a request gets no load within 10 seconds.
 * The video interface comes from setVideoListener; until it is set, load, show and ad disabling do
 * nothing.
 */
package com.ad.wrapper;

import android.app.Activity;

import com.ssd.events.Event;
import com.ssd.events.SdkListener;
import com.ssd.utils.Logger;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class Video extends ShowInterstitial {

    private static final String TAG = "SSDLOG-Wrapper-video";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile Video instance;

    /**
     * Static and null until setVideoListener gets a non-null value.
     */
    private static VideoInterface videoInterface;
    private static AdInstance adInstance;

    /**
     * Created at class load, so they exist before any constructor subscribes to them.
     */
    private static Observable<Void> interstitialLoaded = Rx.subscribeVoid("interstitial_loaded");
    private static Observable<Void> interstitialRequested = Rx.subscribeVoid("interstitial_requested");
    private static Observable<Void> interstitialClosed = Rx.subscribeVoid("interstitial_closed");
    private static Observable<Void> interstitialFailed = Rx.subscribeVoid("interstitial_failed");

    /**
     * Passed to the video interface on every load; each callback becomes a named event carrying
     * the SDK's string, except clicks, which are only logged.
     */
    private static SdkListener sdkListener = new SdkListener() {
        @Override
        public void request(String s) {
            Rx.publish(Wrapper.events, "interstitial_requested", s);
        }

        @Override
        public void loaded(String s) {
            Rx.publish(Wrapper.events, "interstitial_loaded", s);
        }

        @Override
        public void failed(String s) {
            Rx.publish(Wrapper.events, "interstitial_failed", s);
        }

        @Override
        public void shown(String s) {
            Rx.publish(Wrapper.events, "interstitial_shown", s);
        }

        @Override
        public void closed(String s) {
            Rx.publish(Wrapper.events, "interstitial_closed", s);
        }

        @Override
        public void clicked(String s) {
            Logger.d(TAG, "interstitial clicked: " + s);
        }
    };

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * from both constructing. Later arguments are ignored, and constructor exceptions come back
     * wrapped in RuntimeException.
     */
    public static Video getInstance(AdInstance adInstance, Activity activity) {
        if (instance == null) {
            synchronized (Video.class) {
                if (instance == null) {
                    try {
                        instance = new Video(adInstance, activity);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * A direct call bypasses the singleton, overwrites the static adInstance and registers the
     * listeners and subscriptions again.
     */
    public Video(AdInstance adInstance, Activity activity) {
        Video.adInstance = adInstance;
        Logger.d(TAG, "Video initialization");

        Event.setVideoAppListener(this);
        // With auto interstitials disabled, scene callbacks are not routed here, so they publish
        // no show_interstitial event.
        if (!adInstance.isDisableAutoInterstitial()) {
            Event.setUnityAppListener(this);
        }
        Event.setInterstitialAppListener(this);

        // Forwards the ad_disabled event to the interface, if one is set.
        Rx.subscribeVoid("ad_disabled").subscribe(Video::onAdDisabled);

        // Reload after a request times out without loading, or after close/failure
        Observable.merge(
                interstitialRequested.switchMap(Video::delayedInterstitialRequest),
                interstitialClosed,
                interstitialFailed
        ).observeOn(AndroidSchedulers.mainThread()).subscribe(o -> reloadVideo(this, o));

    }

    static void onAdDisabled(Void v) {
        if (videoInterface != null) {
            videoInterface.disableAd();
        }
    }

    /**
     * Emits once after 10 s unless interstitial_loaded comes first; request at 0 s and load at 4 s
     * means no reload, and no load means a reload at 10 s. The constructor's switchMap drops an
     * older timer when a new request arrives.
     */
    static Observable delayedInterstitialRequest(Void v) {
        return Observable.timer(10L, TimeUnit.SECONDS).takeUntil(interstitialLoaded);
    }

    /**
     * The trigger value is ignored; every emission causes one load.
     */
    static void reloadVideo(Video video, Object o) {
        video.load();
    }

    private void load() {
        if (videoInterface != null) {
            // Uses the adInstance's current activity at call time, not the activity given to the
            // constructor.
            videoInterface.loadVideo(adInstance.currentActivity, sdkListener);
        }
    }

    static Boolean isVideoInterfaceSet(VideoInterface vi) {
        return vi != null;
    }

    /**
     * Null is ignored, so a set interface cannot be cleared this way.
     */
    public static void setVideoListener(VideoInterface vi) {
        if (vi != null) {
            videoInterface = vi;
        }
    }

    public static void show() {
        // Reads the interface at call time; if it is null the filter drops it, otherwise showVideo
        // and then videoOpenFromWrapper run on the main thread.
        Observable.just(videoInterface)
                .filter(Video::isVideoInterfaceSet)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(vi -> {
                            vi.showVideo();
                            vi.videoOpenFromWrapper();
                        }
                );
    }

    /**
     * Starts the first load; later loads come from the reload subscription.
     */
    public void start() {
        load();
    }
}
