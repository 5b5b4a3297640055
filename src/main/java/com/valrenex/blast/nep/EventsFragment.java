/*
 * Variant of the shared events fragment. It packs its inputs into fragment arguments, supplies
 * this package's EventsAdapter for the rows and hides the search action.
 */
package com.valrenex.blast.nep;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.valrenex.blast.nep.widget.EventsAdapter;
import com.valrenex.blast.widget.BaseEventsAdapter;
import com.valrenex.tokknox.users.model.Organization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EventsFragment extends com.valrenex.blast.EventsFragment {
    public static EventsFragment newInstance(
            @NonNull String category, @NonNull List<Organization> events, @NonNull Set<String> subscribedEventIds) {
        Bundle args = new Bundle();
        args.putString("ArgsKey.category", category);
        // The event list travels as a single Gson JSON string. Subscribed ids are stored only when
        // the set is non-empty, so an empty set leaves that argument key absent.
        args.putString("ArgsKey.events", new Gson().toJson(events));
        if(subscribedEventIds.size() > 0) {
            args.putStringArrayList("ArgsKey.subEventIds", new ArrayList<String>(subscribedEventIds));
        }

        EventsFragment frag = new EventsFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    protected BaseEventsAdapter createAdapter(@NonNull List<Organization> events, Set<String> subscribedEventIds) {
        // Rows are drawn by this package's adapter, which shows an icon and a guest instruction.
        return new EventsAdapter(events, subscribedEventIds);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The search action from the inherited menu is hidden on this screen.
        MenuItem searchOpt = menu.findItem(R.id.action_search);
        searchOpt.setVisible(false);
    }
}
