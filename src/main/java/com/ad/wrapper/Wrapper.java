package com.ad.wrapper;

import java.util.Map;

import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * Base class of the integrations that Framework.init loads. They all talk over one bus: an event
 * is a map whose "name" entry is its topic and whose other entries are its data.
 */
public class Wrapper {
    /**
     * The bus does not replay: an event published before a subscriber is wired is lost to it.
     */
    public static final SerializedSubject<Map<String, Object>, Map<String, Object>> events = new SerializedSubject<>(PublishSubject.create());
}
