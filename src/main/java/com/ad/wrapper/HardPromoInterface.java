package com.ad.wrapper;

/**
 * Handed in by the game through HardPromo.setHardPromoInterface.
 */
public interface HardPromoInterface {
    void show();
}
