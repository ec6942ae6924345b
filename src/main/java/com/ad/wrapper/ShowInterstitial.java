/*
 * Turns app and scene lifecycle callbacks into a "show_interstitial" event on Wrapper.events,
 * tagged with this class's tag, via Rx.publish. The deprecated entry points feed the same flow:
 * showInterstitialOnExit goes through showMandatoryInterstitial, which publishes, and
 * showMandatoryVideo goes through showVideo to showInterstitial. The listeners and the cooldown
 * sit in static fields, so every instance and subclass shares them.
 */
package com.ad.wrapper;

import android.os.CountDownTimer;

import com.ssd.events.InterstitialAppListener;
import com.ssd.events.InterstitialListener;
import com.ssd.events.UnityAppListener;
import com.ssd.events.VideoAppListener;
import com.ssd.events.VideoListener;
import com.ssd.utils.Logger;

public class ShowInterstitial implements UnityAppListener, InterstitialAppListener, VideoAppListener {

    private static final String TAG = "SSDLOG-Wrapper-si";
    private static CountDownTimer canShowTimer;
    static InterstitialListener interstitialListener;
    static VideoListener videoListener;
    /**
     * Cooldown in milliseconds, defaulting to 60 000 (one minute); volatile so a write from
     * setInterstitialBlockTime is seen by other threads.
     */
    public volatile static long INTERSTITIAL_COOLDOWN = 1000 * 60;
    public volatile static long interstitialCanShowTimerMillisUntilFinished = 0;


    @Override
    public void onApplicationInactive() {

        // Going inactive, pausing a scene and starting a new scene all publish the same event,
        // while resuming a scene only logs.
        Rx.publish(Wrapper.events, "show_interstitial", TAG);

    }

    @Override
    public void onPauseScene() {

        Rx.publish(Wrapper.events, "show_interstitial", TAG);

    }

    @Override
    public void onResumeScene() {

        Logger.d(TAG, "onResumeScene");


    }

    @Override
    public void onNewScene() {

        Rx.publish(Wrapper.events, "show_interstitial", TAG);

    }

    @Override
    @Deprecated
    public void showInterstitialOnExit() {

        Logger.d(TAG, "onShowInterstitialOnExit");
        // Exit reuses the mandatory path, so it publishes the same event.
        showMandatoryInterstitial();

    }

    @Override
    @Deprecated
    public void showVideo() {

        Logger.d(TAG, "onShowVideo");
        showInterstitial();

    }

    @Override
    @Deprecated
    public void showMandatoryInterstitial() {

        Rx.publish(Wrapper.events, "show_interstitial", TAG);

    }

    @Override
    @Deprecated
    public void showMandatoryVideo() {

        Logger.d(TAG, "onMandatoryVideo");
        // Chains through showVideo to showInterstitial instead of publishing directly.
        showVideo();

    }


    @Override
    public void showInterstitial() {


    }

    @Override
    @Deprecated
    public boolean isInterstitialLoaded() {

        // Returns false whatever the real ad state is.
        return false;

    }

    @Override
    public void setInterstitialListener(InterstitialListener listener) {

        Logger.d(TAG, "setInterstitialListener = " + listener);

        // Static, so the last listener set through any instance replaces the earlier one.
        interstitialListener = listener;

    }

    @Override
    @Deprecated
    public void setInterstitialBlockTime(int seconds) {

        // Zero or negative seconds leave the cooldown unchanged; for example 30 gives 30 000 ms.
        if (seconds > 0){

            INTERSTITIAL_COOLDOWN = 1000*seconds;

        }

    }


    @Override
    @Deprecated
    public boolean isVideoLoaded() {

        Logger.d(TAG, "isVideoLoaded");

        return false;

    }

    @Override
    @Deprecated
    public void setVideoListener(VideoListener listener) {

        videoListener = listener;

    }

}
