/*
 * Plain JUnit checks of the HardPromo and CacheCrossPromo static facades, run with no Android
 * runtime. Handing in null is ignored and does not clear an interface already set. HardPromo.show
 * reaches the set interface once. With no implementation, CacheCrossPromo answers false, zero and
 * null without throwing.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The facades before and after the game or the module hands in an implementation.
 */
public class FacadesTest {

    @Test
    public void hardPromoShowReachesTheInterfaceSetAndNullIsIgnored() {
        // Calling show before any interface is set must not throw.
        HardPromo.show();
        HardPromo.setHardPromoInterface(null);
        assertFalse(HardPromo.hasListener());

        AtomicInteger shown = new AtomicInteger();
        // The interface is given as a method reference, so every show call increments the counter.
        HardPromo.setHardPromoInterface(shown::incrementAndGet);
        // Null after a real interface leaves it in place, so the later show still counts exactly
        // 1.
        HardPromo.setHardPromoInterface(null);
        HardPromo.show();

        assertTrue(HardPromo.hasListener());
        assertEquals(1, shown.get());
    }

    @Test
    public void crossPromoAnswersNothingBeforeAnImplementationIsSet() {
        CacheCrossPromo.setCacheCrossPromoInterface(null);
        CacheCrossPromo.ShowVideoBanner();
        CacheCrossPromo.changeBanner();

        assertFalse(CacheCrossPromo.hasCachedBanner() || CacheCrossPromo.hasCachedInterstitial() || CacheCrossPromo.hasCachedVideo());
        // The four size getters are checked together through their sum.
        assertEquals(0, CacheCrossPromo.GetBannerWidth() + CacheCrossPromo.GetBannerHeight() + CacheCrossPromo.GetVideoWidth() + CacheCrossPromo.GetVideoHeight());
        assertNull(CacheCrossPromo.GetBanner());
    }
}
