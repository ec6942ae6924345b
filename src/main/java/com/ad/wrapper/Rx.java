package com.ad.wrapper;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

/**
 * Topic-based access to Wrapper.events.
 */
public final class Rx {

    private Rx() {
    }

    public static Observable<Map<String, Object>> subscribe(String name) {
        return Wrapper.events.filter(event -> name.equals(event.get("name")));
    }

    /**
     * Emits the "value" entry of each event of the topic, cast to type.
     */
    public static <T> Observable<T> subscribe(String name, Class<T> type) {
        return subscribe(name).map(event -> event.get("value")).cast(type);
    }

    /**
     * Emits the activity (or other component) that a lifecycle event carries as its value.
     */
    public static Observable<Object> subscribeToLifecycle(String name) {
        return subscribe(name).map(event -> event.get("value"));
    }

    public static void publish(String name, String key, Object value) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put(key, value);
        Wrapper.events.onNext(event);
    }
}
