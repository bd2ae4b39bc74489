/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics), which no registry
 * serves. Events are recorded in memory, in the order they are sent, instead of being uploaded;
 * recordedEvents() reads them back.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public enum PageMode {
        AUTO
    }

    /** One event as it was sent: its id and its values (empty when none were given). */
    public static final class RecordedEvent {
        public final String eventId;
        public final Map<String, String> values;

        RecordedEvent(String eventId, Map<String, String> values) {
            this.eventId = eventId;
            this.values = Collections.unmodifiableMap(new HashMap<>(values));
        }
    }

    private static final List<RecordedEvent> events = new ArrayList<>();
    /** The record holds only the events sent through onEvent; no page views are collected. */
    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, Collections.<String, String>emptyMap());
    }

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
        synchronized (events) {
            events.add(new RecordedEvent(eventId, values));
        }
        if (UMConfigure.isLogEnabled()) {
            Log.d(TAG, "event " + eventId + " " + values);
        }
    }

    /** The events recorded so far, oldest first. */
    public static List<RecordedEvent> recordedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
