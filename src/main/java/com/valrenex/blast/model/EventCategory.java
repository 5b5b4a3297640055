/*
 * Holds the fixed category names stored with events and maps each one to a localized label taken
 * from the preset_event_categories string array. The array index follows a fixed order: Conference
 * 0, Tournament 1, Camp 2, Show 3, Festival 4. A name outside these five is returned unchanged,
 * and matching is case-sensitive. categoryName must be non-null, since switching on a String
 * dereferences it.
 */
package com.valrenex.blast.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.blast.R;

public class EventCategory {
    public static final String Conference = "Conferences";
    public static final String Tournament = "Tournaments";
    public static final String Camp = "Camps";
    public static final String Show = "Shows";
    public static final String Festival = "Festivals";

    public static String getLocalizedDisplayName(@NonNull Context context, @NonNull String categoryName) {
        String r = categoryName;
        switch (categoryName) {
            case Tournament:
                r = context.getResources().getStringArray(R.array.preset_event_categories)[1];
                break;
            case Show:
                r = context.getResources().getStringArray(R.array.preset_event_categories)[3];
                break;
            case Conference:
                r = context.getResources().getStringArray(R.array.preset_event_categories)[0];
                break;
            case Festival:
                r = context.getResources().getStringArray(R.array.preset_event_categories)[4];
                break;
            case Camp:
                r = context.getResources().getStringArray(R.array.preset_event_categories)[2];
                break;
        }
        return r;
    }
}
