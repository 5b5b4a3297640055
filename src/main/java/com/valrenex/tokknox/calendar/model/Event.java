package com.valrenex.tokknox.calendar.model;

import org.joda.time.DateTime;

/**
 * An event in one of the user's calendars. Only the title, calendar, start and end are required;
 * rrule is an RFC 5545 recurrence rule such as "FREQ=WEEKLY;BYDAY=MO", null for a single event.
 */
public class Event {
    public String id;
    public String calendarId;
    public String title;
    public DateTime startTime;
    public DateTime endTime;
    public int color;
    public String rrule;
    public String location;
    public String subLocation;
}
