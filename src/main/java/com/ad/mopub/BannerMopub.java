/*
 * Manages one static MoPub banner view through named event-bus messages. init records the
 * activity, ad unit and size, then routes "banner_enable", "banner_disable" and "banner_load" to
 * the methods that build, destroy and refresh the view. These handlers stop when the activity is
 * destroyed or "disable_ad" fires. The view is built lazily by initBanner and handed out in a
 * "banner_get" message, while the listener reports loads, failures and clicks back on the bus.
 * initBanner is called only from enableAd, so loadBanner can refresh nothing until init or a
 * "banner_enable" message has run.
 */
package com.ad.mopub;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ad.wrapper.Rx;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.ssd.utils.Dips;
import com.ssd.utils.Logger;
import com.ssd.utils.Strings;

import java.util.Map;

import rx.Observable;
import rx.subscriptions.CompositeSubscription;

public class BannerMopub {

    private static final String TAG = "SSDLOG-Mopub-banner";

    private static Activity currentActivity;
    private static MoPubView moPubView;
    /**
     * Sizes are in dips, set by init: 320x50 when standard, 728x90 otherwise. They are converted
     * to pixels only when the view is first built.
     */
    private static int height, width;
    private static RelativeLayout.LayoutParams bannerParams;
    private static String adUnitIdBanner = "";
    /**
     * The handlers of the last init; the next init replaces them.
     */
    private static final CompositeSubscription subscriptions = new CompositeSubscription();

    static void init(Activity activity, Boolean isStandard, String adUnitId) {
        currentActivity = activity;
        adUnitIdBanner = adUnitId;
        if (isStandard) {
            height = 50;
            width = 320;
        } else {
            height = 90;
            width = 728;
        }
        // share() lets all four takeUntil calls use one lifecycle subscription instead of one
        // each.
        Observable<Activity> onDestroy = Rx.subscribeToLifecycle(activity, "activity_on_destroy").share();
        Observable<Void> disableAd = Rx.subscribeVoid("disable_ad");
        // Dropping the previous handlers keeps a repeated init from firing every action twice.
        subscriptions.clear();
        subscriptions.add(Rx.subscribe("banner_enable").
                takeUntil(onDestroy).
                takeUntil(disableAd).
                subscribe(e -> enableAd()));
        subscriptions.add(Rx.subscribe("banner_disable").
                takeUntil(onDestroy).
                takeUntil(disableAd).
                subscribe(e -> disableAd()));
        subscriptions.add(Rx.subscribe("banner_load").
                takeUntil(onDestroy).
                takeUntil(disableAd).
                cast(Map.class).
                subscribe(m -> {
                    loadBanner((Activity) m.get("Activity"));
                }));

        // "disable_ad" both ends the three handlers above and destroys the current view.
        subscriptions.add(disableAd.takeUntil(onDestroy).subscribe(e -> {
            disableAd();
        }));
        // Builds and publishes the view right away, so a banner exists without waiting for
        // "banner_enable".
        enableAd();
    }

    private static MoPubView.BannerAdListener bannerAdListener = new MoPubView.BannerAdListener() {

        @Override
        public void onBannerLoaded(MoPubView banner) {
            Rx.publish("banner_loaded", "Mopub", "value", banner);
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            Rx.publish("banner_failed", "Mopub", "value", errorCode.toString());
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            Rx.publish("banner_clicked", "Mopub");
        }

        @Override
        public void onBannerExpanded(MoPubView banner) {
            Logger.e(TAG, "onBannerExpanded");
        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {
            Logger.e(TAG, "onBannerCollapsed");
        }
    };


    private static View initBanner() {
        String adId = adUnitIdBanner;
        // An existing view is reused, so a new ad unit or size from a later init only applies
        // after disableAd clears it.
        if (moPubView == null) {
            if (Strings.isStringEmptyOrNull(adId)) {
                Logger.e(TAG, "Mopub AdUnitId is empty");
                adId = "";
            }
            bannerParams = new RelativeLayout.LayoutParams(Dips.dipsToIntPixels(width, currentActivity),
                    Dips.dipsToIntPixels(height, currentActivity));
            Logger.i(TAG, "Banner size: " + width + "x" + height);
            Logger.i(TAG, "Banner init: " + width + "x" + height);
            moPubView = new MoPubView(currentActivity);
            moPubView.setAdUnitId(adId);
            moPubView.setLayoutParams(bannerParams);
            // With autorefresh off, new ads arrive only through loadBanner's forceRefresh.
            moPubView.setAutorefreshEnabled(false);
            moPubView.setBannerAdListener(bannerAdListener);
            moPubView.setTesting(false);
        }
        return moPubView;
    }

    /**
     * Without a view this reports a failure on the bus rather than building one.
     */
    public static void loadBanner(Activity activity) {
        if(moPubView != null) {
            moPubView.forceRefresh();
        }else{
            Logger.e(TAG, "View is null");
            Rx.publish("banner_failed", "Mopub", "value", "moPubView is null");
        }
    }

    public static void disableAd() {
        if(moPubView != null) {
            moPubView.destroy();
            // Clearing the field makes the next enableAd build a fresh view.
            moPubView = null;
        }
    }

    public static void enableAd() {
        Rx.publish("banner_get", TAG, "value", initBanner());
    }
}
