/*
 * Lets the user follow or unfollow the current organisation's event and pick groups to subscribe
 * to. GroupsAdapter holds the available groups plus an original and an edited copy of the
 * subscribed ids. When the adapter has no restored data, a SubscriptionsQuerier fetches the data
 * in onStart and fills the adapter. The ViewSwitcher then moves to child 1, which makes Done
 * visible. Done compares edited against original and issues API calls. An UpdateListener counts
 * pending items down to zero before finishing with a result code. The API and users source are
 * started and stopped with the activity, and the pending count survives recreation via the saved
 * bundle.
 */
package com.valrenex.blast.subscription;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.ViewSwitcher;

import com.valrenex.blast.R;
import com.valrenex.blast.subscription.model.SubscriptionApi;
import com.valrenex.blast.subscription.robospice.SpiceSubscriptionApi;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Allows the user to manage subscriptions:
 * 
 * <ul>
 *     <li>Subscribe/unsubscribe to the event</li>
 *     <li>Subscribe/unsubscribe to groups within the event</li>
 * </ul>
 */
public class ManageSubscriptionActivity extends TokKnoxActivity {
    
    //region - Constants
    /** @see android.app.Activity#onActivityResult(int, int, android.content.Intent) */
    public static final int RESULT_SUBSCRIPTIONS_UPDATED = 1;
    
    /** @see android.app.Activity#onActivityResult(int, int, android.content.Intent) */
    public static final int RESULT_SUBSCRIPTIONS_UPDATE_FAILED = 2;
    
    /**
     * Bundle keys for this activity's own state. The adapter and querier save theirs under
     * separate keys.
     */
    private static final String STATE_KEY_EVENT_SUBSCRIBED = "StateKey.eventSubscribed";
    private static final String STATE_KEY_UPDATE_COUNT = "StateKey.updateCount";
    private static final String STATE_KEY_UPDATE_HAS_FAILURES =
            "StateKey.updateHasFailures";
    
    //endregion
    
    private SubscriptionsQuerier querier;
    /**
     * Non-null only once confirmSubscriptions has issued calls, or after such a state is restored.
     * Its presence decides whether onStart registers it and whether onSaveInstanceState saves the
     * pending count.
     */
    private UpdateListener updateListener;
    /**
     * Event subscription state as last loaded from the server. At Done it is compared with the
     * switch to decide whether to follow or unfollow.
     */
    private boolean eventSubscribed;
    private GroupsAdapter groupListAdapter;
    private ViewSwitcher viewSwitcher;
    private Switch followEventSwitch;
    private SubscriptionApi subscriptionApi;
    private UsersSource usersSource;
    
    //region - Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_subscriptions);
        setUpAppBar(R.id.appBar);
        
        // The adapter is restored first because its isDataReady result decides below whether a
        // querier is needed at all.
        groupListAdapter = new GroupsAdapter(savedInstanceState);
        usersSource = new SpiceUsersSource(this);
        subscriptionApi = new SpiceSubscriptionApi();
        // The device token store is handed to the API before any subscribe or unsubscribe call can
        // be made.
        subscriptionApi.setDeviceTokenStore(
                ((TokKnoxApplication)getApplication()).getDeviceTokenStore());
        
        ((SpiceSubscriptionApi)subscriptionApi).onCreate(savedInstanceState);
        
        // With restored data the querier stays null, so no query runs and the user's unsaved edits
        // are kept.
        if (!groupListAdapter.isDataReady()) {
            querier = new SubscriptionsQuerier(subscriptionApi, usersSource);
            querier.onCreate(savedInstanceState);
            querier.setListener(new SubscriptionsQuerier.Listener() {
                @Override
                public void onQueryResult(@NonNull SubscriptionsQuerier querier,
                        @NonNull Set<String> subscribedEventIds,
                        @NonNull Set<String> subscribedGroupIds,
                        @NonNull Map<String, String> availableGroups) {
                    // The event counts as followed when the subscribed event ids contain the
                    // session's org id, the same id passed to subscribeEvent.
                    eventSubscribed =
                        subscribedEventIds.contains(Session.getCurrent().getOrgId());
                    groupListAdapter.setData(availableGroups, subscribedGroupIds);
                    // setChecked fires the checked-change listener only when the state actually
                    // changes. A change to true enables group selection, and a change to false
                    // clears the edited groups.
                    followEventSwitch.setChecked(eventSubscribed);
                    // The switch stays locked while any group is checked. For example, two checked
                    // groups disable it until both are unchecked.
                    followEventSwitch.setEnabled(groupListAdapter.
                            getEditedSubscriptions().size() == 0);
                    // Child 1 holds the list and child 0 is shown before data arrives. The guard
                    // stops showNext from cycling past the list.
                    if (viewSwitcher.getDisplayedChild() == 0) {
                        viewSwitcher.showNext();
                    }
                    // Re-runs onPrepareOptionsMenu so Done appears now that child 1 is shown.
                    supportInvalidateOptionsMenu();
                }
    
                @Override
                public void onQueryError(@NonNull SubscriptionsQuerier querier,
                                         Exception e) {
                    ProgressUtils.showError(
                            ManageSubscriptionActivity.this,
                            R.string.error_msg_load_subscriptions);
                    // On error the switcher goes back to child 0, and the menu refresh below hides
                    // Done again.
                    if (1 == viewSwitcher.getDisplayedChild()) {
                        viewSwitcher.showPrevious();
                    }
                    supportInvalidateOptionsMenu();
                }
            });
        }
        
        // Restored explicitly because, with restored adapter data, no query result will set it.
        if (savedInstanceState != null) {
            eventSubscribed = savedInstanceState.getBoolean(STATE_KEY_EVENT_SUBSCRIBED);
            
            // The count key exists only if updates were in flight at save time. A new listener
            // resumes with the remaining count and failure flag and is registered in onStart.
            if (savedInstanceState.containsKey(STATE_KEY_UPDATE_COUNT)) {
                this.updateListener = new UpdateListener(
                        savedInstanceState.getInt(STATE_KEY_UPDATE_COUNT),
                        savedInstanceState.getBoolean(STATE_KEY_UPDATE_HAS_FAILURES));
            }
        }
        
        // The querier listener above uses these views, but results only arrive after
        // querier.query() in onStart, by which time they are set.
        viewSwitcher = (ViewSwitcher)findViewById(R.id.viewSwitcher);
        followEventSwitch = (Switch)findViewById(R.id.followEventSwitch);
        followEventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unfollowing the event clears all edited group choices. Following it again only
                // re-enables selection; it does not restore earlier choices.
                if (!isChecked) groupListAdapter.clearSubscribedGroupIds();
                groupListAdapter.enableSelection(isChecked);
            }
        });
        ListView groupList = (ListView)findViewById(android.R.id.list);
        groupList.setEmptyView(findViewById(android.R.id.empty));
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Taps are ignored while selection is disabled, which is while the event switch is
                // off.
                if (groupListAdapter.isSelectionEnabled()) {
                    String groupId = (String)groupListAdapter.getItem(position);
                    groupListAdapter.setGroupSubscription(groupId,
                            !groupListAdapter.hasSubscribedToGroup(groupId));
                    Set<String> subscribedGroupIds =
                            groupListAdapter.getEditedSubscriptions();
                    // Edited subscriptions can be null before data is set, hence the null check.
                    // The switch unlocks only when no group is checked.
                    followEventSwitch.setEnabled(
                            subscribedGroupIds == null || subscribedGroupIds.size() == 0);
                }
            }
        });
        // The padding footer is added once before setAdapter. The final false makes it
        // non-selectable, so its taps do not reach the item click listener.
        if (groupList.getFooterViewsCount() == 0) {
            groupList.addFooterView(
                    getLayoutInflater().inflate(R.layout.material_list_padding, groupList, false),
                    null, false);
        }
        groupList.setAdapter(groupListAdapter);
        // After recreation with restored data no query result arrives, so the switch's enabled
        // state is recomputed here from the edited groups.
        if (savedInstanceState != null && groupListAdapter.isDataReady()) {
            Set<String> subscribedGroupIds = groupListAdapter.getEditedSubscriptions();
            followEventSwitch.setEnabled(subscribedGroupIds == null ||
                subscribedGroupIds.size() == 0);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putBoolean(STATE_KEY_EVENT_SUBSCRIBED, this.eventSubscribed);
        groupListAdapter.onSaveInstanceState(outState);
        ((SpiceSubscriptionApi)subscriptionApi).onSaveInstanceState(outState);
        // The querier saves state only if one was created in onCreate.
        if (null != querier) querier.onSaveInstanceState(outState);
        
        // Saving the pending count lets a recreated activity keep waiting for the outstanding
        // update callbacks.
        if (this.updateListener != null) {
            outState.putInt(STATE_KEY_UPDATE_COUNT, this.updateListener.getCount());
            outState.putBoolean(STATE_KEY_UPDATE_HAS_FAILURES, this.updateListener.getHasFailures());
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        if (null != querier) querier.onStart();
        // Re-registers the pending listener so update callbacks reach it again after a stop or
        // recreation.
        if (null != updateListener) subscriptionApi.addListener(updateListener);
    
        ((SpiceSubscriptionApi)subscriptionApi).start(this);
        ((SpiceUsersSource)usersSource).start();
    
        // Once the list holds data, a new start keeps the user's unsaved edits and queries nothing.
        if (null != querier && !groupListAdapter.isDataReady()) {
            querier.query();
        } else if (groupListAdapter.isDataReady() && viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }
    
    @Override
    protected void onStop() {
        ((SpiceUsersSource)usersSource).stop();
        ((SpiceSubscriptionApi)subscriptionApi).stop();
        // The listener is detached while stopped; onStart attaches it again.
        if (null != updateListener) subscriptionApi.removeListener(updateListener);
        if (null != querier) querier.onStop();
        super.onStop();
    }
    //endregion
    
    //region - Events
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.simple_done, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        MenuItem item = menu.findItem(R.id.action_done);
        // Done shows only on the list page. The null check lets the menu be prepared before
        // onCreate has found the switcher.
        item.setVisible(viewSwitcher != null && 1 == viewSwitcher.getDisplayedChild());
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
    
        if (R.id.action_done == item.getItemId()) {
            confirmSubscriptions();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    //endregion
    
    //region - Subscriptions
    private void confirmSubscriptions() {
        // Determine if there is anything to do
        boolean hasEventSubscriptionChanged = eventSubscribed != followEventSwitch.isChecked();
        // Both diffs come from the adapter and need its data to be set, which is true whenever
        // Done is visible.
        Set<String> newGroupSubscriptions = groupListAdapter.getNewSubscriptions();
        Set<String> newGroupUnsubscriptions = groupListAdapter.getNewUnsubscriptions();
        
        // Event subscriptions are sent before group changes, and the event unsubscribe is sent
        // after group unsubscribes. For example, newly following the event with two new groups and
        // one dropped group gives count 1 + 2 + 1 = 4.
        if (hasEventSubscriptionChanged ||
                newGroupSubscriptions.size() > 0 ||
                newGroupUnsubscriptions.size() > 0) {
            ProgressUtils.showProgressDialog(
                    this, R.string.progress_msg_update_subscriptions);
    
            // Count the number of pending updates (one per event or group)
            int count = 0;
    
            // Subscribe
            if (hasEventSubscriptionChanged && followEventSwitch.isChecked()) {
                subscriptionApi.subscribeEvent(Session.getCurrent().getOrgId());
                count++;
            }
            if (newGroupSubscriptions.size() > 0) {
                subscriptionApi.subscribeGroups(newGroupSubscriptions);
                count += newGroupSubscriptions.size();
            }
    
            // Unsubscribe
            if (newGroupUnsubscriptions.size() > 0) {
                subscriptionApi.unsubscribeGroups(newGroupUnsubscriptions);
                count += newGroupUnsubscriptions.size();
            }
            if (hasEventSubscriptionChanged && !followEventSwitch.isChecked()) {
                subscriptionApi.unsubscribeEvent(Session.getCurrent().getOrgId());
                count++;
            }
    
            // The count is per item, not per call: group callbacks subtract their set size, and
            // event callbacks subtract one.
            updateListener = new UpdateListener(count, false);
            subscriptionApi.addListener(updateListener);
        } else {
            // Nothing to do, bail
            setResult(RESULT_SUBSCRIPTIONS_UPDATED);
            finish();
        }
    }
    
    /**
     * Called by UpdateListener once every pending item has reported. Any failed item turns the
     * result into RESULT_SUBSCRIPTIONS_UPDATE_FAILED.
     */
    private void onUpdateCompleted(boolean hasFailures) {
        ProgressUtils.dismissProgressDialog(this);
        setResult(hasFailures ? RESULT_SUBSCRIPTIONS_UPDATE_FAILED : RESULT_SUBSCRIPTIONS_UPDATED);
        finish();
    }
    //endregion
    
    //region - Classes
    /**
     * Tracks when the number of pending updates goes to zero.
     */
    private class UpdateListener extends SubscriptionApi.SimpleSubscriptionApiListener {
        /**
         * Items still awaiting a callback, starting from the total computed in
         * confirmSubscriptions.
         */
        private int count;
        /**
         * Set by any failure callback and kept until completion, so a single failed item marks the
         * whole update as failed.
         */
        private boolean hasFailures;
    
        public UpdateListener(int count, boolean hasFailures) {
            this.count = count;
            this.hasFailures = hasFailures;
        }
        
        public int getCount() {
            return this.count;
        }
        
        public boolean getHasFailures() {
            return this.hasFailures;
        }
        
        /**
         * Completes once the count reaches zero or below, then resets. For example, starting at 4:
         * event succeeds giving 3, two groups fail giving 1 with a failure, one group succeeds
         * giving 0, which finishes with UPDATE_FAILED.
         */
        private void notifyResult() {
            if (count <= 0) {
                onUpdateCompleted(hasFailures);
                count = 0;
                hasFailures = false;
            }
        }
        
        @Override
        public void onSubscribeEventSucceeded(@NonNull SubscriptionApi api,
                                              @NonNull String eventId,
                                              @NonNull String requestKey) {
            count--;
            notifyResult();
        }
    
        @Override
        public void onSubscribeEventFailed(@NonNull SubscriptionApi api,
                                           @NonNull String eventId, Exception e) {
            count--;
            hasFailures = true;
            notifyResult();
        }
        
        @Override
        public void onUnsubscribeEventSucceeded(@NonNull SubscriptionApi api,
                                                @NonNull String eventId,
                                                @NonNull String requestKey) {
            count--;
            notifyResult();
        }
        
        @Override
        public void onUnsubscribeEventFailed(@NonNull SubscriptionApi api,
                                             @NonNull String eventId, Exception e) {
            count--;
            hasFailures = true;
            notifyResult();
        }
        
        @Override
        public void onSubscribeGroupsSucceeded(@NonNull SubscriptionApi api,
                                               @NonNull Set<String> groupIds,
                                               @NonNull String requestKey) {
            count -= groupIds.size();
            notifyResult();
        }
    
        @Override
        public void onSubscribeGroupsFailed(@NonNull SubscriptionApi api,
                                            @NonNull Set<String> groupIds, Exception e) {
            count -= groupIds.size();
            hasFailures = true;
            notifyResult();
        }
    
        @Override
        public void onUnsubscribeGroupsSucceeded(@NonNull SubscriptionApi api,
                                                 @NonNull Set<String> groupIds,
                                                 @NonNull String requestKey) {
            count -= groupIds.size();
            notifyResult();
        }
    
        @Override
        public void onUnsubscribeGroupsFailed(@NonNull SubscriptionApi api,
                                              @NonNull Set<String> groupIds, Exception e) {
            count -= groupIds.size();
            hasFailures = true;
            notifyResult();
        }
    }
    
    /**
     * An adapter to display all available groups and their subscription state.
     */
    private static class GroupsAdapter extends BaseAdapter {
        
        //region - Constants
        private static final String STATE_KEY_GROUP_NAMES = "StateKey.groupNames";
        /**
         * Bundle keys for the adapter's group arrays and its two subscription sets.
         */
        private static final String STATE_KEY_GROUP_IDS = "StateKey.groupIds";
        private static final String STATE_KEY_ORIGINAL_SUBSCRIPTIONS =
                "StateKey.originalSubscriptions";
        private static final String STATE_KEY_EDITED_SUBSCRIPTIONS =
                "StateKey.editedSubscriptions";
        //endregion
        
        private String[] groupNames;
        /**
         * Parallel to groupNames: the same index holds the id and the name of one group.
         */
        private String[] groupIds;
        /**
         * Ids subscribed at load time, limited to available groups. Done diffs against this set.
         */
        private Set<String> originalSubscriptions;
        /**
         * Working copy that the checkboxes show and edit; it starts as a copy of
         * originalSubscriptions.
         */
        private Set<String> editedSubscriptions;
        private boolean selectionEnabled;
    
        //region - Lifecycle
        public GroupsAdapter(Bundle savedInstanceState) {
            // Missing keys leave fields null, so isDataReady stays false and the activity queries
            // again.
            if (null != savedInstanceState) {
                groupNames = savedInstanceState.getStringArray(STATE_KEY_GROUP_NAMES);
                groupIds = savedInstanceState.getStringArray(STATE_KEY_GROUP_IDS);
                if (savedInstanceState.containsKey(STATE_KEY_ORIGINAL_SUBSCRIPTIONS)) {
                    originalSubscriptions = new StringSet(
                            savedInstanceState.getStringArrayList(
                                    STATE_KEY_ORIGINAL_SUBSCRIPTIONS));
                }
                if (savedInstanceState.containsKey(STATE_KEY_EDITED_SUBSCRIPTIONS)) {
                    editedSubscriptions = new StringSet(
                            savedInstanceState.getStringArrayList(
                                    STATE_KEY_EDITED_SUBSCRIPTIONS));
                }
            }
        }
    
        public void onSaveInstanceState(Bundle outState) {
            // Only non-null fields are saved. The sets are copied into ArrayLists because the
            // bundle stores string lists, not sets.
            if (null != groupNames) {
                outState.putStringArray(STATE_KEY_GROUP_NAMES, groupNames);
            }
            if (null != groupIds) {
                outState.putStringArray(STATE_KEY_GROUP_IDS, groupIds);
            }
            if (null != originalSubscriptions) {
                outState.putStringArrayList(STATE_KEY_ORIGINAL_SUBSCRIPTIONS,
                        new ArrayList<>(originalSubscriptions));
            }
            if (null != editedSubscriptions) {
                outState.putStringArrayList(STATE_KEY_EDITED_SUBSCRIPTIONS,
                        new ArrayList<>(editedSubscriptions));
            }
        }
    
        public void enableSelection(boolean value) {
            selectionEnabled = value;
            notifyDataSetChanged();
        }
    
        public boolean isSelectionEnabled() {
            return selectionEnabled;
        }
    
        /**
         * Returns {@code true} when the data has been set so {@link #setData(Map, Set)} is not
         * required.
         */
        public boolean isDataReady() {
            // originalSubscriptions is not checked here; setData and the restore path set it
            // together with the other fields.
            return groupNames != null && groupIds != null && editedSubscriptions != null;
        }
        //endregion
        
        //region - Data
        /**
         * Sets the data for this adapter.
         *
         * @param availableGroups A map of all groups where keys are IDs and values are names.
         * @param subscribedGroupIds IDs of the groups currently subscribed to.
         */
        public void setData(@NonNull Map<String, String> availableGroups,
                            @NonNull Set<String> subscribedGroupIds) {
            // The array order follows the map's keySet iteration order.
            int count = availableGroups.size();
            groupNames = new String[count];
            groupIds = new String[count];
            originalSubscriptions = new StringSet();
            int index = 0;
            for (String id : availableGroups.keySet()) {
                groupNames[index] = availableGroups.get(id);
                groupIds[index] = id;
                // Subscribed ids that are not in availableGroups are dropped. For example,
                // available {a, b} and subscribed {b, c} give original {b}.
                if (subscribedGroupIds.contains(id)) {
                    originalSubscriptions.add(id);
                }
                index++;
            }
        
            editedSubscriptions = new StringSet(originalSubscriptions);
            notifyDataSetChanged();
        }
    
        public boolean hasSubscribedToGroup(@NonNull String id) {
            return editedSubscriptions != null && editedSubscriptions.contains(id);
        }
    
        public void setGroupSubscription(@NonNull String groupId, boolean subscribed) {
            if (subscribed) {
                // Created lazily so a subscription can be recorded even before data exists.
                if (editedSubscriptions == null) editedSubscriptions = new StringSet();
                editedSubscriptions.add(groupId);
            } else if (editedSubscriptions != null) {
                editedSubscriptions.remove(groupId);
            }
        
            // Redraws only once data is set, because getCount returns 0 before that.
            if (isDataReady()) {
                notifyDataSetChanged();
            }
        }
    
        public Set<String> getEditedSubscriptions() {
            return this.editedSubscriptions;
        }
    
        public void clearSubscribedGroupIds() {
            if (null != editedSubscriptions) editedSubscriptions.clear();
            if (isDataReady()) {
                notifyDataSetChanged();
            }
        }
        
        /**
         * @return Group IDs that are checked but were not subscribed to initially.
         */
        public Set<String> getNewSubscriptions() {
            StringSet result = new StringSet();
        
            // Computes edited minus original; both sets must already be set. For example, original
            // {b, d} and edited {d, e} give {e}.
            for (String id : editedSubscriptions) {
                if (!originalSubscriptions.contains(id)) result.add(id);
            }
        
            return result;
        }
        
        /**
         * @return Group IDs that were subscribed to initially, remain available AND are no longer
         * checked.
         */
        public Set<String> getNewUnsubscriptions() {
            // Computes original minus edited, keeping only ids still in groupIds. With the same
            // example, original {b, d} and edited {d, e} give {b}.
            StringSet result = new StringSet();
            StringSet currentGroupIds = new StringSet();
            Collections.addAll(currentGroupIds, groupIds);
            
            for (String id : originalSubscriptions) {
                if (!editedSubscriptions.contains(id) && currentGroupIds.contains(id)) {
                    result.add(id);
                }
            }
        
            return result;
        }
        //endregion
        
        //region - Adapter
        @Override
        public int getCount() {
            // The list stays empty until all data needed for the rows is present.
            return isDataReady() ? groupIds.length : 0;
        }
    
        @Override
        public Object getItem(int position) {
            // The item is the group id string, which the activity's click handler casts back to a
            // String.
            return groupIds[position];
        }
    
        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.activity_manage_subscriptions_list_item, parent, false);
                // Making the row non-focusable lets the ListView's item click listener receive
                // taps instead of the checkbox handling them itself.
                convertView.setFocusable(false);
                convertView.setFocusableInTouchMode(false);
            }
        
            // The item layout's root must be a CheckBox, or this cast fails.
            CheckBox checkBox = (CheckBox)convertView;
            // Rows are disabled while the event is unfollowed. The checked state is taken from the
            // edited set, not from the original.
            checkBox.setEnabled(selectionEnabled);
            checkBox.setText(groupNames[position]);
            checkBox.setChecked(hasSubscribedToGroup(groupIds[position]));
        
            return convertView;
        }
        //endregion
    }
    //endregion
}
