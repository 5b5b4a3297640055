/*
 * Shows one scrollable feed for the party ID passed in the arguments, merged by a FeedAggregator
 * with the feeds of the groups the user subscribes to. onCreate builds the sources, aggregator,
 * listeners and broadcast receivers. onStart starts them, onStop stops them in reverse order, and
 * onResume/onPause register and unregister the receivers. Each aggregator update goes through
 * onDataArrived, which moves a sticky first entry into a banner above the list and hands the rest
 * to the adapter. Attachment downloads (one at a time) and the staff-only delete requests keep
 * their state in fields that are saved and restored, so a recreated fragment can pick up a pending
 * result in onStart.
 */
package com.valrenex.blast.feed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnykov.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.blast.R;
import com.valrenex.blast.feed.model.Feed;
import com.valrenex.blast.feed.model.FeedEntry;
import com.valrenex.blast.feed.robospice.model.SpiceFeedSource;
import com.valrenex.blast.feed.robospice.request.RemoveStickyEntryRequest;
import com.valrenex.blast.feed.widget.FeedAdapter;
import com.valrenex.blast.notification.NewMessageHandlerService;
import com.valrenex.blast.subscription.ManageSubscriptionActivity;
import com.valrenex.blast.subscription.SubscriptionsQuerier;
import com.valrenex.blast.subscription.model.SubscriptionApi;
import com.valrenex.blast.subscription.robospice.SpiceSubscriptionApi;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.DeleteMessagesRequest;
import com.valrenex.tokknox.notification.NewMessageBroadcast;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.widget.LoadMoreButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements SubscriptionsQuerier.Listener so that the subscription query started in onStart can
 * add or drop group feeds in the aggregator through onQueryResult.
 */
public class FeedFragment extends ListFragment implements SubscriptionsQuerier.Listener {
    private static final String TAG = "FeedFragment";

    /**
     * Bundle keys for the tracked attachment download and the pending delete request;
     * onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String STATE_KEY_DOWNLOADING_MEDIA_TYPE = "StateKey.downloadingMediaType";
    private static final String STATE_KEY_DOWNLOADING_ATTACH_NAME = "StateKey.downloadingAttName";
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.reqCacheKey";
    /**
     * Cache keys of the two delete requests; whichever one spiceReqCacheKey holds decides which
     * listener onStart reattaches.
     */
    private static final String REQ_CACHE_KEY_DELETE_ENTRY = "DeleteEntry";
    private static final String REQ_CACHE_KEY_DELETE_STICKY_ENTRY = "DeleteStickyEntry";

    /**
     * Request codes that onActivityResult uses to tell the subscription screen from the compose
     * screen.
     */
    private static final int REQUEST_CODE_MANAGE_SUBSCRIPTIONS = 1;
    private static final int REQUEST_CODE_CREATE_ENTRY = 2;

    private ViewSwitcher viewSwitcher;
    private View stickyBanner;
    private TextView stickyText;
    private ImageView stickyImage;
    private View deleteStickyButton;
    /**
     * Empty Space sized to the banner text's height and used as an extra list header, so that the
     * first row is not covered by the sticky banner; it stays null until the text has been laid
     * out with a non-zero height.
     */
    private View stickyBannerListPadding;

    /**
     * Footer that asks the aggregator for older entries; kept in a field so a recreated view can
     * reuse it.
     */
    private LoadMoreButton loadMoreBtn;

    private PauseOnScrollListener pauseOnScrollListener;
    protected FeedAdapter msgAdapter;
    /**
     * Latest aggregated feed, null until the first aggregator update; the new-message receiver
     * treats null as nothing displayed yet, and handleStickyEntry removes the sticky entry from
     * it.
     */
    private Feed feed;
    private String otherPartyId;
    private FeedAggregator feedAggregator;
    private SpiceFeedSource feedSource;
    /**
     * True while the aggregator still has sources pending; the pull-to-refresh spinner is stopped
     * only once it is false.
     */
    private boolean loadingFeed;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * True once a download was issued by this instance; a name restored from saved state arrives
     * with this false, so onStart issues the download again exactly once.
     */
    private boolean downloadInProgress;
    /**
     * Media type of the tracked download; displayAttachment needs it to choose the MIME type once
     * the file arrives.
     */
    private String downloadingMediaType;
    /**
     * Name of the one tracked attachment download, or null when none; a preview click is ignored
     * while it is set.
     */
    private String downloadingAttachmentName;
    private AttachmentsSource attSource;
    private AttachmentsSource.AttachmentsSourceListener attSourceListener;

    private SubscriptionApi subscriptionApi;
    private SubscriptionsQuerier subscriptionsQuerier;

    private UsersSource usersSource;

    private BroadcastReceiver newMsgBroadcastReceiver;
    private IntentFilter newMsgBroadcastIntentFilter;

    private BroadcastReceiver timeChangedListener;
    private IntentFilter timeChangedFilter;

    private PendingRequestListener<StringSet> deleteEntryReqListener;
    private PendingRequestListener<Message> deleteStickyEntryReqListener;

    /**
     * Cache key of the delete request in flight, or null when none; each listener clears it on
     * success or failure so onStart stops reattaching.
     */
    private String spiceReqCacheKey;

    /**
     * Started in onStart and stopped in onStop; the delete requests and their cache reads run
     * through it.
     */
    private SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);
    /**
     * Gson with Joda date-time converters, used to turn an entry's previews into JSON for the
     * attachments catalog intent.
     */
    private final Gson gson = Converters.registerDateTime(new GsonBuilder()).create();
    private static final int NEXT_LOAD_MESSAGE_INCREMENT = 20;

    /**
     * onCreate reads the ID back from the arguments under the same key and throws if it is
     * missing, so this factory is how a usable instance is made.
     */
    public static FeedFragment newInstance(@NonNull String otherPartyId) {
        Bundle args = new Bundle();
        args.putString("FragArgKeys.Chat.OtherPartyId", otherPartyId);
        FeedFragment frag = new FeedFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called and the refresh and
        // subscription actions would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sources are started before the download and the request reattachment below, which use
        // them.
        feedSource.start();
        feedAggregator.onStart();
        attSource.addListener(attSourceListener);
        ((SpiceAttachmentsSource) attSource).start();
        subscriptionsQuerier.onStart();
        ((SpiceSubscriptionApi) subscriptionApi).start(getActivity());
        ((SpiceUsersSource) usersSource).start();
        spiceMgr.start(getActivity());

        // A tracked name with the flag still false came from saved state, so the download is
        // issued again so the listener can receive its result; the flag keeps a later onStart of
        // the same instance from issuing it twice.
        if (null != this.downloadingAttachmentName) {
            if (!this.downloadInProgress) {
                this.downloadInProgress = true;
                attSource.download(this.downloadingAttachmentName, this.downloadingMediaType);
            }
        }

        // Reattaches the matching listener to a delete request that may still be running under the
        // saved key; if it has already finished, onRequestNotFound reads its result from the cache
        // instead.
        if (StringUtils.equals(this.spiceReqCacheKey, REQ_CACHE_KEY_DELETE_ENTRY)) {
            spiceMgr.addListenerIfPending(StringSet.class, this.spiceReqCacheKey, this.deleteEntryReqListener);
        } else if (StringUtils.equals(this.spiceReqCacheKey, REQ_CACHE_KEY_DELETE_STICKY_ENTRY)) {
            spiceMgr.addListenerIfPending(Message.class, this.spiceReqCacheKey, this.deleteStickyEntryReqListener);
        }

        // The feed is now in view, so the new-message notification is cleared.
        NotificationManager mgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(NewMessageHandlerService.getNotificationId(getActivity()));

        // Subscriptions are queried on every start; the answer arrives in onQueryResult or
        // onQueryError.
        this.subscriptionsQuerier.query();
    }

    @Override
    public void onStop() {
        // Stops everything in the reverse of the order onStart started it, before the superclass
        // call.
        spiceMgr.shouldStop();
        ((SpiceUsersSource) usersSource).stop();
        ((SpiceSubscriptionApi) subscriptionApi).stop();
        this.subscriptionsQuerier.onStop();
        ((SpiceAttachmentsSource) attSource).stop();
        attSource.removeListener(this.attSourceListener);
        this.feedAggregator.onStop();
        feedSource.stop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both receivers are registered only while resumed and are unregistered in onPause, so
        // each register has a matching unregister.
        getActivity().registerReceiver(this.newMsgBroadcastReceiver, this.newMsgBroadcastIntentFilter);
        getActivity().registerReceiver(this.timeChangedListener, this.timeChangedFilter);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(this.timeChangedListener);
        getActivity().unregisterReceiver(this.newMsgBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Download fields are written only when a download is tracked and the key only when a
        // request is pending; a missing key reads back as null in onCreate.
        super.onSaveInstanceState(outState);
        if (null != this.downloadingAttachmentName) {
            outState.putString(STATE_KEY_DOWNLOADING_MEDIA_TYPE, this.downloadingMediaType);
            outState.putString(STATE_KEY_DOWNLOADING_ATTACH_NAME, this.downloadingAttachmentName);
        }
        if (null != this.spiceReqCacheKey) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, this.spiceReqCacheKey);
        }
        ((SpiceSubscriptionApi) subscriptionApi).onSaveInstanceState(outState);
        subscriptionsQuerier.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the download and request state first, so that onStart can resume both.
        if (null != savedInstanceState) {
            this.downloadingMediaType =
                    savedInstanceState.getString(STATE_KEY_DOWNLOADING_MEDIA_TYPE);
            this.downloadingAttachmentName =
                    savedInstanceState.getString(STATE_KEY_DOWNLOADING_ATTACH_NAME);
            this.spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }

        Bundle args = getArguments();
        if (null != args) {
            this.otherPartyId = args.getString("FragArgKeys.Chat.OtherPartyId");
        }

        // The party ID is required; every feed, the compose screen and the sticky delete use it.
        if (null == this.otherPartyId) {
            throw new IllegalArgumentException("Missing ID of other party in fragment arguments or saved instance state!");
        }

        // Result of a delete-entry request: a non-empty StringSet counts as success, while an
        // empty set or a missing cached result takes the failure path, for example a cache read
        // that returns a set with zero IDs shows the delete error.
        this.deleteEntryReqListener = new PendingRequestListener<StringSet>() {
            @Override
            public void onRequestNotFound() {
                // The request is no longer running, so its result is read from the cache under the
                // same key. Any cached age is accepted here, and the outcome arrives in
                // onRequestSuccess or onRequestFailure.
                spiceMgr.getFromCache(StringSet.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }

            @Override
            public void onRequestFailure(SpiceException ex) {
                // The key is cleared first so that a later onStart no longer tries to reattach
                // this request.
                spiceReqCacheKey = null;
                if (null != ex) {
                    ex.printStackTrace();
                }
                onDeleteEntryFailed();
            }

            @Override
            public void onRequestSuccess(StringSet result) {
                if (null != result) {
                    if (result.size() > 0) {
                        spiceReqCacheKey = null;
                        onDeleteEntrySucceeded();
                    } else {
                        // An empty result set is reported as a failure with no exception, so only
                        // the error message is shown.
                        this.onRequestFailure(null);
                    }
                } else {
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", spiceReqCacheKey);
                    this.onRequestFailure(null);
                }
            }
        };

        // Result of a sticky-entry delete; any non-null Message counts as success.
        this.deleteStickyEntryReqListener = new PendingRequestListener<Message>() {
            @Override
            public void onRequestNotFound() {
                // Reads the finished request's result from the cache under the same key, as the
                // delete-entry listener does.
                spiceMgr.getFromCache(Message.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }

            @Override
            public void onRequestFailure(SpiceException ex) {
                spiceReqCacheKey = null;
                if (null != ex) {
                    ex.printStackTrace();
                }
                onDeleteEntryFailed();
            }

            @Override
            public void onRequestSuccess(Message result) {
                if (null != result) {
                    spiceReqCacheKey = null;
                    onDeleteEntrySucceeded();
                } else {
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", spiceReqCacheKey);
                    this.onRequestFailure(null);
                }
            }
        };

        // The aggregator starts with only the party's own feed; group feeds are added later by
        // onQueryResult.
        this.feedSource = new SpiceFeedSource(getActivity());
        this.feedAggregator = new FeedAggregator(feedSource);
        this.feedAggregator.addFeed(otherPartyId);
        this.feedAggregator.setListener(new FeedAggregator.Listener() {
            @Override
            public void onUpdate(@NonNull FeedAggregator aggregator, @NonNull Feed aggregated, boolean hasPendingSources) {
                feed = aggregated;
                onDataArrived();
                loadingFeed = hasPendingSources;
                if (!loadingFeed && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(@NonNull FeedAggregator aggregator, boolean hasPendingSources) {
                // A load error shows a message but leaves the current feed on screen; the spinner
                // follows the same pending-sources rule as onUpdate.
                ProgressUtils.showError(getActivity(), R.string.error_msg_load_feed);
                loadingFeed = hasPendingSources;
                if (!loadingFeed && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Attachment source whose results arrive in this listener; it is attached in onStart and
        // detached in onStop.
        this.attSource = new SpiceAttachmentsSource(getActivity());
        this.attSourceListener = new AttachmentsSource.SimpleAttachmentsSourceListener() {
            @Override
            public void onAttachmentDownloaded(AttachmentsSource source, String attachmentName, String cachedFilePath) {
                // Only the download this fragment tracks is handled; the file is opened from its
                // cached path with the tracked media type.
                if (isCurrentDownload(attachmentName)) {
                    displayAttachment(getActivity(), Uri.parse("file://" + cachedFilePath), downloadingMediaType);
                    onDownloadCompleted(attachmentName);
                }
            }

            @Override
            public void onAttachmentNotFound(AttachmentsSource source, String attachmentName) {
                // treat the same as if we would have downloaded the attachment...
                if (isCurrentDownload(attachmentName)) {
                    ProgressUtils.showError(getActivity(), R.string.error_msg_download_attachment);
                    onDownloadCompleted(attachmentName);
                }
            }

            // Compares the finished name with the tracked one and logs a warning when they differ.
            private boolean isCurrentDownload(String requestedFileName) {
                boolean mine = false;
                if (!StringUtils.equals(requestedFileName, downloadingAttachmentName)) {
                    TokKnoxLog.w(TAG, "Download of %s finished, but we are waiting for %s. Skipped processing.", requestedFileName, downloadingAttachmentName);
                } else {
                    mine = true;
                }
                return mine;
            }

            // Resets the adapter's downloading mark and all three download fields, which lets the
            // next preview click start a download.
            private void onDownloadCompleted(String requestedFileName) {
                msgAdapter.setDownloading(requestedFileName, false);
                downloadingMediaType = null;
                downloadingAttachmentName = null;
                downloadInProgress = false;
            }
        };

        // The subscription API gets the application's device token store, then restores its saved
        // state.
        this.subscriptionApi = new SpiceSubscriptionApi();
        this.subscriptionApi.setDeviceTokenStore((
                (TokKnoxApplication) getActivity().getApplication()).getDeviceTokenStore()
        );
        ((SpiceSubscriptionApi) this.subscriptionApi).onCreate(savedInstanceState);

        this.usersSource = new SpiceUsersSource(getActivity());
        // The querier combines the subscription API and the users source, and this fragment
        // receives its results.
        this.subscriptionsQuerier = new SubscriptionsQuerier(subscriptionApi, usersSource);
        this.subscriptionsQuerier.onCreate(savedInstanceState);
        this.subscriptionsQuerier.setListener(this);

        // Handles ordered new-message broadcasts for the current organisation: when the recipient
        // is one of the aggregated feeds, the broadcast is consumed so that lower-priority
        // receivers never see it, and if a feed is shown it is refreshed and the default
        // notification sound played.
        this.newMsgBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String recipientId = intent.getStringExtra("Extras.recipientId");
                // The organisation ID carried in the broadcast must match the current session's
                // for anything to happen.
                Session session = Session.getCurrent();
                String orgId = intent.getStringExtra("Extras.orgId");
                if (StringUtils.equals(orgId, session.getOrgId())) {
                    if (feedAggregator.hasFeed(recipientId)) {
                        if (null == feed) {
                            // we don't know if we have the entry and therefore don't implicitly want to refresh it
                            this.abortBroadcast();
                        } else {
                            feedAggregator.refresh();
                            // don't pass the broadcast on while this feed is being displayed
                            this.abortBroadcast();
                            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(getActivity(), notificationUri);
                            // A device may have no default notification sound, in which case
                            // nothing is played.
                            if (null != r) {
                                r.play();
                            }
                        }
                    }
                }
            }
        };
        // Priority 100 makes this receiver run before lower-priority receivers of the same ordered
        // broadcast, so its abortBroadcast takes effect.
        this.newMsgBroadcastIntentFilter = new IntentFilter(NewMessageBroadcast.getIntentAction(getActivity()));
        this.newMsgBroadcastIntentFilter.setPriority(100);

        // Triggers on the per-minute tick and on clock or time zone changes, so the relative times
        // in the list stay current.
        this.timeChangedFilter = new IntentFilter();
        this.timeChangedFilter.addAction(Intent.ACTION_TIME_TICK);
        this.timeChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        this.timeChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        this.timeChangedListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // update the displayed time offset in the message list, if the list is initialized already
                if (null != msgAdapter) {
                    msgAdapter.notifyTimeChanged();
                }
            }
        };
    }

    private static void displayAttachment(Activity currentActivity, Uri pathToFile, String mediaType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (StringUtils.equalsIgnoreCase("image", mediaType)) {
            intent.setDataAndType(pathToFile, "image/*");
        } else if (StringUtils.equalsIgnoreCase("video", mediaType)) {
            intent.setDataAndType(pathToFile, "video/*");
        } else if (StringUtils.equalsIgnoreCase("audio", mediaType)) {
            intent.setDataAndType(pathToFile, "audio/*");
        } else {
            throw new IllegalArgumentException("Unsupported media type of " + mediaType);
        }
        if (currentActivity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            currentActivity.startActivity(intent);
        } else {
            ProgressUtils.showError(currentActivity, R.string.error_msg_view_attachment_app_not_found);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);

        this.stickyBanner = view.findViewById(R.id.stickyBanner);
        // Raises the banner to the app bar's elevation so it is drawn above the list.
        ViewCompat.setElevation(this.stickyBanner, getResources().getDimensionPixelSize(R.dimen.material_app_bar_elevation));
        this.stickyText = (TextView) this.stickyBanner.findViewById(R.id.stickyBannerText);
        // Waits for the first layout in which the banner text has a height, removes itself, then
        // builds the list padding and caps the image to that height; a text 120 px high gives a
        // 120 px Space header and a 120 px tall image.
        this.stickyText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                int height = stickyText.getHeight();
                if (height > 0) {
                    if (Build.VERSION_CODES.JELLY_BEAN >= Build.VERSION.SDK_INT) {
                        stickyText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        stickyText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    stickyBannerListPadding = new Space(view.getContext());
                    stickyBannerListPadding.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, height
                    ));
                    stickyImage.setMaxHeight(height);
                    stickyImage.setMinimumHeight(height);
                }
            }
        });
        // The image is looked up before any layout pass can run the listener above, which uses it.
        this.stickyImage = (ImageView) this.stickyBanner.findViewById(R.id.stickyBannerImage);
        this.deleteStickyButton = this.stickyBanner.findViewById(R.id.deleteStickyBannerButton);
        // Only the staff role, compared ignoring case, gets the sticky delete button; anyone else
        // has it removed from the layout.
        if (StringUtils.equalsIgnoreCase(Session.getCurrent().getRole(), "staff")) {
            this.deleteStickyButton.setVisibility(View.VISIBLE);
            this.deleteStickyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteStickyEntry();
                }
            });
        } else {
            this.deleteStickyButton.setVisibility(View.GONE);
        }

        final ListView convList = getListView();
        // The padding header and the footer are added only when absent, so a second pass does not
        // stack duplicates; the footer button itself is built once and reused.
        if (0 == convList.getHeaderViewsCount()) {
            convList.addHeaderView(
                    getActivity().getLayoutInflater().inflate(R.layout.material_list_padding, convList, false),
                    null, false
            );
        }
        if (0 == convList.getFooterViewsCount()) {
            if (null == this.loadMoreBtn) {
                this.loadMoreBtn = new LoadMoreButton(view.getContext());
                this.loadMoreBtn.setText(getString(R.string.message_list_load_earlier_msg));
                this.loadMoreBtn.setTextColor(view.getContext().getResources().getColorStateList(R.color.accented_text_color));
                this.loadMoreBtn.setBackgroundResource(R.drawable.accented_button_transparent_background);
                this.loadMoreBtn.setLoading(false);
                this.loadMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The loading state is cleared and the button's visibility reset by
                        // onDataArrived when the older entries arrive.
                        loadMoreBtn.setLoading(true);
                        feedAggregator.loadMore();
                    }
                });
            }
            convList.addFooterView(loadMoreBtn, null, true);
        }
        // The adapter may still be null here before the first data; onDataArrived creates it and
        // sets it on the list.
        convList.setAdapter(this.msgAdapter);

        if (null == this.pauseOnScrollListener) {
            // Pauses image loading while the list flings, but not during a normal scroll.
            this.pauseOnScrollListener = new PauseOnScrollListener(ThumbnailUtils.getImageLoader(getActivity()), false, true);
        }
        convList.setOnScrollListener(this.pauseOnScrollListener);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Staff can compose an entry for this feed; the result is handled in onActivityResult with
        // REQUEST_CODE_CREATE_ENTRY.
        if (StringUtils.equalsIgnoreCase("staff", Session.getCurrent().getRole())) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(getActivity(), ComposeFeedEntryActivity.class)
                            .putExtra("Extras.feedId", otherPartyId), REQUEST_CODE_CREATE_ENTRY);
                }
            });
            // Ties the button to the list's scrolling.
            fab.attachToListView(convList);
        } else {
            fab.setVisibility(View.INVISIBLE);
        }

        this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.color_primary);
        // A pull refreshes every aggregated feed; the aggregator listener stops the spinner once
        // no source is pending.
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                feedAggregator.refresh();
            }
        });
    }

    /**
     * Checks only the first entry: when it is sticky, its text, link and cover fill the banner and
     * it is removed from the feed before the adapter sees it. The return value tells onDataArrived
     * whether the banner padding header is needed.
     */
    private boolean handleStickyEntry() {
        boolean hasStickyEntry = false;

        if (this.feed.size() > 0) {
            FeedEntry item = this.feed.get(0);
            if (item.isSticky()) {
                hasStickyEntry = true;
                String text = item.getContent();
                final String url = item.getStickyUrl();
                View.OnClickListener listener = null;

                if (StringUtils.isNotBlank(url)) {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.parse(
                                    StringUtils.startsWithIgnoreCase(url, "http://")
                                            || StringUtils.startsWithIgnoreCase(url, "https://")
                                            ? url
                                            : "http://" + url
                            );
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // A view intent with no matching activity would make startActivity
                            // fail, so an error message is shown in that case.
                            if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                startActivity(intent);
                            } else {
                                ProgressUtils.showError(getActivity(), R.string.error_msg_external_browser_missing);
                            }
                        }
                    };
                }

                // A blank URL sets a null listener, replacing any listener left by an earlier
                // sticky entry.
                this.stickyBanner.setOnClickListener(listener);
                this.stickyText.setText(text);

                FeedEntry.PreviewInfo cover = item.getCover();
                // The preview file is preferred, then the media file; when both are blank, or
                // there is no cover, a grey placeholder is shown.
                if (null != cover) {
                    String thumbnail = cover.previewFileName;
                    if (StringUtils.isBlank(thumbnail)) {
                        // this needs to be checked also, as we do not always have a preview
                        thumbnail = cover.mediaFileName; // try to load the media attachment as thumbnail.
                    }
                    if (StringUtils.isNotBlank(thumbnail)) {
                        // The tag holds the name of the thumbnail already loaded, so repeated
                        // updates with the same cover, compared ignoring case, do not reload it.
                        String current = (String) this.stickyImage.getTag();
                        if (!StringUtils.equalsIgnoreCase(current, thumbnail)) {
                            this.stickyImage.setTag(thumbnail);
                            ThumbnailUtils.loadPreview(
                                    getActivity(),
                                    thumbnail,
                                    this.stickyImage,
                                    ThumbnailUtils.getDefaultOptions()
                                            .showImageOnLoading(0)
                                            .showImageOnLoading(new ColorDrawable(getResources().getColor(R.color.grey_800)))
                                            .build()
                            );
                        }
                    } else {
                        this.stickyImage.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.grey_800)));
                    }
                } else {
                    this.stickyImage.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.grey_800)));
                }

                // make sure the sticky entry is not also displayed in the list
                this.feed.remove(item);
                // The banner becomes visible only after its content has been set.
                this.stickyBanner.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE hides the banner but keeps its place in the layout.
                this.stickyBanner.setVisibility(View.INVISIBLE);
            }
        } else {
            this.stickyBanner.setVisibility(View.INVISIBLE);
        }

        return hasStickyEntry;
    }

    /**
     * Runs on each aggregator update. The sticky entry is handled first because it removes that
     * entry from the feed before the adapter gets it, and then the padding header, the adapter and
     * the load-more button are brought in line with the feed.
     */
    private boolean onDataArrived() {
        boolean displayed = false;

        boolean hasSticky = handleStickyEntry();
        if (hasSticky) {
            ListView list = getListView();
            // With only the padding header from onViewCreated the count is 1 and the banner
            // padding is added; a count of 2 means it is already there.
            if ((null != list)
                    && (null != stickyBannerListPadding)
                    && (1 >= list.getHeaderViewsCount())) {
                list.addHeaderView(stickyBannerListPadding, null, false);
            }
        } else {
            ListView list = getListView();
            // Removes the banner padding when there is no sticky entry; nothing happens if the
            // padding was never created.
            if ((null != list)
                    && (null != stickyBannerListPadding)
                    && (list.getHeaderViewsCount() > 0)) {
                list.removeHeaderView(stickyBannerListPadding);
            }
        }

        // The adapter and its click listeners are built only once; later updates only pass the new
        // feed to it.
        if (null == this.msgAdapter) {
            this.msgAdapter = new FeedAdapter();

            this.msgAdapter.setOnPreviewClickListener(new FeedAdapter.OnPreviewClickListener() {
                @Override
                public void onPreviewClick(FeedAdapter parent, FeedEntry entry, FeedEntry.PreviewInfo previewInfo) {
                    // prevent multiple downloads of attachments running in parallel
                    if (null != downloadingAttachmentName) {
                        TokKnoxLog.i(TAG, "Another download of attachment %s is in progress. Ignored preview click of media file %s", downloadingAttachmentName, previewInfo.mediaFileName);
                        return;
                    }

                    // An entry whose media file name is blank has nothing to download.
                    if (StringUtils.isBlank(previewInfo.mediaFileName)) {
                        ProgressUtils.showError(getActivity(), R.string.error_msg_media_file_missing);
                        return;
                    }

                    // A cached copy is opened at once; otherwise the download is tracked, the
                    // entry marked as downloading, and the result arrives in attSourceListener.
                    File cached = attSource.getCacheCopy(previewInfo.mediaFileName, previewInfo.mediaType);
                    if (null == cached) {
                        downloadingMediaType = previewInfo.mediaType;
                        downloadingAttachmentName = previewInfo.mediaFileName;
                        msgAdapter.setDownloading(entry, true);
                        downloadInProgress = true;
                        attSource.download(downloadingAttachmentName, previewInfo.mediaType);
                        Toast.makeText(getActivity(), R.string.progress_msg_download_attachment, Toast.LENGTH_SHORT).show();
                    } else {
                        displayAttachment(getActivity(), Uri.fromFile(cached), previewInfo.mediaType);
                    }
                }
            });

            this.msgAdapter.setOnMoreButtonClickListener(new FeedAdapter.OnMoreButtonClickListener() {
                @Override
                public void onMoreButtonClick(FeedAdapter parent, FeedEntry entry) {
                    // display list of attachments to allow the recipient to select which one to view (and download)
                    List<FeedEntry.PreviewInfo> previews = entry.getPreviews();
                    // A null or empty preview list only logs an error; otherwise the previews go
                    // to the catalog screen as JSON.
                    if (null != previews && previews.size() != 0) {
                        Intent intent = new Intent(getActivity(), AttachmentsCatalogActivity.class)
                                .putExtra("Extras.AttPreviews", gson.toJson(previews));
                        startActivity(intent);
                    } else {
                        TokKnoxLog.e(TAG, "Entry does not contain any attachment!");
                    }
                }
            });

            // Delete buttons on entries are shown only to the staff role.
            if (StringUtils.equalsIgnoreCase("staff", Session.getCurrent().getRole())) {
                this.msgAdapter.setShowDeleteButton(true);
                this.msgAdapter.setOnDeleteButtonClickListener(new FeedAdapter.OnDeleteButtonClickListener() {
                    @Override
                    public void onDeleteButtonClick(FeedAdapter parent, FeedEntry entry) {
                        deleteEntry(entry.getId());
                    }
                });
            } else {
                this.msgAdapter.setShowDeleteButton(false);
            }

            setListAdapter(this.msgAdapter);
        }

        this.msgAdapter.setFeed(this.feed);
        if (null != this.loadMoreBtn) {
            this.loadMoreBtn.setLoading(false);
            // Shows the footer only while the feed reports more to load, and ends any loading
            // state started by its click.
            this.loadMoreBtn.setVisibility(this.feed.hasMoreToLoad() ? View.VISIBLE : View.INVISIBLE);
        }

        displayed = true;
        // Switches from the loading child to the list once data has been shown.
        setListShown(true);
        getActivity().supportInvalidateOptionsMenu();

        return displayed;
    }

    @Override
    public void setListShown(boolean shown) {
        if (shown) {
            if (this.viewSwitcher.getDisplayedChild() == 0) {
                this.viewSwitcher.showNext();
            }
        } else {
            if (this.viewSwitcher.getDisplayedChild() != 0) {
                this.viewSwitcher.showPrevious();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_feed, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Refresh reloads every aggregated feed; the subscription screen's outcome comes back in
        // onActivityResult.
        if (R.id.action_refresh == item.getItemId()) {
            this.feedAggregator.refresh();
        } else if (R.id.action_manage_subscriptions == item.getItemId()) {
            startActivityForResult(new Intent(getActivity(), ManageSubscriptionActivity.class), REQUEST_CODE_MANAGE_SUBSCRIPTIONS);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the subscription screen only a message is shown; after the compose screen each
        // feed ID it returns is refreshed, so two IDs make two refresh calls. Other codes go to
        // the superclass.
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_SUBSCRIPTIONS:
                if (ManageSubscriptionActivity.RESULT_SUBSCRIPTIONS_UPDATED == resultCode) {
                    ProgressUtils.showResult(getActivity(), R.string.info_msg_update_subscriptions);
                } else if (ManageSubscriptionActivity.RESULT_SUBSCRIPTIONS_UPDATE_FAILED == resultCode) {
                    ProgressUtils.showError(getActivity(), R.string.error_msg_update_subscriptions);
                }
                break;

            case REQUEST_CODE_CREATE_ENTRY:
                if (Activity.RESULT_OK == resultCode) {
                    ArrayList<String> feedIds =
                            data.getStringArrayListExtra("Extras.recFeedIds");
                    if (null != feedIds) {
                        for (String feedId : feedIds) {
                            this.feedAggregator.refresh(feedId);
                        }
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The key is set before anything else, so a fragment recreated while the request runs can
     * reattach in onStart. The old cached result is removed first, waiting up to one second, so
     * onRequestNotFound cannot read a result from an earlier delete. A failed wait is only printed
     * and the request still runs.
     */
    private void deleteEntry(String feedEntryId) {
        ProgressUtils.dismissCurrentSnackbar();
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_delete_feed_entry);
        this.spiceReqCacheKey = REQ_CACHE_KEY_DELETE_ENTRY;
        // remove any cached result of a previous request
        Future<?> f = spiceMgr.removeDataFromCache(StringSet.class, this.spiceReqCacheKey);
        // wait for the removal to finish before executing the new request
        try {
            f.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request takes a set of IDs; here it holds just the one entry.
        StringSet entryIds = new StringSet();
        entryIds.add(feedEntryId);
        // The request always goes to the network. onRequestNotFound reads the result
        // back under the same key.
        spiceMgr.execute(new DeleteMessagesRequest(entryIds), spiceReqCacheKey, DurationInMillis.ALWAYS_EXPIRED, deleteEntryReqListener);
    }

    /**
     * Same flow as deleteEntry, with its own cache key and a Message result, and the sticky entry
     * addressed by the party's feed ID.
     */
    private void deleteStickyEntry() {
        ProgressUtils.dismissCurrentSnackbar();
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_delete_feed_entry);
        this.spiceReqCacheKey = REQ_CACHE_KEY_DELETE_STICKY_ENTRY;
        // remove any cached result of a previous request
        Future<?> f = spiceMgr.removeDataFromCache(Message.class, this.spiceReqCacheKey);
        // wait for the removal to finish before executing the new request
        try {
            f.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        spiceMgr.execute(RemoveStickyEntryRequest.create(otherPartyId), spiceReqCacheKey, DurationInMillis.ALWAYS_EXPIRED, deleteStickyEntryReqListener);
    }

    /**
     * Ends the progress dialog opened by deleteEntry or deleteStickyEntry and shows the error.
     */
    private void onDeleteEntryFailed() {
        ProgressUtils.dismissProgressDialog(this);
        ProgressUtils.showError(getActivity(), R.string.error_msg_delete_feed_entry);
    }

    /**
     * After a delete the aggregated feeds are reloaded, so the removed entry disappears from the
     * list or banner.
     */
    private void onDeleteEntrySucceeded() {
        ProgressUtils.dismissProgressDialog(this);
        ProgressUtils.showResult(getActivity(), R.string.info_msg_delete_feed_entry);
        this.feedAggregator.refresh();
    }

    @Override
    public void onQueryResult(@NonNull SubscriptionsQuerier querier, @NonNull Set<String> subscribedEventIds, @NonNull Set<String> subscribedGroupIds, @NonNull Map<String, String> availableGroups) {
        // aggregate and refresh the feeds of subscribed groups, drop the feeds of all other groups
        // but the other party's own
        for (String feedId : availableGroups.keySet()) {
            if (subscribedGroupIds.contains(feedId)) {
                this.feedAggregator.addFeed(feedId);
                this.feedAggregator.refresh(feedId);
            } else if (!StringUtils.equals(feedId, otherPartyId)) {
                this.feedAggregator.removeFeed(feedId);
            }
        }
    }

    @Override
    public void onQueryError(@NonNull SubscriptionsQuerier querier, Exception e) {
        // A failed query shows a message and leaves the current feed set unchanged.
        ProgressUtils.showError(getActivity(), R.string.error_msg_load_subscriptions);
    }
}
