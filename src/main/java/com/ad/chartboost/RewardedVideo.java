/*
 * Loads and shows Chartboost rewarded video at the "Leaderboard" location through a
 * RewardedVideoInterface that ChartboostAdapter registers with the wrapper. A load stores the
 * app's listener in a static field that the adapter's delegate also uses, starts SDK caching, and
 * begins a main-thread poll that reports loaded once a video is ready.
 */
package com.ad.chartboost;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ad.wrapper.RewardedVideoInterface;
import com.chartboost.sdk.Chartboost;
import com.ssd.events.SdkListenerReward;
import com.ssd.utils.Logger;

public class RewardedVideo {

    private static final String TAG = "SSDLOG-ChartBoost-rewarded";

    /**
     * The field is static so the adapter's delegate can reach it; each loadRewarded replaces it.
     */
    protected static SdkListenerReward rewardedVideoListener;


    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The check runs every 1000 ms and reschedules itself until a video is cached. It reports
     * loaded once and then stops, with no cap on attempts.
     */
    private static Runnable adRewardCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (Chartboost.hasRewardedVideo("Leaderboard")) {
                rewardedVideoListener.loaded("charboost");
                Logger.d(TAG, "rewarded loaded in handler");
            } else {
                handler.postDelayed(adRewardCheckRunnable, 1000L);
            }
        }
    };


    protected RewardedVideoInterface rewardedVideoInterface = new RewardedVideoInterface() {

        @Override
        public void loadRewarded(Activity activity, SdkListenerReward rewardedVideoListener) {
            if (rewardedVideoListener != null) {
                Logger.d(TAG, "try load rewarded video");
                RewardedVideo.rewardedVideoListener = rewardedVideoListener;
                Chartboost.cacheRewardedVideo("Leaderboard");
                // Clearing any pending check first keeps a single poll chain when loadRewarded is
                // called repeatedly.
                handler.removeCallbacks(adRewardCheckRunnable);
                handler.postDelayed(adRewardCheckRunnable, 1000L);
                RewardedVideo.rewardedVideoListener.request("chartboost");
            }
        }

        @Override
        public void showRewarded() {
            if (Chartboost.hasRewardedVideo("Leaderboard")) {
                Chartboost.showRewardedVideo("Leaderboard");
                Logger.d(TAG, "show rewarded");
            } else {
                // With nothing cached, a show call only starts a new cache and sends no event to
                // the listener.
                Chartboost.cacheRewardedVideo("Leaderboard");
                Logger.d(TAG, "no rewarded video, try cashed");
            }
        }
    };

}
