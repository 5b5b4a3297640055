package com.valrenex.blast.subscription;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.blast.subscription.model.SubscriptionApi;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.utils.StringSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Simple class that queries the data (available groups, subscribed events and subscribed groups)
 * needed to build and populate a subscriptions list.
 */
public class SubscriptionsQuerier {

    /**
     * Both keys hold parallel arrays: index i of the ID array pairs with index i of the name
     * array, so they must always be written together.
     */
    private static final String STATE_KEY_AVAILABLE_GROUP_IDS = "StateKey.groupIds";
    private static final String STATE_KEY_AVAILABLE_GROUP_NAMES = "StateKey.groupNames";

    private Listener listener;

    private SubscriptionApi subscriptionApi;
    private SubscriptionApi.Listener subscriptionApiListener;
    private UsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;

    private Set<String> subscribedEvents;
    private Set<String> subscribedGroups;
    /**
     * Maps group ID to display name; null means not yet loaded, failed, or not restored from saved
     * state.
     */
    private Map<String, String> availableGroups;

    public SubscriptionsQuerier(@NonNull SubscriptionApi subscriptionApi, @NonNull UsersSource usersSource) {
        this.subscriptionApi = subscriptionApi;
        subscriptionApiListener = new SubscriptionApi.SimpleSubscriptionApiListener() {
            @Override
            public void onSubscribedEventsLoaded(@NonNull SubscriptionApi api, @NonNull StringSet eventIds) {
                // Copied so later changes to the API's set cannot alter what this querier reports.
                subscribedEvents = new StringSet(eventIds);
                onDataArrived();
            }

            @Override
            public void onSubscribedEventsFailedToLoad(@NonNull SubscriptionApi api, Exception e) {
                // Reset to null so a stale earlier result is never combined with newer data in
                // onDataArrived.
                subscribedEvents = null;
                if (listener != null) {
                    listener.onQueryError(SubscriptionsQuerier.this, e);
                }
            }

            @Override
            public void onSubscribedGroupsLoaded(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds) {
                subscribedGroups = new StringSet(groupIds);
                onDataArrived();
            }

            @Override
            public void onSubscribedGroupsFailedToLoad(@NonNull SubscriptionApi api, Exception e) {
                subscribedGroups = null;
                if (listener != null) {
                    listener.onQueryError(SubscriptionsQuerier.this, e);
                }
            }
        };
        this.usersSource = usersSource;
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onGroupsLoaded(UsersSource source, GroupsList groups) {
                // A fresh map replaces any earlier one; a duplicate group ID keeps the last
                // display name seen.
                availableGroups = new HashMap<String, String>();
                for (Group g : groups) {
                    availableGroups.put(g.getId(), g.getDisplayName());
                }
                onDataArrived();
            }

            @Override
            public void onGroupsFailedToLoad(@NonNull UsersSource source, Exception e) {
                // Group names failed to load.
                availableGroups = null;
                if (listener != null) {
                    listener.onQueryError(SubscriptionsQuerier.this, e);
                }
            }
        };
    }

    /**
     * Reports only once all three pieces are present; it can fire again whenever any one of them
     * reloads, since nothing is cleared after delivery.
     */
    private void onDataArrived() {
        if (listener != null
                && subscribedEvents != null
                && subscribedGroups != null
                && availableGroups != null) {
            listener.onQueryResult(this, subscribedEvents, subscribedGroups, availableGroups);
        }
    }

    /**
     * Restores only the group names; subscriptions are always fetched again by query().
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String[] savedGroupIds = savedInstanceState.getStringArray(STATE_KEY_AVAILABLE_GROUP_IDS);
            String[] savedGroupNames = savedInstanceState.getStringArray(STATE_KEY_AVAILABLE_GROUP_NAMES);
            // Mismatched or partial arrays are ignored, leaving availableGroups null so query()
            // loads groups from the source.
            if (savedGroupIds != null && savedGroupNames != null && savedGroupIds.length == savedGroupNames.length) {
                availableGroups = new HashMap<String, String>();
                for (int i = savedGroupIds.length - 1; i >= 0; i--) {
                    availableGroups.put(savedGroupIds[i], savedGroupNames[i]);
                }
            }
        }
    }

    /**
     * Listeners are attached only between onStart and onStop, so results arriving while stopped
     * are not seen here.
     */
    public void onStart() {
        subscriptionApi.addListener(subscriptionApiListener);
        usersSource.addListener(usersSourceListener);
    }

    public void onStop() {
        usersSource.removeListener(usersSourceListener);
        subscriptionApi.removeListener(subscriptionApiListener);
    }

    /**
     * Both arrays are filled in one pass over the key set, which keeps the ID at index i paired
     * with its name at index i.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (availableGroups != null) {
            String[] savedGroupIds = new String[availableGroups.size()];
            String[] savedGroupNames = new String[availableGroups.size()];
            int index = 0;
            for (String groupId : availableGroups.keySet()) {
                savedGroupIds[index] = groupId;
                savedGroupNames[index] = availableGroups.get(groupId);
                index++;
            }
            outState.putStringArray(STATE_KEY_AVAILABLE_GROUP_IDS, savedGroupIds);
            outState.putStringArray(STATE_KEY_AVAILABLE_GROUP_NAMES, savedGroupNames);
        }
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * Requests subscribed events and groups every time, and available groups only when none are
     * held yet; results arrive through the listeners added in onStart.
     */
    public void query() {
        // Passing false lets the API read from and write to its cache.
        subscriptionApi.getEventSubscriptions(false);
        subscriptionApi.getGroupSubscriptions(false);
        if (availableGroups == null) {
            // Available groups may already be restored from saved state
            usersSource.loadGroups(false);
        }
    }

    /**
     * Receives the combined result, or an error from whichever of the three loads failed first;
     * one query can produce more than one error call.
     */
    public interface Listener {

        /**
         * Called when data about available groups, subscribed events and subscribed groups all
         * has been fetched.
         *
         * @param querier             the querier that triggered this event
         * @param subscribedEvents    the set of event IDs that the current device has already subscribed to
         * @param subscribedGroups    the set of group IDs that the current device has already subscribed to
         * @param availableGroupNames map of available group IDs (key) and their corresponding
         *                            display names (value) that the current device can subscribe to
         */
        public void onQueryResult(
                @NonNull SubscriptionsQuerier querier,
                @NonNull Set<String> subscribedEvents,
                @NonNull Set<String> subscribedGroups,
                @NonNull Map<String, String> availableGroupNames);

        /**
         * Called when a query for subscription info failed to complete.
         *
         * @param querier the querier that triggered this event
         * @param e       the exception reported for the failed load
         */
        public void onQueryError(@NonNull SubscriptionsQuerier querier, Exception e);
    }

}
