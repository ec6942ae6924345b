/*
 * Connects the Chartboost SDK to the host Wrapper. onCreate reads app credentials and flags from
 * keysJson, starts the SDK, installs one delegate and registers the Video and/or RewardedVideo
 * interfaces with the wrapper. The delegate turns interstitial callbacks into events on Video's
 * static listener and rewarded callbacks into events on RewardedVideo's static listener, so those
 * listeners are set only by a load call. The lifecycle methods from onStart through onDestroy call
 * the Wrapper superclass first and then pass the activity to the matching Chartboost call, while a
 * back press goes to Chartboost first.
 */
package com.ad.chartboost;

import android.os.Bundle;
import android.util.Log;

import com.ad.wrapper.Wrapper;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ssd.analytics.utils.Strings;
import com.ssd.utils.Logger;

import org.json.JSONException;

public class ChartboostAdapter extends Wrapper {

    private static final String TAG = "SSDLOG-ChartBoost";
    /**
     * Lookup keys in keysJson are matched by exact string, so the config must use these spellings.
     */
    private static final String CHART_BOOST_APP_SIGNATURE = "CharboostAppSignature";
    private static final String CHART_BOOST_APP_ID = "CharboostAppID";
    /**
     * Optional flags read with optBoolean, so a missing or non-boolean value counts as false.
     */
    private static final String CHARTBOOST_VIDEO_ONLY = "chartboost_video_only";
    private static final String CHARTBOOST_REWARDED_ONLY = "chartboost_rewarded_only";

    /**
     * One delegate serves both interstitial and rewarded callbacks. It is installed only in
     * onCreate, and only when both credential keys exist.
     */
    private ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {

        @Override
        public void willDisplayVideo(String location) {
            Log.i(TAG, String.format("WILL DISPLAY VIDEO '%s", location));
        }

        //<editor-fold desc="video callbacks">

        @Override
        public void didDisplayInterstitial(String location) {
            // Interstitial callbacks are reported to the app as video events. Each one null-checks
            // Video.videoListener, because only loadVideo sets it and disableAd clears it.
            Logger.d(TAG, "didDisplayInterstitial | " + location);
            super.didDisplayInterstitial(location);
            if (Video.videoListener != null) {
                Video.videoListener.shown("chartboost");
            }
        }

        @Override
        public void didCacheInterstitial(String location) {
            Logger.d(TAG, "didCacheInterstitial | " + location);
            super.didCacheInterstitial(location);
            if (Video.videoListener != null) {
                Video.videoListener.loaded("chartboost");
            }
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            // super is called once for the log and again for the returned value, so the default
            // delegate decision is used unchanged.
            Logger.d(TAG, "shouldRequestInterstitial | " + location + " | " + super.shouldRequestInterstitial(location));
            return super.shouldRequestInterstitial(location);
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            Logger.d(TAG, "shouldDisplayInterstitial | " + location + " | " + super.shouldDisplayInterstitial(location));
            return super.shouldDisplayInterstitial(location);
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            Logger.d(TAG, "didFailToLoadInterstitial | " + location + "\t" + error);
            super.didFailToLoadInterstitial(location, error);
            if (Video.videoListener != null) {
                Video.videoListener.failed("chartboost");
            }
        }

        @Override
        public void didDismissInterstitial(String location) {
            Logger.d(TAG, "didDismissInterstitial | " + location);
            super.didDismissInterstitial(location);
        }

        @Override
        public void didCloseInterstitial(String location) {
            // Caching of another interstitial at location "Default" starts as soon as one closes,
            // before the closed event is passed on.
            super.didCloseInterstitial(location);
            Chartboost.cacheInterstitial("Default");
            if (Video.videoListener != null) {
                Video.videoListener.closed("chartboost");
                Logger.d(TAG, "closed");
            }
        }

        @Override
        public void didClickInterstitial(String location) {
            Logger.d(TAG, "didClickInterstitial");
            // Unlike the other callbacks, the click reaches the listener before super runs.
            if (Video.videoListener != null) {
                Video.videoListener.clicked("chartboost");
                Logger.d(TAG, "clicked");
            }
            super.didClickInterstitial(location);
        }

        //</editor-fold>

        //<editor-fold desc="rewarded video callbacks">
        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            // Returning true lets every cached rewarded video be shown.
            Log.i(TAG, String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'", location == null ? "null" : location));
            return true;
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            Log.i(TAG, "DID CACHE REWARDED VIDEO: " + (location == null ? "null" : location));
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            // Rewarded callbacks call RewardedVideo.rewardedVideoListener directly, so they depend
            // on loadRewarded having stored a listener first.
            Log.i(TAG, "DID FAIL TO LOAD REWARDED VIDEO: " + (location == null ? "null" : location) + "\t" + error);
            RewardedVideo.rewardedVideoListener.failed("charboost");
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            Log.i(TAG, "DID DISMISS REWARDED VIDEO: " + (location == null ? "null" : location));
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            Log.i(TAG, "DID CLOSE REWARDED VIDEO: " + (location == null ? "null" : location));
            RewardedVideo.rewardedVideoListener.closed("charboost");
        }

        @Override
        public void didClickRewardedVideo(String location) {
            Log.i(TAG, "DID CLICK REWARDED VIDEO: " + (location == null ? "null" : location));
            RewardedVideo.rewardedVideoListener.clicked("charboost");
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            Log.i(TAG, "DID COMPLETE REWARDED VIDEO: " + (location == null ? "null" : location));
            // The SDK's reward amount is passed to the listener unchanged.
            RewardedVideo.rewardedVideoListener.rewarded("charboost", reward);
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            Log.i(TAG, "DID DISPLAY REWARDED VIDEO: " + (location == null ? "null" : location));
            RewardedVideo.rewardedVideoListener.shown("charboost");
        }
        //</editor-fold>
    };

    @Override
    public void onCreate(Bundle bundle) {
        try {
            Logger.i(TAG, "Name plugin: chartboost");
            Logger.i(TAG, "Version plugin: 2.1.0");
            Logger.i(TAG, "Build typerelease");
            // Both keys must be present before the SDK is touched. If either is missing, only an
            // error is logged and no interface is registered.
            if (keysJson.has(CHART_BOOST_APP_SIGNATURE) && keysJson.has(CHART_BOOST_APP_ID)) {
                String appSignature = keysJson.getString(CHART_BOOST_APP_SIGNATURE);
                String appId = keysJson.getString(CHART_BOOST_APP_ID);
                // This check only chooses the log message; the start calls below run with these
                // values either way.
                if (Strings.isStringEmptyOrNull(appSignature) || Strings.isStringEmptyOrNull(appId)) {
                    Logger.e(TAG, "CharboostAppSignature and CharboostAppID is Empty");
                } else {
                    Logger.d(TAG, "CharboostAppSignature is set");
                    Logger.d(TAG, "CharboostAppID = " + appId);
                }
                // The SDK is started, then receives onCreate, and only then gets the delegate,
                // which must be installed for later callbacks to reach chartboostDelegate.
                Chartboost.startWithAppId(activity, appId, appSignature);
                Chartboost.onCreate(activity);
                Chartboost.setDelegate(chartboostDelegate);
                // Both helpers are built on every call, but only the interfaces registered below
                // are handed to the wrapper.
                Video video = new Video();
                RewardedVideo rewardedVideo = new RewardedVideo();
                // Rewarded-only is checked first. Example: both flags true registers only
                // rewarded, while both absent falls to the last branch and registers both.
                if (keysJson.optBoolean(CHARTBOOST_REWARDED_ONLY)) {
                    setRewardedVideoInterface(rewardedVideo.rewardedVideoInterface);
                    Logger.i(TAG, "Rewarded only");
                } else if (keysJson.optBoolean(CHARTBOOST_VIDEO_ONLY)) {
                    setVideoInterface(video.videoInterface);
                    Logger.i(TAG, "Video only");
                } else {
                    setRewardedVideoInterface(rewardedVideo.rewardedVideoInterface);
                    setVideoInterface(video.videoInterface);
                    Logger.i(TAG, "Video and rewarded");
                }
            } else {
                Logger.e(TAG, "CharboostAppSignature and CharboostAppID not found");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs on every path, including missing keys and JSON errors.
        super.onCreate(bundle);
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "onBackPressed");
        // A true result means Chartboost handled the press, so the wrapper's own back handling
        // runs only on false.
        if (!Chartboost.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // The Wrapper is notified before the SDK receives the same activity, and the lifecycle
        // methods below keep that order.
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        Chartboost.onDestroy(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        Chartboost.onPause(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        Chartboost.onResume(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");
        Chartboost.onStart(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
        Chartboost.onStop(activity);
    }

}
