/*
 * Loads cross-promo offers once an app json naming a URL meets a resumed activity, and answers the
 * facade's queries from what Cache holds. The static block wires two bus subscriptions: resumed
 * activities feed lastActivity, and each non-empty crosspromo_url waits for a known activity,
 * builds a load Completable and subscribes to it, logging the outcome. The same block registers an
 * instance with the facade, so calls through com.ad.wrapper.CacheCrossPromo reach this class only
 * after it is initialised. The queries read through lastActivity's current value and give null,
 * false or 0 until an activity has resumed, and showing the screen is also held back while
 * canShowTimer is set.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;

import com.ad.wrapper.CacheCrossPromoInterface;
import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Completable;
import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * The cross-promo module. When the app json names a "crosspromo_url", the first resumed activity
 * loads the offers from it into Cache and chooses one of each kind; the facade
 * com.ad.wrapper.CacheCrossPromo then answers from the chosen offers.
 */
public class CacheCrossPromo extends Wrapper implements CacheCrossPromoInterface {

    private static final String TAG = "SSDLOG-CrossPromo";
    /**
     * In milliseconds: 60 * 1000 = 60,000, one minute, passed as both the total and the tick
     * interval of the timer.
     */
    private static final long CAN_SHOW_COOLDOWN = 60 * 1000;

    /**
     * A BehaviorSubject keeps the latest resumed activity and hands it to new subscribers, so load
     * can still find one with take(1) when the activity resumed before the app json arrived.
     */
    static final BehaviorSubject<Activity> lastActivity = BehaviorSubject.create();

    /**
     * Non-null while the can-show timer runs.
     */
    private static volatile CountDownTimer canShowTimer;

    static {
        // The bus does not replay, so only resumes published after this class is initialised reach
        // lastActivity.
        Rx.subscribe("activity_on_resume", Activity.class).subscribe(lastActivity::onNext);

        // optString gives an empty string when the key is absent, which the filter drops;
        // concatMap handles one URL at a time, and the mapped Completable does nothing until the
        // inner subscribe below.
        Rx.subscribe("app_json", JSONObject.class)
                .map(json -> json.optString("crosspromo_url"))
                .filter(url -> !url.isEmpty())
                .concatMap(url -> lastActivity.take(1).map(activity -> load(url, activity)))
                .subscribe(loading -> loading.subscribe(
                        () -> Logger.i(TAG, "Offers loaded"),
                        e -> Logger.e(TAG, "Offers not loaded: " + e)));

        // Until this line runs, the facade has nothing to forward to.
        com.ad.wrapper.CacheCrossPromo.setCacheCrossPromoInterface(new CacheCrossPromo());
    }

    /**
     * Fetches the offers, downloads all their files, and only then saves them, so a failure on the
     * way leaves the cache as it was.
     */
    static Completable load(String url, Activity activity) {
        Cache.dirtyHack(activity);
        // The same dir serves downloading and saving, so the saved paths point at the files just
        // written.
        File dir = activity.getFilesDir();
        // Building the Response inside fromCallable turns an exception from its constructor into
        // an onError of this stream instead of a throw on the network thread.
        return RxUtils.Network.POST(url, null)
                .concatMap(body -> Observable.fromCallable(() -> new Response(body)))
                .concatMap(response -> download(response, dir)
                        .andThen(Completable.fromCallable(() -> save(activity, response, dir)))
                        .toObservable())
                .toCompletable()
                .andThen(Completable.fromAction(() -> {
                    // Runs only after the save succeeded, choosing a fresh offer of each kind from
                    // what was just stored.
                    Cache.changeAd(activity, Cache.BANNER_KEY);
                    Cache.changeAd(activity, Cache.INTERSTITIAL_KEY);
                    Cache.changeAd(activity, Cache.VIDEO_KEY);
                }));
    }

    /**
     * Completable.concat runs the downloads one after another in list order; the first failure
     * stops the rest and fails the whole load, and empty lists complete at once.
     */
    private static Completable download(Response response, File dir) {
        List<Completable> downloads = new ArrayList<>();
        for (Response.Banner banner : response.banners) {
            downloads.add(RxUtils.Network.download(banner.img, local(banner.img, dir)));
        }
        for (Response.Interstitial interstitial : response.interstitial) {
            downloads.add(RxUtils.Network.download(interstitial.img, local(interstitial.img, dir)));
        }
        for (Response.Video video : response.video) {
            downloads.add(RxUtils.Network.download(video.img, local(video.img, dir)));
            // Only the first entry of videos is fetched, so each video offer needs at least one.
            String videoUrl = video.videos.get(0).video_url;
            downloads.add(RxUtils.Network.download(videoUrl, local(videoUrl, dir)));
        }
        return Completable.concat(downloads);
    }

    /**
     * fromCallable needs a return value, hence the Object type and the null; a JSONException from
     * the Cache saves becomes the load's error.
     */
    private static Object save(Activity activity, Response response, File dir) throws JSONException {
        for (Response.Banner b : response.banners) {
            Cache.saveBanner(activity, local(b.img, dir).getPath(), b.market_url, b.click_stat, b.imp_stat, b.w, b.h, b.r, b.weight);
        }
        for (Response.Interstitial i : response.interstitial) {
            Cache.saveInterstitial(activity, local(i.img, dir).getPath(), i.market_url, i.click_stat, i.imp_stat, i.w, i.h, i.weight);
        }
        for (Response.Video v : response.video) {
            Cache.saveVideo(activity, local(v.videos.get(0).video_url, dir).getPath(), local(v.img, dir).getPath(),
                    v.market_url, v.click_stat, v.imp_stat, v.w, v.h, v.weight);
        }
        return null;
    }

    /**
     * One local file per URL.
     */
    private static File local(String url, File dir) {
        return new File(dir, Uri.encode(url));
    }

    /**
     * Starts, or restarts, the one-minute wait before the screen may show again. Needs a looper
     * thread.
     */
    static synchronized void startCanShowVideoInterstitialTimer() {
        // Cancelling first stops the old timer's onFinish from clearing the field while the new
        // timer still runs.
        if (canShowTimer != null) {
            canShowTimer.cancel();
        }
        canShowTimer = new CountDownTimer(CAN_SHOW_COOLDOWN, CAN_SHOW_COOLDOWN) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Clearing the field is what ends the wait; the field is volatile so readers on
                // other threads see it.
                canShowTimer = null;
            }
        }.start();
    }

    static boolean canShowTimerRunning() {
        return canShowTimer != null;
    }

    /**
     * The field of the chosen offer of a kind, read through the last resumed activity; null when
     * there is none.
     */
    private static String take(String adViewKey, String specialKey) {
        Activity activity = lastActivity.getValue();
        return activity != null ? Cache.take(activity, adViewKey, specialKey) : null;
    }

    private static int toInt(String value) {
        // A missing field gives 0; a value that is not a number throws NumberFormatException.
        return value != null ? Integer.parseInt(value) : 0;
    }

    private static void change(String adViewKey) {
        Activity activity = lastActivity.getValue();
        if (activity != null) {
            Cache.changeAd(activity, adViewKey);
        }
    }

    private static void show(boolean cached) {
        Activity activity = lastActivity.getValue();
        // With an offer cached but the timer still running, the call returns without showing
        // anything.
        if (activity != null && cached && !canShowTimerRunning()) {
            activity.startActivity(new Intent(activity, InterstitialActivity.class));
        }
    }

    @Override
    public boolean hasCachedBanner() {
        // An offer counts as cached when its path field is non-null.
        return take(Cache.BANNER_KEY, Cache.BANNER_PATH) != null;
    }

    @Override
    public boolean hasCachedInterstitial() {
        return take(Cache.INTERSTITIAL_KEY, Cache.INTERSTITIAL_PATH) != null;
    }

    @Override
    public boolean hasCachedVideo() {
        return take(Cache.VIDEO_KEY, Cache.VIDEO_PATH) != null;
    }

    @Override
    public void changeBanner() {
        change(Cache.BANNER_KEY);
    }

    @Override
    public void changeInterstitial() {
        change(Cache.INTERSTITIAL_KEY);
    }

    @Override
    public void changeVideo() {
        change(Cache.VIDEO_KEY);
    }

    @Override
    public void ShowInterstitial() {
        // Both show calls open the same screen and differ only in which kind must be cached.
        show(hasCachedInterstitial());
    }

    @Override
    public void ShowVideoBanner() {
        show(hasCachedVideo());
    }

    @Override
    public int GetBannerWidth() {
        // Sizes are read as strings and converted, so 0 means no chosen offer.
        return toInt(take(Cache.BANNER_KEY, Cache.WIDTH));
    }

    @Override
    public int GetBannerHeight() {
        return toInt(take(Cache.BANNER_KEY, Cache.HEIGHT));
    }

    @Override
    public int GetVideoWidth() {
        return toInt(take(Cache.VIDEO_KEY, Cache.WIDTH));
    }

    @Override
    public int GetVideoHeight() {
        return toInt(take(Cache.VIDEO_KEY, Cache.HEIGHT));
    }

    /**
     * The chosen banner's image; a click opens its market URL and reports the click.
     */
    @Override
    public View GetBanner() {
        Activity activity = lastActivity.getValue();
        String path = take(Cache.BANNER_KEY, Cache.BANNER_PATH);
        // A null activity also ends here, since take then returns null, so the ImageView below
        // always gets an activity.
        if (path == null) {
            return null;
        }
        // Read once, so a later changeBanner does not alter what this view opens on click.
        String marketUrl = take(Cache.BANNER_KEY, Cache.MARKET_URL);
        String clickStatUrl = take(Cache.BANNER_KEY, Cache.CLICK_URL);
        ImageView banner = new ImageView(activity);
        banner.setImageBitmap(BitmapFactory.decodeFile(path));
        // The market intent is started before the click-stat request is sent.
        RxUtils.viewClickAsObservable(banner).subscribe(view -> {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
            RxUtils.Network.get(clickStatUrl);
        });
        return banner;
    }

    /**
     * The chosen offers' fields. The interstitial screen shows the chosen video's image.
     */
    static class Api {

        /**
         * Unlike the facade methods, these read through the activity they are given rather than
         * lastActivity.
         */
        static int getInterstitialWidth(Activity activity) {
            return toInt(Cache.take(activity, Cache.INTERSTITIAL_KEY, Cache.WIDTH));
        }

        static int getInterstitialHeight(Activity activity) {
            return toInt(Cache.take(activity, Cache.INTERSTITIAL_KEY, Cache.HEIGHT));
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
}
