/*
 * A static facade that forwards cross-promo cache checks, change and show calls, size lookups and
 * the banner view to one registered CacheCrossPromoInterface. Until an implementation is
 * registered, every call does nothing and the getters return false, 0 or null. Callers can
 * therefore use it before setup without null checks.
 */
package com.ad.wrapper;

import android.view.View;

public class CacheCrossPromo {

    /**
     * Set only through setCacheCrossPromoInterface, and never cleared in this class.
     */
    private static CacheCrossPromoInterface cacheCrossPromoInterface;

    /**
     * Returns false when nothing is registered, so a missing implementation looks the same as an
     * empty cache.
     */
    public static boolean hasCachedBanner(){
        return cacheCrossPromoInterface!=null? cacheCrossPromoInterface.hasCachedBanner() : false;
    }
    public static boolean hasCachedInterstitial(){
        return cacheCrossPromoInterface!=null? cacheCrossPromoInterface.hasCachedInterstitial() : false;
    }
    public static boolean hasCachedVideo(){
        return cacheCrossPromoInterface!=null? cacheCrossPromoInterface.hasCachedVideo() : false;
    }
    public static void changeBanner(){
        if(cacheCrossPromoInterface != null) cacheCrossPromoInterface.changeBanner();
    }
    public static void changeInterstitial(){
        if(cacheCrossPromoInterface != null) cacheCrossPromoInterface.changeInterstitial();
    }
    public static void changeVideo(){
        if(cacheCrossPromoInterface != null) cacheCrossPromoInterface.changeVideo();
    }

    public static void ShowInterstitial(){
        if(cacheCrossPromoInterface != null) cacheCrossPromoInterface.ShowInterstitial();
    }

    public static void ShowVideoBanner(){
        if(cacheCrossPromoInterface != null) cacheCrossPromoInterface.ShowVideoBanner();
    }

    /**
     * Returns 0 when nothing is registered, so a zero size can mean either no implementation or a
     * zero-sized ad.
     */
    public static int GetBannerWidth(){
        return cacheCrossPromoInterface!=null?cacheCrossPromoInterface.GetBannerWidth():0;
    }

    public static int GetBannerHeight(){
        return cacheCrossPromoInterface!=null?cacheCrossPromoInterface.GetBannerHeight():0;
    }

    public static int GetVideoWidth(){
        return cacheCrossPromoInterface!=null?cacheCrossPromoInterface.GetVideoWidth():0;
    }

    public static int GetVideoHeight(){
        return cacheCrossPromoInterface!=null?cacheCrossPromoInterface.GetVideoHeight():0;
    }

    /**
     * Returns null, not an empty view, when nothing is registered.
     */
    public static View GetBanner() {
        return cacheCrossPromoInterface!=null?cacheCrossPromoInterface.GetBanner():null;
    }

    /**
     * null is ignored, so once set, the implementation can be replaced by another non-null one but
     * never removed.
     */
    public static void setCacheCrossPromoInterface(CacheCrossPromoInterface cacheCrossPromoInterface){
        if(cacheCrossPromoInterface!=null) CacheCrossPromo.cacheCrossPromoInterface = cacheCrossPromoInterface;
    }
}
