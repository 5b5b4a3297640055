/*
 * Sign-in screen variant with a transparent app bar, no up button and an empty title, which shows
 * its event list through this package's EventsFragment.
 */
package com.valrenex.blast.nep;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class SignInEventActivity extends com.valrenex.blast.SignInEventActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View appBar = findViewById(R.id.appBar);
        appBar.setBackgroundColor(Color.TRANSPARENT);

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setTitle("");
        }


    }

    @Override
    protected void showEventsFragment() {
        Set<String> ids = getSubscribedEventIds();
        // newInstance calls size() on a set it requires to be non-null, so a missing set becomes
        // an empty one.
        if(ids == null) {
            ids = new HashSet<>();
        }
        EventsFragment evtFrag = EventsFragment.newInstance("All Events", getEvents(), ids);
        // The unread count is handed on only when one is known.
        if(getUnreadCount() != null) {
            evtFrag.setUnreadCount(getUnreadCount());
        }

        // Replaces whatever is in fragmentContent, tagged "EventsFrag".
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContent, evtFrag, "EventsFrag")
                .commit();

    }
}
