/*
 * Lets the user write a feed entry, optionally mark it sticky with a link, attach media, and post
 * it to the feed plus any chosen groups. Recipients live in three parallel arrays whose index 0 is
 * always the feed from the launching intent; the user's groups are appended once the users source
 * loads them. Attachments are held in one list that mixes in-flight processor requests with
 * finished attachment lists, and a preview adapter renders that list. Sending issues one RoboSpice
 * request per selected recipient, each tracked by a DeliveryListener keyed by a cache key, so
 * pending deliveries can be re-attached after recreation. The activity finishes with the recipient
 * ids once the last delivery callback empties the listener list.
 */
package com.valrenex.blast.feed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.blast.R;
import com.valrenex.blast.feed.robospice.request.NewFeedEntryRequestBuilder;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.media.RecordVideoActivity;
import com.valrenex.tokknox.media.RecordVoiceActivity;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.ui.AddAttachmentDialog;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.ui.AttachMediaView;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.lucasr.twowayview.TwoWayView;

/**
 * Compose screen that acts as the listener for the attachment source dialog, the attachment
 * processor, the recipient dialog and the discard confirmation dialog.
 */
public class ComposeFeedEntryActivity extends TokKnoxActivity implements
        AddAttachmentDialog.OnSourceSelectedListener,
        AttachmentProcessor.ResultListener,
        ChooseRecipientDialog.OnRecipientChosenListener,
        AlertDialogFragment.OnClickListener {
    private static final String TAG = "ComposeFeedEntryAct";

    /**
     * Bundle keys under which the recipient arrays, the failure count and the pending request
     * cache keys survive recreation.
     */
    private static final String STATE_KEY_GROUP_NAMES = "StateKey.groupNames";
    private static final String STATE_KEY_GROUP_IDS = "StateKey.groupIds";
    private static final String STATE_KEY_SELECTIONS = "StateKey.selections";
    private static final String STATE_KEY_SEND_FAILURE_COUNT = "StateKey.failCount";
    private static final String STATE_KEY_REQ_CACHE_KEYS = "StateKey.spiceReqCacheKeys";

    /**
     * Intent extras: the feed id arrives with the launch, and the ids of the groups posted to are
     * returned in the result intent.
     */
    public static final String EXTRA_FEED_ID = "Extras.feedId";
    public static final String EXTRA_RECIPIENT_FEED_IDS = "Extras.recFeedIds";

    /**
     * Each delivery's cache key is this prefix followed by the group id, and sendToGroup recovers
     * the group id by stripping the prefix off again.
     */
    private static final String REQ_CACHE_KEY_PREFIX = "NewFeedEntry_";

    /**
     * Request codes that onActivityResult uses to tell apart the photo, voice, video and gallery
     * results.
     */
    private static final int ACTIVITY_REQ_TAKE_PHOTO = 1;
    private static final int ACTIVITY_REQ_RECORD_VOICE = 2;
    private static final int ACTIVITY_REQ_RECORD_VIDEO = 3;
    private static final int ACTIVITY_REQ_PICK_FROM_GALLERY = 4;

    private static final String STATE_KEY_ATTACHMENT_FILE_URI = "StateKey.AttachmentFileUri";

    private UsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;

    private TextView toText;
    private View toButton;
    private View.OnClickListener toButtonClickListener;
    private EditText messageEditText;
    private EditText stickyUrlLink;
    private Switch stickySwitch;
    private TwoWayView attachmentPreviewList;
    private View attachmentPreviewListSeparator;

    /**
     * Parallel arrays indexed alike: entry 0 is the feed itself and entries 1..n are the loaded
     * groups, so all three must always have the same length.
     */
    private String[] groupNames;
    private String[] groupIds;
    private boolean[] selections;
    /**
     * Number of deliveries that failed in the current send; it is reported and reset once the last
     * pending delivery completes.
     */
    private int deliveryFailureCount;

    /**
     * Target file for the camera app; it is saved in state because the activity may be recreated
     * while the camera is open.
     */
    private Uri attachFileUri;
    /**
     * Holds AttachmentProcessor.Request items while they are still processing and AttachmentsList
     * items once they are ready; null until the first attachment is added.
     */
    private List<Object> attachments;

    /**
     * Runs the delivery requests; it is started in onStart and stopped in onStop, so requests are
     * executed and listeners attached only while the activity is started.
     */
    private SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);
    /**
     * One listener per delivery still in flight; an empty list after a callback means the whole
     * send has completed.
     */
    private List<DeliveryListener> reqListeners;

    /**
     * Turns captured or picked media into uploadable attachment lists asynchronously and reports
     * back through onRequestSucceeded and onRequestFailed.
     */
    private AttachmentProcessor attProcessor;

    // preview list
    private PreviewAdapter previewAdapter;

    /**
     * Builds the views and listeners, then either starts with only the feed as recipient or
     * restores recipients, pending deliveries and attachments from the saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compose_feed_entry);
        setUpAppBar(R.id.appBar);

        toText = (TextView) findViewById(R.id.toText);
        toButton = findViewById(R.id.toButton);

        messageEditText = (EditText) findViewById(R.id.message);

        stickyUrlLink = (EditText) findViewById(R.id.urlLink);
        stickySwitch = (Switch) findViewById(R.id.stickyIndicator);
        stickySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sticky entries go to the feed only, so checking the switch shows the link field
                // and clears every group selection from index 1 up; unchecking hides the field and
                // empties the link.
                if (isChecked) {
                    stickyUrlLink.setVisibility(View.VISIBLE);
                    // deselect all groups except the feed
                    for (int i= selections.length-1; i>=1; i--) {
                        selections[i] = false;
                    }
                    updateToField();
                } else {
                    stickyUrlLink.setVisibility(View.GONE);
                    stickyUrlLink.setText(null);
                }
            }
        });

        toButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the current arrays and reports the new selection through
                // onRecipientChosen.
                ChooseRecipientDialog
                        .newInstance(groupNames, groupIds, selections)
                        .show(getSupportFragmentManager(), "ChooseRecipientDialog");
            }
        };
        toButton.setOnClickListener(toButtonClickListener);

        attachmentPreviewListSeparator = findViewById(R.id.attachmentListSeparator);
        attachmentPreviewList = (TwoWayView) findViewById(R.id.attachmentList);
        attachmentPreviewList.setItemMargin(getResources()
                .getDimensionPixelSize(R.dimen.activity_element_spacing));

        attProcessor = new AttachmentProcessor(this);
        attProcessor.setResultListener(this);

        // The processor gets the saved state before the attachments are restored below, because
        // StateUtils.load looks requests up through this processor by key.
        attProcessor.onCreate(savedInstanceState);

        // users API
        usersSource = new SpiceUsersSource(this);
        // When the groups are not cached the source is asked to load them again, so the result
        // still arrives through onGroupsLoaded or onGroupsFailedToLoad.
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onGroupsLoaded(UsersSource source, GroupsList groups) {
                ComposeFeedEntryActivity.this.onGroupsLoaded(groups);
            }

            @Override
            public void onGroupsNotFoundInCache(UsersSource source) {
                source.loadGroups(false);
            }

            @Override
            public void onGroupsFailedToLoad(@NonNull UsersSource source, Exception error) {
                ComposeFeedEntryActivity.this.onGroupsFailedToLoad();
            }
        };

        // A fresh start has a single recipient, the feed named by EXTRA_FEED_ID, selected by
        // default; groups are added later by onGroupsLoaded.
        if (null == savedInstanceState) {
            groupNames = new String[] {
                    getString(R.string.activity_compose_feed_entry_feed_group_name)
            };
            groupIds = new String[]{ getIntent().getStringExtra(EXTRA_FEED_ID) };
            selections = new boolean[] { true };
        } else {
            groupNames = savedInstanceState.getStringArray(STATE_KEY_GROUP_NAMES);
            groupIds = savedInstanceState.getStringArray(STATE_KEY_GROUP_IDS);
            selections = savedInstanceState.getBooleanArray(STATE_KEY_SELECTIONS);
            attachFileUri = savedInstanceState.getParcelable(STATE_KEY_ATTACHMENT_FILE_URI);
            deliveryFailureCount = savedInstanceState.getInt(STATE_KEY_SEND_FAILURE_COUNT);

            // recover pending delivery listeners
            ArrayList<String> keys = savedInstanceState.getStringArrayList(STATE_KEY_REQ_CACHE_KEYS);
            // Only cache keys were saved, so fresh DeliveryListeners are built from them; onStart
            // re-attaches each one to its still-pending request.
            if (null != keys) {
                reqListeners = new ArrayList<>();
                for (String key : keys) {
                    reqListeners.add(new DeliveryListener(key));
                }
            }

            // recover attachment builders
            attachments = StateUtils.load(savedInstanceState, attProcessor);
            // The adapter is created only when something was restored; otherwise addAttachment or
            // addProcessingAttachment creates it on the first attachment.
            if (null != attachments && attachments.size() > 0) {
                createAdapter();
                togglePreviewListVisibility();
            }
        }

        // Runs on both paths so the recipient text and the visibility of the chooser button match
        // the arrays.
        updateToField();
    }

    /**
     * Saves everything onCreate restores; the cache keys and attachments are written only when
     * present, and onCreate treats their absence as none.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        attProcessor.onSaveInstanceState(outState);

        // save cache keys of pending deliveries
        if (null != reqListeners && reqListeners.size() > 0) {
            // The listeners themselves cannot be saved, so only their cache keys are stored.
            ArrayList<String> keys = new ArrayList<>();
            for (DeliveryListener l : reqListeners) {
                keys.add(l.getRequestCacheKey());
            }
            outState.putStringArrayList(STATE_KEY_REQ_CACHE_KEYS, keys);
        }

        if (null != attachFileUri) {
            outState.putParcelable(STATE_KEY_ATTACHMENT_FILE_URI, attachFileUri);
        }

        // save attachments in list if any
        if (null != attachments && attachments.size() > 0) {
            StateUtils.save(attachments, outState);
        }

        outState.putStringArray(STATE_KEY_GROUP_NAMES, groupNames);
        outState.putStringArray(STATE_KEY_GROUP_IDS, groupIds);
        outState.putBooleanArray(STATE_KEY_SELECTIONS, selections);
        outState.putInt(STATE_KEY_SEND_FAILURE_COUNT, deliveryFailureCount);
    }

    /**
     * Listens to the users source, starts the spice manager and re-attaches pending deliveries
     * before any new work is issued.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // observe users source
        usersSource.addListener(usersSourceListener);
        ((SpiceUsersSource) usersSource).start();

        spiceMgr.start(this);
        if (null != reqListeners && reqListeners.size() > 0) {
            for (DeliveryListener l : reqListeners) {
                // addListenerIfPending calls onRequestNotFound when the request is no longer
                // running, and the listener then reads the finished result from the cache.
                spiceMgr.addListenerIfPending(Message.class, l.getRequestCacheKey(), l);
            }
        }

        attProcessor.onStart();

        // A length of 1 means only the feed is known, so the groups are loaded; after a restore
        // that already holds groups no reload happens.
        if (1 == groupIds.length) {
            usersSource.loadGroups(false);
        }
    }

    /**
     * Undoes onStart: the processor and spice manager are stopped and the users source listener is
     * detached before the superclass stops.
     */
    @Override
    protected void onStop() {
        attProcessor.onStop();

        spiceMgr.shouldStop();

        // remove users source listener
        ((SpiceUsersSource) usersSource).stop();
        usersSource.removeListener(usersSourceListener);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when text, a link or at least one attachment would be lost;
        // an empty form closes at once.
        if (StringUtils.isNotBlank(messageEditText.getText())
                || StringUtils.isNotBlank(stickyUrlLink.getText())
                || (null != attachments && attachments.size() > 0)) {
            AlertDialogFragment
                    .newInstance(R.string.dialog_discard_feed_entry_title,
                            R.string.dialog_discard_feed_entry_message,
                            R.string.action_discard, -1,
                            android.R.string.cancel)
                    .show(getSupportFragmentManager(), "DiscardDialog");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // The discard dialog is identified by its title resource, and only its positive button
        // closes the activity.
        if (R.string.dialog_discard_feed_entry_title == fragment.getTitleResId()
                && DialogInterface.BUTTON_POSITIVE == which) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_activity_compose_feed_entry, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem sendMi = menu.findItem(R.id.action_send);
        // Send stays hidden while any attachment is still processing; the callers run
        // supportInvalidateOptionsMenu after each change so this is evaluated again.
        sendMi.setVisible(!isWaitingForAttachmentRequest());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (R.id.action_send == item.getItemId()) {
            onSendButtonClicked();

        } else if (R.id.action_attach == item.getItemId()) {
            onAttachButtonClicked();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Rebuilds the arrays as the feed at index 0 followed by the loaded groups, keeping only the
     * feed's selection; for example 3 groups give arrays of length 4 with indices 1 to 3
     * unselected. An empty group list leaves the arrays unchanged.
     */
    private void onGroupsLoaded(GroupsList groups) {
        int count;
        if ((count = groups.size()) > 0) {
            String[] newNames = new String[count + 1];
            String[] newIds = new String[count + 1];
            boolean[] newSelections = new boolean[count + 1];
            newNames[0] = groupNames[0];
            newIds[0] = groupIds[0];
            newSelections[0] = selections[0];

            // fill in
            Group g;
            for (int i = 1; i <= count; i++) {
                g = groups.get(i - 1);
                newNames[i] = g.getDisplayName();
                newIds[i] = g.getId();
            }

            // assign new
            groupNames = newNames;
            groupIds = newIds;
            selections = newSelections;
        }

        // A load retried after a failure gives the recipient chooser back.
        toButton.setEnabled(true);
        toButton.setOnClickListener(toButtonClickListener);
        updateToField();
        updateStickySwitch();
    }

    /**
     * Without groups the recipient chooser is disabled, and the snackbar action retries the load.
     */
    private void onGroupsFailedToLoad() {
        toButton.setEnabled(false);
        toButton.setOnClickListener(null);

        ProgressUtils.showError(this, R.string.error_msg_load_entry_recipients,
                R.string.action_retry, new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        usersSource.loadGroups(false);
                    }
                });
    }

    /**
     * Joins the names of the selected recipients with ", " and trims the trailing separator; for
     * example names {Feed, A, B} with selections {true, false, true} give "Feed, B".
     */
    private void updateToField() {
        StringBuilder sb = new StringBuilder();

        int count = selections.length;
        for (int i = 0; i < count; i++) {
            if (selections[i]) {
                sb.append(groupNames[i]).append(", ");
            }
        }
        if (sb.length() > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }

        toText.setText(sb.toString());

        // allow selection only if there is at least one other group
        toButton.setVisibility(selections.length > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Scans only indices 1 and up; unchecking the switch fires its listener, which hides and
     * clears the link field.
     */
    private void updateStickySwitch() {
        // if one of the groups besides the feed is selected, uncheck the switch
        for (int i=selections.length-1; i>=1; i--) {
            if (selections[i]) {
                stickySwitch.setChecked(false);
                break;
            }
        }
    }

    /**
     * Takes over the dialog's selection array; when everything was deselected the feed at index 0
     * is re-selected so a send always has a recipient.
     */
    @Override
    public void onRecipientChosen(@NonNull ChooseRecipientDialog dialog,
                                  @NonNull String[] groupIds, @NonNull boolean[] selections) {
        this.selections = selections;

        // at least one group must be selected, so select the feed always when they
        // all get deselected
        boolean hasSelected = false;
        for (int i = 0, count=selections.length;
             !hasSelected && i < count;
             i++) {
            if (selections[i]) {
                hasSelected = true;
            }
        }

        if (! hasSelected) {
            this.selections[0] = true;
        }

        updateToField();
        updateStickySwitch();
    }

    /**
     * Checks the form before sending: a sticky entry needs a non-blank link, and every entry needs
     * either non-blank text or at least one attachment; a failed check shows an error and sends
     * nothing.
     */
    private void onSendButtonClicked() {
        ProgressUtils.dismissCurrentSnackbar();

        String messageText = messageEditText.getText().toString();

        boolean sticky = stickySwitch.isChecked();
        String urlLink = null;
        if (sticky) {
            // a sticky entry requires a url link
            urlLink = stickyUrlLink.getText().toString();
            if (StringUtils.isBlank(urlLink)) {
                ProgressUtils.showError(this, R.string.error_msg_sticky_url_missing);
                return;
            }
        }

        if (StringUtils.isBlank(messageText)
                && (null == attachments || 0 == attachments.size())) {
            ProgressUtils.showError(this,
                    R.string.activity_compose_feed_entry_error_incomplete);
            return;
        }

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
        // The subject is always null from this path.
        send(null, messageText, sticky, urlLink);
    }

    /**
     * Merges all finished attachment lists into one list shared by every recipient; items still
     * processing are skipped, which send never meets because the send action is hidden while any
     * exist.
     */
    private void send(String subject, String messageText, boolean sticky, String urlLink) {
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_new_feed_entry);

        // get attachment list
        AttachmentsList attList = null;
        if (null != attachments && attachments.size() > 0) {
            attList = new AttachmentsList();
            for (Object item : attachments) {
                if (item instanceof AttachmentsList) {
                    attList.addAll((AttachmentsList) item);
                }
            }
        }

        // issue a request for each feed when it is selected
        if (null == reqListeners) {
            reqListeners = new ArrayList<>();
        } else {
            // reset
            reqListeners.clear();
        }

        // create a delivery listener for each selected group
        for (int i = selections.length - 1; i >= 0; i--) {
                // The previous listener list was cleared above, so it ends up holding exactly one
                // listener per currently selected recipient, added from the highest index down.
                if (selections[i]) {
                    reqListeners.add(new DeliveryListener(REQ_CACHE_KEY_PREFIX + groupIds[i]));
                }
            }

        // fire off requests
        for (DeliveryListener l : reqListeners) {
            // Every listener is in the list before any request fires, so a callback that empties
            // the list can only come from the last delivery to finish.
            sendToGroup(l, subject, messageText, sticky, urlLink, attList);
        }
    }

    /**
     * Delivers the entry to one group under the listener's cache key, after clearing any result
     * left under that key by an earlier send.
     */
    private void sendToGroup(DeliveryListener listener, String subject, String messageText,
                             boolean sticky, String urlLink, AttachmentsList attList) {
        // get group id from the cache key
        String reqCacheKey = listener.getRequestCacheKey();
        // Inverse of the key built in send: "NewFeedEntry_" + "42" becomes "42" after skipping the
        // prefix's 13 characters.
        String groupId = reqCacheKey.substring(REQ_CACHE_KEY_PREFIX.length());

        // remove from cache
        Future<?> f = spiceMgr.removeDataFromCache(Message.class, reqCacheKey);
        // Waits at most one second for the cache removal; a timeout or failure is only printed and
        // the request is still sent.
        try {
            f.get(1, TimeUnit.SECONDS);
        } catch (Exception ex) { ex.printStackTrace(); }

        // The builder always gets the sticky flag and link; urlLink is null when the entry is not
        // sticky.
        NewFeedEntryRequestBuilder reqBuild = new NewFeedEntryRequestBuilder(groupId)
                .subject(subject)
                .message(messageText)
                .sticky(sticky, urlLink);

        if (attList != null) {
            reqBuild.attachments(attList);
        }

        // ALWAYS_EXPIRED makes the request run on the network instead of answering from the cache,
        // while its result is still stored under the key for onRequestNotFound to read.
        spiceMgr.execute(reqBuild.build(), reqCacheKey, DurationInMillis.ALWAYS_EXPIRED, listener);
    }

    /**
     * Routes the outcome of one delivery, identified by its cache key, back to the activity; the
     * key is also what is saved and restored across recreation.
     */
    private class DeliveryListener implements PendingRequestListener<Message> {
        private String reqCacheKey;

        public DeliveryListener(String reqCacheKey) {
            this.reqCacheKey = reqCacheKey;
        }

        public String getRequestCacheKey() {
            return reqCacheKey;
        }

        /**
         * Reached when the request is no longer pending at re-attachment; ALWAYS_RETURNED returns
         * whatever is cached regardless of age, and a missing result arrives as null in
         * onRequestSuccess.
         */
        @Override
        public void onRequestNotFound() {
            // fish out the result
            spiceMgr.getFromCache(Message.class, reqCacheKey,
                    DurationInMillis.ALWAYS_RETURNED, this);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (null != spiceException) {
                spiceException.printStackTrace();
            }
            onNewMessageFailedToSend(reqCacheKey);
        }

        @Override
        public void onRequestSuccess(Message message) {
            // A null message means nothing was cached for the key, so it is counted as a failed
            // delivery.
            if (null != message) {
                onNewMessageSent(reqCacheKey);
            } else {
                TokKnoxLog.w(TAG, "Cache key %s found for api request "
                        + "but result not found. Treat as error.", reqCacheKey);
                onRequestFailure(null);
            }
        }
    }

    /**
     * Drops the first listener whose cache key matches; an unknown key leaves the list unchanged.
     */
    private void removeListener(String requestKey) {
        // find the listener and remove it
        DeliveryListener target = null;
        for (DeliveryListener l : reqListeners) {
            if (StringUtils.equals(l.getRequestCacheKey(), requestKey)) {
                target = l;
                break;
            }
        }
        if (null != target)
            reqListeners.remove(target);
    }

    /**
     * Handles one successful delivery; only when no deliveries remain does it close the progress
     * dialog and finish, or, when an earlier delivery failed, report the failures instead.
     */
    private void onNewMessageSent(String requestKey) {
        removeListener(requestKey);

        if (0 == reqListeners.size()) {
            if (deliveryFailureCount > 0) {
                // An earlier delivery failed: report as when the last one fails. That call
                // counts one more failure, so one is taken off first.
                deliveryFailureCount--;
                onNewMessageFailedToSend(requestKey);
                return;
            }
            ProgressUtils.dismissProgressDialog(this);

            ArrayList<String> recipients = new ArrayList<>();
            // The result lists the ids of all selected recipients, highest index first, under
            // EXTRA_RECIPIENT_FEED_IDS.
            for (int i = selections.length - 1; i >= 0; i--) {
                if (selections[i]) {
                    recipients.add(groupIds[i]);

                }
            }
            setResult(RESULT_OK,
                    new Intent().putExtra(EXTRA_RECIPIENT_FEED_IDS, recipients));
            finish();
        }
    }

    /**
     * Counts the failure; when it was the last pending delivery the error names how many
     * recipients failed, e.g. two failures give the plural for 2.
     */
    private void onNewMessageFailedToSend(String requestKey) {
        removeListener(requestKey);
        deliveryFailureCount++;

        if (0 == reqListeners.size()) {
            ProgressUtils.dismissProgressDialog(this);

            ProgressUtils.showError(this, String.format(
                    getString(R.string.error_msg_new_feed_entry_format),
                    getResources().getQuantityString(
                            R.plurals.num_recipients,
                            deliveryFailureCount, deliveryFailureCount)));
            // Reset so the next send starts counting from zero.
            deliveryFailureCount = 0;
        }
    }

    private void onAttachButtonClicked() {
        new AddAttachmentDialog().show(getSupportFragmentManager(), "addAttachDlg");
    }

    /**
     * Each source from the dialog starts an activity whose result arrives in onActivityResult.
     */
    @Override
    public void onSourceSelected(AddAttachmentDialog dialog, int source) {
        switch (source) {
            case SOURCE_VOICE:
                startActivityForResult(
                        new Intent(this, RecordVoiceActivity.class),
                        ACTIVITY_REQ_RECORD_VOICE);
                break;

            case SOURCE_PHOTO:
                File tempDir = null;
                try {
                    tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(this);
                } catch (Exception e) { e.printStackTrace(); }

                if (null == tempDir) {
                    ProgressUtils.showError(this, R.string.error_msg_access_temp_dir);
                    return;
                }
                // The photo goes to a new file in the temporary directory named by the current
                // time in milliseconds, and the URI is kept for onActivityResult.
                attachFileUri = Uri.fromFile(new File(tempDir, System.currentTimeMillis() + ".jpg"));
                Intent imgCapIt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, attachFileUri);

                // Only launched when some app can handle image capture; otherwise the URI is
                // cleared and an error is shown.
                if (getPackageManager().queryIntentActivities(imgCapIt, 0).size() > 0) {
                    startActivityForResult(imgCapIt, ACTIVITY_REQ_TAKE_PHOTO);
                } else {
                    ProgressUtils.showError(this, R.string.error_msg_take_photo);
                    attachFileUri = null;
                    return;
                }
                break;

            case SOURCE_VIDEO:
                startActivityForResult(
                        new Intent(this, RecordVideoActivity.class),
                        ACTIVITY_REQ_RECORD_VIDEO);
                break;

            case SOURCE_GALLERY:
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"}),
                        ACTIVITY_REQ_PICK_FROM_GALLERY);
                break;
        }
    }

    /**
     * Photo, video and gallery results go to the processor and appear as processing placeholders,
     * while a voice recording becomes a finished attachment list at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AttachmentProcessor.Request attReq;

        switch (requestCode) {
            case ACTIVITY_REQ_TAKE_PHOTO:
                // The stored URI is cleared afterwards on every photo result, whether it succeeded
                // or was cancelled.
                if (RESULT_OK == resultCode) {
                    if (null != attachFileUri) {
                        // process image for upload
                        addProcessingAttachment(attProcessor.addImageAttachment(attachFileUri));
                        supportInvalidateOptionsMenu();
                    } else {
                        TokKnoxLog.e(TAG,
                                "Missing attachment file URI. Cannot locate the newly taken photo!");
                    }
                }
                // reset the file uri
                attachFileUri = null;
                break;

            case ACTIVITY_REQ_RECORD_VOICE:
                if (RESULT_OK == resultCode) {
                    // The format and duration are read from the recorder's result extras; the
                    // duration defaults to 0 when absent.
                    addAttachment(attProcessor
                            .addAudioAttachment(data.getData(),
                                    data.getStringExtra("RecordVoiceActivity.Format"),
                                    data.getLongExtra("RecordVoiceActivity.DurationMs", 0)));
                }
                break;

            case ACTIVITY_REQ_RECORD_VIDEO:
                if (RESULT_OK == resultCode) {
                    addProcessingAttachment(attProcessor.addVideoAttachment(data.getData()));
                    supportInvalidateOptionsMenu();
                }
                break;

            case ACTIVITY_REQ_PICK_FROM_GALLERY:
                if (RESULT_OK == resultCode) {
                    // A null request from the processor means the picked content is not a
                    // supported attachment.
                    if (null != (attReq = attProcessor.addGalleryAttachment(data.getData()))) {
                        addProcessingAttachment(attReq);
                        supportInvalidateOptionsMenu();

                    } else {
                        ProgressUtils.showError(this,
                                R.string.error_msg_unsupported_message_attachment);
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    /**
     * Binds a new adapter; it reads the attachments field directly, so it needs no data of its
     * own.
     */
    private void createAdapter() {
        previewAdapter = new PreviewAdapter();
        attachmentPreviewList.setAdapter(previewAdapter);
    }

    /**
     * The list and its separator are shown only when at least one attachment exists; the separator
     * may be absent from the layout, hence the null check.
     */
    private void togglePreviewListVisibility() {
        int visibility = View.GONE;
        if (null != attachments && attachments.size() > 0) {
            visibility = View.VISIBLE;
        }
        attachmentPreviewList.setVisibility(visibility);
        if (null != attachmentPreviewListSeparator) {
            attachmentPreviewListSeparator.setVisibility(visibility);
        }
    }

    /**
     * Swaps the finished list in for its placeholder; false means the user deleted the placeholder
     * while it was processing, and the result is then dropped.
     */
    @Override
    public void onRequestSucceeded(@NonNull AttachmentProcessor processor,
                                   @NonNull AttachmentProcessor.Request request,
                                   @NonNull AttachmentsList attachments) {
        if (!replaceProcessingAttachment(request, attachments)) {
            TokKnoxLog.i(TAG, "Attachment has already been removed before its processing finished.");
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Removes the placeholder of a failed request and reports the error; the menu is refreshed so
     * send can reappear.
     */
    @Override
    public void onRequestFailed(@NonNull AttachmentProcessor processor,
                                @NonNull AttachmentProcessor.Request request,
                                Exception error) {
        if (!removeProcessingAttachment(request)) {
            TokKnoxLog.i(TAG, "Attachment has already been removed before its processing finished.");
        }
        ProgressUtils.showError(this, R.string.error_msg_new_message_attachment);
        supportInvalidateOptionsMenu();
    }

    /**
     * Appends a finished attachment list, creating the list and adapter on first use.
     */
    private void addAttachment(@NonNull AttachmentsList attachments) {
        if (null == this.attachments) {
            this.attachments = new ArrayList<>();
        }
        this.attachments.add(attachments);

        if (null == previewAdapter) {
            createAdapter();
        } else {
            previewAdapter.notifyDataSetChanged();
        }
        togglePreviewListVisibility();
    }

    /**
     * Appends a processing placeholder the same way; its presence hides the send action until it
     * is replaced or removed.
     */
    public void addProcessingAttachment(@NonNull AttachmentProcessor.Request request) {
        if (null == this.attachments) {
            this.attachments = new ArrayList<>();
        }
        this.attachments.add(request);

        if (null == previewAdapter) {
            createAdapter();
        } else {
            previewAdapter.notifyDataSetChanged();
        }
        togglePreviewListVisibility();
    }

    /**
     * Returns whether a placeholder for the request was found and replaced.
     */
    public boolean replaceProcessingAttachment(@NonNull AttachmentProcessor.Request request,
                                               @NonNull AttachmentsList attachments) {
        // find request
        int pos = getPositionOfRequest(request);
        boolean replaced = false;
        if (-1 != pos) {
            // Removing and inserting at the same index keeps the attachment in the place the user
            // saw it.
            this.attachments.remove(pos);
            this.attachments.add(pos, attachments);
            previewAdapter.notifyDataSetChanged();
            replaced = true;
        }
        return replaced;
    }

    /**
     * Returns whether a placeholder for the request was found and removed; the preview list is
     * hidden again if it was the last item.
     */
    public boolean removeProcessingAttachment(@NonNull AttachmentProcessor.Request request) {
        // find request
        int pos = getPositionOfRequest(request);
        boolean removed = false;
        if (-1 != pos) {
            this.attachments.remove(pos);
            previewAdapter.notifyDataSetChanged();
            togglePreviewListVisibility();
            removed = true;
        }
        return removed;
    }

    /**
     * Removes a finished attachment list by equality and refreshes the preview; returns false when
     * it was not in the list.
     */
    public boolean removeAttachment(@NonNull AttachmentsList attachments) {
        boolean removed = false;
        if (this.attachments.remove(attachments)) {
            previewAdapter.notifyDataSetChanged();
            togglePreviewListVisibility();
            removed = true;
        }
        return removed;
    }


    /**
     * Finds the placeholder by request key rather than by identity; returns -1 when absent or when
     * no attachments exist.
     */
    private int getPositionOfRequest(@NonNull AttachmentProcessor.Request request) {
        int pos = -1;
        if (null != attachments && attachments.size() > 0) {
            int i = 0;
            for (Object item : attachments) {
                if (item instanceof AttachmentProcessor.Request &&
                        StringUtils.equals(((AttachmentProcessor.Request) item).getKey(), request.getKey())) {
                    pos = i;
                    break;
                }
                i++;
            }
        }
        return pos;
    }

    /**
     * True while at least one attachment in the list is still a processing request.
     */
    private boolean isWaitingForAttachmentRequest() {
        boolean waiting = false;
        if (null != attachments && attachments.size() > 0) {
            for (Object item : attachments) {
                if (item instanceof AttachmentProcessor.Request) {
                    waiting = true;
                    break;
                }
            }
        }
        return waiting;
    }

    /**
     * Shows one AttachMediaView per item in the attachments list, reusing views passed back as
     * convertView.
     */
    private class PreviewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return null == attachments ? 0 : attachments.size();
        }

        @Override
        public Object getItem(int position) {
            return attachments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new view gets a delete listener that reads the item back from the view's tag, so a
         * recycled view always removes the item it currently shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                AttachMediaView v = new AttachMediaView(parent.getContext());
                v.setOnAttachMediaActionListener(new AttachMediaView.OnAttachMediaActionListener() {
                    @Override
                    public void onDeleteClick(AttachMediaView attachMediaView) {
                        Object tag = attachMediaView.getTag();
                        if (tag instanceof AttachmentProcessor.Request) {
                            removeProcessingAttachment((AttachmentProcessor.Request) tag);
                        } else if (tag instanceof AttachmentsList) {
                            removeAttachment((AttachmentsList) tag);
                        }
                    }

                    @Override
                    public void onContentClick(AttachMediaView attachMediaView) {
                    }
                });
                convertView = v;
            }

            String mediaType = null;
            Uri previewUri = null;

            Object obj = attachments.get(position);
            // A processing request shows only its media type with no preview image.
            if (obj instanceof AttachmentProcessor.Request) {
                AttachmentProcessor.Request req = (AttachmentProcessor.Request) obj;
                mediaType = req.getMediaType();

            } else if (obj instanceof AttachmentsList) {
                AttachmentsList list = (AttachmentsList) obj;
                // The media type comes from the last element of the list and the preview file from
                // the first; audio gets no preview URI.
                mediaType = list.get(list.size() - 1).getType();
                if (!StringUtils.equalsIgnoreCase("audio", mediaType)) {
                    previewUri = Uri.fromFile(new File(list.get(0).getInfo().getFileName()));
                }
            }

            AttachMediaView attView = (AttachMediaView) convertView;
            attView.setMediaType(mediaType);
            attView.loadPreview(previewUri);
            // The tag is set on every bind because recycled views move between positions.
            attView.setTag(obj);
            return convertView;
        }
    }

    /**
     * Saves the mixed attachments list as two Bundle arrays of equal length, a string per item and
     * a type code per item, and rebuilds it in the same order.
     */
    private static class StateUtils {
        private static final String STATE_KEY_ATT_TYPE = "StateKey.attType";
        private static final String STATE_KEY_ATT_LIST = "StateKey.attList";

        /**
         * Type codes written beside each saved string so load knows how to interpret it; unknown
         * items are skipped on load.
         */
        private static final int ATT_TYPE_UNKNOWN = -1;
        private static final int ATT_TYPE_REQUEST = 0;
        private static final int ATT_TYPE_LIST = 1;

        /**
         * Requests are saved as their key and attachment lists as Gson JSON; an empty list writes
         * nothing, and load then returns null.
         */
        public static void save(@NonNull List<Object> attachments, @NonNull Bundle outState) {
            if (attachments.size() > 0) {
                ArrayList<String> attSpiceReqs = new ArrayList<>(attachments.size());
                Gson gson = null;
                int[] attTypes = new int[attachments.size()];

                int i = 0;
                for (Object obj : attachments) {
                    if (obj instanceof AttachmentProcessor.Request) {
                        AttachmentProcessor.Request req = (AttachmentProcessor.Request) obj;
                        attSpiceReqs.add(req.getKey());
                        attTypes[i] = ATT_TYPE_REQUEST;

                    } else if (obj instanceof AttachmentsList) {
                        if (null == gson) {
                            gson = new Gson();
                        }
                        attSpiceReqs.add(gson.toJson(obj));
                        attTypes[i] = ATT_TYPE_LIST;

                    } else {
                        // An empty placeholder keeps both arrays aligned by index.
                        attSpiceReqs.add("");
                        attTypes[i] = ATT_TYPE_UNKNOWN;
                    }
                    i++;
                }
                outState.putStringArrayList(STATE_KEY_ATT_LIST, attSpiceReqs);
                outState.putIntArray(STATE_KEY_ATT_TYPE, attTypes);
            }
        }

        /**
         * Returns null when nothing was saved, otherwise a list in the original order without the
         * entries that could not be restored.
         */
        public static List<Object> load(@NonNull Bundle savedState, @NonNull final AttachmentProcessor processor) {
            List<Object> attachments = null;

            ArrayList<String> attListKeys = savedState.getStringArrayList(STATE_KEY_ATT_LIST);
            int[] attTypes = savedState.getIntArray(STATE_KEY_ATT_TYPE);
            Gson gson = null;

            // Both arrays are required; if either is missing no attachments are restored.
            if (null != attListKeys && null != attTypes) {
                attachments = new ArrayList<>();
                ((ArrayList) attachments).ensureCapacity(attTypes.length);

                AttachmentProcessor.Request request;

                // Walking from the end and inserting at index 0 rebuilds the original order even
                // when some entries are skipped.
                for (int i = attTypes.length - 1; i >= 0; i--) {
                    switch (attTypes[i]) {
                        case ATT_TYPE_REQUEST:
                            // A request the processor no longer knows is dropped rather than
                            // restored as a placeholder.
                            if (null != (request = processor.findRequest(attListKeys.get(i)))) {
                                attachments.add(0, request);
                            }
                            break;

                        case ATT_TYPE_LIST:
                            if (null == gson) {
                                gson = new Gson();
                            }
                            // Finished lists are rebuilt from their JSON as new AttachmentsList
                            // objects.
                            attachments.add(0, gson.fromJson(attListKeys.get(i), AttachmentsList.class));
                            break;
                    }
                }
            }
            return attachments;
        }
    }
}
