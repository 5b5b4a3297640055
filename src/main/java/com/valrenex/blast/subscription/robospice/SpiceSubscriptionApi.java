/*
 * Wraps a RoboSpice SpiceManager to subscribe and unsubscribe the device to single events and to
 * sets of groups, and to load the current event and group subscriptions, reporting each outcome to
 * the registered Listener callbacks. Each subscribe or unsubscribe call stores its own request
 * listener in a field, and that field serves as the in-progress flag until the request succeeds or
 * fails. The caller drives a lifecycle: onCreate restores pending ids from a Bundle, start starts
 * the manager and reattaches the restored listeners, onSaveInstanceState writes pending ids back,
 * and stop lets the manager shut down.
 */
package com.valrenex.blast.subscription.robospice;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.blast.subscription.model.SubscriptionApi;
import com.valrenex.blast.subscription.robospice.request.GetGroupSubscriptionsRequest;
import com.valrenex.blast.subscription.robospice.request.GetSubscriptionsRequest;
import com.valrenex.blast.subscription.robospice.request.SubscribeGroupsRequest;
import com.valrenex.blast.subscription.robospice.request.SubscribeRequest;
import com.valrenex.blast.subscription.robospice.request.UnsubscribeGroupsRequest;
import com.valrenex.blast.subscription.robospice.request.UnsubscribeRequest;
import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class SpiceSubscriptionApi implements SubscriptionApi {
    // TODO: Are clients allowed to concurrently subscribe multiple groups? Need to make sure of this.
    private static final String CACHE_KEY_SUBSCRIBE_EVENT = "SubscribeEvent";
    /**
     * Each of these keys and the one above serves as the RoboSpice cache and request key for its
     * operation; the four subscribe and unsubscribe keys are also the Bundle keys for saved ids,
     * so all six must stay distinct.
     */
    private static final String CACHE_KEY_UNSUBSCRIBE_EVENT = "UnsubscribeEvent";
    private static final String CACHE_KEY_SUBSCRIBE_GROUPS = "SubscribeGroups";
    private static final String CACHE_KEY_UNSUBSCRIBE_GROUPS = "UnsubscribeGroups";
    private static final String CACHE_KEY_GET_EVENT_SUBSCRIPTIONS = "GetEventSubscriptions";
    private static final String CACHE_KEY_GET_GROUPS_SUBSCRIPTIONS = "GetGroupsSubscriptions";

    /**
     * Bound to SpiceSubscriptionApiService, whose createCacheManager decides where results are
     * persisted.
     */
    private SpiceManager spiceMgr;
    private DeviceTokenStore deviceTokenStore;
    /**
     * A non-null value in any of these four fields means that operation is pending; the matching
     * public method throws while it is set, and the listener's own callbacks reset it to null.
     */
    private EventRequestListener subscribeEventListener;
    private EventRequestListener unsubscribeEventListener;
    private GroupRequestListener subscribeGroupsListener;
    private GroupRequestListener unsubscribeGroupsListener;
    /**
     * Created lazily by addListener, so every notification loop first checks it for null.
     */
    private List<Listener> listeners;
    /**
     * Built once on the first query call and then reused, so repeated queries share one callback
     * object.
     */
    private RequestListener<StringSet> queryEventSubscriptionsListener;
    private RequestListener<StringSet> queryGroupsSubscriptionsListener;

    /**
     * Only builds the manager; start must run before any request is executed.
     */
    public SpiceSubscriptionApi() {
        spiceMgr = new SpiceManager(SpiceSubscriptionApiService.class);
    }

    /**
     * Restored listeners hold only the request key and ids; onCreate must run before start so that
     * start has listeners to reattach to requests still running.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CACHE_KEY_SUBSCRIBE_EVENT)) {
                subscribeEventListener = new EventRequestListener(CACHE_KEY_SUBSCRIBE_EVENT, savedInstanceState.getString(CACHE_KEY_SUBSCRIBE_EVENT));
            }
            if (savedInstanceState.containsKey(CACHE_KEY_UNSUBSCRIBE_EVENT)) {
                unsubscribeEventListener = new EventRequestListener(CACHE_KEY_UNSUBSCRIBE_EVENT, savedInstanceState.getString(CACHE_KEY_UNSUBSCRIBE_EVENT));
            }
            if (savedInstanceState.containsKey(CACHE_KEY_SUBSCRIBE_GROUPS)) {
                // The saved ArrayList becomes a HashSet, so order is lost and duplicate ids
                // collapse into one.
                subscribeGroupsListener = new GroupRequestListener(CACHE_KEY_SUBSCRIBE_GROUPS, new HashSet<>(savedInstanceState.getStringArrayList(CACHE_KEY_SUBSCRIBE_GROUPS)));
            }
            if (savedInstanceState.containsKey(CACHE_KEY_UNSUBSCRIBE_GROUPS)) {
                unsubscribeGroupsListener = new GroupRequestListener(CACHE_KEY_UNSUBSCRIBE_GROUPS, new HashSet<>(savedInstanceState.getStringArrayList(CACHE_KEY_UNSUBSCRIBE_GROUPS)));
            }
        }
    }

    /**
     * Only pending operations are written, each under its request key, which is the same key
     * onCreate checks.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (subscribeEventListener != null) {
            outState.putString(subscribeEventListener.getRequestKey(), subscribeEventListener.getId());
        }
        if (unsubscribeEventListener != null) {
            outState.putString(unsubscribeEventListener.getRequestKey(), unsubscribeEventListener.getId());
        }
        if (subscribeGroupsListener != null) {
            outState.putStringArrayList(subscribeGroupsListener.getRequestKey(), new ArrayList<>(subscribeGroupsListener.getIds()));
        }
        if (unsubscribeGroupsListener != null) {
            outState.putStringArrayList(unsubscribeGroupsListener.getRequestKey(), new ArrayList<>(unsubscribeGroupsListener.getIds()));
        }
    }

    /**
     * After starting the manager, each restored listener is attached to its request by key; the
     * result class must match the one used at execute time, ApiResponse for events and StringSet
     * for groups.
     */
    public void start(@NonNull Context context) {
        spiceMgr.start(context);


        // TODO: if possible we should avoid hardcoding API response class here and use
        // request.resultType() in EventRequestListener. but seeming it's not possible.
        if (subscribeEventListener != null) {
            spiceMgr.addListenerIfPending(ApiResponse.class, subscribeEventListener.getRequestKey(), subscribeEventListener);
        }
        if (unsubscribeEventListener != null) {
            spiceMgr.addListenerIfPending(ApiResponse.class, unsubscribeEventListener.getRequestKey(), unsubscribeEventListener);
        }
        if (subscribeGroupsListener != null) {
            spiceMgr.addListenerIfPending(StringSet.class, subscribeGroupsListener.getRequestKey(), subscribeGroupsListener);
        }
        if (unsubscribeGroupsListener != null) {
            spiceMgr.addListenerIfPending(StringSet.class, unsubscribeGroupsListener.getRequestKey(), unsubscribeGroupsListener);
        }
    }

    /**
     * Asks the manager to stop; pending requests may still finish and be picked up by a later
     * start.
     */
    public void stop() {
        spiceMgr.shouldStop();
    }

    /**
     * This is true while an event subscribe or a group subscribe is pending.
     */
    public boolean isSubscribing() {
        return subscribeEventListener != null || subscribeGroupsListener != null;
    }

    /**
     * True while an event unsubscribe or a group unsubscribe is pending.
     */
    public boolean isUnsubscribing() {
        return unsubscribeEventListener != null || unsubscribeGroupsListener != null;
    }

    @Override
    public void setDeviceTokenStore(@NonNull DeviceTokenStore store) {
        // Each request is built with whatever store is set at call time, so this must be set
        // before any subscribe, unsubscribe or query call.
        deviceTokenStore = store;
    }

    @Override
    public void addListener(@NonNull Listener l) {
        if (listeners == null) {
            listeners = new LinkedList<>();
        }
        // Duplicates are skipped, so a listener registered twice is notified once per event.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(@NonNull Listener l) {
        if (listeners != null) {
            // Does nothing when no listener was ever added.
            listeners.remove(l);
        }
    }

    @Override
    public String subscribeEvent(@NonNull String eventId) {
        // The field is cleared only in the request callbacks, so a second call before the first
        // finishes throws.
        if (subscribeEventListener != null) {
            throw new UnsupportedOperationException("Another subscribe event request is in progress");
        }
        subscribeEventListener = new EventRequestListener(CACHE_KEY_SUBSCRIBE_EVENT, eventId);
        // Removes the cached result stored under the same key before executing, so the cache
        // lookup in onRequestNotFound cannot return the outcome of an earlier request.
        Future future = spiceMgr.removeDataFromCache(ApiResponse.class, CACHE_KEY_SUBSCRIBE_EVENT);
        try {
            // Waits at most one second; a timeout or error is only printed and the request runs
            // anyway.
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ALWAYS_EXPIRED means the request always goes to the network instead of being
        // served from cache. The returned key identifies this request in the listener callbacks.
        spiceMgr.execute(new SubscribeRequest(deviceTokenStore, eventId), CACHE_KEY_SUBSCRIBE_EVENT, DurationInMillis.ALWAYS_EXPIRED, subscribeEventListener);
        // Every call returns the same fixed key, which also comes back to listeners as the request
        // id on success.
        return CACHE_KEY_SUBSCRIBE_EVENT;
    }

    @Override
    public String unsubscribeEvent(@NonNull String eventId) {
        // Same single-request guard as subscribeEvent, on the unsubscribe field.
        if (unsubscribeEventListener != null) {
            throw new UnsupportedOperationException("Another unsubscribe event request is in progress");
        }
        unsubscribeEventListener = new EventRequestListener(CACHE_KEY_UNSUBSCRIBE_EVENT, eventId);
        // Same cache clearing and one-second wait as in subscribeEvent, under the unsubscribe key.
        Future future = spiceMgr.removeDataFromCache(ApiResponse.class, CACHE_KEY_UNSUBSCRIBE_EVENT);
        try {
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        spiceMgr.execute(new UnsubscribeRequest(deviceTokenStore, eventId), CACHE_KEY_UNSUBSCRIBE_EVENT, DurationInMillis.ALWAYS_EXPIRED, unsubscribeEventListener);
        return CACHE_KEY_UNSUBSCRIBE_EVENT;
    }

    @Override
    public void getEventSubscriptions(boolean fromCache) {
        // The anonymous listener is created only once, the first time this method runs.
        if (queryEventSubscriptionsListener == null) {
            queryEventSubscriptionsListener = new RequestListener<StringSet>() {
                @Override
                public void onRequestFailure(SpiceException e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    if (listeners != null && listeners.size() > 0) {
                        for (Listener l : listeners) {
                            l.onSubscribedEventsFailedToLoad(SpiceSubscriptionApi.this, e);
                        }
                    }
                }
                @Override
                public void onRequestSuccess(StringSet result) {
                    if (listeners != null && listeners.size() > 0) {
                        // A null result, as when getFromCache finds nothing under the key, is
                        // reported as not found in cache rather than as a failure.
                        if (result != null) {
                            for (Listener l : listeners) {
                                l.onSubscribedEventsLoaded(SpiceSubscriptionApi.this, result);
                            }
                        } else {
                            for (Listener l : listeners) {
                                l.onSubscribedEventsNotFoundInCache(SpiceSubscriptionApi.this);
                            }
                        }
                    }
                }
            };
        }

        // With fromCache set, the call only reads cached data and accepts data of any age.
        // Otherwise it fetches from the network and still accepts a dirty cached value if the
        // fetch fails.
        if (fromCache) {
            spiceMgr.getFromCache(StringSet.class, CACHE_KEY_GET_EVENT_SUBSCRIPTIONS, DurationInMillis.ALWAYS_RETURNED, queryEventSubscriptionsListener);
        } else {
            // Any exception from building or executing the request is reported to listeners as a
            // load failure with a null exception.
            try {
                GetSubscriptionsRequest req = new GetSubscriptionsRequest(deviceTokenStore);
                CachedSpiceRequest<StringSet> cachedReq = new CachedSpiceRequest<>(req, CACHE_KEY_GET_EVENT_SUBSCRIPTIONS, DurationInMillis.ALWAYS_EXPIRED);
                // The request never takes a fresh cached value, but a stale cached value may still
                // be returned in place of a failed network fetch.
                cachedReq.setAcceptingDirtyCache(true);
                spiceMgr.execute(cachedReq, queryEventSubscriptionsListener);
            } catch (Exception e) {
                e.printStackTrace();
                queryEventSubscriptionsListener.onRequestFailure(null);
            }
        }
    }

    @Override
    public String subscribeGroups(@NonNull Set<String> groupIds) {
        // Same guard, cache clearing and fixed-key return as subscribeEvent, but results arrive as
        // a StringSet of group ids.
        if (subscribeGroupsListener != null) {
            throw new UnsupportedOperationException("Another subscribe groups request is in progress");
        }
        subscribeGroupsListener = new GroupRequestListener(CACHE_KEY_SUBSCRIBE_GROUPS, groupIds);
        Future future = spiceMgr.removeDataFromCache(StringSet.class, CACHE_KEY_SUBSCRIBE_GROUPS);
        try {
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        spiceMgr.execute(new SubscribeGroupsRequest(deviceTokenStore, groupIds), CACHE_KEY_SUBSCRIBE_GROUPS, DurationInMillis.ALWAYS_EXPIRED, subscribeGroupsListener);
        return CACHE_KEY_SUBSCRIBE_GROUPS;
    }

    @Override
    public String unsubscribeGroups(@NonNull Set<String> groupIds) {
        // Mirrors subscribeGroups using the unsubscribe-groups field and key.
        if (unsubscribeGroupsListener != null) {
            throw new UnsupportedOperationException("Another unsubscribe groups request is in progress");
        }
        unsubscribeGroupsListener = new GroupRequestListener(CACHE_KEY_UNSUBSCRIBE_GROUPS, groupIds);
        Future future = spiceMgr.removeDataFromCache(StringSet.class, CACHE_KEY_UNSUBSCRIBE_GROUPS);
        try {
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        spiceMgr.execute(new UnsubscribeGroupsRequest(deviceTokenStore, groupIds), CACHE_KEY_UNSUBSCRIBE_GROUPS, DurationInMillis.ALWAYS_EXPIRED, unsubscribeGroupsListener);
        return CACHE_KEY_UNSUBSCRIBE_GROUPS;
    }

    @Override
    public void getGroupSubscriptions(boolean fromCache) {
        // Same structure as getEventSubscriptions, with the groups key and the group callbacks.
        if (queryGroupsSubscriptionsListener == null) {
            queryGroupsSubscriptionsListener = new RequestListener<StringSet>() {
                @Override
                public void onRequestFailure(SpiceException e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    if (listeners != null && listeners.size() > 0) {
                        for (Listener l : listeners) {
                            l.onSubscribedGroupsFailedToLoad(SpiceSubscriptionApi.this, e);
                        }
                    }
                }
                @Override
                public void onRequestSuccess(StringSet result) {
                    if (listeners != null && listeners.size() > 0) {
                        if (result != null) {
                            for (Listener l : listeners) {
                                l.onSubscribedGroupsLoaded(SpiceSubscriptionApi.this, result);
                            }
                        } else {
                            for (Listener l : listeners) {
                                l.onSubscribedGroupsNotFoundInCache(SpiceSubscriptionApi.this);
                            }
                        }
                    }
                }
            };
        }

        // With fromCache set, only the cache is read and data of any age is accepted; otherwise a
        // network fetch runs as in the event version.
        if (fromCache) {
            spiceMgr.getFromCache(StringSet.class, CACHE_KEY_GET_GROUPS_SUBSCRIPTIONS, DurationInMillis.ALWAYS_RETURNED, queryGroupsSubscriptionsListener);
        } else {
            try {
                GetGroupSubscriptionsRequest req = new GetGroupSubscriptionsRequest(deviceTokenStore);
                CachedSpiceRequest<StringSet> cachedReq = new CachedSpiceRequest<>(req, CACHE_KEY_GET_GROUPS_SUBSCRIPTIONS, DurationInMillis.ALWAYS_EXPIRED);
                cachedReq.setAcceptingDirtyCache(true);
                spiceMgr.execute(cachedReq, queryGroupsSubscriptionsListener);
            } catch (Exception e) {
                e.printStackTrace();
                queryGroupsSubscriptionsListener.onRequestFailure(null);
            }
        }
    }

    /**
     * Shared among multiple events. Due to we have at most one subscribe and one unsubscribe request
     * at same time.
     */
    private class EventRequestListener implements PendingRequestListener<ApiResponse> {
        /**
         * Any key other than the subscribe-event key is handled as unsubscribe, in both the field
         * reset and the callbacks.
         */
        private String requestKey;
        private String id;

        public EventRequestListener(String requestKey, String id) {
            this.requestKey = requestKey;
            this.id = id;
        }

        public String getRequestKey() {
            return requestKey;
        }

        public String getId() {
            return id;
        }

        @Override
        public void onRequestNotFound() {
            // Called when a restored request is no longer pending; reads its result from the cache
            // at any age and passes this listener, so a hit goes through onRequestSuccess and a
            // miss (null) ends in onRequestFailure.
            spiceMgr.getFromCache(ApiResponse.class, requestKey, DurationInMillis.ALWAYS_RETURNED, this);
        }

        @Override
        public void onRequestSuccess(ApiResponse apiResponse) {
            // A null response or one not marked succeeded is routed to onRequestFailure with a
            // null exception. The field is cleared before notifying, so a callback can start a new
            // request of the same kind without getting an exception.
            if (apiResponse != null && apiResponse.isSucceeded()) {
                if (StringUtils.equals(CACHE_KEY_SUBSCRIBE_EVENT, requestKey)) {
                    subscribeEventListener = null;
                } else {
                    unsubscribeEventListener = null;
                }
                if (listeners != null && listeners.size() > 0) {
                    if (StringUtils.equals(CACHE_KEY_SUBSCRIBE_EVENT, requestKey)) {
                        for (Listener l : listeners) {
                            l.onSubscribeEventSucceeded(SpiceSubscriptionApi.this, id, requestKey);
                        }
                    } else {
                        for (Listener l : listeners) {
                            l.onUnsubscribeEventSucceeded(SpiceSubscriptionApi.this, id, requestKey);
                        }
                    }
                }
            } else {
                onRequestFailure(null);
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Clears the pending field first for the same reason as in onRequestSuccess; listeners
            // may receive a null exception.
            if (StringUtils.equals(CACHE_KEY_SUBSCRIBE_EVENT, requestKey)) {
                subscribeEventListener = null;
            } else {
                unsubscribeEventListener = null;
            }
            if (spiceException != null) {
                spiceException.printStackTrace();
            }
            if (listeners != null && listeners.size() > 0) {
                if (StringUtils.equals(CACHE_KEY_SUBSCRIBE_EVENT, requestKey)) {
                    for (Listener l : listeners) {
                        l.onSubscribeEventFailed(SpiceSubscriptionApi.this, id, spiceException);
                    }
                } else {
                    for (Listener l : listeners) {
                        l.onUnsubscribeEventFailed(SpiceSubscriptionApi.this, id, spiceException);
                    }
                }
            }
        }
    }

    /**
     * Shared among multiple groups
     */
    private class GroupRequestListener implements PendingRequestListener<StringSet> {
        private String requestKey;
        /**
         * The ids as given to subscribeGroups or unsubscribeGroups, or as restored from the
         * Bundle; used to work out which groups failed.
         */
        private Set<String> ids;

        public GroupRequestListener(String requestKey, Set<String> ids) {
            this.requestKey = requestKey;
            this.ids = ids;
        }

        public String getRequestKey() {
            return requestKey;
        }

        public Set<String> getIds() {
            return ids;
        }

        @Override
        public void onRequestNotFound() {
            // Same cache fallback as the event listener, using the StringSet result class.
            spiceMgr.getFromCache(StringSet.class, requestKey, DurationInMillis.ALWAYS_RETURNED, this);
        }

        @Override
        public void onRequestSuccess(StringSet succeededGroups) {
            // The returned set holds the groups that succeeded. An empty set fails all requested
            // ids, and an equal count (which compares sizes only) counts as full success.
            // Otherwise both callbacks fire: with ids {a,b,c} and {a,b} returned, listeners get
            // success for {a,b} and then failure for {c}.
            if (succeededGroups != null) {
                if (StringUtils.equals(CACHE_KEY_SUBSCRIBE_GROUPS, requestKey)) {
                    subscribeGroupsListener = null;
                } else {
                    unsubscribeGroupsListener = null;
                }
                if (listeners != null && listeners.size() > 0) {
                    if (StringUtils.equals(CACHE_KEY_SUBSCRIBE_GROUPS, requestKey)) {
                        if (succeededGroups.size() == 0) {
                            for (Listener l : listeners) {
                                l.onSubscribeGroupsFailed(SpiceSubscriptionApi.this, ids, null);
                            }
                        } else if (succeededGroups.size() == ids.size()) {
                            for (Listener l : listeners) {
                                l.onSubscribeGroupsSucceeded(SpiceSubscriptionApi.this, succeededGroups, requestKey);
                            }
                        } else {
                            // Copies the requested ids and removes the succeeded ones, leaving the
                            // failed ones.
                            StringSet failedGroups = new StringSet(ids);
                            failedGroups.removeAll(succeededGroups);
                            for (Listener l : listeners) {
                                l.onSubscribeGroupsSucceeded(SpiceSubscriptionApi.this, succeededGroups, requestKey);
                                l.onSubscribeGroupsFailed(SpiceSubscriptionApi.this, failedGroups, null);
                            }
                        }
                    } else {
                        // Same three-way split as for subscribe, routed to the unsubscribe
                        // callbacks.
                        if (succeededGroups.size() == 0) {
                            for (Listener l : listeners) {
                                l.onUnsubscribeGroupsFailed(SpiceSubscriptionApi.this, ids, null);
                            }
                        } else if (succeededGroups.size() == ids.size()) {
                            for (Listener l : listeners) {
                                l.onUnsubscribeGroupsSucceeded(SpiceSubscriptionApi.this, succeededGroups, requestKey);
                            }
                        } else {
                            StringSet failedGroups = new StringSet(ids);
                            failedGroups.removeAll(succeededGroups);
                            for (Listener l : listeners) {
                                l.onUnsubscribeGroupsSucceeded(SpiceSubscriptionApi.this, succeededGroups, requestKey);
                                l.onUnsubscribeGroupsFailed(SpiceSubscriptionApi.this, failedGroups, null);
                            }
                        }
                    }
                }
            } else {
                onRequestFailure(null);
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Clears the pending field before notifying. Every requested id is reported as failed,
            // always with a null exception argument.
            if (StringUtils.equals(CACHE_KEY_SUBSCRIBE_GROUPS, requestKey)) {
                subscribeGroupsListener = null;
            } else {
                unsubscribeGroupsListener = null;
            }
            if (spiceException != null) {
                spiceException.printStackTrace();
            }
            if (listeners != null && listeners.size() > 0) {
                if (StringUtils.equals(CACHE_KEY_SUBSCRIBE_GROUPS, requestKey)) {
                    for (Listener l : listeners) {
                        l.onSubscribeGroupsFailed(SpiceSubscriptionApi.this, ids, null);
                    }
                } else {
                    for (Listener l : listeners) {
                        l.onUnsubscribeGroupsFailed(SpiceSubscriptionApi.this, ids, null);
                    }
                }
            }
        }
    }
}
