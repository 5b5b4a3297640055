package com.valrenex.blast.subscription.model;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.utils.StringSet;

import java.util.Set;

/**
 * Defines payload-content-agnostic actions that can be performed by API clients
 * who handle blast subscriptions (event and group subscriptions).
 */
public interface SubscriptionApi {

    /**
     * Sets the store that provides the current device token.
     *
     * @param deviceTokenStore the device token store, not {@code null}
     */
    void setDeviceTokenStore(@NonNull DeviceTokenStore deviceTokenStore);



    /**
     * Add a listener to listen for SubscriptionApi events.
     * @param l the listener to add, not {@code null}
     */
    void addListener(@NonNull Listener l);

    /**
     * Remove a listener from listening for SubscriptionApi events.
     * @param l the listener to remove, not {@code null}
     */
    void removeListener(@NonNull Listener l);


    /**
     * Retrieves event IDs that the current device subscribed to.
     *
     * @param fromCache Flag indicating whether results should only be read from the cache.
     */
    void getEventSubscriptions(boolean fromCache);


    /**
     * Subscribe current device to the specified event's notifications.
     *
     * @param eventId The event's ID
     *
     * @return request key (correlation ID) which can be matched against other callbacks to
     * identify which callback events are related to the original request
     */
    String subscribeEvent(@NonNull String eventId);

    /**
     * Unsubscribe current device from the specified event's notifications.
     *
     * @param eventId The event's ID
     *
     * @return request key (correlation ID) which can be matched against other callbacks to
     * identify which callback events are related to the original request
     */
    String unsubscribeEvent(@NonNull String eventId);

    /**
     * Retrieves group IDs that the current device subscribed to.
     *
     * @param fromCache Flag indicating whether results should only be read from the cache.
     */
    void getGroupSubscriptions(boolean fromCache);


    /**
     * Subscribe current device to the specified groups' notifications.
     *
     * @param groupIds Group IDs
     *
     * @return single correlation ID which should be matched against subsequent callback events
     */
    String subscribeGroups(@NonNull Set<String> groupIds);

    /**
     * Unsubscribe current device from the specified groups' notifications.
     *
     * @param groupIds Group IDs
     *
     * @return single correlation ID which should be matched against subsequent callback events
     */
    String unsubscribeGroups(@NonNull Set<String> groupIds);


    /**
     * An interface for listening to events exposed by a {@link SubscriptionApi} implementation.
     * @see SubscriptionApi#addListener(Listener)
     * @see SubscriptionApi#removeListener(Listener)
     */
    interface Listener {

        /**
         * Delivers the event IDs the current device is subscribed to after getEventSubscriptions.
         */
        void onSubscribedEventsLoaded(@NonNull SubscriptionApi api, @NonNull StringSet eventIds);
        /**
         * Called when getEventSubscriptions finds nothing cached; SubscriptionsQuerier does not
         * handle it, so it keeps waiting for a load or failure.
         */
        void onSubscribedEventsNotFoundInCache(@NonNull SubscriptionApi api);
        /**
         * Called when the subscribed event IDs could not be retrieved; the exception may be null.
         */
        void onSubscribedEventsFailedToLoad(@NonNull SubscriptionApi api, Exception e);

        /**
         * The request key matches the value returned by subscribeEvent, so callers can tell
         * concurrent requests apart.
         */
        void onSubscribeEventSucceeded(@NonNull SubscriptionApi api, @NonNull String eventId, @NonNull String requestKey);
        /**
         * Failure callbacks carry the event ID but no request key, so they can only be matched by
         * event ID.
         */
        void onSubscribeEventFailed(@NonNull SubscriptionApi api, @NonNull String eventId, Exception e);
        void onUnsubscribeEventSucceeded(@NonNull SubscriptionApi api, @NonNull String eventId, @NonNull String requestKey);
        void onUnsubscribeEventFailed(@NonNull SubscriptionApi api, @NonNull String eventId, Exception e);

        /**
         * Delivers the group IDs the current device is subscribed to after getGroupSubscriptions.
         */
        void onSubscribedGroupsLoaded(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds);
        /**
         * Called when getGroupSubscriptions finds nothing cached; SubscriptionsQuerier does not
         * handle it.
         */
        void onSubscribedGroupsNotFoundInCache(@NonNull SubscriptionApi api);
        void onSubscribedGroupsFailedToLoad(@NonNull SubscriptionApi api, Exception e);

        /**
         * One request key covers the whole set passed to subscribeGroups, not each group on its
         * own.
         */
        void onSubscribeGroupsSucceeded(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds, @NonNull String requestKey);
        /**
         * Reports the whole set as failed, with no per-group result and no request key.
         */
        void onSubscribeGroupsFailed(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds, Exception e);
        void onUnsubscribeGroupsSucceeded(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds, @NonNull String requestKey);
        void onUnsubscribeGroupsFailed(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds, Exception e);

    }

    /**
     * Implements every callback as a no-op so that a listener only overrides the events it cares
     * about.
     */
    class SimpleSubscriptionApiListener implements Listener {

        @Override
        public void onSubscribedEventsLoaded(@NonNull SubscriptionApi api, @NonNull StringSet eventIds) { /* Override to implement */ }

        @Override
        public void onSubscribedEventsNotFoundInCache(@NonNull SubscriptionApi api) { /* Override to implement */ }

        @Override
        public void onSubscribedEventsFailedToLoad(@NonNull SubscriptionApi api, Exception e) { /* Override to implement */ }

        @Override
        public void onSubscribeEventSucceeded(@NonNull SubscriptionApi api, @NonNull String eventId, @NonNull String requestKey) { /* Override to implement */ }

        @Override
        public void onSubscribeEventFailed(@NonNull SubscriptionApi api, @NonNull String eventId, Exception e) { /* Override to implement */ }

        @Override
        public void onUnsubscribeEventSucceeded(@NonNull SubscriptionApi api, @NonNull String eventId, @NonNull String requestKey) { /* Override to implement */ }

        @Override
        public void onUnsubscribeEventFailed(@NonNull SubscriptionApi api, @NonNull String eventId, Exception e) { /* Override to implement */ }

        @Override
        public void onSubscribedGroupsLoaded(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds) { /* Override to implement */ }

        @Override
        public void onSubscribedGroupsNotFoundInCache(@NonNull SubscriptionApi api) { /* Override to implement */ }

        @Override
        public void onSubscribedGroupsFailedToLoad(@NonNull SubscriptionApi api, Exception e) { /* Override to implement */ }

        @Override
        public void onSubscribeGroupsSucceeded(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds, @NonNull String requestKey) { /* Override to implement */ }

        @Override
        public void onSubscribeGroupsFailed(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds, Exception e) { /* Override to implement */ }

        @Override
        public void onUnsubscribeGroupsSucceeded(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds, @NonNull String requestKey) { /* Override to implement */ }

        @Override
        public void onUnsubscribeGroupsFailed(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds, Exception e) { /* Override to implement */ }

    }

}
