package com.valrenex.blast.feed.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbers of unread feed entries, by event ID and then by the ID of the event's group.
 */
public class UnreadCount extends HashMap<String, Map<String, Integer>> {

    /**
     * @return The unread entries of all the event's groups together, or -1 when the event's
     * counts are unknown.
     */
    public int getTotal(String eventId) {
        Map<String, Integer> groups = get(eventId);
        if (groups == null) {
            return -1;
        }
        int total = 0;
        for (Integer count : groups.values()) {
            total += count;
        }
        return total;
    }
}
