package com.valrenex.tokknox.calendar.robospice.model;

import com.valrenex.tokknox.calendar.model.Event;

import java.util.ArrayList;

/**
 * A list of calendar events as the server returns it.
 */
public class EventsList extends ArrayList<Event> {
    public EventsList() {
    }

    public EventsList(int capacity) {
        super(capacity);
    }
}
