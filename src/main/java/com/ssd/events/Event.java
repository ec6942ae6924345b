package com.ssd.events;

import com.ad.wrapper.Rx;

/**
 * Calls from the app's own screens into the game.
 */
public final class Event {

    private Event() {
    }

    /**
     * Asks the game to show its remove-ads offer.
     */
    public static void showAutoInApp() {
        Rx.publish("show_auto_inapp", "value", null);
    }
}
