/*
 * Checks the CacheCrossPromo facade against an OfferServer under Robolectric. Each test resumes a
 * UnityPlayerActivity and opens a new server, and the server is closed afterwards. Before the
 * server's load call the facade answers false, zero or null. After it, the facade reports banner
 * and video sizes, and its banner opens a market link when clicked and pings the server.
 * ShowVideoBanner starts InterstitialActivity only after load, and does so again only once a
 * minute has passed on the main looper.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ad.crosspromo.InterstitialActivity;
import com.ad.crosspromo.OfferServer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The facade as the game calls it, answered by the cross-promo module that the app registers.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheCrossPromoTest {

    /**
     * Started activities are read from this activity's shadow, so every intent the facade fires is
     * checked here.
     */
    private Activity activity;
    private OfferServer server;

    /**
     * Runs before each test, so each one begins with a freshly resumed launcher and its own
     * server.
     */
    @Before
    public void resumeLauncherWithServer() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        server = new OfferServer(OfferServer.OFFERS);
    }

    @After
    public void stopServer() {
        // Runs after each test even when it fails, so no server outlives its test.
        server.close();
    }

    @Test
    public void answersFromTheChosenOffersOnceLoaded() throws Exception {
        // Nothing is loaded yet, so each getter gives its empty answer.
        assertFalse(CacheCrossPromo.hasCachedBanner());
        assertEquals(0, CacheCrossPromo.GetVideoWidth());
        assertNull(CacheCrossPromo.GetBanner());

        server.load();

        assertEquals(320, CacheCrossPromo.GetBannerWidth());
        assertEquals(50, CacheCrossPromo.GetBannerHeight());
        assertEquals(320, CacheCrossPromo.GetVideoWidth());
        assertEquals(480, CacheCrossPromo.GetVideoHeight());
        View banner = CacheCrossPromo.GetBanner();
        // Runs the tasks pending on the main looper before the click is performed.
        ShadowLooper.idleMainLooper();
        banner.performClick();
        // The click must both open the market link and send a request to /click/banner, which
        // awaitRequest waits for.
        assertEquals("market://banner", shadowOf(activity).getNextStartedActivity().getDataString());
        server.awaitRequest("/click/banner");
    }

    @Test
    public void showVideoBannerWaitsWhileTheTimerRuns() throws Exception {
        // Before load, the call starts no activity.
        CacheCrossPromo.ShowVideoBanner();
        assertNull(shadowOf(activity).getNextStartedActivity());

        server.load();
        CacheCrossPromo.ShowVideoBanner();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), shown.getComponent().getClassName());
        // Builds the interstitial from the started intent, then destroys it, as if it were shown
        // and closed.
        Robolectric.buildActivity(InterstitialActivity.class, shown).setup().destroy();

        // Straight after one showing, a second call starts nothing.
        CacheCrossPromo.ShowVideoBanner();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Moves the main looper's clock on by one minute, after which the call starts the
        // interstitial again.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        CacheCrossPromo.ShowVideoBanner();
        assertEquals(InterstitialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
