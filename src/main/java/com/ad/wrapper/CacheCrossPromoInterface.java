/*
 * Groups the calls per offer kind: presence checks, switching the chosen offer, opening the
 * full-screen screen, sizes, and a ready-made banner view.
 */
package com.ad.wrapper;

import android.view.View;

/**
 * What the CacheCrossPromo facade forwards to.
 */
public interface CacheCrossPromoInterface {
    boolean hasCachedBanner();

    boolean hasCachedInterstitial();

    boolean hasCachedVideo();

    void changeBanner();

    void changeInterstitial();

    void changeVideo();

    void ShowInterstitial();

    void ShowVideoBanner();

    int GetBannerWidth();

    int GetBannerHeight();

    int GetVideoWidth();

    int GetVideoHeight();

    View GetBanner();
}
