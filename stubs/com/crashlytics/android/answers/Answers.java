package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Crashlytics' Answers (not served here): keeps the custom events logged. */
public class Answers {

    private final List<CustomEvent> events = Collections.synchronizedList(new ArrayList<>());

    public void logCustom(CustomEvent event) {
        events.add(event);
    }

    /**
     * The library has no such getter.
     */
    public List<CustomEvent> getEvents() {
        return events;
    }
}
