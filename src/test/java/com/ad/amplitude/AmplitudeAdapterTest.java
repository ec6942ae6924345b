/*
 * Checks the Amplitude integration from outside on Robolectric. Every test first sets up the
 * launcher activity; one test then reads the client's private apiKey by reflection, the other
 * publishes analytic events straight onto Wrapper.events and reads back what reached the SQLite
 * events table. Because the store fills on another thread, reads go through awaitEvent, which
 * polls storedEvents.
 */
package com.ad.amplitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ad.wrapper.Wrapper;
import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app json's AmplitudeID reaches the client, and the game's analytics events reach
 * Amplitude's local event store.
 */
@RunWith(RobolectricTestRunner.class)
public class AmplitudeAdapterTest {

    @Before
    public void openLauncher() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void firstActivityInitialisesTheClientWithTheAppJsonKey() throws Exception {
        // The field is private, so it is read by reflection; renaming it in the library breaks
        // this test.
        Field apiKey = AmplitudeClient.class.getDeclaredField("apiKey");
        apiKey.setAccessible(true);

        assertEquals("YOUR_AMPLITUDE_API_KEY", apiKey.get(Amplitude.getInstance()));
    }

    @Test
    public void logEventCarriesSessionNumbersAndCustomEventOnlyFromSessionManager() throws Exception {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("level", "7");
        // The session numbers come only inside sessions_json, and the test expects them merged
        // into the event's properties next to "level".
        publish("analytic_log_event", "level_start", properties, "\"session_number\":3,\"session_day_number\":2", null);
        // Two custom events differ only in their "analytic" tag; only the one tagged
        // "SessionManager" may reach the store.
        publish("analytic_custom_event", "other_custom", properties, null, "Other");
        publish("analytic_custom_event", "session_custom", properties, null, "SessionManager");

        JSONObject logged = awaitEvent("level_start").getJSONObject("event_properties");
        JSONObject custom = awaitEvent("session_custom").getJSONObject("event_properties");

        assertEquals("3", logged.getString("session_number"));
        assertEquals("2", logged.getString("session_day_number"));
        assertEquals("7", logged.getString("level"));
        assertEquals("7", custom.getString("level"));
        // Custom events carry no session numbers, even after a log event that had them.
        assertFalse(custom.has("session_number"));
        assertFalse(storedEvents().contains("other_custom"));
    }

    private static void publish(String name, String eventName, HashMap<String, String> properties,
                                String sessions, String analytic) throws Exception {
        // The map is built by hand because Rx.publish sets only one key besides "name", and these
        // events need several.
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("event_name", eventName);
        event.put("map", properties);
        if (sessions != null) {
            // E.g. sessions "\"session_number\":3,\"session_day_number\":2" becomes
            // {"SessionManager":{"session_number":3,"session_day_number":2}}.
            event.put("sessions_json", new JSONObject("{\"SessionManager\":{" + sessions + "}}"));
        }
        if (analytic != null) {
            event.put("analytic", analytic);
        }
        Wrapper.events.onNext(event);
    }

    /** Amplitude writes on its own thread, so the store is read until the event shows up. */
    static JSONObject awaitEvent(String eventType) throws Exception {
        // 100 tries 50 ms apart give the store about five seconds.
        for (int i = 0; i < 100; i++) {
            for (String stored : storedEvents().split("\n")) {
                // The empty check covers an empty store, where splitting "" still yields one empty
                // string.
                if (!stored.isEmpty() && new JSONObject(stored).getString("event_type").equals(eventType)) {
                    return new JSONObject(stored);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(eventType + " never reached the event store");
    }

    static String storedEvents() throws Exception {
        // The client keeps the store it opened first, in the data folder of whichever test that was.
        Field helper = AmplitudeClient.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        Object dbHelper = helper.get(Amplitude.getInstance());
        Field file = dbHelper.getClass().getDeclaredField("file");
        file.setAccessible(true);
        String path = ((File) file.get(dbHelper)).getPath();
        StringBuilder events = new StringBuilder();
        // A fresh read-only connection per call, so each poll sees rows written since the last
        // one.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT event FROM events", null)) {
            while (cursor.moveToNext()) {
                events.append(cursor.getString(0)).append('\n');
            }
        } finally {
            db.close();
        }
        return events.toString();
    }
}
