package com.valrenex.tokknox.calendar.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;

/**
 * Reply of the getEvents and getEventsById APIs.
 */
public class EventsListApiResponse extends ApiResponse {
    public EventsList events;
}
