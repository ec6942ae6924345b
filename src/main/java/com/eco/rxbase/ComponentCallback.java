/*
 * Forwards configuration changes and low-memory warnings to the bus; the first carries the new
 * Configuration, the second a null value.
 */
package com.eco.rxbase;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import com.ad.wrapper.Rx;

/**
 * Publishes configuration changes and low-memory warnings on the bus.
 */
public class ComponentCallback implements ComponentCallbacks {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Rx.publish("component_on_configuration_changed", "value", newConfig);
    }

    @Override
    public void onLowMemory() {
        // The event still has a "value" entry, mapped to null.
        Rx.publish("component_on_low_memory", "value", null);
    }
}
