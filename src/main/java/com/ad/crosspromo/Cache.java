/*
 * Keeps a local list of cross-promo ad records (banners, interstitials and videos) as one JSON
 * array string in private shared preferences, and tracks which record of each kind is currently
 * chosen. Each save method reads the whole array with load, returns early if a record of the same
 * kind and file path exists, and otherwise appends the new object and writes the whole string
 * back. changeAd makes a weighted random pick among records of one kind and keeps that record's
 * array index in a static field, and take then reads one field from the chosen record. dirtyHack
 * makes the first picks off the main thread once the stored list is not "[]", and take returns
 * null for a kind until some pick has happened.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ssd.utils.Logger;

import java.io.File;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

/**
 * Holds no instance state: all state is the stored string plus the three static selection indexes,
 * so every Activity in the process shares it.
 */
final class Cache{

    private static final String TAG = "SSDLOG-CrossPromo-cache";
    /**
     * Name of the private preferences file, and the key inside it that holds the whole ad array as
     * one string.
     */
    private static final String CROSSPROMO = "crosspromo";
    private static final String AD_CACHE = "ad_cache";

    /**
     * JSON field naming a record's kind. Its value is BANNER_KEY, INTERSTITIAL_KEY or VIDEO_KEY,
     * and the same three strings choose the selection field in changeAd and currentAd.
     */
    static final String ADVIEWKEY = "ad_view_key";
    static final String BANNER_KEY = "banner_key";
    static final String INTERSTITIAL_KEY = "interstitial_key";
    static final String VIDEO_KEY = "video_key";

    /**
     * Keys for local file paths. Video records also carry an INTERSTITIAL_PATH, so a read by that
     * key works on both interstitial and video records.
     */
    static final String BANNER_PATH = "banner_path";
    static final String INTERSTITIAL_PATH = "interstitial_path";
    static final String VIDEO_PATH = "video_path";

    /**
     * Field keys shared by all three record kinds, except BANNER_R, which only banner records get.
     */
    static final String CLICK_URL = "click_url";
    static final String MARKET_URL = "market_url";
    static final String IMP_URL = "imp_url";
    static final String WIDTH = "width";
    static final String HEIGHT = "height";
    static final String BANNER_R = "banner_r";
    static final String WEIGHT = "weight";

    /**
     * -1 means no ad of that kind is chosen. Any other value is an index into the full array
     * returned by load, not a per-kind position. They are written under the Cache class lock.
     */
    private static volatile int currentVideo = -1;
    private static volatile int currentInterstitial = -1;
    private static volatile int currentBanner = -1;

    /**
     * Load cached ads list from shared preferences.
     * @param activity location for shared preferences
     * @throws JSONException if wrong JSONArray
     * <p>
     * Returns a JSONArray containing JSONObjects
     */
    static JSONArray load(Activity activity) throws JSONException {
        // An absent key yields "[]", so a fresh install loads an empty array instead of throwing.
        SharedPreferences pref = activity.getSharedPreferences(CROSSPROMO, Context.MODE_PRIVATE);
        String data = pref.getString(AD_CACHE, "[]");
        return new JSONArray(data);
    }

    static void saveBanner(Activity activity, String bannerPath, String marketUrl,
                           String clickStatUrl, String impStatUrl,
                           int width, int height, int r, int weight) throws JSONException {

        SharedPreferences.Editor editor = activity.getSharedPreferences(CROSSPROMO, Context.MODE_PRIVATE).edit();
        JSONArray adlist = load(activity);

        // Only banner records reach the BANNER_PATH lookup because && stops early, but a record
        // lacking ADVIEWKEY still throws JSONException out of the method.
        for (int i = 0; i < adlist.length(); i++) {
            if (adlist.getJSONObject(i).getString(ADVIEWKEY).equals(BANNER_KEY) && adlist.getJSONObject(i).getString(BANNER_PATH).equals(bannerPath)) {
                Logger.i(TAG, "Already have record for Banner '" + new File(bannerPath).getName() + "'");
                return;
            }
        }

        JSONObject banner = new JSONObject();
        banner.put(ADVIEWKEY, BANNER_KEY)
                .put(BANNER_PATH, bannerPath)
                .put(MARKET_URL, marketUrl)
                .put(CLICK_URL, clickStatUrl)
                .put(IMP_URL, impStatUrl)
                .put(WIDTH, width)
                .put(HEIGHT, height)
                .put(BANNER_R, r)
                .put(WEIGHT, weight);

        adlist.put(banner);
        // The whole array is rewritten on each save. apply updates the in-memory preferences at
        // once and writes to disk later, so a load right after this already sees the new record.
        editor.putString(AD_CACHE, adlist.toString());
        editor.apply();
        Logger.i(TAG, "Save Banner: " + banner.toString(2));
    }

    static void saveInterstitial(Activity activity, String interstitialPath, String marketUrl,
                                 String clickStatUrl, String impStatUrl,
                                 int width, int height, int weight) throws JSONException {

        SharedPreferences.Editor editor = activity.getSharedPreferences(CROSSPROMO, Context.MODE_PRIVATE).edit();
        JSONArray adlist = load(activity);
        for (int i = 0; i < adlist.length(); i++) {
            if (adlist.getJSONObject(i).getString(ADVIEWKEY).equals(INTERSTITIAL_KEY) && adlist.getJSONObject(i).getString(INTERSTITIAL_PATH).equals(interstitialPath)) {
                Logger.i(TAG, "Already have record for Interstitial '" + new File(interstitialPath).getName() + "'");
                return;
            }
        }

        // Same layout as a banner record, without BANNER_R.
        JSONObject interstitial_json = new JSONObject();
        interstitial_json.put(ADVIEWKEY, INTERSTITIAL_KEY)
                .put(INTERSTITIAL_PATH, interstitialPath)
                .put(MARKET_URL, marketUrl)
                .put(CLICK_URL, clickStatUrl)
                .put(IMP_URL, impStatUrl)
                .put(WIDTH, width)
                .put(HEIGHT, height)
                .put(WEIGHT, weight);

        adlist.put(interstitial_json);
        editor.putString(AD_CACHE, adlist.toString());
        editor.apply();
        Logger.i(TAG, "Save Interstitial: " + interstitial_json.toString(2));
    }

    static void saveVideo(Activity activity, String videoPath, String videoInterstitialPath,
                          String marketUrl, String clickStatUrl, String impStatUrl,
                          int width, int height, int weight) throws JSONException {

        SharedPreferences.Editor editor = activity.getSharedPreferences(CROSSPROMO, Context.MODE_PRIVATE).edit();
        JSONArray adlist = load(activity);

        for (int i = 0; i < adlist.length(); i++) {
            if (adlist.getJSONObject(i).getString(ADVIEWKEY).equals(VIDEO_KEY) && adlist.getJSONObject(i).getString(VIDEO_PATH).equals(videoPath)) {
                Logger.i(TAG, "Already have record for Video '" + new File(videoPath).getName() + "'");
                return;
            }
        }

        JSONObject video = new JSONObject();
        // A video record stores two paths: the video file under VIDEO_PATH and a second file under
        // INTERSTITIAL_PATH.
        video.put(ADVIEWKEY, VIDEO_KEY)
                .put(VIDEO_PATH, videoPath)
                .put(INTERSTITIAL_PATH, videoInterstitialPath)
                .put(MARKET_URL, marketUrl)
                .put(CLICK_URL, clickStatUrl)
                .put(IMP_URL, impStatUrl)
                .put(WIDTH, width)
                .put(HEIGHT, height)
                .put(WEIGHT, weight);

        adlist.put(video);
        editor.putString(AD_CACHE, adlist.toString());
        editor.apply();
        Logger.i(TAG, "Save Video: " + video.toString(3));
    }

    /**
     * Returns the specialKey field of the chosen record of adViewKey's kind. It returns null when
     * nothing is chosen, the kind is unknown, or the JSON read fails, for example when a video
     * record is asked for BANNER_R.
     */
    static String take(Activity activity, String adViewKey, String specialKey) {
        try {
            JSONArray adlist = load(activity);
            String value = null;
            if (Cache.currentAd(adViewKey) != -1) {
                value = adlist.getJSONObject(Cache.currentAd(adViewKey)).getString(specialKey);
            }
            return value;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Static synchronized, so it holds the Cache class lock that dirtyHack also takes. The first
     * pass sums the weights of the kind to size the random range.
     */
    static synchronized void changeAd(Activity activity, String adViewKey) {
        try {
            JSONArray adlist = load(activity);
            int maxValue = 0;
            for (int i = 0; i < adlist.length(); i++) {
                if (adlist.getJSONObject(i).getString(ADVIEWKEY).equals(adViewKey)) {
                    maxValue = maxValue + adlist.getJSONObject(i).getInt(WEIGHT);
                }
            }
            // nextInt needs a positive bound. With no records of this kind, or a total of zero,
            // the previous selection is kept.
            if (maxValue > 0) {
                int r = new Random().nextInt(maxValue);
                maxValue = 0;
                // The second pass grows a running total until it passes r. Example: banners of
                // weight 3 at index 0 and weight 1 at index 2 give a total of 4, so r from 0 to 2
                // picks index 0 and r = 3 picks index 2. Records with weight 0 or less are skipped
                // in this pass.
                for (int i = 0; i < adlist.length(); i++) {
                    if (adlist.getJSONObject(i).getString(ADVIEWKEY).equals(adViewKey) && adlist.getJSONObject(i).getInt(WEIGHT) > 0) {
                        maxValue = maxValue + adlist.getJSONObject(i).getInt(WEIGHT);
                        if (r < maxValue) {
                            // Only these three keys store a selection; any other key
                            // leaves every selection unchanged.
                            if (adViewKey.equals(VIDEO_KEY)) {
                                Cache.currentVideo = i;
                            } else if (adViewKey.equals(INTERSTITIAL_KEY)) {
                                Cache.currentInterstitial = i;
                            } else if (adViewKey.equals(BANNER_KEY)) {
                                Cache.currentBanner = i;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // On a JSON failure the selection for the kind stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Maps a kind to its selection index. An unknown key gives -1, which take treats as no
     * selection.
     */
    private static int currentAd(String adViewKey) {
        int ret = -1;
        if (adViewKey.equals(VIDEO_KEY)) {
            ret = Cache.currentVideo;
        } else if (adViewKey.equals(INTERSTITIAL_KEY)) {
            ret = Cache.currentInterstitial;
        } else if (adViewKey.equals(BANNER_KEY)) {
            ret = Cache.currentBanner;
        }
        return ret;
    }

    /**
     * On an io thread, checks whether the stored string is exactly "[]". If not, each kind that
     * has no selection yet gets a weighted pick of its own kind; a pick that changeAd made in the
     * meantime stays.
     */
    static void dirtyHack(Activity activity){
        // A single-item chain: the preferences are read on an io thread, and the stored string
        // becomes one group keyed by whether it equals "[]". After a log line, each group becomes
        // -1 (empty) or 0 (filled); only the key is used, not the string.
        Observable.just(activity.getSharedPreferences(CROSSPROMO, Context.MODE_PRIVATE))
                .subscribeOn(Schedulers.io())
                .concatMap(loadAdsFromPreferences())
                .concatMap(groupedObservable ->
                    // Emit empty cache log entry
                    groupedObservable.getKey()
                            ? Observable.just(-1)
                            .doOnNext(i -> Logger.w("Rx", "Promo cache: empty"))

                            // Emit filled cache log entry
                            : Observable.just(0)
                            .doOnNext(i -> Logger.i("Rx", "Promo cache: filled")))
                .subscribe(cacheState -> {
                    // Holding the lock that changeAd also takes makes each check-then-pick atomic
                    // against other changeAd calls. The lock is reentrant, so the nested changeAd
                    // call does not block.
                    synchronized (Cache.class) {
                        for (String key : new String[]{INTERSTITIAL_KEY, BANNER_KEY, VIDEO_KEY}) {
                            if (cacheState == 0 && Cache.currentAd(key) == -1) {
                                Cache.changeAd(activity, key);
                            }
                        }
                    }
                });
    }

    /**
     * Builds the function used by dirtyHack's first concatMap. A missing key reads as "[]", so an
     * absent cache and an empty one look the same.
     */
    private static Func1<SharedPreferences, Observable<? extends GroupedObservable<Boolean, String>>> loadAdsFromPreferences() {
        return pref -> Observable.just(pref.getString(AD_CACHE, "[]"))
                .groupBy(s -> s.equals("[]"));
    }
}
