package com.valrenex.tokknox.calendar.model;

import java.util.ArrayList;

/**
 * The calendars of the signed-in user.
 */
public class CalendarsList extends ArrayList<CalendarsList.CalendarInfo> {
    /**
     * One calendar: its ID, name and display color (ARGB).
     */
    public static class CalendarInfo {
        public String id;
        public String name;
        public int color;

        /** The name, as the calendar chooser shows it. */
        @Override
        public String toString() {
            return name;
        }
    }

    public CalendarsList() {
    }

    public CalendarsList(int capacity) {
        super(capacity);
    }
}
