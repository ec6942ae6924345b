/*
 * Loads and shows Chartboost interstitials at the "Leaderboard" location through a VideoInterface
 * that ChartboostAdapter registers with the wrapper. A load stores the listener in a static field
 * shared with the adapter's delegate, starts caching, and polls once a second on the main thread
 * until an interstitial is ready. disableAd sets a static flag that blocks later loads and clears
 * the listener.
 */
package com.ad.chartboost;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ad.wrapper.VideoInterface;
import com.chartboost.sdk.Chartboost;
import com.ssd.events.SdkListener;
import com.ssd.utils.Logger;

public class Video {

    private static final String TAG = "SSDLOG-ChartBoost-video";

    /**
     * Because the flag is static, one disableAd call affects every Video instance, and nothing
     * here sets it back to false.
     */
    private static boolean isDisabled = false;
    protected static SdkListener videoListener;


    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The poll stops rescheduling once an interstitial is available. Until then it runs every 1000
     * ms without limit, even after ads are disabled.
     */
    private static Runnable adCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (Chartboost.hasInterstitial("Leaderboard")) {
                // the listener is cleared when ads get disabled
                if (videoListener != null) {
                    videoListener.loaded("charboost");
                }
                Logger.d(TAG, "video loaded in handler");
            } else {
                handler.postDelayed(adCheckRunnable, 1000L);
            }
        }
    };


    protected VideoInterface videoInterface = new VideoInterface() {
        @Override
        public void loadVideo(Activity activity, SdkListener videoListener) {
            // Only loading checks the flag, so showVideo can still show an interstitial that is
            // already cached.
            if (!isDisabled) {
                if (videoListener != null) {
                    Logger.d(TAG, "try load video");
                    Video.videoListener = videoListener;
                    Chartboost.cacheInterstitial("Leaderboard");
                    // Clearing the pending check first keeps at most one poll chain across
                    // repeated loads.
                    handler.removeCallbacks(adCheckRunnable);
                    handler.postDelayed(adCheckRunnable, 1000L);
                    Video.videoListener.request("chartboost");
                }
            } else {
                Logger.d(TAG, "fail try load video because disabled ad");
            }
        }

        @Override
        public void showVideo() {
            if (Chartboost.hasInterstitial("Leaderboard")) {
                Chartboost.showInterstitial("Leaderboard");
                Logger.d(TAG, "show video");
            } else {
                // With no interstitial ready, caching starts instead and the listener receives
                // nothing.
                Chartboost.cacheInterstitial("Leaderboard");
                Logger.d(TAG, "fail show video, try cashed");
            }
        }

        @Override
        public void disableAd() {
            Logger.d(TAG, "disabledAD");
            isDisabled = true;
            videoListener = null;
        }
    };

}
