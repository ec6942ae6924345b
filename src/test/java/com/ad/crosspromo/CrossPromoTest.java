/*
 * Drives the cross-promo module end to end on Robolectric against a loopback OfferServer: loading,
 * weighted choice, choice per kind, failing loads, the screen and its buttons, and the show timer.
 * Every test sets up the launcher activity first so lastActivity holds an activity, and any server
 * is stopped afterwards. Module state is static, so a test that needs a clean choice resets
 * Cache's selections by reflection.
 */
package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ad.wrapper.Rx;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import rx.Subscription;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {

    private Activity activity;
    private OfferServer server;

    @Before
    public void resumeLauncher() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Null when a test starts no server, as in the timer test.
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void loadsEveryOfferAndNeverChoosesWeightZero() throws Exception {
        server = new OfferServer(OfferServer.OFFERS);
        server.load();

        JSONArray cached = Cache.load(activity);
        // Four entries, one video, one banner and two interstitials, so the weight-0 offer is
        // stored even though it is never chosen.
        assertEquals(4, cached.length());
        for (int i = 0; i < cached.length(); i++) {
            // A video entry is checked by its video path, others by banner path with the
            // interstitial path as fallback; each must be a downloaded file.
            String path = cached.getJSONObject(i).optString(Cache.VIDEO_PATH, null);
            assertTrue(new File(path != null ? path : cached.getJSONObject(i).optString(Cache.BANNER_PATH,
                    cached.getJSONObject(i).optString(Cache.INTERSTITIAL_PATH))).isFile());
        }
        // Twenty switches must all land on the weight-2 offer.
        for (int i = 0; i < 20; i++) {
            com.ad.wrapper.CacheCrossPromo.changeInterstitial();
            assertEquals("market://interstitial", CacheCrossPromo.Api.getInterstitialMarketUrl(activity));
        }
    }

    @Test
    public void aFilledCacheGivesEachKindAnOfferOfItsOwnKind() throws Exception {
        // -1 clears the chosen offer of each kind.
        for (String selection : new String[]{"currentBanner", "currentInterstitial", "currentVideo"}) {
            Field field = Cache.class.getDeclaredField(selection);
            field.setAccessible(true);
            field.setInt(null, -1);
        }
        // Only a banner and a video are saved, leaving no interstitial to choose.
        Cache.saveBanner(activity, "banner.png", "market://banner", "", "", 320, 50, 0, 1);
        Cache.saveVideo(activity, "video.mp4", "video.png", "market://video", "", "", 1280, 720, 1);
        // The hook makes work scheduled on Schedulers.io() run before the call returns; the
        // finally restores it for later tests.
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.immediate());
        try {
            Cache.dirtyHack(activity);
        } finally {
            RxJavaHooks.setOnIOScheduler(null);
        }

        // 320 and 1280 are the saved banner and video widths; the interstitial check is false
        // because none was saved.
        assertEquals(320, com.ad.wrapper.CacheCrossPromo.GetBannerWidth());
        assertEquals(1280, com.ad.wrapper.CacheCrossPromo.GetVideoWidth());
        assertFalse(com.ad.wrapper.CacheCrossPromo.hasCachedInterstitial());
    }

    @Test
    public void aBadReplyOrAMissingFileLeavesTheCacheEmpty() throws Exception {
        // One reply drops the banner's market_url, the other points the video at a file the server
        // answers with 404; neither may leave anything in the cache.
        for (String reply : new String[]{
                OfferServer.OFFERS.replace("\"market_url\":\"market://banner\",", ""),
                OfferServer.OFFERS.replace("video.mp4", "missing.mp4")}) {
            server = new OfferServer(reply);
            try {
                // await rethrows the load's error as a RuntimeException.
                CacheCrossPromo.load(server.url(), activity).await();
                fail("loading should fail");
            } catch (RuntimeException expected) {
                assertEquals(0, Cache.load(activity).length());
            }
            server.close();
        }
        assertFalse(com.ad.wrapper.CacheCrossPromo.hasCachedBanner());
    }

    @Test
    public void screenShowsTheChosenImageAndItsClickOpensTheMarket() throws Exception {
        server = new OfferServer(OfferServer.OFFERS);
        server.load();
        // Built after loading, so the screen reads the chosen offers.
        InterstitialActivity screen = Robolectric.buildActivity(InterstitialActivity.class).setup().get();
        ImageView image = screen.findViewById(R.id.imageView);

        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // 320 by 480 is the video offer's size, so the screen shows the video's image.
        assertEquals(320, shown.getWidth());
        assertEquals(480, shown.getHeight());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());

        // The click opens the interstitial's market URL but reports to the video's click stat; the
        // request is awaited since it arrives asynchronously.
        image.performClick();
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://interstitial", market.getDataString());
        server.awaitRequest("/click/video");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void removeAdsAsksTheGameAndClosingStartsTheTimer() {
        // The controller is kept so the screen can be destroyed after closing.
        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class).setup();
        InterstitialActivity screen = controller.get();
        List<Object> asked = new ArrayList<>();
        Subscription subscription = Rx.subscribe("show_auto_inapp").subscribe(asked::add);

        screen.findViewById(R.id.removeadsbtn).performClick();
        // Unsubscribing right after the button keeps later show_auto_inapp events out of the
        // count.
        subscription.unsubscribe();
        screen.findViewById(R.id.close_cross_image).performClick();
        assertTrue(screen.isFinishing());
        controller.destroy();

        assertEquals(1, asked.size());
        assertTrue(CacheCrossPromo.canShowTimerRunning());
        // Advancing the main looper one minute lets the timer finish and clear itself.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertFalse(CacheCrossPromo.canShowTimerRunning());
    }
}
