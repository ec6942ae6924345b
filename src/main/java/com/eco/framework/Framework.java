package com.eco.framework;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the integrations and hands them the app json over the bus.
 */
public final class Framework {

    private Framework() {
    }

    /**
     * Each integration wires its bus subscriptions in its static block, so the classes are
     * initialised first; only then is "app_json" published, since the bus does not replay.
     */
    public static void init(String appJson, Class<? extends Wrapper>[] integrations) {
        JSONObject json;
        try {
            json = new JSONObject(appJson);
            for (Class<? extends Wrapper> integration : integrations) {
                Class.forName(integration.getName(), true, integration.getClassLoader());
            }
        } catch (JSONException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Rx.publish("app_json", "value", json);
    }
}
