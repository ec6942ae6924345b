/*
 * Forwards events published on named Rx channels to the Amplitude analytics client, with all
 * wiring done in a static initializer that runs once when the class loads. An activity creation
 * initializes the shared client only after an app_json value has arrived, and each later creation
 * repeats it with that same first JSON. System, log, timed, ad and SessionManager custom events
 * are each turned by makeMap into a name plus a string property map, converted by map2json to a
 * JSONObject and passed to logEvent. Stream errors are rethrown as OnErrorNotImplementedException.
 */
package com.ad.amplitude;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.exceptions.OnErrorNotImplementedException;

public class AmplitudeAdapter extends Wrapper {
    static {
        // One client instance is captured by every subscriber below, so initialization and logging
        // act on the same object.
        AmplitudeClient amplitude = Amplitude.getInstance();

        // # << Initialize >>
        Rx.subscribeToLifecycle("activity_on_create")
                .withLatestFrom(Rx.subscribe("app_json", JSONObject.class).take(1), Pair::create)
                .subscribe(
                        activityAndAppJson -> initializeAmplitude(amplitude, activityAndAppJson),
                        AmplitudeAdapter::rethrowInitError);

        // # << Log event >>
        Rx.subscribe("analytic_system_event")
                .mergeWith(Rx.subscribe("analytic_log_event"))
                .map(AmplitudeAdapter::makeMap)
                .subscribe(
                        eventMap -> logSystemOrLogEvent(amplitude, eventMap),
                        AmplitudeAdapter::rethrowSystemOrLogError);

        // # << Timed event >>
        Rx.subscribe("analytic_log_timed_event")
                .map(AmplitudeAdapter::makeMap)
                .subscribe(
                        eventMap -> logTimedEvent(amplitude, eventMap),
                        AmplitudeAdapter::rethrowTimedEventError);

        Rx.subscribe("analytic_log_timed_event")
                .map(AmplitudeAdapter::makeMap);

        // # << Log ad/custom event >>
        Rx.subscribe("analytic_ad_event")
                .mergeWith(
                        Rx.subscribe("analytic_custom_event")
                                .filter(AmplitudeAdapter::isSessionManagerEvent)
                )
                .map(AmplitudeAdapter::makeSessionlessMap)
                .subscribe(
                        eventMap -> logAdOrCustomEvent(amplitude, eventMap),
                        AmplitudeAdapter::rethrowAdOrCustomError);
    }

    /**
     * activityAndAppJson.first must be an Activity, since it is cast to both Context and
     * Activity. Log level is VERBOSE in debug builds and ASSERT otherwise.
     */
    static void initializeAmplitude(AmplitudeClient amplitude, Pair<Object, JSONObject> activityAndAppJson) {
        // AmplitudeID is read with optString, so a missing key does not throw here.
        amplitude
                .initialize((Context) activityAndAppJson.first, activityAndAppJson.second.optString("AmplitudeID"))
                .enableForegroundTracking(((Activity) activityAndAppJson.first).getApplication())
                .setLogLevel(isDebugBuild((Context) activityAndAppJson.first) ? Log.VERBOSE : Log.ASSERT);
    }

    /**
     * Throws from the subscriber's error callback instead of swallowing the error; the other three
     * rethrow methods do the same for their streams.
     */
    static void rethrowInitError(Throwable t) {
        throw new OnErrorNotImplementedException(t);
    }

    /**
     * Serves both the system and log channels, which are merged into one stream before this point.
     */
    static void logSystemOrLogEvent(AmplitudeClient amplitude, Pair<String, Map<String, String>> event_map) {
        amplitude.logEvent(event_map.first, map2json(event_map.second));
    }

    static void rethrowSystemOrLogError(Throwable t) {
        throw new OnErrorNotImplementedException(t);
    }

    static void logTimedEvent(AmplitudeClient amplitude, Pair<String, Map<String, String>> event_map) {
        amplitude.logEvent(event_map.first, map2json(event_map.second));
    }

    static void rethrowTimedEventError(Throwable t) {
        throw new OnErrorNotImplementedException(t);
    }

    /**
     * The analytic value must be non-null, since equals is called on it; only custom events whose
     * analytic is SessionManager reach the ad-event stream.
     */
    static Boolean isSessionManagerEvent(Map evt) {
        return evt.get("analytic").equals("SessionManager");
    }

    /**
     * Ad and SessionManager custom events skip the session properties, so they need no
     * sessions_json entry.
     */
    static Pair<String, Map<String, String>> makeSessionlessMap(Map map) {
        return makeMap(map, false);
    }

    static void logAdOrCustomEvent(AmplitudeClient amplitude, Pair<String, Map<String, String>> event_map) {
        amplitude.logEvent(event_map.first, map2json(event_map.second));
    }

    static void rethrowAdOrCustomError(Throwable t) {
        throw new OnErrorNotImplementedException(t);
    }

    static Pair<String, Map<String, String>> makeMap(Map<String, Object> e) {
        return makeMap(e, true);
    }

    /**
     * When sessions is true, sessions_json must be present or the optJSONObject call on the null
     * cast throws NullPointerException; a missing SessionManager object just adds no session keys.
     * For sessions_json {"SessionManager":{"session_number":3}} and map {"level":"2"}, the result
     * holds session_number "3", session_day_number "0" from the optInt default, and level "2".
     */
    private static Pair<String, Map<String, String>> makeMap(Map<String, Object> e, boolean sessions) {
        String event_name = (String) e.get("event_name");
        Map<String, String> property = new HashMap<>();
        if (sessions) {
            JSONObject session_json = ((JSONObject) e.get("sessions_json"))
                    .optJSONObject("SessionManager");
            if (session_json != null) {
                property.put("session_number", String.valueOf(session_json.optInt("session_number", 0)));
                property.put("session_day_number", String.valueOf(session_json.optInt("session_day_number", 0)));
            }
        }
        // Entries from map are added last, so a key such as session_number in map overrides the
        // value from sessions_json; the cast needs a HashMap, not just any Map.
        HashMap<String, String> map = (HashMap<String, String>) e.get("map");
        if (map != null) {
            property.putAll(map);
        }
        return Pair.create(event_name, property);
    }

    /**
     * Reads the DEBUG flag of the BuildConfig class named after the context's package by
     * reflection; if that class or field can't be found or read, the stack trace is printed and a
     * debug build is reported.
     */
    private static boolean isDebugBuild(Context context) {
        boolean debugMode = true;
        try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = clazz.getField("DEBUG");
            debugMode = (Boolean) field.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return debugMode;
    }

    /**
     * A put that throws JSONException is printed and its entry skipped, so the JSON may hold fewer
     * keys than the map.
     */
    private static JSONObject map2json(Map<String, String> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

}
