package com.ad.crosspromo;

import android.app.Activity;
import android.os.CountDownTimer;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;

import rx.subjects.BehaviorSubject;

/**
 * The cross-promo module: keeps the last resumed activity and the can-show timer, and reads the
 * chosen offers from Cache.
 */
public class CacheCrossPromo extends Wrapper {

    private static final long CAN_SHOW_COOLDOWN = 60 * 1000;

    static final BehaviorSubject<Activity> lastActivity = BehaviorSubject.create();

    /**
     * Non-null while the can-show timer runs.
     */
    private static volatile CountDownTimer canShowTimer;

    static {
        Rx.subscribe("activity_on_resume", Activity.class).subscribe(lastActivity::onNext);
    }

    /**
     * Starts, or restarts, the one-minute wait before the screen may show again. Needs a looper
     * thread.
     */
    static synchronized void startCanShowVideoInterstitialTimer() {
        if (canShowTimer != null) {
            canShowTimer.cancel();
        }
        canShowTimer = new CountDownTimer(CAN_SHOW_COOLDOWN, CAN_SHOW_COOLDOWN) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                canShowTimer = null;
            }
        }.start();
    }

    static boolean canShowTimerRunning() {
        return canShowTimer != null;
    }

    /**
     * The chosen offers' fields. The interstitial screen shows the chosen video's image.
     */
    static class Api {

        static int getInterstitialWidth(Activity activity) {
            return takeInt(activity, Cache.INTERSTITIAL_KEY, Cache.WIDTH);
        }

        static int getInterstitialHeight(Activity activity) {
            return takeInt(activity, Cache.INTERSTITIAL_KEY, Cache.HEIGHT);
        }

        static String getInterstitialMarketUrl(Activity activity) {
            return Cache.take(activity, Cache.INTERSTITIAL_KEY, Cache.MARKET_URL);
        }

        static String getInterstitialImpStatUrl(Activity activity) {
            return Cache.take(activity, Cache.INTERSTITIAL_KEY, Cache.IMP_URL);
        }

        static String getVideoInterstitial(Activity activity) {
            return Cache.take(activity, Cache.VIDEO_KEY, Cache.INTERSTITIAL_PATH);
        }

        static String getVideoClickStatUrl(Activity activity) {
            return Cache.take(activity, Cache.VIDEO_KEY, Cache.CLICK_URL);
        }
    }

    /**
     * 0 when nothing of that kind is chosen.
     */
    static int takeInt(Activity activity, String adViewKey, String specialKey) {
        String value = Cache.take(activity, adViewKey, specialKey);
        return value != null ? Integer.parseInt(value) : 0;
    }
}
